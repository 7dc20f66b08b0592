/*
 * Base activity that wraps create, resume and pause around the abstract hooks subclasses
 * implement. It times each hook and reports the duration to the debug log, the navigation event
 * log and Google Analytics timing. Start and stop are forwarded to EasyTracker, and resume also
 * activates the Facebook app events logger. Destroy and key-up only log events. Subclasses put
 * their work in onUCCreate, onUCResume and onUCPause rather than overriding the framework methods,
 * so the timing brackets exactly that work.
 */
package com.zalralix.telephony.uc.activity.base;

import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.zalralix.telephony.tools.activities.MXActionBarActivity;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.EasyTrackerUtils;

public abstract class UCActionBarActivity extends MXActionBarActivity {

	private static final String LOG_TAG = "UCFragmentActivity";
	/**
	 * Nanosecond start stamps from System.nanoTime. Each is set just before its hook runs and
	 * reset to zero once its duration has been reported.
	 */
	private long mOnCreateAnalyticsTs = 0;
	private long mOnResumeAnalyticsTs = 0;
	private long mOnPauseAnalyticsTs = 0;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The superclass step runs before the timestamp is taken, so the measured time covers only
		// the subclass hook.
		super.onCreate(savedInstanceState);
		
		Log.d(LOG_TAG, "# "+"onCreate "+getLocalClassName());
		mOnCreateAnalyticsTs = System.nanoTime();
		
		onUCCreate(savedInstanceState);
		
		if(mOnCreateAnalyticsTs > 0){
			// Integer division turns nanoseconds into whole milliseconds, truncating: 12,700,000
			// ns gives 12 ms.
			long timeTakenMs = (System.nanoTime() - mOnCreateAnalyticsTs)/1000/1000;
			Log.d(LOG_TAG, getLocalClassName() + " onCreate time: " + timeTakenMs);
			Log.event(Log.EventTag.NAVIGATION, "onCreate,"+getLocalClassName()+","+timeTakenMs);
			EasyTrackerUtils.sendTiming(this, "Activity", getLocalClassName(), "onCreate", (timeTakenMs));
			mOnCreateAnalyticsTs = 0;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(LOG_TAG, "# onStart "+getLocalClassName());
		// Paired with activityStop in onStop, so EasyTracker sees the activity as started only
		// while it is visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, Branding.FACEBOOK_APP_ID);
		
		Log.d(LOG_TAG, "# onResume "+getLocalClassName());
		mOnResumeAnalyticsTs = System.nanoTime();
		
		onUCResume();
		
		if(mOnResumeAnalyticsTs > 0){
			long timeTakenMs = (System.nanoTime() - mOnResumeAnalyticsTs)/1000/1000;
			Log.d(LOG_TAG, getLocalClassName() + " onResume time: " + timeTakenMs);
			Log.event(Log.EventTag.NAVIGATION, "onResume,"+getLocalClassName()+","+timeTakenMs);
			EasyTrackerUtils.sendTiming(this, "Activity", getLocalClassName(), "onResume", (timeTakenMs));
			mOnResumeAnalyticsTs = 0;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		Log.d(LOG_TAG, "# "+"onPause "+getLocalClassName());
		mOnPauseAnalyticsTs = System.nanoTime();
		
		onUCPause();
		
		if(mOnPauseAnalyticsTs > 0){
			long timeTakenMs = (System.nanoTime() - mOnPauseAnalyticsTs)/1000/1000;
			Log.d(LOG_TAG, getLocalClassName() + " onPause time: " + timeTakenMs);
			Log.event(Log.EventTag.NAVIGATION, "onPause,"+getLocalClassName()+","+timeTakenMs);
			EasyTrackerUtils.sendTiming(this, "Activity", getLocalClassName(), "onPause", (timeTakenMs));
			mOnPauseAnalyticsTs = 0;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(LOG_TAG, "# "+"onStop "+getLocalClassName());
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG, "# "+"onDestroy "+getLocalClassName());
		
	    // Destroy is not timed, so -1 fills the time field of the navigation event.
	    Log.event(Log.EventTag.NAVIGATION, "onDestroy,"+getLocalClassName()+",-1");
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the key code is logged as a user event; the superclass still handles the key, and
		// its return value is passed on.
		Log.event(Log.EventTag.USER, "onKeyUp,"+keyCode);
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Called from onCreate after the superclass step with the same bundle, which is null on a
	 * fresh start.
	 */
	protected abstract void onUCCreate(Bundle savedInstanceBundle);

	protected abstract void onUCResume();

	protected abstract void onUCPause();
	
	
}
