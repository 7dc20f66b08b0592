// Stand-in for the C2DM client's C2DMessaging (push service): keeps the registration id in SharedPreferences.
package com.google.android.c2dm;

import android.content.Context;

public class C2DMessaging {

    static final String PREFERENCES = "com.google.android.c2dm";
    private static final String PROPERTY_REG_ID = "dm_registration";

    public static void setRegistrationId(Context context, String registrationId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(PROPERTY_REG_ID, registrationId).commit();
    }
}
