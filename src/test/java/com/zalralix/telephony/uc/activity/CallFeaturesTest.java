/*
 * Drives CallActivity through three flows: an outgoing video call that is held, switches camera,
 * survives a pause and resume and becomes a voice call, then a call to a busy callee; an incoming
 * call announced by a push, once followed by a call that is hung up and once by none; and a voice
 * call grown into a conference. Each test signs a fresh number in, starts a call, then builds the
 * activity the app asked to start with callScreen or awaiting. Conditions that settle later are
 * Callables such as status, started and roster handed to waitFor; results are read from views,
 * notifications, dialogs and call log rows.
 */
package com.zalralix.telephony.uc.activity;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.internal.NativeCommunicator;
import com.zalralix.softphone.view.CameraPreview;
import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.calllogs.CallLogEntry;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.GCMIntentService;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.fragments.ContactListDialogFragment;
import com.zalralix.telephony.uc.uielements.ConferenceUserListOverlay;
import com.zalralix.telephony.uc.util.UserActionUtilities;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 13 (hold, camera, type change), 14 (incoming call by push) and 15 (conference). */
@RunWith(AppTestRunner.class)
public class CallFeaturesTest {

    @Test
    public void videoCallHoldsSwitchesCameraAndTurnsIntoAVoiceCall() throws Exception {
        Application app = signIn("07700 900550");
        // Bob's sdk_username from the signup reply is the ucid the call is placed to and the one
        // the call log row is looked up by at the end.
        String bob = new JSONObject(StandIn.signUp("GB", "07700 900551")).getString("sdk_username");
        // Two cameras are registered with the shadow camera, id 0 facing back and id 1 facing
        // front, so the preview has a pair to toggle between; the checks below show the call
        // starts on the back one, since the first toggle reaches front and the second returns.
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);

