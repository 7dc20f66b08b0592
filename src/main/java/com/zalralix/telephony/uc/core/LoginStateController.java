package com.zalralix.telephony.uc.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.logging.Log;

/**
 * This class watches for the app being resumed and for log-out broadcasts,
 * and sends the user back to the login screen when the login state requires
 * it:
 * 
 * 1) LoginStateController receives an intent via the LocalBroadcastManager 2)
 * LoginStateController re-checks the login state and finds the currently
 * visible activity 3) An intent is generated to send the user back to the
 * login screen
 */
public class LoginStateController extends BroadcastReceiver {

    private static final String LOG_TAG = "LoginStateController";

    /**
     * Lazily created singleton. getInstance is synchronized so that concurrent first calls create
     * only one instance.
     */
    private static LoginStateController instance = null;

    private Context mContext;

    private UCContext mUCContext;

    protected LoginStateController() {

    }

    public static synchronized LoginStateController getInstance() {
        if (instance == null) {
            instance = new LoginStateController();
        }
        return instance;
    }

    /**
     * Must run before any broadcast arrives or willActivityBeKilled is called, since both use
     * mUCContext and mContext.
     */
    public void init(Context context, UCContext ucContext){
        mUCContext = ucContext;
        mContext = context;

        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("com.zalralix.telephony.tools.managers.application.ApplicationManager.ON_RESUME");
        actionFilter.addAction("com.zalralix.telephony.uc.core.LoginManager.LOG_OUT");

        LocalBroadcastManager.getInstance(context).registerReceiver(this, actionFilter);
    }

    public boolean willActivityBeKilled(Activity activity){

        if(!mUCContext.getLoginManager().hasLoginCredentials())
            mUCContext.getLoginManager().loadSavedCredentials(mContext);

        boolean willKill = false;

        // The login activity is never killed. Any other activity is killed when there are no
        // credentials, the login phase is incomplete, or credentials are being edited. Because &&
        // binds tighter than ||, the editing clause is one alternative on its own.
        willKill = !activity.getClass().equals(ActivityTransitionManager.getInstance().getLoginActivityClass()) && (!mUCContext.getLoginManager().hasLoginCredentials()
                || !mUCContext.getLoginManager().isLoginPhaseComplete(mContext)

                // Also killed while the login credentials are being edited
                || mUCContext.getLoginManager().hasLoginCredentials() && mUCContext.getLoginManager().isEditingLoginCredentials(mContext));

        return willKill;
    }

    /**
     * This method re-checks the login state and sends the user to the login
     * screen if needed.
     */
    private void checkLogin() {

        if(!mUCContext.getLoginManager().hasLoginCredentials())
            mUCContext.getLoginManager().loadSavedCredentials(mContext);

        // Checked in order: missing credentials, then incomplete login, then editing. Only the
        // editing case passes true, which opens the login screen in edit-account mode.
        if(!mUCContext.getLoginManager().hasLoginCredentials())
            sendToLoginActivity(false);

        else if(!mUCContext.getLoginManager().isLoginPhaseComplete(mContext))
            sendToLoginActivity(false);

        else if(mUCContext.getLoginManager().hasLoginCredentials() && mUCContext.getLoginManager().isEditingLoginCredentials(mContext))
            sendToLoginActivity(true);

    }

    private void sendToLoginActivity(boolean editingAccount)
    {
        // send broadcast to kill any open activities
        sendBroadcast("com.zalralix.telephony.tools.managers.application.MXActivityKiller.ACTION_KILL_ACTIVITY");

        // launch the login screen from the current activity unless it is
        // already showing
        Activity currentActivity = ApplicationManager.getInstance().getCurrentActivity();

        // The kill broadcast is sent first. The login screen is launched only when there is a
        // current activity and it is not already the login activity.
        if ((currentActivity != null) && !ActivityTransitionManager.getInstance().getLoginActivityClass().equals(
                currentActivity.getClass()))
        {
            Log.d(LOG_TAG, "Launching intent to LoginActivity");

            String event = null;
            if(editingAccount)
                event = "com.zalralix.telephony.uc.activity.LoginActivity.EDIT_ACCOUNT";

            Intent intent = ActivityTransitionManager.getInstance().makeTransition(currentActivity, "SCREEN_LOGIN", event, null);
            currentActivity.startActivity(intent);
        }
    }

    private void sendBroadcast(String action)
    {
        Log.i(LOG_TAG, "sendBroadcast " + action);

        Intent broadcast = new Intent(action);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    /**
     * Receives the ON_RESUME action from the ApplicationManager and the
     * LOG_OUT action, and re-checks the login state for either.
     * 
     * @param context the context of the receiver
     * @param intent the intent to be processed
     */
    @Override
    public void onReceive(Context context,
            Intent intent)
    {
        // Resume and log-out both lead to the same re-check, so logging out takes effect only
        // through the saved login state.
        if (intent != null)
        {
            if ("com.zalralix.telephony.tools.managers.application.ApplicationManager.ON_RESUME".equals(intent.getAction())) {
                checkLogin();
            } else if ("com.zalralix.telephony.uc.core.LoginManager.LOG_OUT".equals(intent.getAction())) {
                checkLogin();
            }

        }
    }
}
