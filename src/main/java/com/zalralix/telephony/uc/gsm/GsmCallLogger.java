package com.zalralix.telephony.uc.gsm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.glow.im.GlowMessageSender;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.StringUtilities;

/**
 * Captures required information form call logs about GSM calls to send to other running clients.
 */
public class GsmCallLogger implements Runnable, Loader.OnLoadCompleteListener<Cursor> {
    
    /**
     * Id passed to registerListener. This logger registers only one loader.
     */
    private static final int GSM_CALL_LOGGER_ID = 1;

    /**
     * Represents the local client is in the process of initating an outgoing call. The call may be
     * initiated by the local client or remote client.
     */
    public static final int STATE_OUTGOING_CALL = -2;
    /**
     * No state has been captured.
     */
    public static final int STATE_NO_STATE = -1;
    
    private Context mContext;
    private String mNumber;
    private String mOtherUcid;
    /**
     * Zero until an outgoing call to mNumber is seen. A non-zero value means the start message was
     * sent, and it is the base for the duration on idle.
     */
    private long mStartTimeMs = 0;
    private Handler mHandler;
    private String mSenderAddr;
    
    public static final String LOG_TAG = "GsmCallLogger";

    /**
     * Loader querying the recent call log entries.
     */
    private CursorLoader mCursorLoader;
    
    /**
     * Creates a new call log listener.
     */
    public GsmCallLogger(Context context, String number, String otherUcid) {
        mOtherUcid = otherUcid;
        mNumber = StringUtilities.getSanitisedNumber(number);
        mContext = context;
        mSenderAddr = GlowPathUtils.encodeSenderAddress(
                LoginManager.getInstance().getMsisdn(context),
                GlowPathUtils.SenderAddress.UC_MSISDN);
        // Bound to the main looper, so the timeout run() executes on the main thread whichever
        // thread built the logger.
        mHandler = new Handler(Looper.getMainLooper());
        // If we have not been provided with a UCID we will generate one from the number.
        if (mOtherUcid == null && mNumber != null) {
            mOtherUcid = GlowPathUtils.getSmsIdForNumber(mNumber);
        }
        // Reached when no UCID was given and none could be derived, because the number was null or
        // derivation gave null.
        if (mOtherUcid == null) {
            throw new RuntimeException("Must specify a UCID.");
        }
        
    }
    
    /**
     * Sends a start-of-call log message to the other client.
     */
    public void listenForCall() {
        // Unlike sendStartCall, this needs no recorded start time.
        GlowMessageSender.getInstance().sendGsmCallLog(mSenderAddr, mOtherUcid, true, 0);
    }
    
    /**
     * Sends a start-of-call message, provided a start time has been recorded.
     */
    private void sendStartCall() {
        // Zero or negative means onCallStateChanged has not stamped a start time yet.
        if (mStartTimeMs <= 0) {
            Log.e(LOG_TAG, "Cannot send start call, no start time.");
        } else {
            GlowMessageSender.getInstance().sendGsmCallLog(
                    mSenderAddr, mOtherUcid, true, 0);
        }
    }
    
    /**
     * Sends an end call message with the duration of the call precalculated.
     * @param durationMilliseconds duration of the call in milliseconds.
     */
    private void sendEndCall(long durationMilliseconds) {
        if (durationMilliseconds <= 0) {
            Log.e(LOG_TAG, "Cannot send end call, no duration.");
        }
        GlowMessageSender.getInstance().sendGsmCallLog(
                mSenderAddr, mOtherUcid, false,durationMilliseconds);
    }

    /**
     * Start listening for new send outgoing call broadcasts or phone state changes. Will time out
     * if no communication is received within the timeout.
     * @param timeoutMilliseconds time to wait for an event.
     */
    private void startListening(long timeoutMilliseconds) {
        Log.d(LOG_TAG, "startListening()");
        // Start the runnable in the provided number of milliseconds.
        mHandler.removeCallbacks(this);
        // Removing first keeps at most one pending timeout if this is called again.
        mHandler.postDelayed(this, timeoutMilliseconds);
        
        // Cursor loader for adding call data extras.
        mCursorLoader = new CursorLoader(mContext, CallLog.Calls.CONTENT_URI,
        // Which columns to return
                new String[] { CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.DATE,
                        CallLog.Calls.NUMBER },
                // WHERE clause.
                CallLog.Calls.DATE + " >= ?",
                // Selection args.
                new String[] { String.valueOf(System.currentTimeMillis() - 1000) },
                // order
                CallLog.Calls.DATE + " DESC");
        // Set the callback and start loading.
        mCursorLoader.registerListener(GSM_CALL_LOGGER_ID, this);
        // The selection admits entries dated from one second before this call onward. For example,
        // a call at 10000 ms matches DATE >= 9000.
        mCursorLoader.startLoading();
    }
    
    /**
     * Only unregisters the loader listener and leaves any pending timeout in place. A failure is
     * logged and ignored, including when no loader was ever created.
     */
    private void stopListening() {
        Log.d(LOG_TAG, "stopListening()");
        try {
            mCursorLoader.unregisterListener(this);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot unregister: " + e);
        }
    }
    
