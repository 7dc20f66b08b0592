package com.zalralix.telephony.uc.contacts;

import android.content.Context;
import android.os.Handler;

import com.zalralix.telephony.uc.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/*
 * The LastSeenUpdater is a helper class to handle the formatting of the last time seen and current 
 * state details to the end user. Once #startMonitoring() has been called the updater will send 
 * LastSeenCallback.onRefresh() to the provided callback at a maximum of once per second. Follow this by 
 * calls to getNextUser() on the callback to be handed a user and then passing any last seen details back 
 * to the LastSeenCallback via the LastSeenCallback.setLastSeenTime() method. startMonitoring(long) should be 
 * paired with a call to #stopMonitoring() to ensure the updates are stopped once they are no longer needed.
 * 
 * Last seen details are expected to be in server time; the server offset is added to convert them to device time. 
 * If the user is offline but no last seen time has been provided, only UC users get an "unknown" text.
 */
public class LastSeenUpdater implements Runnable {
	private Context mContext;
	private Handler mHandler;
	private LastSeenCallback mLastSeenCallback;
	private long mNow = 0;
	private boolean isMonitoring = false;
	private long mServerOffset = 0;
	public static final int REFRESH_RATE_MS = 1000;
	
	public LastSeenUpdater(Context context, Handler handler, LastSeenCallback callback){
		mContext = context;
		mHandler = handler;
		mLastSeenCallback = callback;
	}
	
	public void setLastSeenCallback(LastSeenCallback callback){
		mLastSeenCallback = callback;
	}
	
	/**
	 * The offset is added to server-time last-seen values. post() runs the first pass on the
	 * handler's thread straight away, not after REFRESH_RATE_MS.
	 */
	public void startMonitoring(long serverOffset){
		mServerOffset = serverOffset;
		isMonitoring = true;
		mHandler.post(this);
	}
	
	/**
	 * Clearing the flag stops a pass already running from posting again. removeCallbacks drops a
	 * pass that is queued.
	 */
	public void stopMonitoring(){
		isMonitoring = false;
		mHandler.removeCallbacks(this);
	}
	
	private String getLastSeenText(UnifiedContact thisUser){
		String lastSeenText = mContext.getString(R.string.last_seen) + " ";
		long lastSeenDeviceTime = thisUser.getLastSeenServerTime() + mServerOffset;
		// Example: server time 1,000,000 plus offset 5,000 gives 1,005,000. With mNow at 1,050,000
		// that is 45 s, so it falls in the under-a-minute bucket. A future time gives a negative
		// difference and reads as "moments ago".
		long diffLastSeenSec = ( mNow - lastSeenDeviceTime ) / 1000;
		if( diffLastSeenSec < 15 ){
			lastSeenText += mContext.getString(R.string.last_seen_moments_ago);
		}else if(diffLastSeenSec < 60){
			lastSeenText += mContext.getString(R.string.last_seen_less_1m);
		}else{
			SimpleDateFormat sdf = new SimpleDateFormat();
			Calendar nowCal = Calendar.getInstance();
			nowCal.setTimeInMillis(mNow);
			Calendar lastSeenCal = Calendar.getInstance();
			lastSeenCal.setTimeInMillis(lastSeenDeviceTime);

			String dayStr;
			// Same-week only counts within the same calendar year, so a week across New Year falls
			// through to the date pattern. WEEK_OF_YEAR follows the default locale's first day of
			// week.
			if( lastSeenCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) && lastSeenCal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR)){
				dayStr = mContext.getString(R.string.last_seen_today);
			}else if(lastSeenCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) && lastSeenCal.get(Calendar.WEEK_OF_YEAR) == nowCal.get(Calendar.WEEK_OF_YEAR)){
				sdf.applyPattern(mContext.getString(R.string.last_seen_day_of_week_pattern));
				dayStr = sdf.format( new Date(lastSeenDeviceTime) );
			}else{
				sdf.applyPattern(mContext.getString(R.string.last_seen_date_pattern));
				dayStr = sdf.format( new Date(lastSeenDeviceTime) );
			}

			// The time is always 24-hour, whatever the device setting.
			sdf.applyPattern("HH:mm");
			String timeStr = sdf.format( new Date(lastSeenDeviceTime) );
			lastSeenText += mContext.getString(R.string.last_seen_date_at_time, dayStr, timeStr);
		}
		return lastSeenText;
	}
	
	public String getLastSeenTime(UnifiedContact user) {
		// Returns null for a null user, for presence other than OFFLINE or ONLINE, and for an
		// offline non-UC user with no last-seen time.
		if( user != null && user.getPresence().equals(UnifiedContact.Presence.OFFLINE) ){
			if (user.getLastSeenServerTime() > 0) 
				return getLastSeenText(user);
			else if (user.isUcUser())
				return mContext.getString(R.string.last_seen_unknown);
		}else if( user != null && user.getPresence().equals(UnifiedContact.Presence.ONLINE) ){
			return mContext.getString(R.string.last_seen_online);
		}
		return null;
	}
	
	@Override
	public void run() {
		// Taken once per pass, so every user in one pass is measured against the same moment.
		mNow = new Date().getTime();
		mLastSeenCallback.onRefresh();
		UnifiedContact uc;
		// The callback must eventually return null; until it does, this loop holds the handler's
		// thread.
		while( (uc = mLastSeenCallback.getNextUser()) != null ) {
			String lastSeen = getLastSeenTime(uc);
			mLastSeenCallback.setLastSeenTime( uc, lastSeen);
		}
		// The next pass is queued one second after this one ends, so passes are at least
		// REFRESH_RATE_MS apart.
		if(isMonitoring)
			mHandler.postDelayed(this, REFRESH_RATE_MS);
	}
	
	public interface LastSeenCallback {

		/** Called when the LastSeenUpdater is starting its iterations of people */
		void onRefresh();
		
		/** Called after onRefresh, return the unified contact instance of the person whose time seen requires updating */
		UnifiedContact getNextUser();
		
		/** Called by the LastSeenUpdater, once it has decided what the last seen text is. E.g. "last seen today at 15:40" */
		void setLastSeenTime( UnifiedContact contact, String lastSeen );
	}
	
	

}
