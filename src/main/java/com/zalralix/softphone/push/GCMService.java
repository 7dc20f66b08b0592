/*
 * GCM counterpart of the C2DM receiver. Static helpers wrap GCMRegistrar to check device support
 * and the manifest, to register when no id is stored or the push API has not confirmed it, and to
 * unregister. The registration callbacks forward the id, together with the current credentials, to
 * SetPushRequest.register. That method sets GCMRegistrar's registered-on-server flag once the push
 * API confirms, and onUnregistered clears it. Incoming messages become either an
 * IncomingCallNotification or a missed-call call on the subclass, and getPushApiUrl chooses the
 * endpoint and may be overridden.
 */
package com.zalralix.softphone.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.zalralix.softphone.Credentials;
import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.User;

public abstract class GCMService extends GCMBaseIntentService {

    /**
     * Tag for log
     */
    private static final String LOG_TAG =  "com.zalralix.softphone.push.GCMService";

    /**
     * The sender id is handed to GCMBaseIntentService.
     */
    public GCMService(String senderId) {
        super(senderId);
    }

    public static void unregisterDevice(Context context) {
        Log.v(LOG_TAG, "Unregistering device...");
        // Only the GCM side is started here; the push API is told later, in onUnregistered.
        GCMRegistrar.unregister(context);
    }

    public static String getRegistrationId(Context context) {
        return GCMRegistrar.getRegistrationId(context);
    }

    /**
     * Order matters: device support is checked first, then the manifest, and only then is
     * registration attempted; each failure returns early.
     */
    public static void checkRegistration(Context context, String senderId) {
        try {
            GCMRegistrar.checkDevice(context);
        } catch (UnsupportedOperationException e) {
            Log.e(LOG_TAG, "This device does not support GCM. " + e);
            // Unsupported devices return without touching the registered-on-server flag.
            return;
        }

        try {
            GCMRegistrar.checkManifest(context);
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "The application manifest file is incorrect. See GCMRegistrar.checkManifest documentation.");
            // The flag is cleared so that a later call, once the manifest is valid, registers
            // again.
            GCMRegistrar.setRegisteredOnServer(context, false);
            return;
        }

        String regId = GCMRegistrar.getRegistrationId(context);

