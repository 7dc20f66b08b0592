/*
 * Two tests cover LoginManager's saved login in its shared preferences. The first stores a sign-up
 * reply through updateFromServer, checks that the stored string does not contain the access token
 * in plain text, and reads the login back with a new LoginManager. It then logs out from the main
 * screen and expects LoginActivity to start and the saved reply to be gone. The second stores a
 * value that does not decrypt and expects loading it to leave no credentials and remove the entry.
 * Both tests call setStoredPlatform before loadSavedCredentials, the way the next start would.
 */
package com.zalralix.telephony.uc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.activity.LoginActivity;
import com.zalralix.telephony.uc.activity.MainListsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 2: a returning user starts logged in from encrypted saved credentials, and can log out. */
@RunWith(AppTestRunner.class)
public class LoginManagerTest {

    @Test
    public void savedCredentialsAreEncryptedAndReadBackThenLogoutReturnsToLogin() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        JSONObject reply = new JSONObject(StandIn.signUp("GB", "07700 900011"));
        assertTrue(LoginManager.getInstance().updateFromServer(ctx, reply, true));

        SharedPreferences prefs = ctx.getSharedPreferences(LoginManager.SHARED_PREFERENCES_NAME, 0);
        String stored = prefs.getString(LoginManager.KEY_LAST_SERVER_RESPONSE, null);
        // Only the absence of the plain token is checked, not the format of what is stored.
        assertFalse(stored.contains(reply.getString("access_token")));

        // What the next start does: a new LoginManager reads the stored login back.
        LoginManager restarted = new LoginManager();
        restarted.setStoredPlatform(ctx);
        restarted.loadSavedCredentials(ctx);
        assertEquals(reply.getString("access_token"), restarted.getUcapiToken());
        assertEquals(reply.getString("sdk_username"), restarted.getSipUsername());

        // Logged in, the launcher stays on the main screen.
        MainListsActivity main = Robolectric.buildActivity(MainListsActivity.class).setup().get();
        // With credentials loaded, the main screen starts no login screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        LoginManager.getInstance().logout(main, false);
        // Idling runs the work the logout posts to the main looper before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(prefs.getString(LoginManager.KEY_LAST_SERVER_RESPONSE, null));
    }

    @Test
    public void storedCredentialsThatDoNotDecryptLogTheUserOut() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = ctx.getSharedPreferences(LoginManager.SHARED_PREFERENCES_NAME, 0);
        // A stored response that LoginManager cannot decrypt is written directly under the key it
        // reads.
        prefs.edit().putString(LoginManager.KEY_LAST_SERVER_RESPONSE, "bm90IGVuY3J5cHRlZCBieSB0aGlzIGRldmljZQ==").commit();

        LoginManager restarted = new LoginManager();
        restarted.setStoredPlatform(ctx);
        restarted.loadSavedCredentials(ctx);
        assertFalse(restarted.hasLoginCredentials());
        // The failed decrypt also removes the entry, so the same value is not read again on the
        // next start.
        assertNull(prefs.getString(LoginManager.KEY_LAST_SERVER_RESPONSE, null));
    }
}
