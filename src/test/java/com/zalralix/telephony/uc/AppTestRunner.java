package com.zalralix.telephony.uc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric runner that starts the app as Android does: the manifest's content providers are
 * created before Application.onCreate (UCApplication uses UCContentProvider there). Also starts
 * the stand-in server (StandIn) first, so the app's platform points at it.
 */
public class AppTestRunner extends RobolectricTestRunner {
    /**
     * Pairs of class name and static field name; each field is set to null before every test, so
     * no test sees the instance the previous test left behind.
     */
    private static final String[][] SINGLETONS = {
        { "android.support.v4.content.LocalBroadcastManager", "mInstance" },
        { "com.zalralix.telephony.tools.managers.application.ApplicationManager", "instance" },
        { "com.zalralix.telephony.uc.core.VersionUpdateChecker", "instance" },
        { "com.zalralix.telephony.uc.sync.SyncManager", "instance" },
    };

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        StandIn.start();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Robolectric keeps static fields between tests: clear the singletons that hold the previous
        // test's receivers, foreground and sync state, as a new process would have them.
        for (String[] s : SINGLETONS) {
            // Loaded through the sandbox's class loader because the app runs on that loader's
            // copies of these classes; the system loader's copies are separate classes with their
            // own statics.
            Field f = sandbox.getRobolectricClassLoader().loadClass(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        // Reached by reflection on the environment object's runtime class, and done before
        // super.beforeTest, which prepares the application that the providers must already exist
        // for.
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
