/*
 * Sends text messages through the platform SmsManager and tracks feedback for each part until one
 * combined state can be reported. sendSMS splits the text into parts and records each under a new
 * part id linked to a message id. It also attaches sent and delivered PendingIntents, whose
 * broadcasts reach SentSmsReceiver and then onReceiveBroadcast. That method records each part's
 * state. Once every part has reported, it folds the states into one and notifies listeners when
 * that state differs from the last one reported.
 */
package com.zalralix.telephony.uc.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsSender
{
	public static final String				LOG_TAG						= "SmsSender";
	public static final String				EXTRA_SMSSENDER_PARTID	= "com.zalralix.telephony.uc.sms.SmsSender.extra_smssenderpartid";
	
	private static SmsSender						instance						= null;
	/**
	 * Two separate counters that only increase; their string forms are used as keys, so "0" can
	 * name both a message and a part in the two maps.
	 */
	private long	nextId						= 0;
	private long	nextPartId						= 0;
	
	private List<SmsSenderListener>	mListeners					= new ArrayList<SmsSenderListener>();
	/**
	 * mSmses maps message id to SmsInfo, and mSmsParts maps part id to SmsPartInfo;
	 * onReceiveBroadcast follows a part to its parent through mParentId.
	 */
	private Map<String, SmsInfo> mSmses = new HashMap<String, SmsInfo>();
	private Map<String, SmsPartInfo> mSmsParts = new HashMap<String, SmsPartInfo>();

	
	private class SmsInfo {
		public SmsInfo(String msg, String room, String sender, String message, List<String> parts)
		{
			mMessage = message;
			mParts = parts;
		}
		public final String mMessage;
		public final List<String> mParts;
		/**
		 * Last state passed to listeners; it is null until the first notification, so the first
		 * complete state is always reported.
		 */
		public SmsState mReportedState;
	}
	
	private class SmsPartInfo {
		public SmsPartInfo(String _parentId, String _body)
		{
			mParentId = _parentId;
		}
		public final String mParentId;	
		public SmsState mState;
		/**
		 * Set when any broadcast for this part arrives; the number of parts with this flag decides
		 * whether every part has reported.
		 */
		public boolean mHadFeedback;
	}
	
	public interface SmsSenderListener
	{
		public void onSmsStateChange(SmsState smsState, String number, String body, String rid, String id, String sid);
	}
	
	public enum SmsState
	{
		PENDING,
		SENT,
		DELIVERED,
		ERROR_GENERAL,
		ERROR_NO_SERVICE,
		ERROR_RADIO_OFF,
		INCOMING,
		ERROR_INVALID_ADDRESS
	}
	
	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized SmsSender getInstance()
	{
		if (SmsSender.instance == null)
		{
			SmsSender.instance = new SmsSender();
		}
		return SmsSender.instance;
	}
	
	protected SmsSender()
	{
	}
	
	public void addListener(SmsSenderListener listener)
	{
		// Duplicates are ignored, so each listener is called once per state change.
		if (mListeners.contains(listener) == false)
		{
			mListeners.add(listener);
		}
	}
	
	void onReceiveBroadcast(Intent intent, SmsState smsState)
	{
		final String number = intent.getStringExtra(SentSmsReceiver.EXTRA_NUMBER);
		final String rid = intent.getStringExtra(SentSmsReceiver.EXTRA_RID);
		final String mid = intent.getStringExtra(SentSmsReceiver.EXTRA_MID);
		final String sid = intent.getStringExtra(SentSmsReceiver.EXTRA_SID);
		final String smsPartId = intent.getStringExtra(SmsSender.EXTRA_SMSSENDER_PARTID);
		// Intents without a part id extra, such as the invalid-address one from sendSMS, look up
		// null, find nothing and take the warning path.
		SmsPartInfo smsPartInfo = mSmsParts.get(smsPartId);
		
		if (smsPartInfo == null)
		{
			Log.w(LOG_TAG, "onReceiveBroadcast of a SMS which we did not know we sent. mid:"+mid+" rid:"+rid+" sid:"+sid+" State:"+smsState);
		}
		else
		{
			smsPartInfo.mHadFeedback = true;
			smsPartInfo.mState = smsState;
			SmsInfo smsInfo = mSmses.get(smsPartInfo.mParentId);
			if (smsInfo != null)
			{
				int numParts = 0;
				int numReports = 0;
				SmsState smsPartState = SmsState.PENDING;
				for (String parId : smsInfo.mParts)
				{
					numParts++;
					SmsPartInfo spi = mSmsParts.get(parId);
					if (spi == null)
					{
						Log.e(LOG_TAG, "Couldn't find one or SMS parts!");
						// A missing part ends the method without notifying anyone.
						return;
					}
					// Fold rule: PENDING and DELIVERED give way to the next part's state, SENT
					// gives way to anything but DELIVERED, and the first error sticks; parts
					// DELIVERED, SENT, DELIVERED give SENT.
					if (smsPartState == SmsState.PENDING || smsPartState == SmsState.DELIVERED || (smsPartState == SmsState.SENT && spi.mState != SmsState.DELIVERED))
					{
						smsPartState = spi.mState;
					}
					if (spi.mHadFeedback)
					{
						numReports++;
					}
				}
				Log.i(LOG_TAG, "SMS with smsSenderId "+smsPartInfo.mParentId+" has had feedback for "+numReports+" of "+numParts+" parts");
				// Example: two parts both SENT are reported as SENT. If part 1 is then DELIVERED,
				// the fold still gives SENT, so nothing is reported. When part 2 is also
				// DELIVERED, listeners get DELIVERED.
				if (numReports == numParts && smsPartState != smsInfo.mReportedState)
				{
					smsInfo.mReportedState = smsPartState;
					for (SmsSenderListener listener : mListeners)
					{
						// The number and ids come from the triggering broadcast intent; the body
						// comes from the stored message.
						listener.onSmsStateChange(smsPartState, number, smsInfo.mMessage, rid, mid, sid);
					}
				}
			}
			else 
			{
				Log.e(LOG_TAG, "No SMS found for SMS part "+ smsPartId + ". mid:"+mid+" rid:"+rid+" sid:"+sid+" State:"+smsState);
			}
		}
	}
	
	public void sendSMS(Context context, String number, final String message, final String rid, final String mid, final String sid)
	{
		Log.d(LOG_TAG, "sendSMS " + number);
		
		// Needs a context and a non-empty number and message; otherwise it only logs an error.
		if (context != null && number != null && message != null && !TextUtils.isEmpty(number) && !TextUtils.isEmpty(message))
		{
			// do a sanity check before sending off.
			
			/*
			 * Report an invalid address if the destination number differs
			 * from its sanitised form.
			 */
			
			final String sanitisedNumber = StringUtilities.getSanitisedNumber(number);
			if (!number.equals(sanitisedNumber))
			{
				Log.w(LOG_TAG, "Trying to send a SMS to " + number + " but we don't think this is a valid number because " + sanitisedNumber + " was the sanitised form.");
				final Intent intentFail = new Intent(SentSmsReceiver.ACTION_SENT);
				intentFail.putExtra(SentSmsReceiver.EXTRA_BODY, message);
				intentFail.putExtra(SentSmsReceiver.EXTRA_NUMBER, number);
				intentFail.putExtra(SentSmsReceiver.EXTRA_MID, mid);
				intentFail.putExtra(SentSmsReceiver.EXTRA_RID, rid);
				intentFail.putExtra(SentSmsReceiver.EXTRA_SID, sid);
				onReceiveBroadcast(intentFail, SmsState.ERROR_INVALID_ADDRESS);
			}
			
			final SmsManager sm = SmsManager.getDefault();
			
			final String smsId =  new Long(nextId++).toString();
			
			
			// divideMessage returns the text split into SMS-sized parts; a short text gives a
			// single entry.
			final ArrayList<String> messages = sm.divideMessage(message);
			
			final ArrayList<String> partIds = new ArrayList<String>();
			final ArrayList<PendingIntent> arrPendingIntentSent = new ArrayList<PendingIntent>();
			final ArrayList<PendingIntent> arrPendingIntentDelivered = new ArrayList<PendingIntent>();
			
			for (String aMessage : messages)
			{	
				SmsPartInfo info = new SmsPartInfo(smsId, aMessage);
				final String currentPartId = new Long(nextPartId++).toString();
				
				// The part is registered before sending, so a broadcast that arrives quickly still
				// finds it.
				mSmsParts.put(currentPartId, info);
				
				partIds.add(currentPartId);
				final Intent intentSent = new Intent(SentSmsReceiver.ACTION_SENT);
				// Each part's intent carries the full message body, not just that part's text.
				intentSent.putExtra(SentSmsReceiver.EXTRA_BODY, message);
				intentSent.putExtra(SentSmsReceiver.EXTRA_NUMBER, number);
				intentSent.putExtra(SentSmsReceiver.EXTRA_MID, mid);
				intentSent.putExtra(SentSmsReceiver.EXTRA_RID, rid);
				intentSent.putExtra(SentSmsReceiver.EXTRA_SID, sid);
				intentSent.putExtra(EXTRA_SMSSENDER_PARTID, currentPartId);
			
				
				final Intent intentDelivered = new Intent(SentSmsReceiver.ACTION_DELIVERED);
				intentDelivered.putExtra(SentSmsReceiver.EXTRA_BODY, message);
				intentDelivered.putExtra(SentSmsReceiver.EXTRA_NUMBER, number);
				intentDelivered.putExtra(SentSmsReceiver.EXTRA_MID, mid);
				intentDelivered.putExtra(SentSmsReceiver.EXTRA_RID, rid);
				intentDelivered.putExtra(SentSmsReceiver.EXTRA_SID, sid);
				intentDelivered.putExtra(EXTRA_SMSSENDER_PARTID, currentPartId);

				// each part needs its own request code, otherwise the parts share one PendingIntent and its extras
				final int requestCode = (int) System.currentTimeMillis() + partIds.size();
				final PendingIntent pendingIntentSent = PendingIntent.getBroadcast(context, requestCode, intentSent, 0);
				final PendingIntent pendingIntentDeliver = PendingIntent.getBroadcast(context, requestCode, intentDelivered, 0);

				arrPendingIntentSent.add(pendingIntentSent);
				arrPendingIntentDelivered.add(pendingIntentDeliver);
			}
			
			
			SmsInfo smsInfo = new SmsInfo(mid, rid, sid, message, partIds);
			// The message is stored before sending, so a broadcast for any part can find its
			// parent.
			mSmses.put(smsId, smsInfo);
			try
			{
				/**
				 * Soon enough, we'd hope for one of the receivers of SentSmsReceiver.ACTION_SENT or SentSmsReceiver.ACTION_DELIVERED
				 * to be called and for on onReceiveBroadcast to invoke the onSmsStateChange callback
				 **/
				sm.sendMultipartTextMessage(number, null, messages, arrPendingIntentSent, arrPendingIntentDelivered);
				Log.d(LOG_TAG, "SmsManager.sendTextMessage - requested that the message should be sent.");
			}
			catch (Throwable t)
			{
				Log.e(LOG_TAG, "Failed to send SMS: " + t);
				
				// Report a failure to hand the message to the SmsManager as a general error.
				Intent intentFail = new Intent(SentSmsReceiver.ACTION_SENT);
				intentFail.putExtra(SentSmsReceiver.EXTRA_BODY, message);
				intentFail.putExtra(SentSmsReceiver.EXTRA_NUMBER, number);
				intentFail.putExtra(SentSmsReceiver.EXTRA_MID, mid);
				intentFail.putExtra(SentSmsReceiver.EXTRA_RID, rid);
				intentFail.putExtra(SentSmsReceiver.EXTRA_SID, sid);
				for (String partId : partIds)
				{
					intentFail.putExtra(EXTRA_SMSSENDER_PARTID, partId);
					onReceiveBroadcast(intentFail, SmsState.ERROR_GENERAL);
				}
			}
			
		}
		else
		{
			Log.e(LOG_TAG, "Cannot sendSms: missing number/message/context");
		}
	}
}
