/*
 * Keeps a logged-in flag per authentication service name in one app-wide SharedPreferences file,
 * using the application context. Readers get false for any service never set. The two setters
 * write under the same keys that isLoggedIntoService reads, so a flag saved through a setter can
 * be read back by passing that constant.
 */
package com.zalralix.telephony.uc.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalralix.telephony.uc.core.UCApplication;

/**
 * A helper class for storing and retrieving the login states of different
 * authentication services.
 */
public class AuthService {

    /**
     * All flags live in this one named file, and the service-name constants below are the keys
     * within it.
     */
    public static final String SHARED_PREFERENCES_NAME = "shared_preferences";
    public static final String FACEBOOK = "Facebook";
    public static final String AMDOCS = "Amdocs";

    /**
     * A generic lookup by key, so it reads the two named flags too when given those constants, and
     * false for any unknown name.
     */
    public static boolean isLoggedIntoService(String serviceName) {
        Context cx = UCApplication.getContext();
        // Mode 0 is Context.MODE_PRIVATE, so the file is private to this app.
        SharedPreferences settings = cx.getSharedPreferences
        (SHARED_PREFERENCES_NAME, 0);
        return settings.getBoolean(serviceName, false);
    }
    
    public static boolean isFacebookLoggedIn() {
        Context cx = UCApplication.getContext();
        SharedPreferences settings = cx.getSharedPreferences
        (SHARED_PREFERENCES_NAME, 0);
        return settings.getBoolean(FACEBOOK, false);
    }
    
    public static boolean isAmdocsLoggedIn() {
        Context cx = UCApplication.getContext();
        SharedPreferences settings = cx.getSharedPreferences
        (SHARED_PREFERENCES_NAME, 0);
        return settings.getBoolean(AMDOCS, false);
    }
    
    public static void setFacebookLoggedIn(boolean status) {
        Context cx = UCApplication.getContext();
        SharedPreferences settings = cx.getSharedPreferences
        (SHARED_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(FACEBOOK, status);
        // commit() writes to disk before returning, and its success result is ignored here.
        editor.commit();
    }
    
    public static void setAmdocsLoggedIn(boolean status) {
        Context cx = UCApplication.getContext();
        SharedPreferences settings = cx.getSharedPreferences
        (SHARED_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(AMDOCS, status);
        editor.commit();
    }

}
