package com.zalralix.telephony.uc.calllogs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.glow.im.Room;
import com.zalralix.telephony.uc.logging.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the actual 'instance' of a single phone call.
 */
public class CallLogEntry implements Comparable<CallLogEntry>, Serializable {

	public static final String LOG_TAG = "CallLogEntry";
	private Date mTimestamp;
	private CallDirection mCallDirection;
	private long mDuration;
	private PhoneCall.Type mCallType;
	private String mContactId;
	private String mName;
	private String mMsisdn;
	private String mUcid;
	private boolean mMissed;
	private CallingMethod mMethod;
	private transient Context mContext;

	/**
	 * Build a simple call Logs entry
	 * 
	 * @param startTs
	 *            the time and date time stamp this call was initiated
	 * @param duration
	 *            the duration in MS for this call
	 * @param callType
	 *            VOice, VIdeo, GSM+SIP etc...
	 * @param callDirection
	 *            incoming / outgoing / busy
	 * @param wasMissed
	 *            flag to indication if a call was missed or not
	 * @param displayName
	 *            name of the contact
	 * @param method
	 *            how this was called
	 * @param context
	 *            context used to resolve strings
	 */
	public CallLogEntry(Date startTs, long duration, PhoneCall.Type callType, CallDirection callDirection, boolean wasMissed, String displayName, CallingMethod method, Context context) {
		this.mTimestamp = startTs;
		this.mDuration = duration;
		this.mCallType = callType;
		this.mCallDirection = callDirection;
		this.mMissed = wasMissed;
		this.mName = displayName;
		this.mMethod = method;
		this.mContext = context;
	}

	/**
	 * Set this call log entries assoc UCID.
	 * 
	 * @param ucid
	 *            a sipUri
	 */
	public void setUcid(String ucid) {
		this.mUcid = ucid;
	}

	/**
	 * Set the calllog entries assoc. mobile number.
	 * 
	 * @param msisdn
	 *            the MSISDN
	 */
	public void setMsisdn(String msisdn) {
		this.mMsisdn = msisdn;
	}

	/**
	 * Did this entry constitute a missed call
	 * 
	 * @param missed
	 */
	public void setMissedCall(boolean missed) {
		this.mMissed = missed;
	}

	/**
	 * Get the UCID (sipURI) this entry is associated with
	 * 
	 * @return uCID
	 */
	public String getUcid() {
		return this.mUcid;
	}

	/**
	 * Get the msisdn this entry is associated with
	 * 
	 * @return mobile number
	 */
	public String getMsisdn() {
		return this.mMsisdn;
	}

	/**
	 * Did this entry constitute a missed call
	 * 
	 * @return was it missed?
	 */
	public boolean wasMissed() {
		return this.mMissed;
	}

	/**
	 * Set the call direction value for this entry
	 * 
	 * @param callType
	 *            incoming / outgoing / busy
	 */
	public void setCallDirection(CallDirection callType) {
		this.mCallDirection = callType;
	}

	/**
	 * Set this entries duration in millis
	 * 
	 * @param duration
	 *            in ms
	 */
	public void setDurationMs(long duration) {
		this.mDuration = duration;
	}

	/**
	 * Set the starting data/time for this call log entry
	 * 
	 * @param date
	 *            to set to
	 */
	public void setStartTimestamp(Date date) {
		this.mTimestamp = date;
	}

	/**
	 * Set the call type for this call log
	 * 
	 * @param callType
	 *            VOIP / VIDEO / GSM
	 */
	public void setCallType(PhoneCall.Type callType) {
		this.mCallType = callType;
	}

	/**
	 * Turn the starting timestamp into a sensible time string
	 * 
	 * @return formatted time in format: HH:mm
	 */
	public String getFormattedTime() {
		final Date d = getStartTimestamp();
		// A new formatter is built on each call, using the default locale and time zone. The start
		// timestamp must be set.
		final SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		return format.format(d);
	}

