/*
 * Routes screen keys to activity classes through a HashMap filled in the constructor, then builds
 * an explicit Intent for the chosen class. injectClassForScreen can add or replace entries at any
 * time, and the latest put for a key wins. getLoginClass reads the same map, so replacing the
 * login entry changes both the login transition and the class it reports.
 */
package com.zalralix.telephony.uc.branding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalralix.telephony.uc.activity.AboutActivity;
import com.zalralix.telephony.uc.activity.BugreportActivity;
import com.zalralix.telephony.uc.activity.CallActivity;
import com.zalralix.telephony.uc.activity.CallbackLoadingActivity;
import com.zalralix.telephony.uc.activity.ChatActivity;
import com.zalralix.telephony.uc.activity.ChatDetailsActivity;
import com.zalralix.telephony.uc.activity.EditContactActivity;
import com.zalralix.telephony.uc.activity.KeypadActivity;
import com.zalralix.telephony.uc.activity.LoginActivity;
import com.zalralix.telephony.uc.activity.MainListsActivity;
import com.zalralix.telephony.uc.activity.MyAccountActivity;
import com.zalralix.telephony.uc.activity.RecentActivity;
import com.zalralix.telephony.uc.activity.SmartCallActivity;
import com.zalralix.telephony.uc.activity.TutorialActivity;
import com.zalralix.telephony.uc.activity.UserActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of OnTransitionCallback
 *
 * Specifies Intents for creation of each activity
 */
public class DefaultOnTransitionCallback implements ActivityTransitionManager.OnTransitionCallback {

    /**
     * One class per key; several keys may share a class, as SCREEN_MAIN and SCREEN_SETTINGS do.
     */
    private Map<String, Class<?>> mScreenToClass = new HashMap<String, Class<?>>();

    /**
     * SCREEN_MAIN and SCREEN_SETTINGS both open MainListsActivity.
     */
    public DefaultOnTransitionCallback() {
        mScreenToClass.put(ActivityTransitionManager.SCREEN_ABOUT, AboutActivity.class);
        mScreenToClass.put(ActivityTransitionManager.SCREEN_ACCOUNT, MyAccountActivity.class);
        mScreenToClass.put(ActivityTransitionManager.SCREEN_BUG_REPORT, BugreportActivity.class);
        mScreenToClass.put(ActivityTransitionManager.SCREEN_CHAT, ChatActivity.class);
        mScreenToClass.put(ActivityTransitionManager.SCREEN_CHAT_DETAILS, ChatDetailsActivity.class);
        mScreenToClass.put(ActivityTransitionManager.SCREEN_CONTACT_DETAILS, UserActivity.class);
        mScreenToClass.put(ActivityTransitionManager.SCREEN_EDIT_CONTACT, EditContactActivity.class);
        mScreenToClass.put(ActivityTransitionManager.SCREEN_KEYPAD, KeypadActivity.class);
        mScreenToClass.put(ActivityTransitionManager.SCREEN_LOGIN, LoginActivity.class);
        mScreenToClass.put(ActivityTransitionManager.SCREEN_MAIN, MainListsActivity.class);
        mScreenToClass.put(ActivityTransitionManager.SCREEN_SETTINGS, MainListsActivity.class);
        mScreenToClass.put(ActivityTransitionManager.SCREEN_VOIP, CallActivity.class);
        mScreenToClass.put(ActivityTransitionManager.SCREEN_SMART_CALL, SmartCallActivity.class);
        mScreenToClass.put(ActivityTransitionManager.SCREEN_TUTORIAL, TutorialActivity.class);
        mScreenToClass.put(ActivityTransitionManager.SCREEN_CALLBACK_LOADING, CallbackLoadingActivity.class);
        mScreenToClass.put(ActivityTransitionManager.SCREEN_RECENT_LIST, RecentActivity.class);
    }

    @Override
    public Intent transitionToScreen(Context context, String screen, String intentAction, Bundle args) {
        // An unknown key or a null key finds no entry in the HashMap and gives null, which
        // ActivityTransitionManager.makeTransition turns into an exception.
        Class<?> clz = mScreenToClass.get(screen);
        if (clz != null) {
            return newIntent(context, clz, intentAction, args);
        }

        return null;
    }

    public void injectClassForScreen(String screen, Class<?> activityClz) {
        // Overwrites any existing entry for the key; injecting a null class makes that screen
        // resolve to null from then on.
        mScreenToClass.put(screen, activityClz);
    }

    private Intent newIntent(Context context, Class<?> clz, String intentAction, Bundle args){
        // Explicit Intent: the component is fixed by the package of context and the chosen class,
        // not resolved by action.
        Intent destIntent = new Intent(context, clz);

        // Action and extras are set only when supplied, so a null action or bundle leaves the
        // Intent without them.
        if (intentAction != null) {
            destIntent.setAction(intentAction);
        }

        if (args != null) {
            destIntent.putExtras(args);
        }

        return destIntent;
    }

    @Override
    public Class<?> getLoginClass() {
        // LoginActivity unless the SCREEN_LOGIN entry has been replaced through
        // injectClassForScreen.
        return mScreenToClass.get(ActivityTransitionManager.SCREEN_LOGIN);
    }
}
