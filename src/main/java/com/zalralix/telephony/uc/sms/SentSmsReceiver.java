/*
 * Receives the sent and delivered broadcasts that SmsSender attaches to each SMS part and turns
 * them into SmsState values. Each state is passed to SmsSender.onReceiveBroadcast together with
 * the original intent, so the number, rid, mid, sid and part id extras travel through unchanged.
 * For ACTION_SENT the broadcast result code picks the state, while ACTION_DELIVERED always maps to
 * DELIVERED. Saved credentials are loaded before dispatch. When no activity is in the foreground,
 * the receiver then waits briefly before returning.
 */
package com.zalralix.telephony.uc.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.glow.im.GlowMessageSender;
import com.zalralix.telephony.uc.logging.Log;

public class SentSmsReceiver extends BroadcastReceiver
{
	public static final String LOG_TAG = "SentSmsReceiver";
	
	/**
	 * These action strings are also used by SmsSender to build the PendingIntents, so both sides
	 * must use the same values.
	 */
	public static final String ACTION_SENT = "com.zalralix.telephony.uc.sms.SentSmsReceiver.SMS_SENT";
	public static final String ACTION_DELIVERED = "com.zalralix.telephony.uc.sms.SentSmsReceiver.SMS_DELIVERED";
	/**
	 * The extras are written by SmsSender and read back here and in onReceiveBroadcast.
	 */
	public static final String EXTRA_BODY = "com.zalralix.telephony.uc.sms.SentSmsReceiver.extra_body";
	public static final String EXTRA_NUMBER = "com.zalralix.telephony.uc.sms.SentSmsReceiver.extra_number";
	public static final String EXTRA_MID = "com.zalralix.telephony.uc.sms.SentSmsReceiver.extra_mid";
	public static final String EXTRA_RID = "com.zalralix.telephony.uc.sms.SentSmsReceiver.extra_rid";
	public static final String EXTRA_SID = "com.zalralix.telephony.uc.sms.SentSmsReceiver.extra_sid";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		// A null action or context skips everything, including the credential load and the wait.
		if (action != null && context != null)
		{
			// The result code comes from the SMS system's firing of the PendingIntent: RESULT_OK
			// on success, or an SmsManager error code.
			int result = getResultCode();
			String number = intent.getStringExtra(SentSmsReceiver.EXTRA_NUMBER);
			Log.d(LOG_TAG, "onReceive " + result + " -> with " + number);
			// Loaded before dispatch, so code reached through SmsSender listeners sees the saved
			// credentials.
			LoginManager.getInstance().loadSavedCredentials(context);
			
			if (action.equals(SentSmsReceiver.ACTION_SENT))
			{
				// check the result code of the message sent intent.
				switch (result)
				{
					case Activity.RESULT_OK:
					{
						// SMS was sent successfully
						Log.d(LOG_TAG, "SMS was sent.");
						
						SmsSender.getInstance().onReceiveBroadcast(intent, SmsSender.SmsState.SENT);
					}
					break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					{
						// SMS not sent due to general failure
						Log.e(LOG_TAG, "SMS not sent: generic failure.");
						
						SmsSender.getInstance().onReceiveBroadcast(intent, SmsSender.SmsState.ERROR_GENERAL);
					}
					break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
					{
						// SMS not sent due to the radio being off
						Log.e(LOG_TAG, "SMS not sent: radio is off.");
						
						SmsSender.getInstance().onReceiveBroadcast(intent, SmsSender.SmsState.ERROR_RADIO_OFF);
					}
					break;
					// A missing PDU and unknown codes both become ERROR_GENERAL, so listeners
					// cannot tell them apart from a generic failure.
					case SmsManager.RESULT_ERROR_NULL_PDU:
					{
						// SMS not sent as there was no Protocol Data Unit (PDU)
						Log.e(LOG_TAG, "SMS not sent: missing PDU.");
						
						SmsSender.getInstance().onReceiveBroadcast(intent, SmsSender.SmsState.ERROR_GENERAL);
					}
					break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
					{
						// SMS not sent as there is no service currently available
						Log.e(LOG_TAG, "SMS not sent: no service.");
						
						SmsSender.getInstance().onReceiveBroadcast(intent, SmsSender.SmsState.ERROR_NO_SERVICE);
					}
					break;
					default:
					{
						Log.e(LOG_TAG, "SMS not sent: Unknown result.");
						
						SmsSender.getInstance().onReceiveBroadcast(intent, SmsSender.SmsState.ERROR_GENERAL);
					}
					break;
				}
			}
			else if (action.equals(SentSmsReceiver.ACTION_DELIVERED))
			{
				Log.d(LOG_TAG, "SMS delivered.");
				
				// The result code is not checked here; any delivery report counts as DELIVERED.
				SmsSender.getInstance().onReceiveBroadcast(intent, SmsSender.SmsState.DELIVERED);
			}
			else
			{
				Log.e(LOG_TAG, "Unknown action " + action);
			}
			/*
			 * With no activity in the foreground, hold the receiver for a moment,
			 * shorter when the SMS room for this number is already subscribed.
			 */
			if (ApplicationManager.getInstance().getCurrentActivity() == null)
			{
				try
				{
					// The wait is 100 ms when an SMS room with this number is already subscribed
					// and 1000 ms otherwise; an interruption just ends it early.
					boolean hasSubcribed = GlowMessageSender.getInstance().hasSubcribedSMSRoomWith(number);
					Log.e(LOG_TAG, "onReceive : getCurrentActivity() == null (hasSubcribed "+hasSubcribed+")");
					if(hasSubcribed)
					{
						Thread.sleep(100);
					}
					else
					{
						Thread.sleep(1000);					
					}
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}
}