	/**
	 * Turn the starting timestamp into a sensible date string
	 * 
	 * @return formatted date in format: E, dd MMMM yyyy
	 */
	public String getFormattedDate() {
		final Date d = getStartTimestamp();
		final SimpleDateFormat format = new SimpleDateFormat("E, dd MMMM yyyy");
		return format.format(d);
	}

	/**
	 * Turn the duration into a sensible time string.
	 * 
	 * @return format mm:ss, or empty when there is no duration
	 */
	public String getFormattedDuration() {
		String retVal = "";
		// A zero duration yields an empty string with no label at all.
		if (this.getDurationMs() == 0) {
			retVal = "";
		} else {
			// For example, 125000 ms becomes 125 s, which formats as "02:05" after the duration
			// label. Minutes are not capped, so 3725 s shows "62:05".
			final long duration = this.getDurationMs() / 1000;
			int min = (int) Math.floor(duration / 60);
			int sec = (int) (duration % 60);
			
			// Needs the context given to the constructor.
			retVal = mContext.getString(R.string.calllog_duration) + " " + (min < 10 ? "0" + min : min) + ":" + (sec < 10 ? "0" + sec : sec);
		}
		return retVal;
	}

	/**
	 * get duration in millis
	 * 
	 * @return dur
	 */
	public long getDurationMs() {
		return this.mDuration;
	}

	/**
	 * Get the start time stamp for this call log entry
	 * 
	 * @return timestamp object
	 */
	public Date getStartTimestamp() {
		return this.mTimestamp;
	}

	/**
	 * Get the call direction for this entry
	 * 
	 * @return incoming / outgoing / busy
	 */
	public CallDirection getCallDirection() {
		return this.mCallDirection;
	}

	/**
	 * Get the type of this call (voip, video, gsm...)
	 * 
	 * @return the type enum
	 */
	public PhoneCall.Type getCallType() {
		return this.mCallType;
	}

	/**
	 * Get contact Id for this entry (if associated with a unified contact)
	 * 
	 * @return unified contact's id
	 */
	public String getContactId() {
		return mContactId;
	}

	/**
	 * Get the name of the contact for this entry...
	 * 
	 * @return the display name
	 */
	public String getName() {
		return this.mName;
	}

	/**
	 * Set the name of the contact for this entry
	 * 
	 * @param name
	 *            to set to the entry represents
	 */
	public void setName(String name) {
		this.mName = name;
	}

	public static String getHumanReadableForm(Context context, JSONObject object) throws JSONException {
		// A type of "busy" looks up the string resource "calllog_busy_call".
		String stringIdName = "calllog_" + object.getString("type") + "_call";
		int id = context.getResources().getIdentifier(stringIdName, "string", context.getApplicationInfo().packageName);

		// getIdentifier returns 0 when no such resource exists, which gives an empty string.
		return (id == 0) ? "" : context.getString(id);
	}

