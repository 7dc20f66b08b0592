package com.zalralix.telephony.uc;

import android.content.Context;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;

/**
 * Test helper: leaves the app signed in as a new user of the stand-in, as LoginActivity does once
 * the SMS code is accepted (credentials stored, login phase complete, contact sync started).
 */
public final class SignedIn {

    private SignedIn() {
    }

    /** Signs up country/number with the stand-in and signs the app in; returns the server's reply. */
    public static JSONObject as(String country, String number) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject reply = new JSONObject(StandIn.signUp(country, number));
        LoginManager lm = LoginManager.getInstance();
        // A false return means LoginManager rejected the reply; failing here stops later steps
        // from running while signed out.
        if (!lm.updateFromServer(context, reply, true)) {
            throw new AssertionError("login reply refused: " + reply);
        }
        lm.setCountryCode(context, country);
        lm.setLoginPhaseComplete(context, true);
        UCApplication.startContactSync();
        return reply;
    }
}
