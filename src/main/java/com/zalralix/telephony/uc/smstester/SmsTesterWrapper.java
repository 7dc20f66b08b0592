/*
 * Static entry points link incoming push events to server registration and show a one-time opt-in
 * prompt for the SMS tester. onMessage and onRegistered each create a fresh Server and call
 * register with the context. onRegistered first stores a non-empty registration id through
 * Settings, so the id is saved before registration runs. checkSmsTesterPrompt reads and writes
 * prompt and opt-in flags on the LoginManager singleton, and it needs a current activity from
 * ApplicationManager to host its dialog.
 */
package com.zalralix.telephony.uc.smstester;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.logging.Log;

public class SmsTesterWrapper {
    
    private static final String LOG_TAG = "SmsTesterWrapper";   
    
    /**
     * Runs when a message is received; registers with the server again.
     */
    public static void onMessage(Context context, Intent intent) {
        String METHOD_NAME = "onHandleIntent";
        Log.i(LOG_TAG, METHOD_NAME);
        
        // A new Server is created for each message, so this class keeps no registration state
        // between calls.
        Server server = new Server();
        server.register(context);
        
        Log.i(LOG_TAG, "Finished " + METHOD_NAME);
    }
    
    /**
     * Stores the given registration id and registers with our server.
     */
    public static void onRegistered(Context context, String regId) {
        // A null or empty id skips both storage and registration and only logs a warning; for
        // example, regId "" goes to the else branch.
        if(regId != null && (!regId.equals(""))) {
            String METHOD_NAME = "onHandleIntent";
            Log.i(LOG_TAG, METHOD_NAME);
            
            // Set the registration id
            Settings settings = new Settings(context);
            // The id is stored before register is called, so the new value is already saved when
            // registration runs.
            settings.setGcmRegistrationId(regId);
            
            // Register with our server
            Server server = new Server();
            server.register(context);
            
            Log.i(LOG_TAG, "Finished " + METHOD_NAME);
        } else {
            Log.w(LOG_TAG, "onRegistered but no registration ID.");
        }
    }
    
    /**
     * This shows a prompt asking the user if they want to use the SMS tester functionality. 
     */
    public static void checkSmsTesterPrompt() {
        // Check if SMS tester is enabled, the user has not seen the prompt yet
        // and has already logged in
        if(Branding.ENABLE_SMS_TESTER) {
            // Both conditions must hold: the prompt must not have been shown yet and credentials
            // must exist. A user without credentials sees nothing, and a later call checks again.
            if(!LoginManager.getInstance().hasShownSmsTesterPrompt() && LoginManager.getInstance().hasLoginCredentials()) {
                Activity currentActivity = ApplicationManager.getInstance().getCurrentActivity();
                
                // With no foreground activity no dialog is built and the shown flag stays unset,
                // so a later call can still offer the prompt.
                if(currentActivity != null) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(currentActivity);
                    alertBuilder.setTitle(currentActivity.getString(R.string.notice));
                    alertBuilder.setMessage(currentActivity.getString(R.string.sms_tester_info));
                    alertBuilder.setPositiveButton(currentActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes stores the SMS tester as enabled in LoginManager.
                            LoginManager.getInstance().setEnableSmsTester(true);
                            dialog.dismiss();
                        }
                    });
                    alertBuilder.setNegativeButton(currentActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoginManager.getInstance().setEnableSmsTester(true);
                            // After the No button's two writes, the stored value is false.
                            LoginManager.getInstance().setEnableSmsTester(false);
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    // Touches outside the dialog do not close it, so the user answers through one
                    // of the two buttons.
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                    
                    // The flag is set as soon as the dialog is shown, not when a button is
                    // pressed, so the check above blocks later prompts whatever the user's answer.
                    LoginManager.getInstance().setShownSmsTesterPrompt(true);
                }
                
            }
        }
    }
    
}
