/*
 * Turns push messages into notifications, lock-screen activities and call screens. The missed-call
 * and incoming-call callbacks override the base push service, while onMessage handles IM pushes
 * itself: it builds an alert text from the payload, notifies, and reconnects the chat connection
 * until a static receiver disconnects it after syncing, unless the user is in the app. Every
 * handler first loads the saved credentials when none are in memory and drops the push if there
 * are still none; the call handlers also stop early when VoIP is disabled in settings. A static
 * wake lock is acquired per incoming call and released by a delayed task after 90 seconds.
 */
package com.zalralix.telephony.uc.core;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.push.GCMService;
import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.LockScreenActivity;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.connections.ConnectionManager;
import com.zalralix.telephony.uc.connections.GlowConnection;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.Room;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.pref.SoundPreference;
import com.zalralix.telephony.uc.smstester.SmsTesterWrapper;
import com.zalralix.telephony.uc.util.EasyTrackerUtils;
import com.zalralix.telephony.uc.util.UIUtilities;
import com.zalralix.telephony.uc.util.UserActionUtilities;

import java.util.Locale;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMService
{
    public static final String KEY_ROOM_ID = "com.zalralix.telephony.uc.core.roomid";

    public static final String KEY_NAME = "com.zalralix.telephony.uc.core.name";

    public static final String KEY_FROM = "com.zalralix.telephony.uc.core.from";

    public static final String SPAWN_CHAT_ACTIVITY = "com.zalralix.telephony.uc.core.chatactivity";

    /**
     * The missed-call handler cancels this id before posting under MISSING_NOTIFICATION_ID, so a
     * missed call takes the place of the incoming-call alert.
     */
    public static final int INCOMING_NOTIFICATION_ID = 1;

    public final static int MISSING_NOTIFICATION_ID = 2;

    /**
     * Time the incoming-call alert stays up and the wake lock is held before the timeout task
     * clears both.
     */
    private static final int INCOMING_CALL_TIMEOUT_SECONDS = 90;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the service.
     */
    private final Handler mAlertTimeoutHandler = new Handler();

    public static final String LOG_TAG = "UCClient_GCMService";

    private static final String WAKELOCK_KEY = "GCM_RECV";

    /**
     * Static, so one wake lock object is shared by every service instance; it is created on the
     * first incoming call push and reused afterwards.
     */
    private static PowerManager.WakeLock mWakeLock;


    /**
     * Android creates services through a no-argument constructor, so this one supplies the branded
     * sender id itself.
     */
    public GCMIntentService() {
        super(Branding.GCM_SENDER_ID);
    }
    /**
     * The sender is the Google API project number.
     * 
     * @param senderId
     */
    public GCMIntentService(String senderId)
    {
        super(senderId);
    }

    /**
     * This method will be executed only if the content of the GCM message
     * indicates that it is a missing call
     * 
     * @param context the context of the application
     * @param fromName information about the caller
     * @param callType the type of the missed call
     */
    @Override
    public void onMissedCallNotification(Context context, String fromName,
            PhoneCall.Type callType)
    {
        // The key name is resolved through the passed context; when the stored value is true the
        // push is dropped before any credential loading or notification.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean disableVOIP = pref.getBoolean(context.getString(R.string.settings_key_voip_disable), false);

        if(disableVOIP)
            return;

        // Load the saved credentials if they are not loaded yet
        LoginManager lmInstance = LoginManager.getInstance();
        // Credentials are read from storage only when none are in memory; the second check then
        // decides, so a device with no saved login drops the push.
        if (!lmInstance.hasLoginCredentials())
            LoginManager.getInstance().loadSavedCredentials(this);

        if (!lmInstance.hasLoginCredentials())
        {
            Log.e(LOG_TAG, "No login credentials. Discarding missed call push ");
            return;
        }

        // -> MAIN ACTIVITY
        Intent intent = ActivityTransitionManager.getInstance().makeTransition(context, "SCREEN_MAIN", null, null);
        // Request code 0 and flags 0, so repeated missed calls share one PendingIntent that opens
        // the main screen.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // Display Notification
        String title = context.getString(R.string.missed_call);

        // Remove incoming call alert if it is displayed
        UIUtilities.cancelNotification(context, INCOMING_NOTIFICATION_ID);

        UIUtilities.showPushNotification(context, R.drawable.incoming, title, fromName, MISSING_NOTIFICATION_ID, contentIntent, false, 0, null);

        EasyTrackerUtils.sendEvent(context, "VoIP", "push_notification", "missed"
                + " -> " + LoginManager.getInstance().getSipUsername(), null);

        Log.event(com.zalralix.telephony.uc.logging.Log.EventTag.NOTICE, "gcm,missedCall," + fromName);

        // Notify the lock screen of the missed call.
        Intent broadcast = new Intent("LockScreenActivity.MISSED_CALL_SCREEN");
        broadcast.putExtra("extra_contact_name", fromName);
        // True only for PhoneCall.Type.VIDEO; every other type, and null, gives false.
        broadcast.putExtra("call_is_video", callType == PhoneCall.Type.VIDEO);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);

    }

    /**
     * This method will be executed only if the content of the GCM message
     * indicates that it is an incoming call
     * 
     * @param context the context of the application
     * @param incomingCall information about the caller
     */
    @Override
    public void onIncomingCallNotification(final Context context, IncomingCallNotification incomingCall)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean disableVOIP = pref.getBoolean(context.getString(R.string.settings_key_voip_disable), false);

        if(disableVOIP)
            return;

        // Load the saved credentials if they are not loaded yet
        LoginManager lmInstance = LoginManager.getInstance();
        if (!lmInstance.hasLoginCredentials())
            LoginManager.getInstance().loadSavedCredentials(this);

        if (!lmInstance.hasLoginCredentials())
        {
            Log.e(LOG_TAG, "No login credentials. Discarding incoming call push " + incomingCall);
            return;
        }

        // Wake locks are reference counted by default, so each acquire here is matched by the
        // single release in the timeout task posted for the same push.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
        }
        mWakeLock.acquire();

        Intent wakeLockIntent = ActivityTransitionManager.getInstance().makeTransition(context, "SCREEN_MAIN", null, null);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, wakeLockIntent, 0);

        final String title;
        // Two flags pick one of four titles: video or voice first, then conference or one-to-one.
        // For example, a video conference call gets incoming_video_conference_call.
        if (incomingCall.getCallType() == PhoneCall.Type.VIDEO) {
            if (incomingCall.isConferenceCall()) {
                title = context.getString(R.string.incoming_video_conference_call);
            } else {
                title = context.getString(R.string.incoming_video_call);
            }
        } else {
            if (incomingCall.isConferenceCall()) {
                title = context.getString(R.string.incoming_voice_conference_call);
            } else {
                title = context.getString(R.string.incoming_voice_call);
            }
        }
        UIUtilities.showCallNotification(context, R.drawable.incoming, title, incomingCall.getFromUser().getName(),
                INCOMING_NOTIFICATION_ID, contentIntent, 0, incomingCall.getCallType());

        EasyTrackerUtils.sendEvent(context, "VoIP", "push_notification", incomingCall.getFromUser().getUsername()
                + " -> " + LoginManager.getInstance().getSipUsername(), null);

        Log.event(com.zalralix.telephony.uc.logging.Log.EventTag.NOTICE, "gcm,incomingCall,"
                + incomingCall.getFromUser().getUsername());

        // Nothing in this class removes this task, so it runs after the timeout whether or not the
        // call was answered; it clears the alert and releases this push's hold on the wake lock.
        Runnable stopTask = new Runnable() {
            @Override
            public void run() {
                // stop notification and release the wake lock
                UIUtilities.cancelNotification(context, INCOMING_NOTIFICATION_ID);
               
                if(mWakeLock != null)
                    mWakeLock.release();
            }
        };
        // The multiplication is done in long, giving 90000 ms.
        mAlertTimeoutHandler.postDelayed(stopTask, INCOMING_CALL_TIMEOUT_SECONDS * 1000L);


        // build extras
        Bundle extras = new Bundle();
        // Every "sip:" is removed from the caller's username to form the contact id, e.g.
        // "sip:1234" becomes "1234". The lock-screen branch below reads the same value back from
        // this bundle.
        extras.putString("com.zalralix.telephony.uc.CallActivity.extra_ucid", incomingCall.getFromUser().getUsername().replace("sip:", ""));

        // increment path and then travel
        Intent callIntent = ActivityTransitionManager.getInstance().makeTransition(context,
                "SCREEN_VOIP", "com.zalralix.telephony.uc.CallActivity.AWAITING_INCOMING", extras);

        // starting an activity from outside an activity needs a new task
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // On the lock screen the lock-screen activity offers the call; its accept opens the call screen.
        Intent lockScreen = lockScreenIntent(context, LockScreenActivity.ACTION_INCOMING_CALL, incomingCall.getFromUser().getName());
        // While the keyguard is up, the lock-screen intent takes the place of the call intent and
        // carries the contact id plus the conference and video flags. Otherwise the call screen is
        // started directly.
        if (lockScreen != null) {
            callIntent = lockScreen.putExtra(LockScreenActivity.EXTRA_CONTACT_ID, extras.getString("com.zalralix.telephony.uc.CallActivity.extra_ucid"))
                    .putExtra(LockScreenActivity.EXTRA_CALL_IS_CONFERENCE, incomingCall.isConferenceCall())
                    .putExtra(LockScreenActivity.EXTRA_CALL_IS_VIDEO, incomingCall.getCallType() == PhoneCall.Type.VIDEO);
        }

        // Both branches carry FLAG_ACTIVITY_NEW_TASK, which is required when starting an activity
        // from a service context.
        context.startActivity(callIntent);

    }

    /**
     * IM pushes are handled fully here and always return inside their branch. Other messages fall
     * through to the REGISTER check at the end.
     */
    @Override
    protected void onMessage(Context context, Intent intent)
    {
        Log.d(LOG_TAG,"Rec Message: "+intent.getAction());
        Bundle bundle = intent.getExtras();
        // A message without extras skips the IM branch and goes straight to the SMS tester or
        // base-class handling below.
        if (bundle != null)
        {
            String pushType = bundle.getString("type");

            if (pushType != null && pushType.equals("im"))
            {
                // Load the saved credentials if they are not loaded yet
                LoginManager lmInstance = LoginManager.getInstance();
                if (!lmInstance.hasLoginCredentials())
                {
                    LoginManager.getInstance().loadSavedCredentials(this);
                }

                if (!lmInstance.hasLoginCredentials())
                {
                    Log.w(LOG_TAG, "Received IM but no login credentials exist on this device.");
                    return;
                }

                String fromName = bundle.getString("fname");
                String fromId = bundle.getString("fid");
                String roomId = bundle.getString("roomId");
                String imType = bundle.getString("imtype");
                String roomName = bundle.getString("topic");

                // Deduction order matters: a memtype key makes it a membership push, otherwise a
                // body makes it a message. If both keys are present, membership wins.
                if (imType == null) {
                    /*
                     * No imtype was sent, so try to deduce it from other keys
                     * present in the push payload.
                     */
                    if (bundle.getString("memtype") != null) {
                        imType = "membership";
                    } else if (bundle.getString("body") != null) {
                        imType = "message";
                    } else {
                        Log.e(LOG_TAG, "No imtype, and can't deduce what it is from other keys.");
                        return;
                    }
                }

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

                // When UIUtilities declines for this room id, the push ends here, before any
                // contact lookup, notification or reconnect.
                if(!UIUtilities.shouldShowNotification(context, roomId)) {
                    Log.d(LOG_TAG, "Received a push but not notifying as user has turned off voip/im or is viewing the room.");
                    return;
                }

                // A name made only of digits with an optional leading plus, such as "+441234" or
                // "201", is looked up as a number. It is replaced by that contact's full name when
                // the store finds one.
                if (fromName.matches("\\+?[0-9]+"))
                {
                    // fromName is in extension digit string or msisdn string format, try resolve contact name
                    UnifiedContact uc = UCApplication.getUCStore().getUnifiedContactByNumber(fromName);
                    if (uc != null){
                        fromName = uc.getFullName();
                    }
                }

                String alertBody = null;

                if ("message".equals(imType)) {
                    Log.d(LOG_TAG, "Received message push IM from "+fromId+" = "+fromName+" room: "+roomId);
                    String body = bundle.getString("body");
                    String attachmentType = bundle.getString("attachment");

                    if (roomName != null) {
                        /* Truncate the room name to leave space for
                         * the separator and contact name.
                         */
                        int newLength = 27 - fromName.length();
                        if (roomName.length() > newLength) {
                            if (newLength-3 > 0) {
                                // Guard against truncation length < 0
                                roomName = roomName.substring(0, newLength-3) + "...";
                            }
                        }
                        fromName += " (" + roomName + ")";
                    }
                    // The type is lower-cased with Locale.US and compared with each enum's JSON
                    // name. For example, "IMAGE" shows the image string, while an unmatched "gif"
                    // keeps UNKNOWN and shows the unknown string.
                    if (attachmentType != null) {
                        attachmentType = attachmentType.toLowerCase(Locale.US);
                        PushAttachmentType aType = PushAttachmentType.UNKNOWN;
                        for (PushAttachmentType pat : PushAttachmentType.values()) {
                            if (pat.getName().equals(attachmentType)) {
                                aType = pat;
                                break;
                            }
                        }
                        alertBody = fromName + " : [" + context.getString(aType.getId()) + "]";
                    } else {
                        alertBody = fromName + " : " + body;
                    }
                } else if ("membership".equals(imType)) {
                    Log.d(LOG_TAG, "Received membership push IM from "+fromId+" = "+fromName+" room: "+roomId);
                    String memType = bundle.getString("memtype");
                    String targetName = bundle.getString("targetname");

                    // A membership push without memtype leaves alertBody null, so it is ignored
                    // further down without a notification or sync.
                    if (memType != null) {
                        // A missing topic becomes "" so the invite branch can compare with equals
                        // and the other texts never format a null room name.
                        if (roomName == null)
                            roomName = "";

                        // Invites use three texts: with no target and no room name, the group-chat
                        // invite; with no target but a room, "invited you" with the room; with a
                        // target, the target and the sender.
                        if (memType.equalsIgnoreCase(Room.RoomMember.Membership.INVITED.name())) {
                            if (targetName == null) {
                                if (roomName.equals("")) {
                                    alertBody = context.getString(R.string.chat_msg_invited_to_group_chat, fromName);
                                } else {
                                    alertBody = context.getString(R.string.chat_meta_invited_you, fromName, roomName);
                                }
                            } else {
                                alertBody = context.getString(R.string.chat_meta_invited_by, targetName, fromName);
                            }
                        } else if (memType.equalsIgnoreCase(Room.RoomMember.Membership.JOINED.name())) {
                            alertBody = context.getString(R.string.chat_meta_joined, fromName, roomName);
                        } else if (memType.equalsIgnoreCase(Room.RoomMember.Membership.LEFT.name())) {
                            alertBody = context.getString(R.string.chat_meta_left, fromName, roomName);
                        } else if (memType.equalsIgnoreCase(Room.RoomMember.Membership.KICKED.name())) {
                            alertBody = context.getString(R.string.chat_meta_kicked, targetName, fromName);
                        } else {
                            Log.e(LOG_TAG, "Unhandled membership type: " + memType);
                        }
                    }
                } else {
                    Log.w(LOG_TAG, "Unhandled push im type: " + imType);
                }
                // Only pushes that produced an alert text notify and trigger a sync; all others
                // return without reconnecting.
                if (alertBody != null) {
                    Intent notificationIntent = UserActionUtilities.goToChatScreen(context, roomId, null, fromName, null);

                    // The current time cast to int gives a request code that varies between
                    // pushes, so each chat notification gets its own PendingIntent instead of
                    // updating an earlier one's extras.
                    int rc = (int)System.currentTimeMillis();
                    PendingIntent contentIntent = PendingIntent.getActivity(context, rc, notificationIntent, 0);

                    final String title = String.format(context.getString(R.string.message_from_someone), fromName);

                    // One-to-one rooms and group rooms read separate sound settings, and both
                    // default to SoundPreference.DEFAULT_VALUE.
                    final int soundType = pref.getInt(context.getString(GlowPathUtils.isOneToOneRoom(roomId) ? R.string.settings_key_new_message_sound : R.string.settings_key_new_group_message_sound), SoundPreference.DEFAULT_VALUE);

                    // Chat alerts use the fixed id 100, apart from the call ids 1 and 2, and pass
                    // the room id along.
                    UIUtilities.showPushNotification(context, R.drawable.icon, title, alertBody, 100, contentIntent, true, soundType, roomId);

                    Intent lockScreen = lockScreenIntent(context, LockScreenActivity.ACTION_INCOMING_CHAT, fromName);
                    // While the keyguard is up, the lock-screen activity is started as well as the
                    // notification, with the alert text and room id.
                    if (lockScreen != null) {
                        context.startActivity(lockScreen.putExtra(LockScreenActivity.EXTRA_CHAT_BODY, alertBody)
                                .putExtra(LockScreenActivity.EXTRA_ROOM_ID, roomId));
                    }

                    EasyTrackerUtils.sendEvent(context, "Chat", "push_notification", fromId
                    + " -> " + LoginManager.getInstance().getSipUsername(), null);
                    Log.event(com.zalralix.telephony.uc.logging.Log.EventTag.BACKGROUND, "glowIm,pushNotification," + roomId);
                } else {
                    Log.d(LOG_TAG, "Ignoring push.");
                    return;
                }

                // Reconnect to sync, and disconnect again once syncing has finished
                // unless the user is in the app.
                Log.d(LOG_TAG, "Syncing...");
                // The receiver is registered before reconnect() so that a finished-syncing
                // broadcast arriving soon after the reconnect is not missed.
                IntentFilter filter = new IntentFilter("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_FINISHED_SYNCING");

                LocalBroadcastManager.getInstance(context).registerReceiver(sDisconnectGlowAfterSyncReceiver, filter);
                GlowConnection con = (GlowConnection) ConnectionManager.getInstance().getConnection("GLOW_IM");
                con.reconnect();
                return;
            }
        }

        // Register requests are passed to the SMS tester
        String requestId = intent.getStringExtra("request");
        // Only non-IM messages get here: a REGISTER request goes to the SMS tester, and every
        // other message goes to the base service.
        if (requestId != null && "REGISTER".equals(requestId)) {
            SmsTesterWrapper.onMessage(context, intent);
        } else {
            super.onMessage(context, intent);
        }
    }

    /**
     * Shared static receiver: after a sync finishes it disconnects the chat connection unless
     * ApplicationManager reports the user in the app.
     */
    private static BroadcastReceiver sDisconnectGlowAfterSyncReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context,
                Intent intent)
        {
            if ("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_FINISHED_SYNCING".equals(intent.getAction()))
            {
                if (!ApplicationManager.getInstance().isInApp())
                {
                    Log.d(LOG_TAG, "Finished sync, disconnecting.");
                    GlowConnection con = (GlowConnection) ConnectionManager.getInstance().getConnection("GLOW_IM");
                    con.achieveDesiredState(ConnectionManager.ConnectionState.DISCONNECTED);
                }
                else
                {
                    Log.d(LOG_TAG, "User is in app, not disconnecting.");
                }

                // Unregistered in both branches, so each registration made in onMessage handles
                // exactly one finished-syncing broadcast.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        }
    };

    /**
     * While the keyguard is up, an intent for the lock-screen activity with the given action and
     * name; null otherwise.
     */
    private static Intent lockScreenIntent(Context context, String action, String name) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Returns null unless the keyguard restricts input; callers then fall back to their normal
        // path.
        if (!keyguard.inKeyguardRestrictedInputMode()) {
            return null;
        }
        return new Intent(action).setClass(context, LockScreenActivity.class)
                .putExtra(LockScreenActivity.EXTRA_CONTACT_NAME, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected String getPushApiUrl(String defaultUrl) {
        // A URL from the login manager overrides the default; only when it returns null does the
        // base class choose.
        String url = LoginManager.getInstance().getPushApiUrl();
        if (url == null)
            url = super.getPushApiUrl(defaultUrl);
        return url;
    }

    @Override
    protected void onRegistered(Context context, String token) {
        // Base registration runs first; the token is then passed to the SMS tester only when the
        // login manager reports it enabled.
        super.onRegistered(context, token);

        if (LoginManager.getInstance().hasEnabledSmsTester(this)) {
            SmsTesterWrapper.onRegistered(context, token);
        }
    }

    /**
     * Contains a basic mapping of the accepted types of attachment that a push
     * message can allow.
     */
    public enum PushAttachmentType {
        /**
         * Each constant pairs the lower-case name expected in the push's attachment field with the
         * string resource shown in the alert. UNKNOWN is the fallback for names that match no
         * constant.
         */
        IMAGE("image", R.string.attachment_image),
        AUDIO("audio", R.string.attachment_audio),
        CONTACT("contact", R.string.attachment_contact),
        FILE("file", R.string.attachment_file),
        LOCATION("location", R.string.attachment_location),
        STICKER("sticker", R.string.attachment_sticker),
        VIDEO("video", R.string.attachment_video),
        MULTIPLE("multiple", R.string.attachment_attachments),
        UNKNOWN("unknown", R.string.unknown);

        private String jsonName;

        private int id;

        PushAttachmentType(String jsonName, int id) {
            this.id = id;
            this.jsonName = jsonName;
        }

        public String getName() {
            return jsonName;
        }

        public int getId() {
            return id;
        }
    }
}
