/*
 * Drives the keypad screen end to end under Robolectric: an account and two device contacts are
 * set up, the main screen is built, and the keypad is opened through its menu item. Small helpers
 * turn key ids into touch down and up pairs, pick an option from the call dialog by its label, and
 * pop the next activity the application started, so the test reads as user steps. Every check that
 * depends on work the screen does later goes through waitFor with a Callable that is polled until
 * it holds. The main looper is advanced by hand where a held press or a dialog click must run.
 * next() reads one queue shared by the test and its helpers, so each started screen must be
 * consumed in order.
 */
package com.zalralix.telephony.uc.activity;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zalralix.softphone.User;
import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.core.UCApplication;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 16: the keypad dials, finds contacts by digits, takes tel: links and looks numbers up for calls out. */
@RunWith(AppTestRunner.class)
public class KeypadTest {

    @Test
    public void keypadMatchesContactsAndCallsNumbersOut() throws Exception {
        // Registers another account whose number matches the first device contact added below,
        // before the local user is signed in with a different number.
        StandIn.signUp("GB", "07700 900361");
        DeviceContacts.install();
        DeviceContacts.add("Bob", "Jones", "07700 900361", null);
        DeviceContacts.add("Carol", "Smith", "07700 900362", null);
        SignedIn.as("GB", "07700 900360");
        MainListsActivity main = Robolectric.buildActivity(MainListsActivity.class).setup().get();
        // Blocks until both contacts are in the store under their international form, e.g. "07700
        // 900361" with country GB is looked up as "+447700900361"; the digit searches below rely
        // on them being there.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UCApplication.getUCStore().getUnifiedContactByNumber("+447700900361") != null
                        && UCApplication.getUCStore().getUnifiedContactByNumber("+447700900362") != null;
            }
        });
        // Drains the started-activity queue so that the next call to next() returns the keypad
        // intent fired by the menu click and not an earlier screen.
        while (next() != null) {
            // screens the app opened before (the tutorial for a new user)
        }
        shadowOf(main).clickMenuItem(R.id.action_keypad);
        // The intent the menu click started is handed to buildActivity, so the keypad sees
        // whatever the main screen put in it.
        final KeypadActivity keypad = Robolectric.buildActivity(KeypadActivity.class, next()).setup().get();

        // Holding 0 gives "+"; a number the server cannot read is refused when called out.
        View zero = keypad.findViewById(R.id.button0);
        // Down at time 0, then 600 ms of main-looper time pass before the up event, so the
        // keypad's delayed handling of a held key runs; press() releases after 10 ms without
        // idling the looper.
        zero.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        zero.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("+", text(keypad, R.id.keypad_text));
        // Removes the "+" so the field holds only "123" after the next three presses.
        press(keypad, R.id.keypad_del);
        press(keypad, R.id.button1, R.id.button2, R.id.button3);
        callVia(keypad, R.string.user_phone_wifitophone);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // The toast puts the refused digits and a space before the invalid-number message;
        // assertNull(next()) then confirms that no call screen was started.
        assertEquals("123 " + keypad.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
        assertNull(next());

        // Three digits look contacts up: both numbers hold "900"; "900361" is Bob's alone.
        press(keypad, R.id.keypad_del, R.id.keypad_del, R.id.keypad_del);
        // After the three deletes the field is empty, so "900" is the whole query and both
        // contacts' numbers contain it, giving a result count of 2.
        press(keypad, R.id.button9, R.id.button0, R.id.button0);
        waitFor(shows(keypad, R.id.fragment_keypad_search_result_user_cell_number_match,
                keypad.getString(R.string.keypad_results, 2)));
        // The field now reads "900361", which only one contact's number contains, so the result
        // cell switches to that contact's name.
        press(keypad, R.id.button3, R.id.button6, R.id.button1);
        waitFor(shows(keypad, R.id.fragment_keypad_search_result_user_cell_name, "Bob Jones"));

        // Tapping the match dials his whole number; calling out looks it up first.
        keypad.findViewById(R.id.fragment_keypad_search_result_layout).performClick();
        // The tapped match replaces the typed digits with the contact's number, with its space
        // dropped.
        assertEquals("07700900361", text(keypad, R.id.keypad_text));
        callVia(keypad, R.string.user_phone_wifitophone);
        // The expected username is "voipout-" followed by the number in international form without
        // "+": "07700900361" with GB gives 447700900361.
        assertCallOut("447700900361");

        // A tel: link from another app opens the keypad with its number; an international
        // number is called out without a look-up.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:%2B44%207700%20900362"));
        // resolveActivity finds the activity registered for this tel: VIEW intent; a null result
        // here would make the chained call throw, so the step also proves such an activity exists.
        link.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0)
                .activityInfo.getComponentName());
        KeypadActivity linked = Robolectric.buildActivity(KeypadActivity.class, link).setup().get();
        // The link's "%2B44%207700%20900362" decodes to "+44 7700 900362", which the keypad shows
        // with its spaces dropped.
        assertEquals("+447700900362", text(linked, R.id.keypad_text));
        // Held down for a second, call opens its dialog once; it does not repeat as digits do.
        int shown = ShadowDialog.getShownDialogs().size();
        View call = linked.findViewById(R.id.keypad_call);
        call.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        call.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        // Compared with the count taken just before the press, so dialogs from the earlier calls
        // don't matter; exactly one more means the held key did not repeat.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        // Dismissed so no dialog is left open when callVia presses call again and reads the newest
        // one.
        ShadowDialog.getLatestDialog().dismiss();
        callVia(linked, R.string.user_phone_wifitophone);
        assertCallOut("447700900362");
    }

    /**
     * Polls next() until a started activity appears, keeping it in a one-element array because the
     * anonymous Callable can only capture final locals; the intent must target CallActivity and
     * carry a User whose username is "voipout-" plus the given msisdn.
     */
    private static void assertCallOut(final String msisdn) throws Exception {
        final Intent[] call = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                call[0] = next();
                return call[0] != null;
            }
        });
        assertEquals(CallActivity.class.getName(), call[0].getComponent().getClassName());
        assertEquals("voipout-" + msisdn, ((User) call[0].getParcelableExtra("user")).getUsername());
    }

    /** Presses and releases the keys. */
    private static void press(KeypadActivity keypad, int... keys) {
        // Each key gets a down at time 0 and an up at 10 ms with no looper time between them, so
        // it counts as a short tap.
        for (int key : keys) {
            View v = keypad.findViewById(key);
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        }
    }

    /** Presses call and picks the option from the dialog the keypad shows. */
    private static void callVia(KeypadActivity keypad, int option) {
        // The option is found by comparing its label with each adapter item's toString, so its
        // position in the dialog may change; idle runs the work the item click posts, and a
        // missing label fails with an AssertionError.
        press(keypad, R.id.keypad_call);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (keypad.getString(option).equals(items.getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no option " + keypad.getString(option));
    }

    /**
     * Returns and removes the next intent started on the application, or null when none is left.
     */
    private static Intent next() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(KeypadActivity keypad, int id) {
        return ((TextView) keypad.findViewById(id)).getText().toString();
    }

    /**
     * Checks visibility and text together, so a cell still showing an earlier result does not end
     * the wait.
     */
    private static Callable<Boolean> shows(final KeypadActivity keypad, final int id, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View v = keypad.findViewById(id);
                return v.isShown() && text.equals(((TextView) v).getText().toString());
            }
        };
    }
}
