/*
 * Turns a named screen key into an Intent for the activity that should open it. The work is handed
 * to a pluggable callback. A single lazily created instance holds that callback, and
 * Branding.loadBranding installs it through setTransitionCallbacks. makeTransition and
 * getLoginActivityClass both go through the callback, so calling either before one is installed
 * throws a NullPointerException.
 */
package com.zalralix.telephony.uc.branding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalralix.telephony.uc.logging.Log;

public class ActivityTransitionManager {
    private static final String LOG_TAG = "ActivityTransitionManager";

    /**
     * Screen keys passed as destScreen; the installed callback alone decides which activity each
     * key opens, and the default callback maps every one of these sixteen keys.
     */
    public static final String SCREEN_MAIN = "SCREEN_MAIN";
    public static final String SCREEN_SETTINGS = "SCREEN_SETTINGS";
    public static final String SCREEN_LOGIN = "SCREEN_LOGIN";
    public static final String SCREEN_ACCOUNT = "SCREEN_ACCOUNT";
    public static final String SCREEN_CHAT = "SCREEN_CHAT";
    public static final String SCREEN_CHAT_DETAILS = "SCREEN_CHAT_DETAILS";
    public static final String SCREEN_TUTORIAL = "SCREEN_TUTORIAL";
    public static final String SCREEN_ABOUT = "SCREEN_ABOUT";
    public static final String SCREEN_BUG_REPORT = "SCREEN_BUG_REPORT";
    public static final String SCREEN_SMART_CALL = "SCREEN_SMART_CALL";
    public static final String SCREEN_CONTACT_DETAILS = "SCREEN_CONTACT_DETAILS";
    public static final String SCREEN_CALLBACK_LOADING = "SCREEN_CALLBACK_LOADING";
    public static final String SCREEN_VOIP = "SCREEN_VOIP";
    public static final String SCREEN_EDIT_CONTACT = "SCREEN_EDIT_CONTACT";
    public static final String SCREEN_KEYPAD = "SCREEN_KEYPAD";
    public static final String SCREEN_RECENT_LIST = "SCREEN_RECENT_LIST";

    private static ActivityTransitionManager instance = null;
    /**
     * Stays null until setTransitionCallbacks runs; each delegating method dereferences it without
     * a check.
     */
    private OnTransitionCallback mTransitionCallback;

    protected ActivityTransitionManager() {
        super();
    }

    /**
     * Synchronized so that two threads making the first call cannot each create their own instance
     * and callback holder.
     */
    public static synchronized ActivityTransitionManager getInstance () {
        if (ActivityTransitionManager.instance == null) {
            ActivityTransitionManager.instance = new ActivityTransitionManager();
        }
        return ActivityTransitionManager.instance;
    }

    public Class<?> getLoginActivityClass() {
        // Returns whatever the callback reports for login, so an overridden or injected login
        // screen is picked up here too.
        return mTransitionCallback.getLoginClass();
    }

    public void setTransitionCallbacks(OnTransitionCallback callback) {
        mTransitionCallback = callback;
    }

    public Intent makeTransition(Context context, String destScreen, String intentAction, Bundle args) {
        Intent destIntent = null;
        // A null result means the callback knows no activity for this key.
        destIntent = mTransitionCallback.transitionToScreen(context, destScreen, intentAction, args);

        if (destIntent != null) {
            Log.d(LOG_TAG, "Made transition to " + destScreen);
            return destIntent;
        }

        // A missing transition becomes an unchecked exception, so callers never get a null Intent
        // back; an unmapped key such as "SCREEN_FOO" fails here.
        throw new RuntimeException("Failed to find a transition to " + destScreen);
    }

    /**
     * Implementations return null from transitionToScreen for keys they cannot resolve, which
     * makeTransition relies on.
     */
    public interface OnTransitionCallback {
        public Intent transitionToScreen(Context context, String screen, String intentAction, Bundle args);
        public Class<?> getLoginClass();
    }
}
