/*
 * Seeds a logged-in state without the login screen. bootstrapAsUser builds a JSON object shaped
 * like a login response and stores it in the private shared preferences, together with the
 * login-complete flag set and the editing flag cleared. It then passes the country code and MSISDN
 * to the LoginManager singleton and finally records the silent flag in the static SILENT_MODE
 * field.
 */
package com.zalralix.telephony.uc.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Debug settings and utilities.
 */
public class Debug {

    /**
     * Set by bootstrapAsUser to request silent operation.
     */
    public static boolean SILENT_MODE = false;

    /**
     * Used to programatically provide login details without showing
     * the LoginActivity.
     */
    public static void bootstrapAsUser(Context context, String username, String usersMSISDN, String usersCountry, String accessToken, String smsTesterPassword, boolean silent) throws Exception{
        SharedPreferences prefs = context.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
        JSONObject meResponse = new JSONObject();
        meResponse.put("sdk_password", smsTesterPassword);
        meResponse.put("status", "authorized");
        meResponse.put("display_name", "DEBUG");
        meResponse.put("sdk_username", username);
        meResponse.put("im_username", username);
        meResponse.put("stun_server", "203.0.113.7");
        meResponse.put("stun_port", 3478);
        meResponse.put("msisdn", usersMSISDN);
        meResponse.put("access_token", accessToken);
        meResponse.put("isNewUser", false);

        // commit() writes synchronously, so the stored response and both flags are on disk before
        // the LoginManager calls below run.
        prefs.edit()
        .putString("me_response", meResponse.toString())
        .putBoolean("login_complete", true)
        .putBoolean("editing_login", false)
        .commit();
        LoginManager.getInstance().setCountryCode(context, usersCountry);
        LoginManager.getInstance().setMsisdn(context, usersMSISDN);

        // Set last, so an exception from JSONObject.put or from the LoginManager calls leaves
        // SILENT_MODE unchanged.
        SILENT_MODE = silent;
    }
}
