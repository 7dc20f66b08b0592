/*
 * The test signs up a peer, signs in, derives their one-to-one room id, and then hands
 * GCMIntentService push intents through push. It checks the notifications and lock-screen screens
 * those pushes produce. Setting order matters: chat alerts stay off from the "Unheard" message
 * until they are switched back on before the locked message, and the keyguard restricted mode,
 * once set, sends every later push to the lock screen. lockScreen empties the started-activity
 * queue before pushing, so the activity it reads afterwards is the one that push started. text
 * reads a TextView's string.
 */
package com.zalralix.telephony.uc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.activity.CallActivity;
import com.zalralix.telephony.uc.activity.ChatActivity;
import com.zalralix.telephony.uc.activity.LockScreenActivity;
import com.zalralix.telephony.uc.activity.MainListsActivity;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.util.UIUtilities;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 23: pushes for new messages and missed calls notify, and show over the lock screen. */
@RunWith(AppTestRunner.class)
public class NotificationsTest {

    @Test
    public void chatAndCallPushesNotifyAndShowOverTheLockScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String bob = new JSONObject(StandIn.signUp("GB", "07700 900381")).getString("sdk_username");
        String me = SignedIn.as("GB", "07700 900380").getString("sdk_username");
        // The room id is built from both users' names, and the chat intents are expected to carry
        // this id.
        String room = GlowPathUtils.getOneToOneRoomId(new String[] { me, bob });
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

        // A message: its notification opens the chat; an attachment is named instead of a body.
        push("type", "im", "fname", "Bob Jones", "fid", bob, "roomId", room, "body", "Hello");
        // Chat messages notify under GENERAL_NOTIFICATION_ID, so a later message replaces an
        // earlier one.
        Notification message = shadowOf(notifications).getNotification(UIUtilities.GENERAL_NOTIFICATION_ID);
        assertEquals(app.getString(R.string.message_from_someone, "Bob Jones"), message.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text is the sender name, " : ", and the body.
        assertEquals("Bob Jones : Hello", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The sound is the message_received raw resource as an android.resource URI.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.message_received, String.valueOf(message.sound));
        // The saved intent of the PendingIntent shows which screen the notification opens.
        Intent open = shadowOf(message.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(room, open.getStringExtra("roomId"));
        // With no body and an IMAGE attachment, the text names the attachment_image string in
        // brackets.
        push("type", "im", "fname", "Bob Jones", "fid", bob, "roomId", room, "imtype", "message", "attachment", "IMAGE");
        assertEquals("Bob Jones : [" + app.getString(R.string.attachment_image) + "]", shadowOf(notifications)
                .getNotification(UIUtilities.GENERAL_NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // With chat alerts turned off in the settings, a message shows nothing.
        notifications.cancelAll();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_key_new_chat_message_alert), false).commit();
        push("type", "im", "fname", "Bob Jones", "fid", bob, "roomId", room, "body", "Unheard");
        assertNull(shadowOf(notifications).getNotification(UIUtilities.GENERAL_NOTIFICATION_ID));

        // A missed call: its notification opens the main screen.
        push("type", "missed", "fname", "Bob Jones", "callType", "voice");
        // Missed calls use their own ID, and this one is still shown while chat alerts are off.
        Notification missed = shadowOf(notifications).getNotification(GCMIntentService.MISSING_NOTIFICATION_ID);
        assertEquals(app.getString(R.string.missed_call), missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob Jones", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainListsActivity.class.getName(), shadowOf(missed.contentIntent).getSavedIntent().getComponent().getClassName());

        // Locked: an incoming call shows over the lock screen; accepting opens the call screen.
        shadowOf((KeyguardManager) app.getSystemService(Application.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        // faor and taor are the caller's and the callee's SIP addresses, and callType video
        // selects the video wording.
        LockScreenActivity call = lockScreen("type", "incoming", "fname", "Bob Jones", "faor", "sip:" + bob + "@uc-local",
                "taor", "sip:" + me + "@uc-local", "callType", "video");
        assertEquals(app.getString(R.string.lock_screen_incoming_video_call, "Bob Jones"), text(call, R.id.lock_screen_text));
        call.findViewById(R.id.lock_screen_right_button).performClick();
        Intent accept = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), accept.getComponent().getClassName());
        // Accepting asks the call screen to await the incoming call from the caller's ucid.
        assertEquals("com.zalralix.telephony.uc.CallActivity.AWAITING_INCOMING", accept.getAction());
        assertEquals(bob, accept.getStringExtra("com.zalralix.telephony.uc.CallActivity.extra_ucid"));
        assertTrue(call.isFinishing());

        // Unanswered, the missed-call push turns it into the missed-call screen; call back opens the app.
        call = lockScreen("type", "incoming", "fname", "Bob Jones", "faor", "sip:" + bob + "@uc-local",
                "taor", "sip:" + me + "@uc-local", "callType", "voice");
        assertEquals(app.getString(R.string.lock_screen_incoming_voice_call, "Bob Jones"), text(call, R.id.lock_screen_text));
        // A missed-call push for the caller whose screen is open updates that screen, and idling
        // runs the posted update.
        push("type", "missed", "fname", "Bob Jones", "callType", "voice");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Missed call from Bob Jones", text(call, R.id.lock_screen_text));
        call.findViewById(R.id.lock_screen_right_button).performClick();
        assertEquals(MainListsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Calling back from the lock screen also removes the missed-call notification.
        assertNull(shadowOf(notifications).getNotification(GCMIntentService.MISSING_NOTIFICATION_ID));

        // Locked, a message shows with its text; view opens the chat.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_key_new_chat_message_alert), true).commit();
        LockScreenActivity chat = lockScreen("type", "im", "fname", "Bob Jones", "fid", bob, "roomId", room, "body", "Are you there?");
        assertEquals("Bob Jones", text(chat, R.id.lock_screen_text));
        // The lock screen shows the sender as its text and "name : body" in msg_body.
        assertEquals("Bob Jones : Are you there?", text(chat, R.id.msg_body));
        chat.findViewById(R.id.lock_screen_right_button).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(room, view.getStringExtra("roomId"));
    }

    /** Hands a push message to the app's push service, as the push client does on the device. */
    private static void push(String... keysAndValues) {
        // This is the action the push client delivers received messages with. The arguments are
        // read as key, value pairs, and an odd count throws on the last key.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The service handles the intent synchronously, so any notification or started screen
        // exists when this returns.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    /** Pushes and opens the lock screen the push starts. */
    private static LockScreenActivity lockScreen(String... keysAndValues) {
        Application app = RuntimeEnvironment.getApplication();
        // Emptying the queue makes the next started activity the one this push starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens started before
        }
        push(keysAndValues);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), shown.getComponent().getClassName());
        // The intent the push started is used to build and set up the lock screen, as the system
        // would.
        return Robolectric.buildActivity(LockScreenActivity.class, shown).setup().get();
    }

    private static String text(LockScreenActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
