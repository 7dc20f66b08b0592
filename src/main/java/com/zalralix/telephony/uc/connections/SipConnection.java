/*
 * Turns the softphone's SIP registration on or off to follow ConnectionManager CONNECT and
 * DISCONNECT broadcasts, the VoIP-disable setting and whether login credentials exist. Each
 * broadcast runs checkConnection, which picks a target state and passes it to achieveDesiredState;
 * that compares simplified states and calls connect or disconnect on the PhoneManager. Login
 * callbacks from the PhoneManager set mConnectionState and re-broadcast it locally as
 * SIP_CONNECTED or SIP_DISCONNECTED. A failed login schedules another checkConnection on the UI
 * handler after a doubling delay.
 */
package com.zalralix.telephony.uc.connections;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.zalralix.softphone.Credentials;
import com.zalralix.softphone.PhoneLoginListener;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.PhoneManagerSettings;
import com.zalralix.softphone.User;
import com.zalralix.softphone.push.GCMService;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.connections.ConnectionManager.ConnectionState;
import com.zalralix.telephony.uc.core.UCContext;
import com.zalralix.telephony.uc.logging.Log;

/**
 * Interacts with the Softphone functions of the connection manager.
 * 
 */
public class SipConnection extends BroadcastReceiver implements UCConnection, PhoneLoginListener {
	private static final String LOG_TAG = "SipConnection";
	public final static String NAME = "SIP";
	
	// Broadcast intents
	public static final String BROADCAST_SIP_DISCONNECTED = "com.zalralix.telephony.uc.connections.SipConnection.SIP_DISCONNECTED";
	public static final String BROADCAST_SIP_CONNECTED = "com.zalralix.telephony.uc.connections.SipConnection.SIP_CONNECTED";

	private PhoneManager mPhoneManager;
	private Context mContext;
	/**
	 * Set only in connect's early returns and in onLoginStateChanged; disconnect does not change
	 * it.
	 */
	private ConnectionState mConnectionState = ConnectionState.DISCONNECTED;
	private UCContext mUcContext;
	/**
	 * Last instruction from the ConnectionManager broadcasts, used as the wished-for state before
	 * settings and credentials can override it.
	 */
	private boolean mConnectionManagerConnect = false;
	/**
	 * Seconds to wait before the next login retry: 0 after a success, then 1, 2, 4, 8 and so on
	 * for each error in a row.
	 */
	private int mReregisterBackoffTime = 0;
	private PhoneManager.LoginState mLoginState = PhoneManager.LoginState.LOGGED_OUT;
	
	public SipConnection(Context context, UCContext uc, PhoneManager phoneManager) {
		mPhoneManager = phoneManager;
		mUcContext = uc;
		mContext = context;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zalralix.telephony.uc.connections.ConnectionManager.CONNECT");
		filter.addAction("com.zalralix.telephony.uc.connections.ConnectionManager.DISCONNECT");
		// Registering in the constructor means every later CONNECT or DISCONNECT broadcast reaches
		// onReceive.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(this, filter);
	}
	
	@Override
	public String getConnectionName() {
		return NAME;
	}

	@Override
	public ConnectionState getConnectionState() {
		return mConnectionState;
	}

	@Override
	public void forceCleanup() {
		disconnect();
	}

	@Override
	public void reconnect() {
	}
	
