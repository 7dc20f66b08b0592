/*
 * The test checks that a SIP login registers the device for pushes and a logout unregisters it. It
 * logs out of the phone, signs in, and opens the main screen so that the app logs in to SIP and
 * checks its push registration. runPushService waits for the intent addressed to GCMIntentService
 * and runs the service on it. The test then checks that a stored registration id exists, that the
 * server registration completes, that a second check starts nothing new, and that logout leaves an
 * empty id and no server registration. nextPushIntent drains the started-service queue, dropping
 * services for other classes.
 */
package com.zalralix.telephony.uc.core;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.push.GCMService;
import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.activity.MainListsActivity;
import com.zalralix.telephony.uc.branding.Branding;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 14's push side: the SIP login registers the device for pushes, logout unregisters it. */
@RunWith(AppTestRunner.class)
public class GCMIntentServiceTest {

    @Test
    public void sipLoginRegistersWithThePushApiAndLogoutUnregisters() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // An earlier phone login is cleared so that the sign-in below causes a fresh SIP login and
        // push check.
        PhoneManager.getInstance().logout();
        SignedIn.as("GB", "7700900701");
        // In the app with credentials, SipConnection logs in to SIP and checks the push registration.
        MainListsActivity main = Robolectric.buildActivity(MainListsActivity.class).setup().get();
        runPushService(app);
        final String registrationId = GCMService.getRegistrationId(app);
        // The id is stored by GCMIntentService handling the registration answer.
        assertFalse(registrationId.isEmpty());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GCMRegistrar.isRegisteredOnServer(app);
            }
        });

        // Registered on the server, a new check asks for no new id.
        GCMService.checkRegistration(app, Branding.GCM_SENDER_ID);
        assertEquals(registrationId, GCMService.getRegistrationId(app));
        assertTrue(nextPushIntent(app) == null);

        LoginManager.getInstance().logout(main, false);
        runPushService(app);
        // The unregister answer, handled by the service, resets the stored id to "".
        assertEquals("", GCMService.getRegistrationId(app));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
    }

    /** Hands the answer the push service gave to the app's GCMIntentService, as the system would. */
    private static void runPushService(final Application app) throws Exception {
        // The one-element array lets the anonymous Callable hand the found intent back.
        final Intent[] intent = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                intent[0] = nextPushIntent(app);
                return intent[0] != null;
            }
        });
        // The service is built and runs the intent synchronously, so its effects are in place when
        // this returns.
        Robolectric.buildIntentService(GCMIntentService.class, intent[0]).create().handleIntent();
    }

    private static Intent nextPushIntent(Application app) {
        Intent intent;
        // Each getNextStartedService call removes an intent from the queue. One call therefore
        // uses up everything up to and including the first GCMIntentService intent, and returns
        // null once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (GCMIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