        // Registers when no id is stored (GCMRegistrar returns an empty string) or when the server
        // flag is false. For example, a stored id whose earlier push API reply was not the success
        // text still triggers a new registration.
        if (regId.equals("") || !GCMRegistrar.isRegisteredOnServer(context)) {
            /* Then we need to register */
            GCMRegistrar.register(context, senderId);
            Log.d(LOG_TAG, "Registering...");

            // register works asynchronously, so the flag is normally still false at this point;
            // this only logs the current state.
            if (!GCMRegistrar.isRegisteredOnServer(context)) {
                Log.d(LOG_TAG, "ID not registered on servers");
            }

        } else {
            /* Then we are already registered */
            Log.d(LOG_TAG, "Already registered " + regId);
        }

    }

    @Override
    protected void onError(Context context, String errorId) {
        // Errors are only logged.
        Log.e(LOG_TAG, "Error GCM: " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.d(LOG_TAG, "Rec Message: " + intent.getAction());
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            /* Find the message data */
            String type = bundle.getString("type");
            String fromName = bundle.getString("fname");
            String fromAOR = bundle.getString("faor");
            String toAOR = bundle.getString("taor");
            String callType = bundle.getString("callType");
            // True only for "true" in any letter case; a missing value gives false.
            boolean isConference = "True".equalsIgnoreCase(bundle.getString("isconference"));

            /* If the message is an incoming call, notify the user */
            if (type != null && type.equalsIgnoreCase("incoming")) {
                // Fields are parsed as in the C2DM receiver: "Example user" as the callee's
                // display name, and VIDEO only for exactly "video". They are then wrapped with the
                // conference flag into one notification object.
                this.onIncomingCallNotification(
                	context, 
                	new IncomingCallNotification(
                		User.getUserFromAor(fromAOR, fromName), 
                		User.getUserFromAor(toAOR, "Example user"), 
                		"video".equals(callType) ? PhoneCall.Type.VIDEO : PhoneCall.Type.VOICE, 
                		isConference));

            } else if (type != null && type.equalsIgnoreCase("missed")) {
                // Missed calls pass only the caller's display name, with the same callType
                // mapping.
                this.onMissedCallNotification(context, fromName, "video".equals(callType) ? PhoneCall.Type.VIDEO : PhoneCall.Type.VOICE);
            } else {
                // Absent or unknown types only produce a warning.
                Log.w(LOG_TAG, "Unrecognised GCM notification type: " + type);
            }           
        }
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.d(LOG_TAG, "Registered successfully.");

        /* Register the new registration ID with the push API */
        Credentials credentials = PhoneManager.getInstance().getCurrentCredentials();
        // With no current credentials the URL is null, and SetPushRequest.register logs and
        // returns without a request.
        SetPushRequest.register(context, credentials, true, registrationId, credentials != null ? getPushApiUrl(credentials.getSdkAccountName()) : null);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.d(LOG_TAG, "Unregistered successfully.");

        /* Unregister the registration ID with the push API */
        Credentials credentials = PhoneManager.getInstance().getCurrentCredentials();
        // Sends enabled=0 for the old id to the same endpoint that registration used.
        SetPushRequest.register(context, credentials, false, registrationId, credentials != null ? getPushApiUrl(credentials.getSdkAccountName()) : null);

        // Cleared locally at once, whatever the push API later replies.
        GCMRegistrar.setRegisteredOnServer(context, false);
    }

    /**
     * @param sdkAccountName A string which uniquely identifies the user's Fuse account.
     * @return The URL to which registrations and de-registrations of push notifications should be directed for the current platform.
     */
    protected String getPushApiUrl(String sdkAccountName) {
        // By default the endpoint is chosen from the SDK account name; subclasses can return
        // another URL.
        return SetPushRequest.getTngApiUrl(sdkAccountName);
    }

    /**
     * Extend to handle an incoming call notification.
     *
     * @param context
     *            the context.
     * @param incomgingCallNotification
     *            the notification details
     */
    public abstract void onIncomingCallNotification(Context context, IncomingCallNotification incomgingCallNotification);

    /**
     * Extend to handle a missed call notification.
     *
     * @param context
     *            the context.
     * @param fromname
     *            the display name of the user whose call you missed
     * @param callType
     *            the type of call {@link com.zalralix.softphone.PhoneCall.Type}
     */
    public abstract void onMissedCallNotification(Context context, String fromname, PhoneCall.Type callType);

    /**
     * Immutable holder for the fields parsed from one incoming-call message, passed to
     * onIncomingCallNotification.
     */
    public static class IncomingCallNotification {
	
	private final User mFromUser;
	private final User mToUser;
	private final PhoneCall.Type mCallType;
	private final boolean mIsConferenceCall;
	
	public IncomingCallNotification(User from, User to, PhoneCall.Type callType, boolean isConferenceCall) {
	    super();
	    mFromUser = from;
	    mToUser = to;
	    mCallType = callType;
	    mIsConferenceCall = isConferenceCall;
	}

	/**
	 * The user that the call is from
	 */
	public User getFromUser() {
	    return mFromUser;
	}

	/**
	 * The user that the call is to
	 */
	public User getToUser() {
	    return mToUser;
	}

	/**
	 * the type of call {@link com.zalralix.softphone.PhoneCall.Type}
	 */
	public PhoneCall.Type getCallType() {
	    return mCallType;
	}

	/**
	 * True if the call is a conference call
	 */
	public boolean isConferenceCall() {
	    return mIsConferenceCall;
	}

	@Override
	public String toString() {
	    // Used for logging; the User fields are printed through their own toString.
	    return "IncomingCallNotification [mFromUser=" + mFromUser
		    + ", mToUser=" + mToUser + ", mCallType=" + mCallType
		    + ", mIsConferenceCall=" + mIsConferenceCall + "]";
	}
	
	
    }
}
