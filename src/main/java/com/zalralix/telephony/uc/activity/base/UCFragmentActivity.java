/*
 * Base fragment activity that brackets the create, resume and pause hooks of its subclasses with
 * timing. Each duration in milliseconds goes to the debug log, the navigation event log and Google
 * Analytics. Visibility is forwarded to EasyTracker in start and stop, and the Facebook app events
 * logger is activated on every resume. Subclasses implement onUCCreate, onUCResume and onUCPause
 * instead of overriding the framework callbacks, so their work is what gets measured.
 */
package com.zalralix.telephony.uc.activity.base;

import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.zalralix.telephony.tools.activities.MXFragmentActivity;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.EasyTrackerUtils;

public abstract class UCFragmentActivity extends MXFragmentActivity {

	private static final String LOG_TAG = "UCFragmentActivity";
	/**
	 * Start stamps in nanoseconds, valid only while the matching hook runs; they are cleared to
	 * zero after reporting.
	 */
	private long mOnCreateAnalyticsTs = 0;
	private long mOnResumeAnalyticsTs = 0;
	private long mOnPauseAnalyticsTs = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "# "+"onCreate "+getLocalClassName());
		
		mOnCreateAnalyticsTs = System.nanoTime();
		
		onUCCreate(savedInstanceState);
		
		if(mOnCreateAnalyticsTs > 0){
			// Elapsed nanoseconds divided down to whole milliseconds, truncated: 3,999,999 ns
			// reports 3 ms.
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
		Log.d(LOG_TAG, "# "+"onStart "+getLocalClassName());
		// Must stay paired with activityStop in onStop for EasyTracker to track the activity's
		// visible period.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, before the subclass hook, with the branded Facebook application
		// id.
		AppEventsLogger.activateApp(this, Branding.FACEBOOK_APP_ID);
		
		Log.d(LOG_TAG, "# "+"onResume "+getLocalClassName());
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
	    // Destroy has no measured duration; -1 takes the place of the time in the event.
	    Log.event(Log.EventTag.NAVIGATION, "onDestroy,"+getLocalClassName()+",-1");
		Log.d(LOG_TAG, "# "+"onDestroy "+getLocalClassName());
	}
	

	/**
	 * Hooks run after the matching superclass callback; the create hook receives the saved-state
	 * bundle unchanged.
	 */
	protected abstract void onUCCreate(Bundle savedInstanceBundle);

	protected abstract void onUCResume();

	protected abstract void onUCPause();
	
}
