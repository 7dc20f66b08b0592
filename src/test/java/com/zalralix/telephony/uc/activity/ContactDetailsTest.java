/*
 * Drives the contact list and contact details screens end to end under Robolectric. It signs up a
 * second user, seeds two device contacts and signs in, then walks the details page of an app user
 * (Bob) and of a non-user (Carol). The helpers share one piece of state, the application's queue
 * of started activities. next() pops that queue one intent at a time, and open() empties it before
 * tapping so that the intent it reads comes from its own tap. page() and shows() build conditions
 * for StandIn.waitFor, because the store, the fragment and the presence label all fill in
 * asynchronously.
 */
package com.zalralix.telephony.uc.activity;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.User;
import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.fragments.ContactDetailsFragment;
import com.zalralix.telephony.uc.fragments.SettingsInUseTest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 5: a contact's details, opened from the contact list, and where its buttons lead. */
@RunWith(AppTestRunner.class)
public class ContactDetailsTest {

    @Test
    public void contactListOpensDetailsWithNumbersPresenceAndButtons() throws Exception {
        // The signup response is kept because its access token is needed later to poll as Bob, and
        // its sdk username is what the call and chat intents must target.
        JSONObject bob = new JSONObject(StandIn.signUp("GB", "07700 900351"));
        DeviceContacts.install();
        DeviceContacts.add("Bob", "Jones", "07700 900351", "bob@example.org");
        DeviceContacts.add("Carol", "Smith", "07700 900352", "carol@example.org");
        SignedIn.as("GB", "07700 900350");
        ActivityController<MainListsActivity> main = Robolectric.buildActivity(MainListsActivity.class).setup();
        // Waits until the store has matched both device numbers in their international form and
        // flagged Bob as a UC user; the later checks of app buttons for Bob and of the invite for
        // Carol depend on both.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UnifiedContact b = UCApplication.getUCStore().getUnifiedContactByNumber("+447700900351");
                return b != null && b.isUcUser() && UCApplication.getUCStore().getUnifiedContactByNumber("+447700900352") != null;
            }
        });

        ActivityController<UserActivity> shown = open(main, "Bob Jones");
        UserActivity details = shown.get();
        ContactDetailsFragment page = page(details);
        final View root = page.getView();
        assertEquals("Bob Jones", text(root, R.id.fragment_contact_details_name_label));
        // Spaces are stripped because the number may be shown formatted, and only the trailing
        // digits are matched, so the check passes whatever prefix the page shows.
        assertTrue(texts(root, R.id.fragment_contact_details_phone_layout).replace(" ", "").contains("7700900351"));
        assertTrue(texts(root, R.id.fragment_contact_details_email_layout).contains("bob@example.org"));

        // Presence: never seen yet, then online once Bob's own client polls the chat server.
        waitFor(shows(root, details.getString(R.string.last_seen_unknown)));
        // Until this request reaches the server the label keeps the unknown state; the wait that
        // follows is what proves the presence change was relayed to this client.
        poll(bob.getString("access_token"));
        waitFor(shows(root, details.getString(R.string.last_seen_online)));

        // The app-call button opens the call screen for Bob's app id; the chat button his chat.
        root.findViewById(R.id.fragment_contact_details_wifitowifi_button).performClick();
        // next() returns the intent the click queued; a null here would mean the button started
        // nothing and the following dereference would fail.
        Intent call = next();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("com.zalralix.telephony.uc.CallActivity.CALL", call.getAction());
        User callee = call.getParcelableExtra("user");
        assertEquals(bob.getString("sdk_username"), callee.getUsername());
        assertEquals(PhoneCall.Type.VOICE, call.getSerializableExtra("type"));
        root.findViewById(R.id.fragment_contact_details_chat_button).performClick();
        Intent chat = next();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // recipients is an array; only its first entry is checked, which for a one-to-one chat
        // must be Bob's sdk username.
        assertEquals(bob.getString("sdk_username"), chat.getStringArrayExtra("recipients")[0]);

        // Job 17, carrier call: the phone button warns of the cost once, then hands the number to
        // the phone's dialler, never to this app's own tel: handler (the keypad).
        root.findViewById(R.id.fragment_contact_details_phone_button).performClick();
        // The first tap shows a cost dialog instead of starting anything, so the latest shadow
        // dialog is the warning.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that any work posted after confirming the dialog runs before
        // the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // No activity yet declares a tel: ACTION_CALL filter, so confirming must queue nothing; in
        // particular the app's own keypad handler must not be chosen.
        assertNull(next());
        // Registers a dialler activity with a default-category tel: ACTION_CALL filter in the
        // shadow package manager, so the next call intent has something to resolve to.
        ComponentName dialler = new ComponentName("com.android.phone", "com.android.phone.OutgoingCallBroadcaster");
        IntentFilter calls = new IntentFilter(Intent.ACTION_CALL);
        calls.addCategory(Intent.CATEGORY_DEFAULT);
        calls.addDataScheme("tel");
        shadowOf(details.getPackageManager()).addActivityIfNotPresent(dialler);
        shadowOf(details.getPackageManager()).addIntentFilterForActivity(dialler, calls);
        // No dialog is confirmed on this second tap, so the intent is expected to come straight
        // from the click and to name the registered component explicitly.
        root.findViewById(R.id.fragment_contact_details_phone_button).performClick();
        Intent dial = next();
        assertEquals(dialler, dial.getComponent());
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The number travels as the scheme-specific part of the tel: URI; it is compared with
        // spaces removed and by its ending only.
        assertTrue(dial.getData().getSchemeSpecificPart().replace(" ", "").endsWith("7700900351"));

        // An e-mail row (its id is 2000 + its index) hands the address to a mail app; with none
        // installed the app says so.
        root.findViewById(R.id.fragment_contact_details_email_layout).findViewById(2000).performClick();
        // The toast is posted to the main looper, so it only exists after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(details.getString(R.string.cannot_email), ShadowToast.getTextOfLatestToast());

        // Favourite: the button shows the new state at once; the store keeps it when the page pauses.
        root.findViewById(R.id.fragment_contact_details_fav_button).performClick();
        assertEquals(details.getString(R.string.user_fav_remove), text(root, R.id.fragment_contact_details_fav_button_text));
        // Pausing the details page is what makes the store save the favourite; resuming main
        // brings the test back to the list as leaving the page would.
        shown.pause();
        main.resume();
        // Reads the favourite back through the store by contact id, not from the fragment's own
        // copy of the contact.
        assertTrue(UCApplication.getUCStore().getUnifiedContact(page.getContact().getContactId()).isFavourite());

        // Carol does not use the app: the app-call button invites her instead of calling.
        ContactDetailsFragment carolPage = page(open(main, "Carol Smith").get());
        assertEquals("Carol Smith", carolPage.getContact().getFullName());
        View carol = carolPage.getView();
        carol.findViewById(R.id.fragment_contact_details_wifitowifi_button).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The invite dialog takes the place of a call screen, so no activity may be queued.
        assertNull(next());

        // The carrier call to Bob is logged in his chat, which shows it as a row.
        ActivityController<ChatActivity> bobChat = Robolectric.buildActivity(ChatActivity.class, chat).setup();
        final View rows = bobChat.get().findViewById(R.id.listMessages);
        // The expected row is the call-log string formatted with the phone-call label, matching
        // the carrier call made above.
        final String started = details.getString(R.string.calllog_call_started, details.getString(R.string.user_phone_call));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled, because the chat's messages only load after setup returns.
                return SettingsInUseTest.find(rows, started) != null;
            }
        });
        // Takes the chat activity through the rest of its lifecycle so it does not outlive the
        // test.
        bobChat.pause().stop().destroy();
    }

    /** Taps the contact's cell on the contact list page as the user does; returns the details screen. */
    private static ActivityController<UserActivity> open(final ActivityController<MainListsActivity> main, final String name)
            throws Exception {
        ((android.support.v4.view.ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(2);
        // The one-element array lets the anonymous Callable hand the found cell back to this
        // method.
        final View[] cell = new View[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                cell[0] = cell(main.get().getWindow().getDecorView(), name);
                return cell[0] != null;
            }
        });
        // Every queued intent is drained, so the one read after the click is the cell's own.
        while (next() != null) {
            // screens the app opened before (the tutorial for a new user)
        }
        cell[0].performClick();
        Intent intent = next();
        assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());
        // Pauses main as leaving for the details screen would; the test resumes it later when
        // returning to the list.
        main.pause();
        // Builds the details activity from the exact intent the app produced, so its extras are
        // the app's own.
        return Robolectric.buildActivity(UserActivity.class, intent).setup();
    }

    /** The clickable cell around the shown text. */
    private static View cell(View v, String text) {
        // Depth-first search. A visible TextView whose whole text matches walks up its parents and
        // returns the first one with a click listener; if none has a listener, the search carries
        // on with the remaining siblings.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            // The walk ends when a parent is not a View, for example at the view root, which sets
            // p to null.
            for (View p = v; p instanceof View; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.hasOnClickListeners()) {
                    return p;
                }
            }
        }
        // Children are searched in order, so the first matching cell in layout order wins.
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = cell(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits until a resumed ContactDetailsFragment has a contact and the action bar title equals
     * that contact's full name; the title check requires the activity to have finished showing
     * that contact before the page is used.
     */
    private static ContactDetailsFragment page(final UserActivity details) throws Exception {
        final ContactDetailsFragment[] page = new ContactDetailsFragment[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment f : details.getSupportFragmentManager().getFragments()) {
                    if (f instanceof ContactDetailsFragment && f.isResumed() && ((ContactDetailsFragment) f).getContact() != null
                            && details.getSupportActionBar().getTitle() != null
                            && details.getSupportActionBar().getTitle().equals(((ContactDetailsFragment) f).getContact().getFullName())) {
                        page[0] = (ContactDetailsFragment) f;
                        return true;
                    }
                }
                return false;
            }
        });
        return page[0];
    }

    private static Intent next() {
        Application app = RuntimeEnvironment.getApplication();
        // Each call pops one intent from the shadow application's queue and returns null once it
        // is empty.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(View root, int id) {
        // The cast throws if the id names a view that is not a TextView, and the call fails with a
        // NullPointerException if the id is absent.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts shown in the rows of a layout, one a line. */
    private static String texts(View root, int layout) {
        // Assumes two levels: each child of the layout is a row ViewGroup whose children are all
        // TextViews, and any other child throws. A row holding a label and a value adds
        // "label\nvalue\n".
        StringBuilder out = new StringBuilder();
        android.view.ViewGroup rows = (android.view.ViewGroup) root.findViewById(layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.view.ViewGroup row = (android.view.ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                out.append(((TextView) row.getChildAt(j)).getText()).append('\n');
            }
        }
        return out.toString();
    }

    private static Callable<Boolean> shows(final View root, final String lastSeen) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView label = (TextView) root.findViewById(R.id.fragment_contact_details_last_seen);
                // Both conditions are needed, because the label may already hold a text while it
                // is hidden.
                return label.getVisibility() == View.VISIBLE && lastSeen.equals(label.getText().toString());
            }
        };
    }

    /** Bob's own client asks the chat server for news: the server marks him online. */
    private static void poll(String token) throws Exception {
        // Connects to localhost on the port StandIn.start() returns; the cookie carries Bob's
        // token, so the server sees Bob's client and not the signed-in user.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StandIn.start() + "/uc/config/?feed=longpoll&baseVer=0").openConnection();
        c.setRequestProperty("Cookie", "access_token=" + token);
        // getResponseCode sends the request and blocks until the status arrives; the body is never
        // read.
        assertEquals(200, c.getResponseCode());
    }
}