	/**
	 * Fill the call log view and icon from the JSON body of a call log message;
	 * hides the view if the message cannot be shown.
	 */
	public static void setMessageBody(Context context, Room.RoomMember roomMember, Message mChatMessage, TextView callLog, ImageView callIcon) {
		String label = "", formattedDuration = "";
		boolean otherInitiated = true, isVideo = false, isConf = false, isUpgradedToConf = false;

		try {
			// Thrown on purpose so the catch below hides the view.
			if (roomMember == null) {
				throw new NullPointerException("No room member link with " + mChatMessage);
			}
			JSONObject jsonBody = new JSONObject(mChatMessage.getBody());
			// The stored type is lower case. An unknown value makes valueOf throw, which hides the
			// view.
			CallEventType type = CallEventType.valueOf(jsonBody.getString("type").toUpperCase(Locale.US));

			label = GlowPathUtils.decodeSenderAddress(roomMember.getName());
			if (roomMember.getUnifiedContact() != null) {
				label = roomMember.getUnifiedContact().getLabel();
			}
			// True when the message was sent by someone other than roomMember. For conferences it
			// is recomputed below.
			otherInitiated = !mChatMessage.getSenderId().equals(roomMember.getUcid());

			// Falls back to VOICE when "callType" is missing or matches neither lower-case VIDEO
			// nor GSM.
			CallType callType = CallType.VOICE;
			if (jsonBody.has("callType")) {
				if (jsonBody.getString("callType").equals(CallType.VIDEO.name().toLowerCase(Locale.US))) {
					callType = CallType.VIDEO;
				} else if (jsonBody.getString("callType").equals(CallType.GSM.name().toLowerCase(Locale.US))) {
					callType = CallType.GSM;
				}
			}

			isVideo = (callType == CallType.VIDEO);
			// A room counts as a conference when it is neither one-to-one nor a self chat.
			isConf = !GlowPathUtils.isOneToOneRoom(mChatMessage.getRoomId()) && !GlowPathUtils.isSelfChat(mChatMessage.getRoomId());

			if (jsonBody.has("reason")) {
				JSONObject reasonJson = jsonBody.getJSONObject("reason");
				// A missing code reads as 0, which never equals
				// REASON_CODE_UPGRADING_TO_CONF_CALL.
				int reasonCode = reasonJson.optInt("code", 0);
				isUpgradedToConf = (reasonCode == REASON_CODE_UPGRADING_TO_CONF_CALL);
			}

			if (isConf) {
				// Messages sent by "conffactory" name the participant in "to". Otherwise the
				// sender is the participant.
				String toUser = mChatMessage.getSenderId().equals("conffactory") ? jsonBody.getString("to") : mChatMessage.getSenderId();
				UnifiedContact contact = UCApplication.getUCStore().getUnifiedContactByUcid(toUser);
				// When no contact matches, the label falls back to the user's own MSISDN with a
				// "+" prefix.
				label = contact != null ? contact.getLabel() : "+" + LoginManager.getInstance().getMsisdn(context);
				otherInitiated = !(LoginManager.getInstance().getSipUsername().equals(toUser));
			}

			String where = "";
			switch (callType) {
				case GSM:
					where = context.getString(R.string.user_phone_call);
					break;
				case VIDEO:
					where = context.getString(R.string.user_phone_video_call);
					break;
				case VOICE:
					where = context.getString(R.string.user_app_call);
					break;
				default:
					where = context.getString(R.string.user_app_call);
					break;
			}

			String message = "";
			int callIconId = R.drawable.call_log_voip_missed;
			switch (type) {
				case ATTEMPTED:
					if (isConf) {
						message = context.getString(R.string.calllog_failed_to_join_conference, label);
					} else if (otherInitiated) {
						message = context.getString(R.string.calllog_you_attempted, label);
					} else {
						message = context.getString(R.string.calllog_other_attempted, label);
					}
					callIconId = isVideo ? R.drawable.call_log_video : R.drawable.call_log_voip;
					break;
				case BUSY:
					if (otherInitiated) {
						message = context.getString(R.string.calllog_other_was_busy, label);
					} else {
						message = context.getString(R.string.calllog_you_were_busy);
					}
					callIconId = isVideo ? R.drawable.call_log_video_missed : R.drawable.call_log_voip_missed;
					break;
				case CANCELLED:
					if (otherInitiated) {
						message = context.getString(R.string.calllog_you_cancelled);
					} else {
						message = context.getString(R.string.calllog_other_cancelled, label);
					}
					callIconId = isVideo ? R.drawable.call_log_video_missed : R.drawable.call_log_voip_missed;
					break;
				case CONNECTED:
					if (isConf) {
						// "to" is required here. If it is absent, a JSONException hides the view.
						String to = jsonBody.getString("to");
						boolean conferenceCallStarting = to.startsWith("conffactory");
						message = conferenceCallStarting ? context.getString(R.string.calllog_conference_call_started, label) : context.getString(R.string.calllog_joined_conference, label);
					} else {
						message = context.getString(R.string.calllog_call_started, where);
					}
					callIconId = isVideo ? R.drawable.call_log_video : R.drawable.call_log_voip;
					break;
				case DISCONNECTED:
					long duration = 0;
					// A missing duration reads as 0 ms, so the text shows zero seconds.
					if (jsonBody.has("duration")) {
						duration = jsonBody.getLong("duration");
					}
					formattedDuration = getFormattedDuration(context, duration);
					if (isUpgradedToConf) {
						message = context.getString(R.string.calllog_call_upgraded_and_lasted, where, formattedDuration);
					} else if (isConf) {
						message = context.getString(R.string.calllog_left_conference, label, formattedDuration);
					} else {
						message = context.getString(R.string.calllog_call_ended_and_lasted, where, formattedDuration);
					}
					callIconId = isVideo ? R.drawable.call_log_video_missed : R.drawable.call_log_voip_missed;
					break;
				case REJECTED:
					if (otherInitiated) {
						message = context.getString(R.string.calllog_other_rejected, label);
					} else {
						message = context.getString(R.string.calllog_you_rejected);
					}
					callIconId = isVideo ? R.drawable.call_log_video_failed : R.drawable.call_log_voip_failed;
					break;
				case UNAVAILABLE:
					if (isConf) {
						message = context.getString(R.string.calllog_failed_to_join_conference, label);
					} else if (otherInitiated) {
						message = context.getString(R.string.calllog_you_failed, label);
					} else {
						message = context.getString(R.string.calllog_other_failed, label);
					}
					callIconId = isVideo ? R.drawable.call_log_video_failed : R.drawable.call_log_voip_failed;
					break;
				default:
					message = context.getString(R.string.unknown);
					callIconId = isVideo ? R.drawable.call_log_video : R.drawable.call_log_voip;
					break;
			}

			// Text, icon and visibility are set only after every lookup has succeeded, so a
			// failure part way through never leaves a half-filled view.
			callLog.setText(message);
			callIcon.setImageResource(callIconId);
			callLog.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unable to show call log " + mChatMessage.getBody() + " because " + e);
			callLog.setVisibility(View.GONE);
		}
	}