    /**
     * @param state either an internal state, or a TelephonyManager.CALL_STATE_ value.
     * @param incomingNumber
     */
    public void onCallStateChanged(int state, String incomingNumber) {

        Log.i(LOG_TAG, "onCallStateChanged " + state + " Number: " + incomingNumber);

        switch (state) {
            case STATE_OUTGOING_CALL:
                // Either we were listening for an outgoing call, or the local client is calling
                // the specified number. Make sure the number being dialled is correct.
                String sanitisedNumber = StringUtilities.getSanitisedNumber(incomingNumber);
                // A null, empty or different number changes no state.
                if (TextUtils.isEmpty(sanitisedNumber) || !sanitisedNumber.equals(mNumber)) {
                    // The numbers do not match, therefore we aren't listening for an outgoing call.
                    Log.e(LOG_TAG, "onCallStateChanged for another number: " + incomingNumber);
                } else {
                    // This the number we are listening for, therefore we must be in the process of 
                    // making an outgoing call. Cancel the timeout timer.  If we already received
                    // STATE_OUTGOING_CALL, don't redo.
                    mHandler.removeCallbacks(this);
                    // A second matching outgoing event keeps the first start time.
                    if (mStartTimeMs != 0) {
                        Log.e(LOG_TAG, "Received double outgoing call events, terminating.");
                        stopListening();
                    } else {
                        // Stamp before sending, because sendStartCall refuses to send while
                        // mStartTimeMs is zero.
                        mStartTimeMs = System.currentTimeMillis();
                        sendStartCall();
                    }
                        
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // Prevent a possible race of events.
                if (mStartTimeMs == 0) {
                    // Idle with no tracked outgoing call sends nothing.
                    Log.e(LOG_TAG, "Received idle without offhook, terminating.");
                    stopListening();
                } else {
                    // Wall-clock time since the outgoing event. For example, a start at 5000 and
                    // idle at 65000 gives 60000 ms.
                    long durationMilliseconds = System.currentTimeMillis() - mStartTimeMs;
                    sendEndCall(durationMilliseconds);
                    stopListening();
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                // Ignore this event as we have mNumber or HOOKOFF for this already.
                break;
            // Offhook only cancels the timeout. It does not set the start time.
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Cancel the "never received" timeout callback, this doesn't happen on all
                // phones.
                mHandler.removeCallbacks(this);
                break;
            default:
                Log.e(LOG_TAG, "Unhandled onCallStateChanged state=" + state);
                break;
        }
    }

    /**
     * Timeout posted by startListening. It fires only if no matching event removed it first.
     */
    @Override
    public void run() {
        // We timed out waiting for the phone to connect.
        Log.d(LOG_TAG, "Timed out waiting for connected event.");
        stopListening();
    }

    /**
     * Maps outgoing call and phone state broadcasts to call states.
     */
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        
        // get extras.
        Bundle extras = intent.getExtras();
        // An empty bundle makes the number lookups below return null instead of failing.
        if (extras == null) {
            extras = new Bundle();
        }
        Log.i(LOG_TAG, "onReceive " + intent.getAction() + " With extras:" + extras);
        String number = null;
        // Stays STATE_NO_STATE for other actions or unknown EXTRA_STATE values, which
        // onCallStateChanged logs as unhandled.
        int state = STATE_NO_STATE;
        
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            Log.w(LOG_TAG, "NEW_OUTGOING_CALL with "
                    + extras.getString(Intent.EXTRA_PHONE_NUMBER, null));
            state = STATE_OUTGOING_CALL;
            number = extras.getString(Intent.EXTRA_PHONE_NUMBER, null);
            
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            Log.w(LOG_TAG, "PHONE_STATE_CHANGED to " + intent.getStringExtra(TelephonyManager.EXTRA_STATE)
                    + " and number: " + intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
            
            String strState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(strState)) {
                state = TelephonyManager.CALL_STATE_IDLE;
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(strState)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(strState)) {
                state = TelephonyManager.CALL_STATE_RINGING;
            }
            
            number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        }
        
        onCallStateChanged(state, number);
    }
    
    /**
     * Called from cursor loader; logs the recent call log entries.
     * 
     * @param loader
     * @param data
     */
    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
        // The rows are only logged. Nothing here feeds the messages sent to the other client.
        Log.e(LOG_TAG, "onLoadComplete " + data.getCount());
        
        // All four columns are in the projection built in startListening. A missing one throws
        // IllegalArgumentException.
        int nType = data.getColumnIndexOrThrow(CallLog.Calls.TYPE);
        int nDuration = data.getColumnIndexOrThrow(CallLog.Calls.DURATION);
        int nNumber = data.getColumnIndexOrThrow(CallLog.Calls.NUMBER);
        int nDate = data.getColumnIndexOrThrow(CallLog.Calls.DATE);
        
        while (data.moveToNext()) {
            Log.e(LOG_TAG, "TYPE:" + data.getInt(nType) 
                    + " Dur:" + data.getLong(nDuration) 
                    + " Date:" + data.getLong(nDate) 
                    + " Num:" + data.getString(nNumber));
        }
    }
}
