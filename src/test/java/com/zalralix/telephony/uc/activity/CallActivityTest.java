/*
 * Drives VoIP calls through the app's own screens under Robolectric. Each test signs a fresh user
 * in through LoginActivity, then places or receives a call and runs the CallActivity the app
 * launches for it. callScreen waits for that launch, builds the activity from the launch intent
 * and records every text its status line takes, so a test can check the order of statuses. Clicks
 * on the call buttons are checked against PhoneManager, AudioManager, the drawable each button
 * shows and the call log row stored under the other party's ucid. The PhoneManager engine is a
 * singleton kept across tests, so logIn logs it out before every sign-in.
 */
package com.zalralix.telephony.uc.activity;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.internal.NativeCommunicator;
import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.calllogs.CallLogEntry;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.util.UserActionUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 13 and 14: VoIP calls out and in, through CallActivity and the engine stand-in. */
@RunWith(AppTestRunner.class)
public class CallActivityTest {

    @Test
    public void voiceCallRingsConnectsTogglesMuteAndSpeakerAndHangsUpIntoTheCallLog() throws Exception {
        // Each test signs up with its own number, so it starts with a new user and an empty call
        // log.
        Application app = logIn("7700900601");
        // Places an outgoing voice call to u000000601; the app answers this by starting
        // CallActivity, which callScreen waits for and picks up.
        UserActionUtilities.doVoipCall(app, null, "u000000601", "Bob Callee", true, PhoneCall.Type.VOICE);
        final List<String> shown = new ArrayList<String>();
        // shown grows with every status text from here on, and callScreen keeps appending to it
        // for as long as the screen runs.
        CallActivity call = callScreen(app, shown);
        // The status switches to the call timer once connected; waiting for 0:00 guarantees the
        // earlier ringing text has already been recorded.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown.contains("0:00");
            }
        });
        int ringing = shown.indexOf(call.getString(R.string.voip_status_ringing));
        // indexOf returns -1 for a missing text, so the first check catches a ringing status that
        // never showed, and the second requires it before the timer; the whole list is the failure
        // message.
        assertTrue(shown.toString(), ringing >= 0 && ringing < shown.indexOf("0:00"));

        call.findViewById(R.id.basic_call_mute).performClick();
        assertEquals(R.drawable.voip_mute, image(call, R.id.basic_call_mute));
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // Only the flip is asserted, so the test holds whichever way the speaker started.
        boolean speaker = audio.isSpeakerphoneOn();
        call.findViewById(R.id.basic_call_speaker).performClick();
        assertEquals(!speaker, audio.isSpeakerphoneOn());

        // Calling someone else from the main screen while this call waits in the background
        // brings this call back.
        new Instrumentation().callActivityOnPause(call);
        // Pausing the screen during a live call records the call in the static
        // sBackgroundCallState.
        assertTrue(CallActivity.sBackgroundCallState.hasBackgroundedCall());
        // The main screen is set up only to be in front when the second call is placed.
        Robolectric.buildActivity(MainListsActivity.class).setup();
        UserActionUtilities.doVoipCall(app, null, "u000000602", "Cat Callee", true, PhoneCall.Type.VOICE);
        // The screen started now is for the waiting call, and bringing it back clears the
        // backgrounded flag; the same shown list keeps collecting.
        call = callScreen(app, shown);
        assertFalse(CallActivity.sBackgroundCallState.hasBackgroundedCall());

        call.findViewById(R.id.basic_call_end).performClick();
        assertFalse(PhoneManager.getInstance().isCallIncoming());
        // One row for the first callee, OUTGOING with missed 0; callLog fails if the ucid has no
        // row or more than one.
        assertEquals(CallLogEntry.CallDirection.OUTGOING.ordinal() + ",0", callLog(app, "u000000601"));
        // The pattern puts literal parentheses around the SIP username but inserts the username
        // unescaped, so it must hold no regex metacharacters.
        StandIn.lastMatch("CALLLOG from <SDK User: .* \\(" + LoginManager.getInstance().getSipUsername() + "\\)> call ");
    }

    @Test
    public void incomingCallIsAcceptedAndTheNextOneRejected() throws Exception {
        Application app = logIn("7700900602");

        CallActivity first = ring(app, "u000000602");
        assertEquals(View.VISIBLE, first.findViewById(R.id.basic_call_accept).getVisibility());
        // Accepting sets the status to 0:00 at once, and PhoneManager flags the call as incoming.
        first.findViewById(R.id.basic_call_accept).performClick();
        assertEquals("0:00", ((TextView) first.findViewById(R.id.basic_call_call_status)).getText().toString());
        assertTrue(PhoneManager.getInstance().isCallIncoming());
        first.findViewById(R.id.basic_call_end).performClick();
        // An accepted and ended call is logged INCOMING with missed 0.
        assertEquals(CallLogEntry.CallDirection.INCOMING.ordinal() + ",0", callLog(app, "u000000602"));

        // A second caller with another ucid gets its own log row, so the one-row check in callLog
        // still holds.
        CallActivity second = ring(app, "u000000603");
        second.findViewById(R.id.basic_call_reject).performClick();
        assertFalse(PhoneManager.getInstance().isCallIncoming());
        // A rejected call is still logged INCOMING with missed 0.
        assertEquals(CallLogEntry.CallDirection.INCOMING.ordinal() + ",0", callLog(app, "u000000603"));
    }

    /** Logs a new user in through LoginActivity and waits until the SIP account is registered. */
    private static Application logIn(String number) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The engine outlives each test's app: the previous test's user leaves it first.
        PhoneManager.getInstance().logout();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginActivityTest.type(login, R.id.login_country, "GB");
        LoginActivityTest.type(login, R.id.login_number, number);
        login.findViewById(R.id.login_start_submit).performClick();
        waitFor(LoginActivityTest.visible(login, R.id.login_panel_code));
        // StandIn.smsCode is asked for the code of the full number, "44" followed by the digits
        // typed above.
        LoginActivityTest.type(login, R.id.login_code, StandIn.smsCode("44" + number));
        login.findViewById(R.id.login_code_submit).performClick();
        // Returns only once SIP registration is done for this user; the call tests need it.
        waitFor(sipLoggedIn());
        return app;
    }

    /** Whether the engine has registered the signed-in user's SIP account. */
    static Callable<Boolean> sipLoggedIn() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // LOGGED_IN alone would not say which user is registered; comparing usernames ties
                // the state to the account LoginManager just signed in.
                return PhoneManager.getInstance().getLoginState() == PhoneManager.LoginState.LOGGED_IN
                        && LoginManager.getInstance().getSipUsername().equals(
                                PhoneManager.getInstance().getCurrentCredentials().getUser().getUsername());
            }
        };
    }

    /** A call from ucid arrives from the network; returns the call screen the app opens for it. */
    private static CallActivity ring(final Application app, String ucid) throws Exception {
        // A zero handle from incomingCall fails the test; the shown list passed below is not read
        // afterwards.
        assertTrue(NativeCommunicator.incomingCall(ucid, "Caller " + ucid, false, null, null) != 0);
        CallActivity call = callScreen(app, new ArrayList<String>());
        assertEquals(call.getString(R.string.voip_status_incoming),
                ((TextView) call.findViewById(R.id.basic_call_call_status)).getText().toString());
        return call;
    }

    /** Waits for the app to start CallActivity and runs it; the texts its status shows go to shown. */
    private static CallActivity callScreen(final Application app, final List<String> shown) throws Exception {
        // A one-element array lets the anonymous Callable hand the intent out, since locals it
        // captures must be final.
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each poll uses up one
                // launch; launches of other screens are dropped until CallActivity's turns up.
                started[0] = shadowOf(app).getNextStartedActivity();
                return started[0] != null && CallActivity.class.getName().equals(started[0].getComponent().getClassName());
            }
        });
        // The activity is only created before the watcher is attached, so texts set during start
        // and resume are recorded, but not those set in onCreate.
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, started[0]).create();
        ((TextView) controller.get().findViewById(R.id.basic_call_call_status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // Every change is appended, repeats included, so indexOf finds the first time a
                // text appeared.
                shown.add(s.toString());
            }
        });
        return controller.start().postCreate(null).resume().visible().get();
    }

    private static int image(CallActivity call, int id) {
        // getCreatedFromResId gives the resource id the button's drawable was loaded from, so it
        // can be compared with R.drawable ids.
        return shadowOf(((ImageButton) call.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** "direction,missed" of the call log row of ucid. */
    private static String callLog(Application app, String ucid) {
        Cursor c = app.getContentResolver().query(UCContentProvider.CONTENT_URI_CALL_LOGS,
                new String[] { "direction", "missed" }, "ucid=?", new String[] { ucid }, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getInt(0) + "," + c.getInt(1);
        } finally {
            // The cursor is closed even when the count assertion fails.
            c.close();
        }
    }
}
