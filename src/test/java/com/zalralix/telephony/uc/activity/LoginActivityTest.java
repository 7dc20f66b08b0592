package com.zalralix.telephony.uc.activity;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;

import com.zalralix.telephony.uc.ucapi.login.v2.LoginV2;
import com.zalralix.telephony.uc.ucapi.login.v2.LoginV2Storage;

import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 1: sign up from the launcher with country, number and the code sent by SMS. */
@RunWith(AppTestRunner.class)
public class LoginActivityTest {

    @Test
    public void newUserSignsUpWithSmsCodeAndLandsOnMainScreenWithContactsSynced() throws Exception {
        // Bob already uses the app and is in the new user's address book.
        StandIn.signUp("GB", "07700 900002");
        DeviceContacts.install();
        DeviceContacts.add("Bob", "Jones", "07700 900002", null);

        // With no sign-in stored, the first activity the main screen starts is the login screen,
        // and that intent is reused to build it.
        MainListsActivity main = Robolectric.buildActivity(MainListsActivity.class).setup().get();
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();

        type(login, R.id.login_country, "GB");
        type(login, R.id.login_number, "07700 900001");
        login.findViewById(R.id.login_start_submit).performClick();
        waitFor(visible(login, R.id.login_panel_code));
        // The code is fetched for the number in international form without "+": "07700 900001"
        // with GB gives 447700900001.
        String code = StandIn.smsCode("447700900001");

        // A wrong code is refused with the app's message.
        type(login, R.id.login_code, code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.login_code_submit).performClick();
        waitFor(visible(login, R.id.login_error));
        assertEquals(login.getString(R.string.login_error_sms_code), text(login, R.id.login_error));

        type(login, R.id.login_code, code);
        login.findViewById(R.id.login_code_submit).performClick();
        waitFor(visible(login, R.id.login_panel_profile));
        // Credentials are already held once the code is accepted, before the profile is sent.
        assertTrue(LoginManager.getInstance().hasLoginCredentials());

        type(login, R.id.login_name, "Ann Example");
        login.findViewById(R.id.login_profile_submit).performClick();
        // Sending the profile ends the login screen; the activity it started next must be the main
        // list.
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
        // The stored msisdn is the international number without "+".
        assertEquals("447700900001", LoginManager.getInstance().getMsisdn(login));

        // The contact sync ran: Bob came back merged from the server, marked as an app user.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends only when the contact is in the store under its international
                // number and is also flagged as an app user.
                UnifiedContact bob = UCApplication.getUCStore().getUnifiedContactByNumber("+447700900002");
                return bob != null && bob.isUcUser();
            }
        });
    }

    @Test
    public void emailOfAnotherAccountIsShownThenTakenOverAfterSmsAndEmailCodes() throws Exception {
        // An existing account already holds this e-mail, and the new number enters the same
        // address, so the start submit leads to the in-use panel instead of the code panel.
        StandIn.signUp("GB", "07700 900021", "ann21@example.org");
        // Built without an intent; the country field is left as the screen fills it.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        type(login, R.id.login_number, "07700 900022");
        type(login, R.id.login_email, "ann21@example.org");
        login.findViewById(R.id.login_start_submit).performClick();
        waitFor(visible(login, R.id.login_panel_in_use));
        // The other account's number is shown masked, keeping only the country prefix and its last
        // three digits, as in "+44*******021".
        assertEquals(login.getString(R.string.login_email_in_use, "+44*******021"), text(login, R.id.login_in_use_info));

        // Forcing goes on to the SMS code for the new number; after that, the title switching to
        // the e-mail title marks the second code step, which reuses the same login_code field.
        login.findViewById(R.id.login_in_use_force).performClick();
        waitFor(visible(login, R.id.login_panel_code));
        type(login, R.id.login_code, StandIn.smsCode("447700900022"));
        login.findViewById(R.id.login_code_submit).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(login, R.id.login_title).equals(login.getString(R.string.login_title_email));
            }
        });
        type(login, R.id.login_code, StandIn.emailCode("ann21@example.org"));
        login.findViewById(R.id.login_code_submit).performClick();
        waitFor(visible(login, R.id.login_panel_profile));
        assertEquals("ann21@example.org", LoginManager.getInstance().getEmail(login));

        // The name may be left for later: the login is complete all the same.
        login.findViewById(R.id.login_profile_submit).performClick();
        // Asserted with no wait, so the screen is already finishing when the click returns.
        assertTrue(login.isFinishing());
        assertTrue(LoginManager.getInstance().isLoginPhaseComplete(login));
    }

    @Test
    public void changedEmailFromMyAccountIsConfirmedByItsCode() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // signUp returns the server's JSON reply as a string; passing it to updateFromServer
        // stores that account on this device as if it had signed in here.
        JSONObject reply = new JSONObject(StandIn.signUp("GB", "07700 900041"));
        assertTrue(LoginManager.getInstance().updateFromServer(ctx, reply, true));
        // What MyAccountActivity stores when the user saves a new e-mail.
        LoginV2Storage storage = LoginV2.getDefaultLoginStorage(ctx);
        storage.setEnteredCountryCode("GB");
        storage.setEnteredMsisdn(reply.getString("msisdn"));
        storage.setEnteredEmail("new41@example.org");
        // With the editing flag and the entered country, msisdn and e-mail set, the screen opened
        // with ACTION_EDIT_ACCOUNT shows the code panel without a start submit.
        LoginManager.getInstance().setEditingLoginCredentials(ctx, true);

        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(LoginActivity.ACTION_EDIT_ACCOUNT)).setup().get();
        waitFor(visible(login, R.id.login_panel_code));
        type(login, R.id.login_code, StandIn.emailCode("new41@example.org"));
        login.findViewById(R.id.login_code_submit).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // Confirming the code stores the new e-mail, clears the editing flag and keeps the access
        // token from the original sign-up reply.
        assertEquals("new41@example.org", LoginManager.getInstance().getEmail(ctx));
        assertFalse(LoginManager.getInstance().isEditingLoginCredentials(ctx));
        assertEquals(reply.getString("access_token"), LoginManager.getInstance().getUcapiToken());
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
                // Tests only the view's own visibility; a hidden parent would not make this false.
                return a.findViewById(id).getVisibility() == View.VISIBLE;
            }
        };
    }
}
