/*
 * Ticks and then unticks the Facebook box on the account screen, each time waiting for the
 * asynchronous sign-in and the server's round trip. The private field mFacebookButtonEnabled is
 * read through reflection as the signal that the server's answer has reached the screen.
 * AuthService and the SDK's active session are then checked for the linked and unlinked states.
 */
package com.zalralix.telephony.uc.activity;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.facebook.Session;
import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.service.AuthService;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 24: linking and unlinking Facebook from My account (SDK sign-in, then the server). */
@RunWith(AppTestRunner.class)
public class FacebookLinkTest {

    @Test
    public void facebookIsLinkedThroughTheSignInAndTheServer() throws Exception {
        SignedIn.as("GB", "07700 900420");
        // The screen is built from the app's own SCREEN_ACCOUNT transition intent.
        final MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, ActivityTransitionManager.getInstance()
                .makeTransition(RuntimeEnvironment.getApplication(), "SCREEN_ACCOUNT", null, null)).setup().get();
        final CheckBox facebook = (CheckBox) account.findViewById(R.id.checkbox_facebook);
        // A freshly signed-in account starts unlinked.
        assertFalse(facebook.isChecked());

        facebook.performClick();
        // The box stays locked until the server's answer reaches the screen.
        final Field unlocked = MyAccountActivity.class.getDeclaredField("mFacebookButtonEnabled");
        // setAccessible is needed because the field is private; the lookup throws if the field is
        // renamed.
        unlocked.setAccessible(true);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Both conditions must hold: signed in on the SDK side, and the screen unlocked by
                // the server's answer.
                return AuthService.isFacebookLoggedIn() && unlocked.getBoolean(account);
            }
        });
        assertTrue(facebook.isChecked());
        // Session.getActiveSession is the Facebook SDK's static session, so this checks sign-in
        // outside the screen.
        assertTrue(Session.getActiveSession().isOpened());

        // Unticking unlinks it on the server and signs out of Facebook; the box clears after the next contact sync.
        facebook.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits on the box alone; the sign-out and the toast are only checked once it has
                // cleared.
                return !facebook.isChecked();
            }
        });
        assertFalse(AuthService.isFacebookLoggedIn());
        // The latest toast confirms that the server accepted the unlink.
        assertEquals(account.getString(R.string.changes_saved), ShadowToast.getTextOfLatestToast());
    }
}
