package com.zalralix.softphone;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalralix.softphone.internal.Communicator;
import com.zalralix.softphone.internal.InternalPhoneManager;
import com.zalralix.softphone.internal.NativeCommunicator;
import com.zalralix.softphone.internal.NativeCommunicatorCall;
import com.zalralix.softphone.util.DeviceUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The main interface for interacting with the Phone SDK.
 * 
 */
public class PhoneManager {
	private static PhoneManager sInstance = null;
	
	// Log data - these are statics as this initialization can be done regardless
	// of whether they are using the singleton instance or not. 
	private static File sLogLocation = null;
	private static String[] rebrandings = new String[0];
	private static NativeCommunicator.LogLevel logLevel = NativeCommunicator.LogLevel.INFO;
	
	private String mSdkDomain;
	
	/**
	 * The static log location, rebrandings and log level are read once, when this object is
	 * constructed. Later calls to the static setters do not reach the Communicator already held
	 * here.
	 */
	protected Communicator mCommunicator = Communicator.getInstance(sLogLocation == null ? null : sLogLocation.getAbsolutePath(), rebrandings, logLevel);
	
	/**
	 * Returns the singleton instance of the PhoneManager.
	 * 
	 * @return The singleton PhoneManager instance.
	 */
	public static PhoneManager getInstance() {
		// The first call creates an InternalPhoneManager. Every later call returns that same
		// object.
		if (sInstance == null) {
			sInstance = new InternalPhoneManager();
		}
		
		return sInstance;
	}
	
	/**
	 * Sets settings for registration and calls.
	 * 
	 * @param settings The PhoneManagerSettings object.
	 */
	public void setSettings(PhoneManagerSettings settings) {
		mCommunicator.setSettings(settings);
	}
	
	/**
	 * Retrieves information about the current user login details.
	 * 
	 * @return The Credentials object for the current user.
	 */
	public Credentials getCurrentCredentials() {
		return mCommunicator.getCurrentCredentials();
	}
	
	/**
	 * Set a listener to handle message events through.
	 * 
	 * @param listener The MessageListener to add.
	 */
	public void setMessageListener(MessageListener listener) {
		mCommunicator.setMessageListener(listener);
	}
	
	/**
	 * Starts the phone manager.
	 * <p>This is a simplified version of the
	 * {@link com.zalralix.softphone.PhoneManager#start(Context, String[], OverrideDeviceSettings)} method, using the default settings.
	 * 
	 * @param context The Context that the PhoneManager is being started with.
	 * @see com.zalralix.softphone.PhoneManager#start(Context, String[], OverrideDeviceSettings)
	 */
	public void start(Context context) {
		// Default codec list. A Galaxy Ace gets only VP8 and PCMA, while other devices also offer
		// SILK and Speex, in the order shown.
		if (DeviceUtilities.isGalaxyAce()) {
			// On a Galaxy Ace, limit the number of codecs.
			this.start(context, new String[] { "video/x-mx-vp8", "audio/pcma" });
		} else {
			this.start(context, new String[] { "video/x-mx-vp8", "audio/silk", "audio/speex", "audio/pcma" });
		}
	}
	
	/**
	 * Starts the phone manager.
	 * <p>This is a simplified version of the 
	 * {@link com.zalralix.softphone.PhoneManager#start(Context, String[], OverrideDeviceSettings)} method, using the default codecs.
	 * 
	 * @param context The Context that the PhoneManager is being started with.
	 * @param overrideDeviceSettings OverrideDeviceSettings for this installation.
	 * @see com.zalralix.softphone.PhoneManager#start(Context, String[], OverrideDeviceSettings)
	 */
	public void start(Context context, OverrideDeviceSettings overrideDeviceSettings) {
		// Same device-dependent default codec lists as start(Context), passed on together with the
		// given override settings.
		if (DeviceUtilities.isGalaxyAce()) {
			// On a Galaxy Ace, limit the number of codecs.
			this.start(context, new String[] { "video/x-mx-vp8", "audio/pcma" }, overrideDeviceSettings);
		} else {
			this.start(context, new String[] { "video/x-mx-vp8", "audio/silk", "audio/speex", "audio/pcma" }, overrideDeviceSettings);
		}
	}
	
	/**
	 * Starts the phone manager.
	 * <p>This is a simplified version of the 
	 * {@link com.zalralix.softphone.PhoneManager#start(Context, String[], OverrideDeviceSettings)} method, using the default settings.
	 * 
	 * @param context The Context that the PhoneManager is being started with.
	 * @param codecs The codecs that the SDK should enable.
	 * @see com.zalralix.softphone.PhoneManager#start(Context, String[], OverrideDeviceSettings)
	 */
	public void start(Context context, List<String> codecs) {
		// The list is copied into an array. A null list throws NullPointerException here.
		this.start(context, codecs.toArray(new String[] { }));
	}
	
