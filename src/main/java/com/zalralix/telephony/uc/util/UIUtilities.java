/*
 * Static helpers for the app's UI: branded typefaces, alert and choice dialogs, status-bar
 * notifications for calls, chat messages and group invitations, the contact invite flow, and small
 * view-styling and text routines. Chat notifications take this path:
 * showIncomingMessageNotification, showGroupChatJoinNotification or showPushNotification fill in
 * text, a chat-screen PendingIntent and a sound, then call the eleven-argument showNotification,
 * which applies the user's preferences and posts through NotificationManager. State is shared in
 * static fields: typefaces stay null until loadTypeface runs, and showNotification records its
 * room ID for clearNotificationForRoomId. sRateLimitReceiver resets per-ID counts in
 * sNotificationIdToCount when it receives a broadcast.
 */
package com.zalralix.telephony.uc.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.telephony.tools.activities.MXActivityState;
import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.contacts.EmailAddress;
import com.zalralix.telephony.uc.contacts.PhoneNumber;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.RageShake;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.GlowMessageSender;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.glow.im.Room;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.pref.SoundPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIUtilities {
    /**
     * Tag passed to every Log call in this class, including from the anonymous listeners.
     */
    public static final String LOG_TAG = "UIUtilities";

    /**
     * Regular and bold branded fonts; both stay null until loadTypeface finds a non-empty font
     * path in Branding.
     */
    private static Typeface sTypeface = null;
    private static Typeface sBoldTypeface = null;
    /**
     * Per-notification-ID counts; the only write shown here is sRateLimitReceiver setting an ID
     * back to 0.
     */
    private static Map<Integer, Integer> sNotificationIdToCount = new HashMap<Integer, Integer>();

    /**
     * Intent extra that carries the notification ID to sRateLimitReceiver; a missing extra reads
     * as -1 there.
     */
    public static String EXTRA_RATE_LIMIT_NOTIFICATION_ID = "rate_limited_notification_id";
    private static String ACTION_RATE_LIMIT_CLEAR = "com.zalralix.telephony.uc.NOTIFICATION_RATE_LIMIT_CLEAR";
    /**
     * Action that marks a tap rather than a plain clear; only with this action does
     * sRateLimitReceiver also open a chat.
     */
    public static String ACTION_RATE_LIMIT_TAP = "com.zalralix.telephony.uc.NOTIFICATION_RATE_LIMIT_TAP";

    /**
     * Room ID of the most recent notification posted by the eleven-argument showNotification,
     * compared in clearNotificationForRoomId.
     */
    private static String sLastMsgRoomId = null;

    private static boolean sRegisteredRateLimiter = false;

    // Resets the rate limit count of a notification and, when it was tapped, opens the related chat.
    private static BroadcastReceiver sRateLimitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the default for a missing extra, so it cannot be a real ID here.
            int notificationId = intent.getIntExtra(EXTRA_RATE_LIMIT_NOTIFICATION_ID, -1);
            if (notificationId == -1) {
                Log.w(LOG_TAG, "onReceive rate limit notification ID of -1");
                return;
            }

            Log.i(LOG_TAG, "Reset count for " + notificationId);
            // Put, not remove, so the ID keeps an entry whose count is zero.
            sNotificationIdToCount.put(notificationId, 0);

            // Both actions reset the count above; only a tap goes on to open the chat screen.
            if (intent.getAction().equals(ACTION_RATE_LIMIT_TAP)) {
                String roomId = intent.getStringExtra("roomId");
                String displayName = intent.getStringExtra("full_name");
                // The name shown on the chat screen falls back from the full name to the private
                // name; with neither, or with no room ID, no chat is opened.
                if (displayName == null) {
                    displayName = intent.getStringExtra("private_name");
                }

                if (roomId != null && displayName != null) {
                    Intent chatIntent = UserActionUtilities.goToChatScreen(context, roomId, null, displayName, null);
                    // With an activity in the foreground the intent goes through
                    // ApplicationManager instead of being started straight from the receiver's
                    // context.
                    if (ApplicationManager.getInstance().getCurrentActivity() != null) {
                        ApplicationManager.getInstance().triggerIntent(chatIntent, true);
                    } else {
                        // No activity in the foreground, so the chat needs its own task
                        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(chatIntent);
                    }
                }
            }
        }
    };

    /**
     * Picks the default sound in showNotification: PUSH falls back to the push sound, any other
     * value to the message sound.
     */
    private enum NotificationType {
        MESSAGE, PUSH, CALL
    }

    /**
     * Shared notification slot for incoming chat messages, so each new message notification
     * replaces the one before it; clearGeneralNotification cancels this ID.
     */
    public final static int GENERAL_NOTIFICATION_ID = 100;

    /**
     * Private constructor: every member is static.
     */
    private UIUtilities() {
    }

    public enum ImageSize {
        NORMAL, BIG, SMALL
    };

    /**
     * How applyBackground repeats its bitmap: along the X axis, the Y axis, or both.
     */
    public enum TileDirection {
        HORIZONTAL, VERTICAL, BOTH
    };

    /**
     * Must run before getTypeface or getBoldTypeface can return a font; an empty Branding path
     * leaves that typeface untouched, null unless an earlier call set it.
     */
    public static void loadTypeface(Context context) {
        if (Branding.FONT.length() > 0) {
            sTypeface = Typeface.createFromAsset(context.getAssets(), Branding.FONT);
        }

        if (Branding.BOLD_FONT.length() > 0) {
            sBoldTypeface = Typeface.createFromAsset(context.getAssets(), Branding.BOLD_FONT);
        }
    }

    /**
     * Returns null when loadTypeface has not loaded a regular font.
     */
    public static Typeface getTypeface() {
        return sTypeface;
    }

    /**
     * Returns null when loadTypeface has not loaded a bold font.
     */
    public static Typeface getBoldTypeface() {
        return sBoldTypeface;
    }

    /**
     * Creates an alert with a neutral button and shows it if the activity is still active.
     *
     * @param activity The activity.
     * @param title    The title.
     * @param message  The message.
     */
    public static void showAlert(Activity activity, String title, String message) {
        // Don't try and show an alert if we don't have an activity as we wont have a window for them.
        if (activity == null) {
            // Nothing is built or shown; the title and message only reach the log.
            Log.e(LOG_TAG, "Can't show " + title + " / " + message + " as null activity.");
            return;
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        //set the ok button
        alertBuilder.setNeutralButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = alertBuilder.create();
        // Tapping outside the dialog cancels it, as the OK button dismisses it.
        alert.setCanceledOnTouchOutside(true);
        //Only show the alert if this is a MXActivityState and the activity is still active.
        if (activity instanceof MXActivityState && ((MXActivityState) activity).isActive()) {
            alert.show();
        } else {
            Log.w(LOG_TAG, "Not showing " + title + " / " + message + " because activity isn't active.");
        }
    }

    /**
     * Creates a simple alert with the desired buttons and returns it for the caller to show.
     *
     * @param context         The context.
     * @param title           The title.
     * @param message         The message.
     * @param positiveMessage The positive button text or null for no positive button.
     * @param negativeMessage The negative button text or null for no negative button.
     * @param neutralMessage  The neutral button text or null for no neutral button.
     * @param listener        Callback for button clicks.
     * @return An AlertDialog which the caller should 'show' whenever they wish to.
     */
    public static AlertDialog createAlert(Context context, String title, String message, String positiveMessage, String negativeMessage,
                                          String neutralMessage, final OnAlertClickListener listener) {
        // Each button is added only for a non-null label, so passing all three as null gives a
        // dialog with no buttons.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        if (neutralMessage != null) {
            //set the ok button
            alertBuilder.setNeutralButton(neutralMessage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        if (positiveMessage != null) {
            alertBuilder.setPositiveButton(positiveMessage, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Positive and negative clicks go to the listener; AlertDialog also dismisses
                    // itself after such a click, so onDismiss follows.
                    listener.onPositiveButtonClick(dialog);
                }
            });
        }
        if (negativeMessage != null) {
            alertBuilder.setNegativeButton(negativeMessage, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNegativeButtonClick(dialog);
                }
            });
        }


        AlertDialog alert = alertBuilder.create();
        // The dismiss listener is set whatever buttons exist, so listener must be non-null or
        // every dismissal throws a NullPointerException.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss(dialog);
            }
        });

        // The dialog is registered with RageShake before it is returned unshown.
        RageShake.getInstance().registerDialog(alert);
        return alert;
    }

    /**
     * Callbacks for createAlert: one per positive or negative click, and onDismiss for every way
     * the dialog closes, neutral button included.
     */
    public interface OnAlertClickListener {
        void onPositiveButtonClick(DialogInterface dialog);

        void onNegativeButtonClick(DialogInterface dialog);

        void onDismiss(DialogInterface dialog);
    }

    /**
     * Shows wrapper only while text has focus and hides the soft keyboard when focus leaves; an
     * existing focus listener is kept and called after this work.
     */
    public static void setupHideKeyboardWrapper(final Context context, final EditText text, final View wrapper) {
        Log.d(LOG_TAG, "setupHideKeyboardWrapper");
        // The old listener is captured before it is replaced so it can be chained; calling this
        // twice on one field chains both wrappers.
        final View.OnFocusChangeListener existingListener = text.getOnFocusChangeListener();
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                wrapper.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                Log.d(LOG_TAG, "onFocusChange: focus:" + hasFocus);

                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The text field's own window token is used, so the keyboard is hidden even if
                    // another view now holds focus.
                    imm.hideSoftInputFromWindow(text.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                }

                if (existingListener != null) {
                    existingListener.onFocusChange(v, hasFocus);
                }
            }
        });
    }

    /**
     * durationMs is handed to Toast.makeText as its duration, as with the Toast.LENGTH_LONG that
     * showInviteOptions passes.
     */
    public static void showToast(Activity activity, int durationMs, String toastString) {
        Toast.makeText(activity, toastString, durationMs).show();
    }

    /**
     * Same as the String overload, but Toast resolves the text from a string resource ID.
     */
    public static void showToast(Activity activity, int durationMs, int toastStringResId) {
        Toast.makeText(activity, toastStringResId, durationMs).show();
    }

    /**
     * Posts a call notification with a voice or video ringtone unless the user turned off alerts
     * for that call type; sound depends on the message-sound setting, and vibration is never added
     * here.
     */
    public static void showCallNotification(Context context, int iconResId, String messageTicker, String title, int notificationId, PendingIntent intent, int notificationType, PhoneCall.Type pcType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // retrieve preferences
        boolean soundEnabled = prefs.getBoolean(context.getString(R.string.settings_key_message_sound), true);

        //default all notifications to on, except when settings explicitly turn off
        boolean shouldShowAlert = true;
        // Voice and video each have their own alert preference; any other call type is always
        // shown.
        if (pcType == PhoneCall.Type.VOICE) {
            shouldShowAlert = prefs.getBoolean(context.getString(R.string.settings_key_new_voip_message_alert), true);
        } else if (pcType == PhoneCall.Type.VIDEO) {
            shouldShowAlert = prefs.getBoolean(context.getString(R.string.settings_key_new_video_message_alert), true);
        }

        if (shouldShowAlert) {
            // Builds an android.resource URI from the package name and the raw ringtone ID: video
            // calls get the video ringtone, every other type the voice one.
            String soundUri = new StringBuilder().append("android.resource://").append(context.getPackageName()).append("/").append(pcType == PhoneCall.Type.VIDEO ? R.raw.ringtone_video : R.raw.ringtone_voice).toString();
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            long when = System.currentTimeMillis();
            Notification notification = new Notification(iconResId, messageTicker, when);
            // A null intent is replaced by an activity PendingIntent that wraps an empty Intent,
            // so the notification always has a content intent.
            PendingIntent contentIntent = (intent == null) ? PendingIntent.getActivity(context, 0, new Intent(), 0) : intent;
            // Lights are always requested, and FLAG_AUTO_CANCEL removes the notification once
            // tapped.
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // don't forget to add any additional flags the caller wants
            notification.flags |= notificationType;
            // The ticker doubles as the notification title and title becomes the body text.
            notification.setLatestEventInfo(context, messageTicker, title, contentIntent);
            // Only add the sound to the notification if it's not on silent mode
            if (soundEnabled) {
                addNotificationSound(notification, soundUri);
            }

            // Any notification already posted under this ID is cancelled before the new one is
            // posted under the same ID.
            nm.cancel(notificationId);
            nm.notify(notificationId, notification);
        }
    }

    /**
     * Posts a chat or push notification from user settings: sound, vibration and message preview
     * each default to on; a sound resource is chosen by the order below, and roomId is remembered
     * for clearNotificationForRoomId. receiveBroadcasts is not read.
     */
    public static void showNotification(Context context, int iconResId, String messageTicker, String title, int notificationId, PendingIntent intent, boolean receiveBroadcasts, int notificationType, NotificationType messageType, int resourceId, String roomId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // retrieve preferences
        boolean soundEnabled = prefs.getBoolean(context.getString(R.string.settings_key_message_sound), true);
        boolean vibrateEnabled = prefs.getBoolean(context.getString(R.string.settings_key_message_vibrate), true);
        // With preview off the body line repeats the ticker instead of showing title, so message
        // text stays hidden.
        boolean msgPreviewEnabled = prefs.getBoolean(context.getString(R.string.settings_key_message_show), true);

        /*
         * Sound Resource Order of Precedence:
         * 1.  The sound resource passed in by the caller
         * 2.  Global application-wide sound resource from saved preferences
         * 3.  Default push notification sound when messageType == NotificationType.PUSH
         * 4.  Default message sound otherwise
         */
        if (resourceId == 0) {
            // Example: resourceId 0 and no saved sound gives 0 again, so a PUSH notification falls
            // to R.raw.push_notification and a MESSAGE to R.raw.message_received.
            resourceId = prefs.getInt(context.getString(R.string.settings_key_new_message_sound), 0);
            if (resourceId == 0) {
                if (messageType == NotificationType.PUSH) {
                    resourceId = R.raw.push_notification;
                } else {
                    resourceId = R.raw.message_received;
                }
            }
        }
        // A null URI here makes addNotificationSound use the system default sound.
        String soundUri = ResourceUtilities.getUriFromRawId(context, resourceId);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        long when = System.currentTimeMillis();
        Notification notification = new Notification(iconResId, messageTicker, when);
        // A null caller intent is replaced by an activity PendingIntent around an empty Intent.
        PendingIntent contentIntent = (intent == null) ? PendingIntent.getActivity(context, 0, new Intent(), 0) : intent;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // don't forget to add any additional flags the caller wants
        notification.flags |= notificationType;

        // Second argument is the title and third the body; preview decides whether the body is the
        // caller's title or the ticker again.
        notification.setLatestEventInfo(context, messageTicker, msgPreviewEnabled ? title : messageTicker, contentIntent);
        if (vibrateEnabled) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        // Only add the sound to the notification if it's not on silent mode
        if (soundEnabled) {
            addNotificationSound(notification, soundUri);
        }
        // Cancel then notify under the same ID, so only the newest notification for that ID
        // remains.
        nm.cancel(notificationId);
        nm.notify(notificationId, notification);

        // Recorded even when roomId is null; a null value means clearNotificationForRoomId never
        // matches.
        sLastMsgRoomId = roomId;
    }

    /**
     * Returns false while the room is on screen; otherwise the one-to-one or group alert setting,
     * default on, must be on, and the stored room must either be absent or have notifications
     * enabled.
     */
    public static boolean shouldShowNotification(Context context, String roomId) {
        if (GlowMessageSender.getInstance().isViewingRoom(roomId)) {
            return false;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // One-to-one rooms and group rooms each have their own alert setting.
        String prefName = context.getString(GlowPathUtils.isOneToOneRoom(roomId) ? R.string.settings_key_new_chat_message_alert : R.string.settings_key_new_group_message_alert);

        //defaults to show notifications on when there is not setting for it yet
        if (preferences.getBoolean(prefName, true)) {
            Room room = UCApplication.getGlowStore().getRoom(roomId, LoginManager.getInstance().getSipUsername());
            // A room not found in the store still gets notified, so a brand-new room is not
            // silenced.
            if ((room == null) || room.isNotificationsEnabled()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears the shared message notification only if the last one posted was for this room; a null
     * or other room ID does nothing.
     */
    public static void clearNotificationForRoomId(Context context, String roomId) {
        if ((sLastMsgRoomId != null) && (sLastMsgRoomId.equals(roomId))) {
            clearGeneralNotification(context);
        }
    }

    /**
     * Cancels only GENERAL_NOTIFICATION_ID; notifications posted under other IDs stay.
     */
    public static void clearGeneralNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(GENERAL_NOTIFICATION_ID);

    }

    /**
     * Chat-message form: no extra flags, MESSAGE sound fallback and resource 0, so the sound comes
     * from preferences or the default message sound.
     */
    public static void showNotification(Context context, int iconResId, String messageTicker, String title, int notificationId, PendingIntent intent, boolean receiveBroadcasts, String roomId) {
        showNotification(context, iconResId, messageTicker, title, notificationId, intent, receiveBroadcasts, 0, NotificationType.MESSAGE, 0, roomId);
    }

    /**
     * Push form: the caller's resourceId wins; if it is 0 the order in showNotification ends at
     * the push sound.
     */
    public static void showPushNotification(Context context, int iconResId, String messageTicker, String title, int notificationId, PendingIntent intent, boolean receiveBroadcasts, int resourceId, String roomId) {
        showNotification(context, iconResId, messageTicker, title, notificationId, intent, receiveBroadcasts, 0, NotificationType.PUSH, resourceId, roomId);
    }

    /**
     * A non-null URI becomes the notification sound; null turns on the system default sound
     * instead.
     */
    private static void addNotificationSound(Notification notification, String soundUri) {
        if (soundUri != null) {
            notification.sound = Uri.parse(soundUri);
        } else {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
    }

    /**
     * Removes whatever notification is posted under notificationId; IDs with nothing posted are
     * ignored by NotificationManager.
     */
    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notificationId);
    }

    /**
     * Builds a chat notification for another user's message: a title from the sender and, for
     * group rooms, the topic, a body prefixed with the title, a chat-screen tap intent and a
     * per-room-type sound, all posted under GENERAL_NOTIFICATION_ID.
     */
    public static void showIncomingMessageNotification(Context context, String selfUCID, Message msg) {
        // Messages sent by the current user never raise a notification.
        if (msg.getSenderId().equals(selfUCID))  //notify for other user messages only
        {
            return;
        }

        Log.event(Log.EventTag.BACKGROUND, "glowIm,messageNotification," + msg.getRoomId());

        UnifiedContact uc = UCApplication.getUCStore().getUnifiedContactByUcid(msg.getSenderId());
        // The decoded sender address is the title unless the sender matches a stored contact,
        // whose full name then replaces it.
        String title = GlowPathUtils.decodeSenderAddress(msg.getSenderAddress());
        if (uc != null) {
            title = uc.getFullName();
        }

        // An empty title leaves this empty, which later moves the body into the ticker slot.
        String incomingFromSomeone = title.length() == 0 ? "" : String.format(context.getString(R.string.message_from_someone), title);

        // second part of the title :
        // if we're talking about a one to one room, we just display the user's name.
        // however, if we've invited for a group chat, we also wanna display the room topic
        Room room = UCApplication.getUCContext().getGlowMessageStore().getRoom(msg.getRoomId(), LoginManager.getInstance().getSipUsername());
        // Only group rooms that are neither one-to-one nor self chats get a topic added to the
        // title.
        if (room != null && !room.isOneToOneChat() && !room.isSelfChat()) {
            String topic = null;

            // firstly, try if we get the room's topic
            if (room.getTopic() != null) {
                // The public topic is preferred; the private topic is used only when there is no
                // public one, and neither may exist.
                topic = room.getTopic();
            }
            // secondly, try if we get the room's private topic
            else {
                topic = room.getPrivateTopic();
            }

            if (topic != null) {
                // The topic may use whatever is left of 27 characters after the title, ellipsis
                // included.
                int maxTopicLength = 27 - title.length();
                if (topic.length() > maxTopicLength) {
                    // Example: a 20-character title leaves 7, so a 10-character topic keeps 4
                    // characters plus "..."; a title over 27 characters gives a negative limit,
                    // and Math.max turns the topic into just "...".
                    topic = topic.substring(0, Math.max(0, maxTopicLength - 3)) + "...";
                }

                title += " (" + topic + ")";
            }
        }

        String messageBody = msg.getHumanReadableBody(context);

        // Metadata changes such as room updates show their text alone, without the "title : "
        // prefix.
        if (!msg.isMetadataChange()) {
            messageBody = title + " : " + messageBody;
        }

        Intent notificationIntent = UserActionUtilities.goToChatScreen(context, msg.getRoomId(), null, title, null);
        // The request code comes from the clock so the PendingIntent differs from the ones made
        // for earlier messages instead of reusing them.
        int pendingIntentRequestCode = (int) System.currentTimeMillis();

        PendingIntent pendingIntent = PendingIntent.getActivity(context, pendingIntentRequestCode, notificationIntent, 0);

        int messageRingtoneId = GENERAL_NOTIFICATION_ID;
        String roomId = msg.getRoomId();
        if (roomId != null && roomId.length() != 0) {
            // One-to-one rooms take their sound from the message-sound setting and group rooms
            // from the group setting, both defaulting to SoundPreference.DEFAULT_VALUE.
            int prefId = GlowPathUtils.isOneToOneRoom(roomId) ? R.string.settings_key_new_message_sound : R.string.settings_key_new_group_message_sound;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            messageRingtoneId = preferences.getInt(context.getString(prefId), SoundPreference.DEFAULT_VALUE);
        }

        // With no sender name the ticker would be empty, so the body moves up into it and the body
        // line is left blank.
        if (incomingFromSomeone.length() == 0) {
            incomingFromSomeone = messageBody;
            messageBody = "";
        }

        // The chosen sound is passed as resourceId, so a stored value of 0 still falls back
        // through showNotification's order.
        showNotification(context, R.drawable.icon, incomingFromSomeone, messageBody, GENERAL_NOTIFICATION_ID, pendingIntent, true, 0, NotificationType.MESSAGE, messageRingtoneId, roomId);
    }

    /**
     * Posts an invitation notification whose tap opens the group chat; each room has its own
     * notification ID, so a new invite for the same room replaces the old one.
     */
    public static void showGroupChatJoinNotification(Context context, String ucid, Room room, String chatName) {
        String notificationMsg = context.getString(R.string.chat_msg_invited_to_group_chat, chatName);

        Intent notificationIntent = UserActionUtilities.goToChatScreen(context, room.getRoomId(), null, chatName, null);
        // A time-based action makes this Intent differ from earlier ones, so the PendingIntent
        // made with request code 0 is not reused.
        notificationIntent.setAction(String.valueOf(System.currentTimeMillis()));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        Log.i(LOG_TAG, "Showing '" + notificationMsg + "' for room " + room.getRoomId());
        // The room ID's hashCode is the notification ID, and the same text serves as both ticker
        // and title.
        showNotification(context, R.drawable.icon, notificationMsg, notificationMsg, room.getRoomId().hashCode(), pendingIntent, true, room.getRoomId());
    }

    /**
     * Sets a bitmap resource as the view's background, repeated along the chosen axis or axes; a
     * null view or direction only logs an error.
     */
    public static void applyBackground(View layout, TileDirection tiledirection, int backgroundResource) {
        Bitmap bgdBitmap = null;

        if ((layout == null) || (tiledirection == null)) {
            Log.e(UIUtilities.LOG_TAG, "applyBackground: Invalid params.");
        } else {
            // The resource is decoded fresh on each call, and tiling is applied to a new
            // BitmapDrawable each time.
            bgdBitmap = BitmapFactory.decodeResource(layout.getResources(), backgroundResource);
            BitmapDrawable tiles = new BitmapDrawable(bgdBitmap);
            // HORIZONTAL repeats only along X, VERTICAL only along Y, and BOTH along both axes.
            switch (tiledirection) {
                case HORIZONTAL: {
                    tiles.setTileModeX(Shader.TileMode.REPEAT);
                    break;
                }
                case VERTICAL: {
                    tiles.setTileModeY(Shader.TileMode.REPEAT);
                    break;
                }
                case BOTH: {
                    tiles.setTileModeX(Shader.TileMode.REPEAT);
                    tiles.setTileModeY(Shader.TileMode.REPEAT);
                    break;
                }
            }
            layout.setBackgroundDrawable(tiles);
        }
    }

    /**
     * Asks whether to invite a contact who is not using the app; UC users are skipped with a
     * warning unless they are also BF3 users, who can still be invited.
     */
    public static void showInviteDialog(final Activity activity, final UnifiedContact contact) {
        // If they already have the app installed, spit out an error. BF3 users can still be invited.
        if (contact.isUcUser() && !contact.isBf3User()) {
            Log.w(LOG_TAG, "showInviteDialog: They are already using the app!");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Message is built from the contact's name and three string resources joined by single
            // spaces.
            String msg = contact.getFullName() + " " + activity.getString(R.string.isnt_using) + " " + activity.getString(R.string.app_name) + " " + activity.getString(R.string.yet_invite_now);
            builder.setMessage(msg);
            builder.setTitle(activity.getString(R.string.invite));
            // Yes checks that the contact has at least one phone number or email before listing
            // invite options; with neither, an error alert is shown.
            builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // If we don't have any email addresses or phone no display an error
                    if ((contact.getEmailAddresses() == null || contact.getEmailAddresses().size() <= 0) && (contact.getPhoneNumbers() == null || contact.getPhoneNumbers().size() <= 0)) {
                        showAlert(activity, activity.getString(R.string.error), activity.getString(R.string.invite_no_methods));
                    } else {
                        showInviteOptions(activity, contact);
                    }
                }
            });
            // No simply closes the dialog; no invite is sent.
            builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // User said no don't send invite.
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Lists one choice per phone number and email, each prefixed with a localized label; a tap on
     * a phone entry opens an SMS composer when the device can send SMS, and a tap on an email
     * entry starts an email intent.
     */
    public static void showInviteOptions(final Activity activity, final UnifiedContact contact) {
        Log.i(LOG_TAG, "Preparing to show invite options for id: " + contact.getContactId());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        List<String> itemsList = new ArrayList<String>();
        // pre append string to phone numbers "sms" and emails "email"
        final String smsto = activity.getString(R.string.sms_to);
        final String emailto = activity.getString(R.string.email_to);
        // NULL check these just in case for legacy contacts which don't have phone/emails.
        if (contact.getPhoneNumbers() != null) {
            for (int i = 0; i < contact.getPhoneNumbers().size(); ++i) {
                // Spaces are removed from numbers before they are shown and later put into the
                // smsto URI.
                itemsList.add(smsto + ((PhoneNumber) contact.getPhoneNumbers().get(i)).getTextualNumber().replace(" ", ""));
            }
        }
        if (contact.getEmailAddresses() != null) {
            for (int i = 0; i < contact.getEmailAddresses().size(); ++i) {
                itemsList.add(emailto + ((EmailAddress) contact.getEmailAddresses().get(i)).getAddress());
            }
        }
        // The array keeps the list order: every phone number first, then every email address,
        // which is how which maps back to an entry.
        final CharSequence[] items = itemsList.toArray(new CharSequence[(itemsList.size())]);
        Log.i(LOG_TAG, "Display a total of " + items.length + " invite options.");
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String item = (String) items[which];
                // If it's an sms invite
                if (item.startsWith(smsto)) {
                    // Devices that cannot send SMS get a long toast instead of the composer.
                    if (PhoneInfoUtilities.canSendSms(activity)) {
                        Log.i(LOG_TAG, "Starting SMS invite intent");
                        // We want to show the dialog for them to manually send sms
                        Uri smsUri = Uri.parse("smsto:" + Uri.encode(item.replace(smsto, "")));
                        // The invite text is carried under the "sms_body" extra so the composer
                        // opens pre-filled for the user to send.
                        Bundle bundle = new Bundle();
                        bundle.putString("sms_body", activity.getString(R.string.invite_sms));
                        Intent smsIntent = ActivityTransitionManager.getInstance().makeTransition(activity, "SCREEN_CHAT", Intent.ACTION_SENDTO, bundle);
                        smsIntent.setData(smsUri);
                        ApplicationManager.getInstance().triggerIntent(smsIntent, true);
                    } else {
                        UIUtilities.showToast(activity, Toast.LENGTH_LONG, activity.getString(R.string.cannot_sms));
                    }
                } else if (item.startsWith(emailto)) {
                    Log.i(LOG_TAG, "Starting EMAIL invite intent");
                    // If it's an email we can send email to find out more about the app.
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    // The recipient is the entry without its email prefix; subject and body come
                    // from string resources.
                    String[] recipients = new String[]{item.replace(emailto, ""),};
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.invite_email_subject));
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, activity.getString(R.string.invite_email_body));
                    emailIntent.setType("text/plain");
                    ApplicationManager.getInstance().triggerIntent(emailIntent, false);
                }
            }
        };

        builder.setTitle(activity.getString(R.string.invite_via));
        // setItems passes the tapped entry's index as which to the listener above.
        builder.setItems(items, listener);
        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //User has tapped cancel once more. Get out of here.
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows a list dialog whose item taps go straight to listener with the index as which; items
     * must be non-null since its length is logged.
     */
    public static void showAlertSelection(Context context, String title, String[] items, boolean showCancelButton, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Log.i(LOG_TAG, "Display a total of " + items.length + " options for alert selection.");
        builder.setTitle(title);
        builder.setItems(items, listener);
        // The optional cancel button only closes the dialog.
        if (showCancelButton) {
            builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //User has tapped cancel once more. Get out of here.
                }
            });
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sets the same alpha, 0 to 255, on each drawable; null entries, such as the empty sides from
     * getCompoundDrawables, are skipped.
     */
    public static void adjustCompoundDrawableOpacity(Drawable[] images, int alphaVal) {
        for (Drawable image : images) {
            if (image != null) {
                image.setAlpha(alphaVal);
            }
        }
    }

    /**
     * Picks a background by position so a row of buttons looks joined: one element gets the single
     * shape, two get first and second, and more get first, last and middle.
     */
    public static void setComboButtonBackground(View view, int maxElements, int currentElement) {
        if (maxElements == 1) {
            view.setBackgroundDrawable(view.getContext().getResources().getDrawable(R.drawable.btn_1item));
        } else if (maxElements == 2) {
            // With two elements only positions 0 and 1 are valid; anything else logs an error and
            // leaves the background unchanged.
            if (currentElement == 0) {
                view.setBackgroundDrawable(view.getContext().getResources().getDrawable(R.drawable.btn_2item_first));
            } else if (currentElement == 1) {
                view.setBackgroundDrawable(view.getContext().getResources().getDrawable(R.drawable.btn_2item_second));
            } else {
                Log.e(LOG_TAG, "Cannot set combo background. max:" + maxElements + " current:" + currentElement);
            }
        } else if (maxElements > 2) {
            // Example: with maxElements 4, index 0 gets first, 3 gets the last shape, and 1 and 2
            // get the middle one; any other index also gets the middle shape.
            if (currentElement == 0) {
                view.setBackgroundDrawable(view.getContext().getResources().getDrawable(R.drawable.btn_3item_first));
            } else if (currentElement == (maxElements - 1)) {
                view.setBackgroundDrawable(view.getContext().getResources().getDrawable(R.drawable.btn_3item_third));
            } else {
                view.setBackgroundDrawable(view.getContext().getResources().getDrawable(R.drawable.btn_3item_second));
            }
        } else {
            // A count of 0 or less logs an error and leaves the background unchanged.
            Log.e(LOG_TAG, "Cannot set combo background: max:" + maxElements + " current:" + currentElement);
        }
    }

    /**
     * Rounds a ratio down to the largest power of two not above it, with 1 as the minimum.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        // Example: 5.7 floors to 5 and highestOneBit gives 4; 0.8 floors to 0, which is handled
        // below.
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0) {
            return 1;
        } else {
            return k;
        }
    }

    /**
     * Turns one phrase of a TextView into a clickable link and colours it.
     */
    public static void insertHypertextLink(TextView tv, String keyword, ClickableSpan clickableSpan) {
        // LinkMovementMethod is needed for taps on a ClickableSpan to reach it.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        String fullText = tv.getText().toString();

        if (keyword != null) {
            // The view's current text is used as a format string with keyword filling its
            // placeholder; a null keyword turns the whole text into the link.
            fullText = String.format(fullText, keyword);
        } else {
            keyword = fullText;
        }

        SpannableString spanText = new SpannableString(fullText);

        // Example: "Read the %s" with "terms" becomes "Read the terms", so the span covers 9 to
        // 14; a keyword not found gives -1 and no span, though the text is still set.
        int phraseStartIdx = fullText.indexOf(keyword);
        int phraseEndIdx = phraseStartIdx + keyword.length();

        // Set link and its colour
        if (phraseStartIdx > -1) {
            spanText.setSpan(clickableSpan, phraseStartIdx, phraseEndIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 0xFF000000 is opaque black in ARGB.
            spanText.setSpan(new ForegroundColorSpan(0xFF000000), phraseStartIdx, phraseEndIdx, 0);
        }
        // The text is replaced even when no link was added, so the formatted string is shown
        // either way.
        tv.setText(spanText);
    }

    /**
     * Formats a byte count with binary prefixes and one decimal, using the default locale.
     */
    public static String humanReadableByteCount(long bytes) {
        int unit = 1024; // yes, kilo should be 1000 in international units
        String prefixes = "kMGTPE";
        String text;

        // Counts below 1024, including zero and negative values, are printed as whole bytes.
        if (bytes < unit) {
            text = bytes + " B";
        } else {
            // The exponent is the floor of log base 1024, so it picks the largest unit not above
            // the value.
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = (prefixes.charAt(exp - 1)) + "";
            // Example: 1536 gives exp 1, prefix 'k', and 1536 / 1024 = 1.5, so the result is "1.5
            // kB".
            text = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }

        return text;
    }

    // Apparently there is no property somewhere to make all TextViews wrap text.
    public static void makeAllTextViewsWrap(View view) {
        // Walks the view tree depth-first and turns off single-line mode and ellipsizing on every
        // TextView, including subclasses such as Button and EditText.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                makeAllTextViewsWrap(viewGroup.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Multi-line mode alone is not enough; removing the ellipsize setting stops text from
            // being cut off with an ellipsis.
            textView.setSingleLine(false);
            textView.setEllipsize(null);
        }
    }

    /**
     * Maps a membership state to its string resource ID; an unmatched value logs an error and
     * returns 0, and a null membership throws when switched on.
     */
    public static int getMembershipText(Room.RoomMember.Membership membership) {
        int membershipText = 0;
        switch (membership) {
            case BANNED:
                membershipText = R.string.membership_banned;
                break;
            case INVITED:
                membershipText = R.string.membership_invited;
                break;
            case JOINED:
                membershipText = R.string.membership_joined;
                break;
            case KICKED:
                membershipText = R.string.membership_kicked;
                break;
            case LEFT:
                membershipText = R.string.membership_left;
                break;
            case PENDING_INVITE:
                membershipText = R.string.membership_pending_invite;
                break;
            default: {
                Log.e(LOG_TAG, "Unknown membership type: " + membership.name());
            }
        }
        return membershipText;
    }

    /**
     * Fades a button's compound drawables to match its state: full alpha 255 when enabled, 128
     * when disabled; call it again after each enabled change.
     */
    public static void updateButtonDrawables(Button button) {
        for (Drawable d : button.getCompoundDrawables()) {
            if (d != null) {
                d.setAlpha(button.isEnabled() ? 255 : 128);
            }
        }
    }

    /**
     * Upper-cases the first character in the default locale and leaves the rest; str must have at
     * least one character, as substring(0, 1) throws on an empty string.
     */
    public static String capFirst(String str) {
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
}
