/*
 * Marks device contacts as changed whenever this registered observer is notified, by setting a
 * static flag that starts true.
 */
package com.zalralix.telephony.uc.contacts;

import android.database.ContentObserver;

import com.zalralix.telephony.uc.logging.Log;

public class ContactObserverListener extends ContentObserver {

	public static final String LOG_TAG = "ContactObserverListener";
	public static boolean sContactChanged = true;
	
	public ContactObserverListener() {
		// With no Handler, onChange runs on the thread delivering the notification.
		super(null);
	}
	
	@Override
	public void onChange(boolean selfChange) {
		// set a flag indicating the local contacts have changed
		Log.i(LOG_TAG, "Local contacts on device have been changed. SelfChange:" +selfChange);
		ContactObserverListener.sContactChanged = true;
	}

}
