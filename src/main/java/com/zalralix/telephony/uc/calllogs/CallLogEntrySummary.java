package com.zalralix.telephony.uc.calllogs;

import android.database.Cursor;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.telephony.uc.cache.CacheableContext.Loadable;
import com.zalralix.telephony.uc.cache.CacheableContext.Loadable.ResourceType;
import com.zalralix.telephony.uc.calllogs.CallLogEntry.CallDirection;
import com.zalralix.telephony.uc.calllogs.CallLogEntry.CallingMethod;
import com.zalralix.telephony.uc.contacts.EventSummary;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.logging.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Represents the call log entry in a summarized form.
 * 
 * The only meaningful difference between instances of this object and the
 * other Call Log Entry objects is the field 'mTimesCalled'.
 * 
 * Static function {@link #fromCursor(Cursor)} is used to convert all rows of a
 * call log cursor into instances of this class.
 */
public class CallLogEntrySummary extends EventSummary {

	public static final String LOG_TAG = "CallLogEntrySummary";
	public static final String PREFIX_KEY_MSISDN = "msisdn:";
	public static final String PREFIX_KEY_UCID = "ucid:";
	public static final String PREFIX_KEY_ID = "id:";
	private String mName;
	private String mPictureUrl;
	private ResourceType mPictureType;
	private boolean mPictureEncrypted;
	private boolean mWasMissed;
	private Date mTimestamp;
	private CallDirection mCallDirection;
	private int mTimesCalled;
	private String mKey;
	private String mCallingMethod;

	/**
	 * public constructor
	 * 
	 * @param name
	 *            - name
	 * @param timesCalled
	 *            - count
	 * @param mostRecent
	 *            a date for the most recent call in the group
	 * @param key
	 *            a key to use in lookups with known prefix
	 */
	public CallLogEntrySummary(String name, int timesCalled, Date mostRecent, String key) {
		mName = name;
		mPictureUrl = null;
		mPictureType = null;
		setTimesCalled(timesCalled);
		mTimestamp = mostRecent;
		mKey = key;
		mWasMissed = false;
		mCallDirection = null;
		// New summaries start as "mobile", not missed, and with a null direction. toString needs a
		// direction to have been set.
		setCallingMethod(CallingMethod.CALL);
	}

	/**
	 * Give this entry a cachable context interface if it's available. pict urls
	 * will be null otherwise
	 * 
	 * @param loadable
	 */
	public void setLoadable(Loadable loadable) {
		// loadable must be non-null.
		mPictureUrl = loadable.getPictureURL();
		mPictureEncrypted = loadable.isResourceEncrypted();
		mPictureType = loadable.getResourceType();
	}

	public CallDirection getDirection() {
		return mCallDirection;
	}

	public void setDirection(CallDirection dir) {
		mCallDirection = dir;
	}

	public void setMissed(boolean val) {
		mWasMissed = val;
	}

	public boolean getMissed() {
		return mWasMissed;
	}

	/**
	 * get the display name for this entry (if we can find it)
	 * 
	 * @return caller name / whatever else is in the log
	 */
	public String getName() {
		return mName;
	}

	public void setCallingMethod(CallingMethod callingMethod) {
		// A null method throws NullPointerException in the switch.
		switch (callingMethod) {
			case CALL:
				mCallingMethod = "mobile";
				break;
			case CALLBACK:
				mCallingMethod = "callback";
				break;
			case VOIPOUT:
				mCallingMethod = "VoIP-out";
				break;
			case VOIP:
				mCallingMethod = "VoIP";
				break;
			default:
				break;
		}
	}

	/**
	 * Get a unique key that can be used to look up this contact.
	 * 
	 * @return may be a UCID or ID prefixed with identifier, may be a MSISDN....
	 */
	public String getKey() {
		return mKey;
	}

	public String getFormattedDate() {
		final Date now = new Date();
		// floor the current time to midnight in the local time zone
		final Calendar midnight = Calendar.getInstance();
		midnight.setTime(now);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		final Date today = midnight.getTime();

		final String dateFormat;
		// mTimestamp must be set, or this throws NullPointerException.
		if (mTimestamp.getTime() >= today.getTime()) {
			// use hour mins only as event occurred today...
			dateFormat = "HH:mm";
		} else {
			// 7 days is 604800000 ms, which still fits in an int.
			if (mTimestamp.getTime() + (7 * 24 * 60 * 60 * 1000) >= now.getTime()) {
				// use day and hour mins as event occurred within the last week...
				dateFormat = "E HH:mm";
			} else {
				dateFormat = "dd/MM/yyyy";
			}
		}

		final SimpleDateFormat format = new SimpleDateFormat(dateFormat);
		final String retVal = format.format(mTimestamp);
		return retVal;
	}

	@Override
	public String getPictureURL() {
		return mPictureUrl;
	}

	/**
	 * How many times has this call been followed by the same call...
	 * 
	 * @return number of calls in this group
	 */
	public int getTimesCalled() {
		return mTimesCalled;
	}

	/**
	 * How many times has this call been followed by the same call...
	 * 
	 * @param timesCalled
	 *            number of calls in this group
	 */
	public void setTimesCalled(int timesCalled) {
		this.mTimesCalled = timesCalled;
	}

	public String getCallingMethod() {
		return mCallingMethod;
	}

	/**
	 * Get the resource interpretation for the image from the resource kind
	 * 
	 * @return the imageLocation
	 */
	@Override
	public ResourceType getResourceType() {
		return mPictureType;
	}

	/**
	 * @return the imageIsEncrypted
	 */
	@Override
	public boolean isResourceEncrypted() {
		return mPictureEncrypted;
	}

	@Override
	public String toString() {
		return (mName + " dir:" + mCallDirection.name() + " missed:" + mWasMissed + " method:" + mCallingMethod + " timesCalled:" + mTimesCalled + " time:" + mTimestamp);
	}

	@Override
	public String getEventHeading() {
		return getName();
	}

	@Override
	public String getEventDescription() {
		return getCallingMethod();
	}

	@Override
	public long getEventTimestamp() {
		// mTimestamp must be set, or this throws NullPointerException.
		return mTimestamp.getTime();
	}

	@Override
	public boolean shouldAlert() {
		return getMissed();
	}

	/**
	 * Convert a cursor of call logs to a list of call log entry summaries
	 * 
	 * @param logs
	 *            cursor over the call log rows
	 * @return one summary per row
	 */
	public static List<CallLogEntrySummary> fromCursor(Cursor logs) {
		// Every column must exist, or getColumnIndexOrThrow throws before any row is read.
		final int methodIdx = logs.getColumnIndexOrThrow("method");
		final int typeIdx = logs.getColumnIndexOrThrow("call_type");
		final int idIdx = logs.getColumnIndexOrThrow("contact_id");
		final int dirIdx = logs.getColumnIndexOrThrow("direction");
		final int nameIdx = logs.getColumnIndexOrThrow("display_name");
		final int durationIdx = logs.getColumnIndexOrThrow("duration");
		final int missedIdx = logs.getColumnIndexOrThrow("missed");
		final int msisdnIdx = logs.getColumnIndexOrThrow("msisdn");
		final int timeIdx = logs.getColumnIndexOrThrow("start_ts");
		final int ucidIdx = logs.getColumnIndexOrThrow("ucid");
		final int fullNameIdx = logs.getColumnIndexOrThrow("full_name");
		final int pictureIdx = logs.getColumnIndexOrThrow("pic_url");
		final int componentsIdx = logs.getColumnIndexOrThrow("components");
		final int countIndex = logs.getColumnIndexOrThrow("count");

		// Stored ints index these arrays directly. An out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		final CallingMethod[] callMethods = CallLogEntry.CallingMethod.values();
		final PhoneCall.Type[] calltypes = PhoneCall.Type.values();
		final CallDirection[] calldirs = CallDirection.values();
		// An empty cursor is already after last here, so the result is an empty list.
		logs.moveToFirst();

		final List<CallLogEntrySummary> list = new ArrayList<CallLogEntrySummary>();

		while (!logs.isAfterLast()) {
			// general call log stuff
			String name = logs.getString(nameIdx);
			String fullName = logs.getString(fullNameIdx);
			// A non-null full_name replaces display_name.
			if (fullName != null) {
				name = logs.getString(fullNameIdx);
			}

			// Key priority is contact id ("id:"), then ucid ("ucid:"), then the MSISDN ("msisdn:").
			// When none exist, the key is "" and an error is logged.
			String key = logs.getString(idIdx);
			if (key == null) {
				key = logs.getString(ucidIdx);
				if (key == null) {
					key = logs.getString(msisdnIdx) == null ? null : PREFIX_KEY_MSISDN + logs.getString(msisdnIdx);
					if (key == null) {
						Log.e(LOG_TAG, "CANNOT OBTAIN KEY FOR CALL LOG ENTRY SUMMARY. NO VALID KEY EXISTS. Name:" + name);
						key = "";
					}
				} else {
					// is ucid
					key = PREFIX_KEY_UCID + key;
				}
			} else {
				// is id
				key = PREFIX_KEY_ID + key;
			}

			CallLogEntrySummary cles = new CallLogEntrySummary(name, logs.getInt(countIndex), new Date(logs.getLong(timeIdx)), key);
			cles.setCallingMethod(callMethods[logs.getInt(methodIdx)]);
			cles.setDirection(calldirs[logs.getInt(dirIdx)]);
			// Only the value 1 counts as missed.
			cles.setMissed((logs.getInt(missedIdx) == 1) ? true : false);

			// Without pic_url no loadable is set, so the picture URL and type stay null and
			// encrypted stays false.
			final String picUrl = logs.getString(pictureIdx);
			if (picUrl != null) {
				final String components = logs.getString(componentsIdx);
				// components must be non-null whenever pic_url is set. Any "fb-" component marks
				// the picture as FACEBOOK, otherwise DEVICE.
				final boolean hasFb = components.contains("fb-");
				cles.setLoadable(new Loadable() {
					@Override
					public String getPictureURL() {
						return picUrl;
					}

					@Override
					public ResourceType getResourceType() {
						return hasFb ? ResourceType.FACEBOOK : ResourceType.DEVICE;
					}

					@Override
					public boolean isResourceEncrypted() {
						return false;
					}
				});
			}
			list.add(cles);
			logs.moveToNext();
		}
		return list;
	}

	@Override
	public UnifiedContact getUnifiedContact() {
		return null;
	}
}
