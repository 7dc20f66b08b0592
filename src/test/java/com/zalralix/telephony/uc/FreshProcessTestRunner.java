package com.zalralix.telephony.uc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * AppTestRunner for jobs that rest on entering and leaving the app: Robolectric keeps static
 * fields from earlier tests, so the app would start with the foreground tracker of a previous
 * test (still "in app", its screens never paused). This clears those singletons first, as a new
 * process would have them.
 */
public class FreshProcessTestRunner extends AppTestRunner {
    private static final String[][] SINGLETONS = {
        { "android.support.v4.content.LocalBroadcastManager", "mInstance" },
        { "com.zalralix.telephony.tools.managers.application.ApplicationManager", "instance" },
        { "com.zalralix.telephony.uc.core.VersionUpdateChecker", "instance" },
    };

    public FreshProcessTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        for (String[] s : SINGLETONS) {
            Field f = sandbox.getRobolectricClassLoader().loadClass(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