	/**
	 * Starts the phone manager.
	 * <p>This is a simplified version of the 
	 * {@link com.zalralix.softphone.PhoneManager#start(Context, String[], OverrideDeviceSettings)} method, using the default settings.
	 * 
	 * @param context The Context that the PhoneManager is being started with.
	 * @param codecs The codecs that the SDK should enable.
	 * @see com.zalralix.softphone.PhoneManager#start(Context, String[], OverrideDeviceSettings)
	 */
	public void start(Context context, String[] codecs) {
		this.start(context, codecs, null);
	}
	
	/**
	 * Starts the phone manager.
	 * <p>This is a simplified version of the 
	 * {@link com.zalralix.softphone.PhoneManager#start(Context, String[], OverrideDeviceSettings)} method.
	 * 
	 * @param context The Context that the PhoneManager is being started with.
	 * @param codecs The codecs that the SDK should enable.
	 * @param overrideDeviceSettings OverrideDeviceSettings for this installation.
	 * @see com.zalralix.softphone.PhoneManager#start(Context, String[], OverrideDeviceSettings)
	 */
	public void start(Context context, List<String> codecs, OverrideDeviceSettings overrideDeviceSettings) {
		this.start(context, codecs.toArray(new String[] { }), overrideDeviceSettings);
	}
	
	/**
	 * Starts the phone manager.
	 * 
	 * @param context The Context that the PhoneManager is being started with.
	 * @param codecs The codecs that the SDK should enable.
	 * @param overrideDeviceSettings OverrideDeviceSettings for this device.
	 */
	public void start(Context context, String[] codecs, OverrideDeviceSettings overrideDeviceSettings) {
		// If there's no override device settings, then initialize it so that we can read what our defaults are.
		if (overrideDeviceSettings == null) {
			// A default OverrideDeviceSettings supplies the default values read by the getters
			// below. This lets callers pass null.
			overrideDeviceSettings = new OverrideDeviceSettings();
		}
		
		// The communicator receives the inverse of isUdpSipEnabled(), so true is passed when UDP
		// SIP is disabled.
		mCommunicator.start(
				context, 
				codecs,
				overrideDeviceSettings.isEchoCan(),
				overrideDeviceSettings.getHalfDuplexEchoCanThreshold(),
				overrideDeviceSettings.getHalfDuplexEchoCanTrailerLength(),
				!overrideDeviceSettings.isUdpSipEnabled(),
				overrideDeviceSettings.getConnectionTimeout(),
				overrideDeviceSettings.getPlaybackPixelFormat());
	}
	
	/**
	 * Stops the phone manager.
	 */
	public void stop() {
		mCommunicator.stop();
	}
	
	/**
	 * Logs into the SDK using the specified credentials.
	 * <p>This is a simplified version of the 
	 * {@link com.zalralix.softphone.PhoneManager#login(Credentials, Context, PendingIntent, PhoneLoginListener, PhoneManagerSettings)} method, using
	 * the default settings.
	 * 
	 * @param credentials The Credentials that the user should log in using.
	 * @param context The Context that the user is logging in with.
	 * @param incomingCallIntent The PendingIntent that will be triggered when an incoming call is detected.
	 * @param listener The PhoneLoginListener that will receive messages about the state of the login.
	 * @see com.zalralix.softphone.PhoneManager#login(Credentials, Context, PendingIntent, PhoneLoginListener, PhoneManagerSettings)
	 */
	public void login(Credentials credentials, Context context, PendingIntent incomingCallIntent, PhoneLoginListener listener) {
		this.login(credentials, context, incomingCallIntent, listener, null /* phoneManagerSettings */);
	}
	
	/**
	 * Logs into the SDK using the specified credentials.
	 * 
	 * @param credentials The Credentials that the user should log in using.
	 * @param context The Context that the user is logging in with.
	 * @param incomingCallIntent The PendingIntent that will be triggered when an incoming call is detected.
	 * @param listener The PhoneLoginListener that will receive messages about the state of the login.
	 * @param phoneManagerSettings The PhoneManagerSettings object.
	 * @param targetObjectId The device identifier passed to the communicator.
	 */
	public void login(Credentials credentials, Context context, PendingIntent incomingCallIntent, PhoneLoginListener listener, PhoneManagerSettings phoneManagerSettings, String targetObjectId) {
		// The SDK domain is stored before the login is forwarded. User.getEffectiveAor() reads it
		// through getSdkDomain() for users without an explicit AOR.
		mSdkDomain = credentials.getSdkDomain();
		mCommunicator.login(credentials, context, incomingCallIntent, listener, phoneManagerSettings, targetObjectId);
	}
	
	public void login(Credentials credentials, Context context, PendingIntent incomingCallIntent, PhoneLoginListener listener, PhoneManagerSettings phoneManagerSettings) {
		// When no target object id is given, the device's unique identifier is used.
		this.login(credentials, context, incomingCallIntent, listener, phoneManagerSettings, DeviceUtilities.getDeviceUniqueIdentifier(context));
	}
	
	/**
	 * Logs the user out of the SDK.
	 */
	public void logout() {
		mCommunicator.logout();
	}
	
