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
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.service.AuthService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 24: linking Facebook from My account (SDK sign-in, then the server). */
@RunWith(AppTestRunner.class)
public class FacebookLinkTest {

    @Test
    public void facebookIsLinkedThroughTheSignInAndTheServer() throws Exception {
        SignedIn.as("GB", "07700 900420");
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
    }
}
