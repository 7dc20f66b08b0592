package com.zalralix.telephony.uc.activity;

import static com.zalralix.telephony.uc.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;

import com.facebook.Session;
import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.service.AuthService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 24: linking Facebook from My account (SDK sign-in, then the server), and unlinking it. */
@RunWith(AppTestRunner.class)
public class FacebookLinkTest {

    @Test
    public void facebookIsLinkedThenUnlinkedAndARefusedLinkIsUndone() throws Exception {
        String token = SignedIn.as("GB", "07700 900420").getString("access_token");
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, ActivityTransitionManager.getInstance()
                .makeTransition(RuntimeEnvironment.getApplication(), "SCREEN_ACCOUNT", null, null)).setup().get();
        final CheckBox facebook = (CheckBox) account.findViewById(R.id.checkbox_facebook);
        assertFalse(facebook.isChecked());

        facebook.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AuthService.isFacebookLoggedIn();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(facebook.isChecked());
        assertTrue(Session.getActiveSession().isOpened());

        // Unlinking waits for the server and the contact sync, then clears the box.
        facebook.performClick();
        assertTrue(facebook.isChecked());
        waitFor(unchecked(facebook));
        assertFalse(AuthService.isFacebookLoggedIn());
        assertFalse(Session.getActiveSession().isOpened());
        assertTrue(ShadowToast.showedToast(account.getString(R.string.changes_saved)));

        // The server no longer knows the account: the link is refused and the Facebook sign-in undone.
        StandIn.post("/account/delete", "access_token=" + token);
        facebook.performClick();
        waitFor(unchecked(facebook));
        assertFalse(AuthService.isFacebookLoggedIn());
        assertFalse(Session.getActiveSession().isOpened());
    }

    private static Callable<Boolean> unchecked(final CheckBox box) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !box.isChecked();
            }
        };
    }
}