	public static String getFormattedTime(Date receivedTime) {
		return receivedTime.toString();
	}

	public static String getFormattedDuration(Context context, long duration) {
		String formattedDuration = "";
		// Bounds are strict. For example, 3725000 ms gives 1 hour, 2 minutes, 5 seconds, and 45500
		// ms gives 45 seconds because integer division truncates.
		if (duration > (1000 * 60 * 60)) {
			// Got hours
			long hours = duration / (1000 * 60 * 60);
			long minutes = (duration / (1000 * 60)) % 60;
			long seconds = (duration / 1000) % 60;
			formattedDuration = "" + hours + context.getString(R.string.last_seen_hours) + " " + minutes + context.getString(R.string.last_seen_minutes) + " " + seconds + context.getString(R.string.last_seen_seconds);
		} else if (duration > (1000 * 60)) {
			// Got minutes
			long minutes = (duration / (1000 * 60)) % 60;
			long seconds = (duration / 1000) % 60;
			formattedDuration = "" + minutes + context.getString(R.string.last_seen_minutes) + " " + seconds + context.getString(R.string.last_seen_seconds);
		} else {
			// only seconds
			long seconds = duration / 1000;
			formattedDuration = "" + seconds + context.getString(R.string.last_seen_seconds);
		}

		return formattedDuration;
	}

	public static String createAttemptedCallLogEntry(final PhoneCall.Type callType) {
		JSONObject logEntry = new JSONObject();
		try {
			logEntry.put("type", CallEventType.ATTEMPTED.toString().toLowerCase(Locale.US));
			// A null type is written as voice. Only VIDEO maps to "video", so GSM is also written
			// as "voice".
			PhoneCall.Type type = callType != null ? callType : PhoneCall.Type.VOICE;
			logEntry.put("callType", (type == PhoneCall.Type.VIDEO) ? CallType.VIDEO.toString().toLowerCase(Locale.US) : CallType.VOICE.toString().toLowerCase(Locale.US));
		} catch (JSONException e) {
			Log.e(LOG_TAG, "createAttemptedCallLogEntry " + e);
		}
		// On a JSONException, returns whatever fields were put before the failure.
		return logEntry.toString();
	}

