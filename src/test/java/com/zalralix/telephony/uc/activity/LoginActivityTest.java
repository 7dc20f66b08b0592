package com.zalralix.telephony.uc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Job 1: sign up from the launcher with country, number and the code sent by SMS. */
@RunWith(AppTestRunner.class)
public class LoginActivityTest {

    @Test
    public void newUserSignsUpWithSmsCodeAndLandsOnMainScreenWithContactsSynced() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; // TMPDEBUG
        // Bob already uses the app and is in the new user's address book.
        StandIn.signUp("GB", "07700 900002");
        DeviceContacts.install();
        DeviceContacts.add("Bob", "Jones", "07700 900002", null);

        MainListsActivity main = Robolectric.buildActivity(MainListsActivity.class).setup().get();
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();

        type(login, R.id.login_country, "GB");
        type(login, R.id.login_number, "07700 900001");
        login.findViewById(R.id.login_start_submit).performClick();
        waitFor(visible(login, R.id.login_panel_code));
        String code = StandIn.smsCode("447700900001");

        // A wrong code is refused with the app's message.
        type(login, R.id.login_code, code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.login_code_submit).performClick();
        waitFor(visible(login, R.id.login_error));
        assertEquals(login.getString(R.string.login_error_sms_code), text(login, R.id.login_error));

        type(login, R.id.login_code, code);
        login.findViewById(R.id.login_code_submit).performClick();
        waitFor(visible(login, R.id.login_panel_profile));
        assertTrue(LoginManager.getInstance().hasLoginCredentials());

        type(login, R.id.login_name, "Ann Example");
        login.findViewById(R.id.login_profile_submit).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        Intent next = shadowOf(login).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainListsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(LoginManager.getInstance().isLoginPhaseComplete(login));
        assertEquals("447700900001", LoginManager.getInstance().getMsisdn(login));

        // The contact sync ran: Bob came back merged from the server, marked as an app user.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UnifiedContact bob = UCApplication.getUCStore().getUnifiedContactByNumber("+447700900002");
                return bob != null && bob.isUcUser();
            }
        });
    }

    static void type(LoginActivity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(LoginActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Callable<Boolean> visible(final LoginActivity a, final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.findViewById(id).getVisibility() == View.VISIBLE;
            }
        };
    }

    /** Runs the main looper until the condition holds: LoginV2 answers on its own thread. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