	/**
	 * BroadcastReceiver interface
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			// Any other action leaves the flag unchanged but still runs checkConnection below.
			if("com.zalralix.telephony.uc.connections.ConnectionManager.CONNECT".equals(intent.getAction())) {
				mConnectionManagerConnect = true;
			} else if("com.zalralix.telephony.uc.connections.ConnectionManager.DISCONNECT".equals(intent.getAction())) {
				mConnectionManagerConnect = false;
			}
			
			// Perform a reconnect attempt any time we receive a broadcast
			checkConnection();
		}
		
	}
	
	private void checkConnection() {
		ConnectionState connectionState = mConnectionManagerConnect ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
	
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Check to see whether we're disabled from the settings page.
		if (settings.getBoolean(mContext.getString(R.string.settings_key_voip_disable), false)) {
			Log.i(LOG_TAG, "Not connecting to SIP as it has been disabled in settings.");
			connectionState = ConnectionState.DISABLED;
		}
		//Have we got credentials?
		if (!mUcContext.getLoginManager().hasLoginCredentials()) {
			Log.i(LOG_TAG, "Not connecting to SIP as there are no login credentials.");
			connectionState = ConnectionState.DISCONNECTED;
		}
	
		achieveDesiredState(connectionState);
	}

	private void achieveDesiredState(ConnectionState desiredConnectionState) {
		// An exact match returns early; a differing but equivalent state, such as current
		// CONNECTING and desired CONNECTED, is caught by the simplified comparison below.
		if (desiredConnectionState == mConnectionState) {
			Log.d(LOG_TAG, "Already in state: " + desiredConnectionState);
			return;
		}

		Log.d(LOG_TAG, "Map from " + mConnectionState + " to " + desiredConnectionState);
		
		ConnectionState fromState = simplifyState(mConnectionState);
		ConnectionState toState = simplifyState(desiredConnectionState);
		
		// For example, current DISCONNECTED and desired DISABLED both simplify to DISCONNECTED, so
		// neither connect nor disconnect is called.
		if(fromState == toState) {
			Log.d(LOG_TAG, "Nothing needs to be done.");
			return;
		} 
		if(toState == ConnectionState.CONNECTED) {
			connect();
		}
		else if(toState == ConnectionState.DISCONNECTED) {
			disconnect();
		}
	}
	
	/**
	 * Folds the five states into CONNECTED or DISCONNECTED; any other value, such as UNKNOWN, is
	 * logged and treated as DISCONNECTED.
	 */
	private ConnectionState simplifyState(ConnectionState connectionState) {
		ConnectionState simpleState;
		switch(connectionState) {
		case CONNECTED:
		case CONNECTING:
			simpleState = ConnectionState.CONNECTED;
			break;
		case DISCONNECTED:
		case DISABLED:
		case DISCONNECTING:
			simpleState = ConnectionState.DISCONNECTED;
			break;
		default:
			Log.e(LOG_TAG, "Cannot simplify state: " + connectionState);
			simpleState = ConnectionState.DISCONNECTED;
		}
		
		return simpleState;
	}

	public void disconnect() {
		mPhoneManager.logout();
		mPhoneManager.stop();
	}
	
	public void connect() {
		// Checks the PhoneManager's own login state first so a second login is not started while
		// one is done or in progress.
		switch(mPhoneManager.getLoginState()) {
		case LOGGED_IN:
			Log.d(LOG_TAG, "PhoneManager is logged in, so don't try to connect.");
			mConnectionState = ConnectionState.CONNECTED;
			sendBroadcast(mConnectionState);
			return;
		case LOGGING_IN:
			Log.d(LOG_TAG, "PhoneManager is logging in, so don't try to connect.");
			mConnectionState = ConnectionState.CONNECTING;
			// CONNECTING has no matching broadcast, so this call sends nothing.
			sendBroadcast(mConnectionState);
			return;
		default:
			break; // Continue below
		}
		
		// Start the PhoneManager.
		mPhoneManager.start(mContext);

		Log.i(LOG_TAG, "Logging in to SIP");		

		// Apply settings (these can change at any point so default settings will not be used)
		PhoneManagerSettings settings = new PhoneManagerSettings();
		settings.setStunServer(mUcContext.getLoginManager().getStunServerHost());
		settings.setStunPort(mUcContext.getLoginManager().getStunServerPort());
		settings.setShouldNegotiateResolution(true);
		mPhoneManager.setSettings(settings);

		// Login with supplied credentials
		User user = new User(mUcContext.getLoginManager().getSipUsername(), mUcContext.getLoginManager().getMsisdn(mContext));
		Credentials credentials = new Credentials(user, mUcContext.getLoginManager().getApiUser(), null, mUcContext.getLoginManager().getSipPassword(), null);

		Log.i(LOG_TAG, "Logging in with SIP User: " + mUcContext.getLoginManager().getSipUsername() + " Display:" + mUcContext.getLoginManager().getMsisdn(mContext));

		Intent callActivityIntent = ActivityTransitionManager.getInstance().makeTransition(mContext, "SCREEN_VOIP", "com.zalralix.telephony.uc.CallActivity.INCOMING", null);
		PendingIntent incomingCallPendingIntent = PendingIntent.getActivity(mContext, 0, callActivityIntent, 2);
		// Passes this object as the login listener, so success, error and state changes arrive in
		// the callbacks below.
		mPhoneManager.login(credentials, mContext, incomingCallPendingIntent, this, null, Branding.SIP_LOGIN_DEVICE_ID);
		GCMService.checkRegistration(mContext, Branding.GCM_SENDER_ID);
	}

