/*
 * Reacts to the combined SMS states that SmsSender reports. A sent message is forwarded through
 * GlowMessageSender with the current time. Any error state shows a short toast and marks the
 * message as not sent in the store by its rid, id and sid. The error cases fall through into
 * ERROR_GENERAL, so each keeps its most specific text and all of them share the toast and the
 * store update.
 */
package com.zalralix.telephony.uc.sms;

import android.content.Context;
import android.widget.Toast;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.GlowMessageSender;
import com.zalralix.telephony.uc.logging.Log;

import java.util.Date;

public class GlowSmsSenderListener implements SmsSender.SmsSenderListener
{
	public static final String LOG_TAG = "GlowSmsSenderListener";
	
	@Override
	public void onSmsStateChange(SmsSender.SmsState smsState, String number, String body, String rid, String id, String sid)
	{
		Log.d(LOG_TAG, "onSmsStateChange " + smsState.name() + " num:" + number + " msg:" + body);
		// The application context is used because no activity may be on screen when the state
		// arrives.
		Context context = UCApplication.getContext().getApplicationContext();
		boolean showToast = false;
		String message = null;
		
		switch (smsState)
		{
			case SENT:
			{
				GlowMessageSender.getInstance().sendSmsToGlow(number, body, new Date().getTime(), smsState, rid, id, sid);
			}
			break;
			case DELIVERED:
			{
				// Do nothing.
			}
			break;
			
			case ERROR_RADIO_OFF:
			{
				if (!showToast)
				{
					message = context.getString(R.string.sms_fallback) + " : " + context.getString(R.string.check_airplane_mode);
				}
			}
			
			// Purposeful falthrough.
			case ERROR_NO_SERVICE:
			{
				// The null checks keep text set by an earlier case through the fallthrough:
				// RADIO_OFF keeps the airplane-mode hint, NO_SERVICE the no-service hint, and
				// INVALID_ADDRESS or GENERAL get the plain fallback.
				if (message == null)
				{
					message = context.getString(R.string.sms_fallback) + " : " + context.getString(R.string.no_service);
				}
			}
			
			// Purposeful falthrough.
			case ERROR_INVALID_ADDRESS:
			{
				if (message == null)
				{
					message = context.getString(R.string.sms_fallback);
				}
			}
			
			// Purposeful falthrough.
			case ERROR_GENERAL:
			{
				if (message == null)
				{
					message = context.getString(R.string.sms_fallback);
				}
				
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				// Runs for every error state that reaches here, after the toast; INCOMING has no
				// case and does nothing.
				UCApplication.getGlowStore().setMessageNotSent(rid, id, sid, true);
			}
			break;
			case PENDING:
			{
				// This will not happen.
			}
			break;
		}
	}
}