	/**
	 * Returns the LoginState.
	 */
	public LoginState getLoginState() {
		return mCommunicator.getLoginState();
	}
	
	/**
	 * Returns whether or not there is an incoming call
	 * 
	 * @return True if there is an incoming call, false otherwise.
	 */
	public boolean isCallIncoming() {
		// This is true whenever the communicator holds any call, whatever its direction.
		return mCommunicator.getCall() != null;
	}

	public void sendMessage(User recipient, String message) {
		mCommunicator.sendMessage(recipient, message);
	}
	
	/**
	 * Places a call.
	 * 
	 * @param user The User to place a call to.
	 * @param type The call type to initiate.
	 * @param listener The listener for this call.
	 * @return The PhoneCall object, which can be queried further
	 * for call details.
	 * @throws PhoneException If the user is not logged in.
	 */
	public PhoneCall placeCall(User user, PhoneCall.Type type, PhoneCallListener listener) throws PhoneException {
		// A single recipient is wrapped in a one-element list and placed through the conference
		// path.
		List<User> mUsers = new ArrayList<User>();
		mUsers.add(user);
		
		return this.placeCall(mUsers, type, listener);
	}
	
	/**
	 * Places a conference call.
	 * 
	 * @param mUsers The list of User to place calls to.
	 * @param type The call type to initiate.
	 * @param listener The listener for this call.
	 * @return The PhoneCall object, which can be queried further
	 * for call details.
	 * @throws PhoneException If the user is not logged in.
	 */
	public PhoneCall placeCall(List<User> mUsers, PhoneCall.Type type, PhoneCallListener listener) throws PhoneException {
		return this.placeCall(mUsers, type, listener, null);
	}
	
	/**
	 * Places a conference call.
	 * 
	 * @param mUsers The list of User to place calls to.
	 * @param type The call type to initiate.
	 * @param listener The listener for this call.
	 * @param data Related data used to initiate this call.
	 * @return The PhoneCall object, which can be queried further
	 * for call details.
	 * @throws PhoneException If the user is not logged in.
	 */
	public PhoneCall placeCall(List<User> mUsers, PhoneCall.Type type, PhoneCallListener listener, byte[] data) throws PhoneException {
		// Only LOGGED_IN is accepted. A call attempted while LOGGING_IN is also rejected.
		if (this.getLoginState() != LoginState.LOGGED_IN) 
			throw new PhoneException("Cannot place calls whilst not logged in");
		
		PhoneCall call = null;
		
		// A null type throws NullPointerException from the switch.
		switch(type) {
			case VOICE:
				call = mCommunicator.placeCall(mUsers, NativeCommunicatorCall.CallType.VOICE, listener, data);
				break;
			case VIDEO:
				call = mCommunicator.placeCall(mUsers, NativeCommunicatorCall.CallType.VIDEO, listener, data);
				break;
			default:
				throw new PhoneException("Unknown call type");
		}
		
		// A null result from the communicator is reported as another call already in progress.
		if (call == null) {
			throw new PhoneException("Cannot place a call whilst another call is in progress");
		}
		
		return call;
	}
	
	/**
	 * Take an incoming call. This should be called after the
	 * incoming call Intent is triggered.
	 * 
	 * @param callIntent The Intent passed through onNewIntent.
	 * @param listener The PhoneCallListener to handle events from the incoming PhoneCall.
	 * @return The PhoneCall object.
	 */
	public PhoneCall takeCall(Intent callIntent, PhoneCallListener listener) {
		return mCommunicator.takeCall(callIntent, listener);
	}
	
	/**
	 * Set the location for log files.
	 * 
	 * This is a static method because the singleton may not be an initialized instance at this point.
	 * 
	 * @param logLocation The File object representing the log location.
	 */
	public static void setLogLocation(File logLocation) {
		// This only affects a PhoneManager constructed after this call, because the field
		// initializer reads it at construction.
		sLogLocation = logLocation;
	}
	
	/**
	 * Like the log location, this is read only when a PhoneManager is constructed.
	 */
	public static void setLogRebrandings(String[] newRebrandings) {
		rebrandings = newRebrandings;
	}
	
	public static void setLogLevel(LogLevel newLogLevel) {
		// The level is mapped by ordinal. NativeCommunicator.LogLevel must therefore list its
		// values in the same order and have at least as many, or the mapping shifts or throws
		// ArrayIndexOutOfBoundsException.
		logLevel = NativeCommunicator.LogLevel.values()[newLogLevel.ordinal()];
	}
	
	/**
	 * This returns null until login has been called at least once.
	 */
	protected String getSdkDomain() {
		return mSdkDomain;
	}
	
	protected PhoneManager() { }
	
	public enum LoginState {
		LOGGED_OUT,
		LOGGING_IN,
		LOGGED_IN
	}
	
	/**
	 * The declaration order is significant, because setLogLevel maps these values by ordinal.
	 */
	public enum LogLevel {
		FATAL,
		CRITICAL,
		ERROR,
		WARN,
		INFO,
		DEBUG
	}

}
