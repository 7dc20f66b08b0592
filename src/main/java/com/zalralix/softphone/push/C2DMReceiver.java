/*
 * Base push receiver for the C2DM service. On registration it sends the new id to the push API
 * through SetPushRequest.registerC2DM, which stores the id in C2DMessaging only after the server
 * confirms. On each message it reads call fields from the intent extras and hands incoming or
 * missed calls to the two abstract methods a subclass supplies. checkC2DMPermissions is a static
 * check that clears the stored registration id whenever a needed permission or the receiver
 * service is missing.
 */
package com.zalralix.softphone.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.User;

/**
 * Extensible C2DM receiver.
 *
 */
public abstract class C2DMReceiver extends C2DMBaseReceiver {

    /**
     * Tag for log
     */
    private static final String LOG_TAG = "com.zalralix.softphone.push.C2DMReceiver";

    /**
     * The sender id is handed straight to C2DMBaseReceiver.
     */
    public C2DMReceiver(String senderId) {
	super(senderId);
    }

    /**
     * Method to ensure correct setup after the developer has potentially edited the Manifest file.
     *
     * @param context
     */
    public static void checkC2DMPermissions(Context context) {
        PackageManager pm = context.getPackageManager();
        // Each of the three checks is independent, so several failures each log and each clear the
        // stored id.
        if (pm.checkPermission("com.google.android.c2dm.permission.RECEIVE", context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            Log.e(LOG_TAG, "CANNOT RECEIVE PUSH: com.google.android.c2dm.permission.RECEIVE permission was not granted.");
            // Resetting the stored registration id to an empty string drops the device's saved
            // C2DM registration.
            C2DMessaging.setRegistrationId(context, "");
        }

        if (pm.checkPermission(context.getPackageName() + ".permission.C2D_MESSAGE",
                context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            Log.e(LOG_TAG, "CANNOT RECEIVE PUSH: " + context.getPackageName() + ".permission.C2D_MESSAGE"
                    + " permission was not granted.");
            C2DMessaging.setRegistrationId(context, "");
        }

        // The service is looked up under the package name plus ".C2DMReceiver", so a receiver
        // declared under any other name fails this check.
        ComponentName c2dmReceiver = new ComponentName(context, context.getPackageName() + ".C2DMReceiver");
        try {
            pm.getServiceInfo(c2dmReceiver, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "CANNOT RECEIVE PUSH: " + context.getPackageName() + ".C2DMReceiver Service not found.");
            C2DMessaging.setRegistrationId(context, "");
        }
    }

    /**
     * Called on successful registration.
     * This is called in the context of a Service - no dialog or UI. Allows for subclass-specific behavior.
     *
     * @param context
     */
    @Override
    public void onRegistered(Context context, String registrationId) {
        // Credentials come from PhoneManager's current state; if none are set, registerC2DM logs
        // and returns without contacting the server, and no id is stored.
        Log.i(LOG_TAG, "C2DM onRegistered");

        /* Authorise with our backend service */
        SetPushRequest.registerC2DM(context, PhoneManager.getInstance().getCurrentCredentials(), true, registrationId);
    }

    /**
     * Called on unregistration.
     *
     * @param context
     */
    @Override
    public void onUnregistered(Context context) {
        // Nothing is sent to the push API here; only the log line is written.
        Log.i(LOG_TAG, "C2DM onUnregistered");
    }

    /**
     * Called on successful message receipt.
     * This is called in the context of a Service - no dialog or UI. Allows for subclass-specific behavior.
     *
     * @param context
     * @param intent
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(LOG_TAG, "C2DM onMessage");
        // A message with no extras is ignored without any log.
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            /* Find the message data */
            String type = bundle.getString("type");
            String fromName = bundle.getString("fname");
            String fromAOR = bundle.getString("faor");
            String toAOR = bundle.getString("taor");
            String callType = bundle.getString("callType");
            /* If the message is an incoming call, notify the user */
            if (type != null && type.equalsIgnoreCase("incoming")) {
                // The type is matched case-insensitively. The caller is built from faor and fname,
                // the callee from taor with the fixed display name "Example user". callType maps
                // to VIDEO only for exactly "video" (case-sensitive); any other value, including
                // null, gives VOICE.
                this.onIncomingCallNotification(context, User.getUserFromAor(fromAOR, fromName), User.getUserFromAor(toAOR, "Example user"), "video".equals(callType) ? PhoneCall.Type.VIDEO : PhoneCall.Type.VOICE);

            } else if (type != null && type.equalsIgnoreCase("missed")) {
                // Missed calls pass only the caller's display name, not their address, with the
                // same callType mapping.
                this.onMissedCallNotification(context, fromName, "video".equals(callType) ? PhoneCall.Type.VIDEO : PhoneCall.Type.VOICE);
            } else {
                // Absent or unknown types only produce a warning.
                Log.w(LOG_TAG, "Unrecognised C2DM notification type: " + type);
            }
        }
    }

    /**
     * Called on message error.
     *
     * @param context
     * @param errorId
     */
    @Override
    public void onError(Context context, String errorId) {
        // Errors are logged only; no retry or re-registration is started here.
        Log.i(LOG_TAG, "C2DM onError errorId = " + errorId);
    }

    /**
     * Extend to handle an incoming call notification.
     *
     * @param context
     *            the context.
     * @param fromUser
     *            the user that the call is from
     * @param toUser
     *            the user that the call is to
     * @param callType
     *            the type of call {@link com.zalralix.softphone.PhoneCall.Type}
     */
    public abstract void onIncomingCallNotification(Context context, User fromUser, User toUser, PhoneCall.Type callType);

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

}