	public static String createGsmCallLogEntryBody(final String destinationSipUri, final boolean isConnect, long duration) {
		JSONObject logEntry = new JSONObject();
		try {
			logEntry.put("type", isConnect ? CallEventType.CONNECTED.toString().toLowerCase(Locale.US) : CallEventType.DISCONNECTED.toString().toLowerCase(Locale.US));
			logEntry.put("callType", CallType.GSM.toString().toLowerCase(Locale.US));
			// Each call draws a fresh UUID, so the connect and disconnect entries for one call
			// carry different ids.
			logEntry.put("callId", UUID.randomUUID().toString());
			logEntry.put("conf", false);
			logEntry.put("to", destinationSipUri);
			// Duration is written only on disconnect and only when positive. Readers treat a
			// missing duration as 0.
			if (!isConnect && duration > 0) {
				logEntry.put("duration", duration);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "createGsmCallLogEntry " + e);
		}
		return logEntry.toString();
	}

	/**
	 * Compared with "reason"."code" in setMessageBody to choose the upgraded-call text.
	 */
	public static final int REASON_CODE_UPGRADING_TO_CONF_CALL = 220;

	private static final long serialVersionUID = 1L;

	/**
	 * Summary rows store the direction as an int that indexes values(), so reordering or inserting
	 * constants changes how stored rows are read back.
	 */
	public static enum CallDirection {
		//@formatter:off
		INCOMING, 
		OUTGOING, 
		BUSY;
		//@formatter:on
	}

	public static enum CallType {
		//@formatter:off
		VOICE, 
		VIDEO,
		GSM;
		//@formatter:on
	}

	/**
	 * The JSON "type" is the lower-case constant name, and setMessageBody maps it back with
	 * valueOf after upper-casing. getHumanReadableForm also builds resource names from it, so
	 * renaming a constant breaks existing messages and strings.
	 */
	public static enum CallEventType {
		//@formatter:off
		CONNECTED,
		REJECTED,
	    BUSY,
	    DISCONNECTED,
	    CANCELLED,
	    UNAVAILABLE,
	    ATTEMPTED,
		//@formatter:on
	}

	/**
	 * Summary rows store the method as an int that indexes values(), so this declaration order is
	 * persisted; reordering or inserting constants changes how stored rows are read back.
	 */
	public static enum CallingMethod {
		//@formatter:off
		CALLBACK, 
		VOIPOUT, 
		CALL, 
		VOIP;
		//@formatter:on
	}

	@Override
	public String toString() {
		return ("ID: " + mContactId + " UCID:" + mUcid + " MSISDN:" + mName + " Time: " + mTimestamp + " Duration:" + this.getDurationMs() + " Dir:" + this.getCallDirection().name() + " Missed:" + mMissed);
	}

	// Newer entries sort first; entries without a timestamp sort last.
	@Override
	public int compareTo(CallLogEntry another) {
		int retVal = 1;
		if (mTimestamp != null) {
			if (another.getStartTimestamp() == null) {
				retVal = -1;
			} else {
				if (mTimestamp.before(another.getStartTimestamp())) {
					retVal = 1;
				} else {
					retVal = mTimestamp.after(another.getStartTimestamp()) ? -1 : 0;
				}
			}
		}
		return retVal;
	}

	public void setContactId(String contactId) {
		mContactId = contactId;
	}

	public CallingMethod getCallingMethod() {
		// A null method reads as CALL.
		return (this.mMethod == null) ? CallingMethod.CALL : this.mMethod;
	}

	public void setCallingMethod(final CallingMethod callingMethod) {
		this.mMethod = callingMethod;
	}

	public String getFormattedCallMethod() {
		String retVal = "unknown";
		final CallingMethod method = getCallingMethod();
		switch (method) {
			case CALL:
				retVal = "mobile";
				break;
			case CALLBACK:
				retVal = "callback";
				break;
			case VOIPOUT:
				retVal = "VoIP-out";
				break;
			case VOIP:
				retVal = "VoIP";
				break;
			default:
				Log.e(LOG_TAG, "Unrecognised call method");
				break;
		}
		return retVal;
	}
}