        // Placing the call only queues a start of CallActivity; callScreen takes that queued
        // intent and builds the activity from it.
        UserActionUtilities.doVoipCall(app, null, bob, "Bob", true, PhoneCall.Type.VIDEO);
        final CallActivity call = callScreen(app);
        // The camera toggle is visible while the call is video; after the switch to voice below it
        // is expected to be GONE.
        assertEquals(View.VISIBLE, call.findViewById(R.id.basic_call_toggle_camera).getVisibility());
        // The remote video view turns visible only once the call has connected, which happens
        // after the screen is built, so the hold and camera checks wait for it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return call.findViewById(R.id.call_remotevideoview).getVisibility() == View.VISIBLE;
            }
        });

        // image() reads the resource id the button's drawable was created from, so each click is
        // checked by which drawable it set: the first click shows voip_unhold, the second brings
        // back voip_hold.
        call.findViewById(R.id.basic_call_hold).performClick();
        assertEquals(R.drawable.voip_unhold, image(call, R.id.basic_call_hold));
        call.findViewById(R.id.basic_call_hold).performClick();
        assertEquals(R.drawable.voip_hold, image(call, R.id.basic_call_hold));

        CameraPreview preview = (CameraPreview) call.findViewById(R.id.call_camerapreview);
        call.findViewById(R.id.basic_call_toggle_camera).performClick();
        assertTrue(preview.isCurrentCameraFront());
        call.findViewById(R.id.basic_call_toggle_camera).performClick();
        assertFalse(preview.isCurrentCameraFront());
        // Leaving the call screen for a moment lets go of the camera; coming back reopens the same one.
        new Instrumentation().callActivityOnPause(call);
        // Idling runs work posted during onPause before the private mActiveCamera field is read by
        // reflection; a null there means the preview released its camera.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ReflectionHelpers.getField(preview, "mActiveCamera"));
        new Instrumentation().callActivityOnResume(call);
        shadowOf(Looper.getMainLooper()).idle();
        // After resume the field is set again and isCurrentCameraFront is still false, so the back
        // camera chosen before the pause is the one reopened.
        assertNotNull(ReflectionHelpers.getField(preview, "mActiveCamera"));
        assertFalse(preview.isCurrentCameraFront());

        // While the call is video the type button reads user_app_call; clicking it starts the
        // change to voice and disables the button until the change completes, which is why its
        // re-enabling is what the wait watches.
        final Button type = (Button) call.findViewById(R.id.basic_call_action_video_toggle);
        assertEquals(call.getString(R.string.user_app_call), type.getText().toString());
        type.performClick();
        assertFalse(type.isEnabled());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isEnabled();
            }
        });
        // Once voice, the button reads chat_button_video_call, the camera toggle and preview are
        // GONE and the call status text is visible in their place.
        assertEquals(call.getString(R.string.chat_button_video_call), type.getText().toString());
        assertEquals(View.GONE, call.findViewById(R.id.basic_call_toggle_camera).getVisibility());
        assertEquals(View.GONE, preview.getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.basic_call_call_status).getVisibility());

        call.findViewById(R.id.basic_call_end).performClick();
        // The call_type column holds the PhoneCall.Type ordinal as text, and it records the type
        // the call ended with, VOICE here though the call began as video.
        assertEquals(PhoneCall.Type.VOICE.ordinal() + "", callLog(app, bob, "call_type"));

        // The next callee is busy: the screen says so, offers to leave a message and logs a busy call.
        System.setProperty("softphone.remote", "busy");
        try {
            // Carol is called by a ucid literal with no signup; the call log check below looks the
            // row up by the same string.
            UserActionUtilities.doVoipCall(app, null, "u000000552", "Carol", true, PhoneCall.Type.VOICE);
            CallActivity busy = callScreen(app);
            // The expected status is voip_call_ended formatted with voip_reason_remote_busy as its
            // argument.
            waitFor(status(busy, busy.getString(R.string.voip_call_ended,
                    busy.getString(R.string.voip_reason_remote_busy))));
        } finally {
            System.clearProperty("softphone.remote");
        }
        // The ended call leaves an alert dialog whose first item is send_voice_message.
        assertEquals(app.getString(R.string.send_voice_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
        // The busy outcome is logged in the direction column as the BUSY ordinal, not as outgoing.
        assertEquals(CallLogEntry.CallDirection.BUSY.ordinal() + "", callLog(app, "u000000552", "direction"));
    }

    @Test
    public void anIncomingCallPushRingsAndOpensTheCallScreenWhichTakesTheCallOrGivesUp() throws Exception {
        // Bob signs up before the user signs in; me, the user's SIP username, is what the push's
        // taor address names, and bob goes in faor.
        String bob = new JSONObject(StandIn.signUp("GB", "07700 900561")).getString("sdk_username");
        Application app = signIn("07700 900560");
        String me = LoginManager.getInstance().getSipUsername();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

        // The push rings and opens the call screen, which waits for the call itself.
        push("type", "incoming", "fname", "Bob Jones", "faor", "sip:" + bob + "@uc-local", "taor", "sip:" + me + "@uc-local",
                "callType", "voice");
        Notification ringing = shadowOf(notifications).getNotification(GCMIntentService.INCOMING_NOTIFICATION_ID);
        assertEquals(app.getString(R.string.incoming_voice_call), ringing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob Jones", ringing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.ringtone_voice, String.valueOf(ringing.sound));
        // awaiting consumes the intent the push started and checks it is the awaiting action for
        // bob before building the screen.
        ActivityController<CallActivity> waiting = awaiting(app, bob);

        // The call arrives: a call screen offers it; Bob gives up first, so the call log keeps it as missed.
        long handle = NativeCommunicator.incomingCall(bob, "Bob Jones", false, null, null);
        // started only peeks, so the intent for the new call screen stays queued for callScreen;
        // the waiting screen is paused before that screen is built.
        waitFor(started(app));
        waiting.pause();
        CallActivity call = callScreen(app);
        assertEquals(call.getString(R.string.voip_status_incoming), text(call, R.id.basic_call_call_status));
        NativeCommunicator.hangUp(handle);
        waitFor(status(call, call.getString(R.string.voip_call_ended, call.getString(R.string.voip_reason_remote_hungup))));
        // The projection is an SQL expression concatenating direction and missed with a comma, so
        // one string carries both: INCOMING's ordinal followed by ",1" means an incoming call
        // flagged as missed.
        assertEquals(CallLogEntry.CallDirection.INCOMING.ordinal() + ",1", callLog(app, bob, "direction || ',' || missed"));
        // A missed push removes the incoming notification posted earlier under the same id.
        push("type", "missed", "fname", "Bob Jones", "callType", "voice");
        assertNull(shadowOf(notifications).getNotification(GCMIntentService.INCOMING_NOTIFICATION_ID));

        // A push with no call after it: after 10 s the screen gives up and offers to leave a message.
        push("type", "incoming", "fname", "Bob Jones", "faor", "sip:" + bob + "@uc-local", "taor", "sip:" + me + "@uc-local",
                "callType", "video");
        // A push whose callType is video titles the notification with the video-call string
        // instead.
        assertEquals(app.getString(R.string.incoming_video_call), shadowOf(notifications)
                .getNotification(GCMIntentService.INCOMING_NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        CallActivity gaveUp = awaiting(app, bob).get();
        // idleFor advances the main looper's clock by 10 s and runs what was posted for that span,
        // so the screen's give-up timeout fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertEquals(gaveUp.getString(R.string.voip_call_ended, gaveUp.getString(R.string.voip_reason_remote_unavailable)),
                text(gaveUp, R.id.basic_call_call_status));
        assertEquals(gaveUp.getString(R.string.send_voice_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
    }

    @Test
    public void addedContactsJoinTheCallAndTheRosterShowsWhoIsIn() throws Exception {
        // Three phone book contacts are added; only Bob's and Dan's signup replies are kept, since
        // Carol is later picked by full name alone.
        DeviceContacts.install();
        DeviceContacts.add("Bob", "Jones", "07700 900556", null);
        DeviceContacts.add("Carol", "Smith", "07700 900557", null);
        DeviceContacts.add("Dan", "Brown", "07700 900558", null);
        String bob = new JSONObject(StandIn.signUp("GB", "07700 900556")).getString("sdk_username");
        StandIn.signUp("GB", "07700 900557");
        final String dan = new JSONObject(StandIn.signUp("GB", "07700 900558")).getString("sdk_username");
        Application app = signIn("07700 900555");
        // The wait holds off the call until the contact store marks Dan as a UC user, as he is
        // picked from the add-user list later.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UnifiedContact c = UCApplication.getUCStore().getUnifiedContactByUcid(dan);
                return c != null && c.isUcUser();
            }
        });
        UserActionUtilities.doVoipCall(app, null, bob, "Bob Jones", true, PhoneCall.Type.VOICE);
        final CallActivity call = callScreen(app);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The add-user button starts disabled and becomes enabled only after the call has
                // progressed, so it is waited for before the first pick.
                return call.findViewById(R.id.basic_call_add_user).isEnabled();
            }
        });

        // Adding Carol turns the call into a conference; the roster shows both, connected.
        addUser(call, "Carol Smith");
        assertEquals(call.getString(R.string.voip_message_adding_users), ShadowToast.getTextOfLatestToast());
        // roster reports one entry per picture: "in,in" means two pictures, Bob's and Carol's,
        // each connected.
        waitFor(roster(call, "in,in"));
        // rosterList gives each row as name then state, joined by a comma and space.
        assertEquals("Bob Jones Joined, Carol Smith Joined", rosterList(call));

        // Dan does not answer: the roster shows him ringing (for a second), then drops him.
        System.setProperty("softphone.remote", "unavailable");
        // With the callee set unavailable and a 1000 ms delay, Dan shows as ringing long enough
        // for the first wait to see "ringing,in,in" before the roster falls back to "in,in"; both
        // properties are cleared in finally.
        System.setProperty("softphone.delayMs", "1000");
        try {
            addUser(call, "Dan Brown");
            waitFor(roster(call, "ringing,in,in"));
            waitFor(roster(call, "in,in"));
        } finally {
            System.clearProperty("softphone.remote");
            System.clearProperty("softphone.delayMs");
        }
        call.findViewById(R.id.basic_call_end).performClick();
    }

    /** Hands a push message to the app's push service, as the push client does on the device. */
    private static void push(String... keysAndValues) {
        // The intent carries the push client's receive action, and the varargs are read as key,
        // value pairs into string extras; an odd count throws on the last key's missing value.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // handleIntent runs the service's intent handling on the test thread, so the notification
        // and any started activity exist once push returns.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    /** Runs the call screen the push opened: it waits for the call from ucid. */
    private static ActivityController<CallActivity> awaiting(Application app, String ucid) {
        // getNextStartedActivity removes the intent from the queue, so a later callScreen sees
        // only activities started after it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.ACTION_AWAITING_INCOMING, started.getAction());
        assertEquals(ucid, started.getStringExtra(CallActivity.EXTRA_UCID));
        // setup takes the activity through create, start and resume, so the status view holds its
        // first text when read.
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, started).setup();
        assertEquals(app.getString(R.string.voip_status_connecting), text(screen.get(), R.id.basic_call_call_status));
        return screen;
    }

    private static Callable<Boolean> started(final Application app) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedActivity leaves the intent queued, unlike getNextStartedActivity,
                // so callScreen can still take it.
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        };
    }

    /** Holds when the call screen's status reads text. */
    private static Callable<Boolean> status(final CallActivity call, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The status text is read afresh on each check, so the condition turns true only
                // once the screen has shown exactly this string.
                return text.equals(text(call, R.id.basic_call_call_status));
            }
        };
    }

    private static String text(CallActivity call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }

    /** Taps add user and picks the contact from the list the call screen offers. */
    private static void addUser(CallActivity call, final String name) throws Exception {
        call.findViewById(R.id.basic_call_add_user).performClick();
        // Idling lets the add-user dialog fragment be attached and its view created before it is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = (ListView) call.getSupportFragmentManager()
                .findFragmentByTag("com.zalralix.telephony.uc.CallActivity.add_user_tag").getView()
                .findViewById(R.id.frag_contactlistdialog_listview);
        // A one-element array lets the anonymous Callable record the row it found; -1 marks none
        // yet.
        final int[] row = new int[] { -1 };
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The whole list is rescanned on each check because contacts may still be loading,
                // and a later row with the same full name overwrites an earlier match.
                for (int i = 0; i < list.getCount(); i++) {
                    Object item = list.getItemAtPosition(i);
                    if (item instanceof UnifiedContact && name.equals(((UnifiedContact) item).getFullName())) {
                        row[0] = i;
                    }
                }
                return row[0] >= 0;
            }
        });
        // The click passes no view and id 0; only the position picks the contact.
        list.performItemClick(null, row[0], 0);
    }

    /** Holds when the roster bar shows these pictures, "in" for a connected user, "ringing" for one called. */
    private static Callable<Boolean> roster(final CallActivity call, final String expected) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only children of layout_list that are ViewGroups count as pictures: one with
                // exactly one child reads "in", any other "ringing", so child counts of 2, 1 and 1
                // give "ringing,in,in".
                ConferenceUserListOverlay roster = (ConferenceUserListOverlay) call.findViewById(R.id.conf_users_overlay);
                ViewGroup pictures = (ViewGroup) roster.findViewById(R.id.layout_list);
                StringBuilder shown = new StringBuilder();
                for (int i = 0; i < pictures.getChildCount(); i++) {
                    if (pictures.getChildAt(i) instanceof ViewGroup) {
                        shown.append(shown.length() > 0 ? "," : "")
                                .append(((ViewGroup) pictures.getChildAt(i)).getChildCount() == 1 ? "in" : "ringing");
                    }
                }
                // The overlay must also be visible; a matching string on a hidden roster does not
                // hold.
                return roster.isVisible() && expected.equals(shown.toString());
            }
        };
    }

    /** Taps the roster bar; the names and states of the list it opens. */
    private static String rosterList(CallActivity call) {
        // Tapping the overlay opens the roster dialog fragment; idling creates its view before the
        // tag lookup.
        call.findViewById(R.id.conf_users_overlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) call.getSupportFragmentManager()
                .findFragmentByTag("com.zalralix.telephony.uc.CallActivity.conf_users_tag").getView()
                .findViewById(R.id.frag_contactlistdialog_listview);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // getView with a null convertView builds a fresh row for each position, so rows are
            // read even if the list has not laid them out.
            View row = list.getAdapter().getView(i, null, list);
            shown.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.user_cell_name)).getText())
                    .append(' ').append(((TextView) row.findViewById(R.id.user_cell_dialog_custom_text)).getText());
        }
        return shown.toString();
    }

    /** Signs a new user in and waits until the app has registered its SIP account. */
    private static Application signIn(String number) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Logging out first clears any phone session left by an earlier sign-in before the new
        // number signs in.
        PhoneManager.getInstance().logout();
        SignedIn.as("GB", number);
        // Building MainListsActivity starts the app's login, and the wait lasts until
        // CallActivityTest.sipLoggedIn holds.
        Robolectric.buildActivity(MainListsActivity.class).setup();
        waitFor(CallActivityTest.sipLoggedIn());
        // The empty loop drains every activity start queued during sign-in, so the next started
        // intent belongs to the call.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens the start opened (the tutorial)
        }
        return app;
    }

    private static void camera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Each id gets a CameraInfo carrying only its facing; the shadow camera then reports it
        // for that id.
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Runs the call screen the app started. */
    private static CallActivity callScreen(Application app) {
        Intent started = shadowOf(app).getNextStartedActivity();
        // The next queued start must target CallActivity; a different activity fails here rather
        // than later.
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(CallActivity.class, started).setup().get();
    }

    private static int image(CallActivity call, int id) {
        return shadowOf(((ImageButton) call.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String callLog(Application app, String ucid, String column) {
        // The query selects the asked column for rows whose ucid matches, and the column may be an
        // SQL expression as the incoming-call test uses.
        Cursor c = app.getContentResolver().query(UCContentProvider.CONTENT_URI_CALL_LOGS,
                new String[] { column }, "ucid=?", new String[] { ucid }, null);
        try {
            // Exactly one row must match, so a second call to the same ucid in one test would fail
            // this check.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        } finally {
            // The cursor is closed in finally so a failed count assertion does not leave it open.
            c.close();
        }
    }
}
