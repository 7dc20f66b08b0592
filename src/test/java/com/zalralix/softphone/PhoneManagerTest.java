package com.zalralix.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.zalralix.telephony.uc.StandIn;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The SDK's login and call-placing rules, against the registrar of the UC API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneManagerTest {
    static {
        StandIn.start();
    }

    @Test
    public void noCallsWhileLoggedOutAndAWrongSipPasswordIsReportedAsSuch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneManager phone = PhoneManager.getInstance();
        // Logout comes first because getInstance returns one shared instance that an earlier test
        // may have left logged in; start then binds it to this application.
        phone.logout();
        phone.start(app);
        try {
            phone.placeCall(new User("u000000801", "Dan"), PhoneCall.Type.VOICE, null);
            fail("placed a call while logged out");
        } catch (PhoneException e) {
            assertEquals("Cannot place calls whilst not logged in", e.getMessage());
        }

        // Capacity one: only the first outcome is expected, and a second add on the listener's
        // thread would throw IllegalStateException because the queue is full.
        final BlockingQueue<String> results = new ArrayBlockingQueue<String>(1);
        PendingIntent incoming = PendingIntent.getActivity(app, 0, new Intent(), 0);
        phone.login(new Credentials(new User("u000000801", "Dan"), "uc-local", null, "wrong", null), app, incoming,
                new PhoneLoginListener() {
                    public void onLoginSuccess() {
                        results.add("success");
                    }

                    public void onLoginError(PhoneLoginError error, String message) {
                        results.add(error + ": " + message);
                    }

                    public void onLoginRetry() { }

                    public void onLoginStateChanged(PhoneManager.LoginState state) { }
                });
        // poll returns null after ten seconds without a callback, so a silent login fails this
        // comparison instead of hanging the run.
        assertEquals("INVALID_PASSWORD_PROVIDED: The password provided was invalid", results.poll(10, TimeUnit.SECONDS));
        assertEquals(PhoneManager.LoginState.LOGGED_OUT, phone.getLoginState());
        assertNull(phone.getCurrentCredentials());
    }
}
