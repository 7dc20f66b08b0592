/*
 * Broadcast receiver that, when it gets an intent with ACTION, wakes the application's contact
 * sync thread with reason SYNC to force a contact sync. It ignores intents with any other action.
 */
package com.zalralix.telephony.uc.ucapi.contactsv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.logging.Log;

public class UnrecognisedReceiver extends BroadcastReceiver {
    public static final String LOG_TAG = "UnrecognisedReceiver";
    public static final String ACTION = "com.zalralix.telephony.uc.ucapi.contactsv2.UnrecognisedReceiver.ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION.equals(intent.getAction())) {
            Log.d(LOG_TAG, "Uplaoded unrecognised contact, forcing contact sync.");
            UCApplication.getContactSyncThread().notifyFor(ContactSyncThread.InterruptedReason.SYNC);
        }
    }
}