	private void sendBroadcast(ConnectionState connectionState) {
		Intent intent = null;
		// Only CONNECTED and DISCONNECTED produce an intent; every other state leaves intent null
		// and nothing is sent.
		if(connectionState == ConnectionState.CONNECTED) {
			intent = new Intent(BROADCAST_SIP_CONNECTED);
			Log.i(LOG_TAG, "sendBroadcast connected");
		}
		else if(connectionState == ConnectionState.DISCONNECTED) {
			intent = new Intent(BROADCAST_SIP_DISCONNECTED);
			Log.i(LOG_TAG, "sendBroadcast disconnected");
		}
		
		if(intent != null) {
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	}
	
	public PhoneManager.LoginState getLoginState() {
		return mLoginState;
	}	
	
	/**
	 * PhoneLoginListener implementation
	 */
	@Override
	public void onLoginSuccess() {
		Log.d(LOG_TAG, "BasicPhoneLogin Success (SIP).");
		// Resetting to zero makes the next error start again at a one-second delay.
		mReregisterBackoffTime = 0;
	}

	@Override
	public void onLoginError(PhoneLoginListener.PhoneLoginError error, String message) {
		Log.e(LOG_TAG, "BasicPhoneLoginListener: (SIP) onLoginError: " + error.name() + " :: " + message);
		
		// Doubling gives delays of 1, 2, 4, 8 seconds for successive errors with no success
		// between them.
		if (mReregisterBackoffTime == 0) {
			mReregisterBackoffTime = 1;
		}
		else {
			mReregisterBackoffTime *= 2;
		}
		

		// Retry the registration on the UI thread.
		Runnable monitorRegistration = new Runnable() {
			
			@Override
			public void run() {
				Log.d(LOG_TAG, " BasicListener retrying login...");
				checkConnection();
			}
		};
	
		// The retry goes through checkConnection instead of connect, so a DISCONNECT or a
		// VoIP-disable setting that arrived in the meantime stops the retry.
		mUcContext.getUiHandler().postDelayed(monitorRegistration, mReregisterBackoffTime * 1000);

	}

	@Override
	public void onLoginRetry() {
		Log.d("SipConnection", "onLoginRetry (SIP)");
	}

	@Override
	public void onLoginStateChanged(PhoneManager.LoginState state) {
		Log.d(LOG_TAG, "onLoginStateChange (SIP) - " + state.name());
		switch(state) {
		case LOGGED_IN:
			mConnectionState = ConnectionState.CONNECTED;
			break;
		case LOGGING_IN:
			mConnectionState = ConnectionState.CONNECTING;
			break;
		case LOGGED_OUT:
			mConnectionState = ConnectionState.DISCONNECTED;
			break;
		default:
			// On an unknown state mConnectionState keeps its old value, and that old value is
			// still logged and broadcast below.
			Log.e(LOG_TAG, "Unknown login state: " + state);
		}
		Log.event(Log.EventTag.BACKGROUND, "sip,stateChanged,"+mConnectionState);
		sendBroadcast(mConnectionState);
		return;
	}
	
	@Override
	public int hashCode() {
		// Hash and equality use only the constant NAME, so any two SipConnection instances compare
		// equal and share a hash, matching the ConnectionManager's use of the name as a key.
		return getConnectionName().hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof SipConnection) {
			SipConnection sc = (SipConnection) o;
			return sc.getConnectionName().equals(getConnectionName());
		}
		
		return false;
	}
}
