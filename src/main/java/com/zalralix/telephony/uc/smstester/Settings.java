/*
 * Keeps the SMS tester's push registration id in its own private SharedPreferences file, so it
 * survives restarts and Server.register can read it back.
 */
package com.zalralix.telephony.uc.smstester;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SMS tester's own stored values.
 */
public class Settings {

    private static final String PREFERENCES_NAME = "sms_tester";
    private static final String KEY_GCM_REGISTRATION_ID = "gcm_registration_id";

    private final SharedPreferences mPreferences;

    public Settings(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void setGcmRegistrationId(String registrationId) {
        // commit writes synchronously, so the id is stored when this returns; its success flag is
        // ignored.
        mPreferences.edit().putString(KEY_GCM_REGISTRATION_ID, registrationId).commit();
    }

    /**
     * @return The stored push registration id, or null before one is set.
     */
    public String getGcmRegistrationId() {
        return mPreferences.getString(KEY_GCM_REGISTRATION_ID, null);
    }
}
