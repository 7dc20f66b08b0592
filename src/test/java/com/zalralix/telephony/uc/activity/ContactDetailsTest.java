package com.zalralix.telephony.uc.activity;

import static com.zalralix.telephony.uc.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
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

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: a contact's details, opened from the contact list, and where its buttons lead. */
@RunWith(AppTestRunner.class)
public class ContactDetailsTest {

    @Test
    public void contactListOpensDetailsWithNumbersPresenceAndButtons() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(System.out) { public void println(String s) { super.println((System.currentTimeMillis() % 100000) + " " + s); } }; // TMPDEBUG
        JSONObject bob = new JSONObject(StandIn.signUp("GB", "07700 900351"));
        System.out.println("TMPT 1 " + System.currentTimeMillis());
        DeviceContacts.install();
        System.out.println("TMPT 2 " + System.currentTimeMillis());
        DeviceContacts.add("Bob", "Jones", "07700 900351", "bob@example.org");
        System.out.println("TMPT 3 " + System.currentTimeMillis());
        DeviceContacts.add("Carol", "Smith", "07700 900352", "carol@example.org");
        System.out.println("TMPT 4 " + System.currentTimeMillis());
        SignedIn.as("GB", "07700 900350");
        System.out.println("TMPT 5 " + System.currentTimeMillis());
        MainListsActivity main = Robolectric.buildActivity(MainListsActivity.class).setup().get();
        System.out.println("TMPT 6 " + System.currentTimeMillis());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UnifiedContact b = UCApplication.getUCStore().getUnifiedContactByNumber("+447700900351");
                return b != null && b.isUcUser() && UCApplication.getUCStore().getUnifiedContactByNumber("+447700900352") != null;
            }
        });
        System.out.println("TMPT 7 " + System.currentTimeMillis());

        UserActivity details = open(main, "Bob Jones");
        System.out.println("TMPT 8 " + System.currentTimeMillis());
        ContactDetailsFragment page = page(details);
        System.out.println("TMPT 9 " + System.currentTimeMillis());
        final View root = page.getView();
        System.out.println("TMPT 10 " + System.currentTimeMillis());
        assertEquals("Bob Jones", text(root, R.id.fragment_contact_details_name_label));
        System.out.println("TMPT 11 " + System.currentTimeMillis());
        assertTrue(texts(root, R.id.fragment_contact_details_phone_layout).replace(" ", "").contains("7700900351"));
        System.out.println("TMPT 12 " + System.currentTimeMillis());
        assertTrue(texts(root, R.id.fragment_contact_details_email_layout).contains("bob@example.org"));
        System.out.println("TMPT 13 " + System.currentTimeMillis());

        // Presence: never seen yet, then online once Bob's own client polls the chat server.
        waitFor(shows(root, details.getString(R.string.last_seen_unknown)));
        System.out.println("TMPT 14 " + System.currentTimeMillis());
        poll(bob.getString("access_token"));
        System.out.println("TMPT 15 " + System.currentTimeMillis());
        waitFor(shows(root, details.getString(R.string.last_seen_online)));
        System.out.println("TMPT 16 " + System.currentTimeMillis());

        // The app-call button opens the call screen for Bob's app id; the chat button his chat.
        root.findViewById(R.id.fragment_contact_details_wifitowifi_button).performClick();
        System.out.println("TMPT 17 " + System.currentTimeMillis());
        Intent call = next();
        System.out.println("TMPT 18 " + System.currentTimeMillis());
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        System.out.println("TMPT 19 " + System.currentTimeMillis());
        assertEquals("com.zalralix.telephony.uc.CallActivity.CALL", call.getAction());
        System.out.println("TMPT 20 " + System.currentTimeMillis());
        User callee = call.getParcelableExtra("user");
        System.out.println("TMPT 21 " + System.currentTimeMillis());
        assertEquals(bob.getString("sdk_username"), callee.getUsername());
        System.out.println("TMPT 22 " + System.currentTimeMillis());
        assertEquals(PhoneCall.Type.VOICE, call.getSerializableExtra("type"));
        System.out.println("TMPT 23 " + System.currentTimeMillis());
        root.findViewById(R.id.fragment_contact_details_chat_button).performClick();
        System.out.println("TMPT 24 " + System.currentTimeMillis());
        Intent chat = next();
        System.out.println("TMPT 25 " + System.currentTimeMillis());
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        System.out.println("TMPT 26 " + System.currentTimeMillis());
        assertEquals(bob.getString("sdk_username"), chat.getStringArrayExtra("recipients")[0]);
        System.out.println("TMPT 27 " + System.currentTimeMillis());

        // Carol does not use the app: the app-call button invites her instead of calling.
        details.finish();
        System.out.println("TMPT 28 " + System.currentTimeMillis());
        UserActivity carolDetails = open(main, "Carol Smith");
        System.out.println("TMPT 29 " + System.currentTimeMillis());
        View carol = page(carolDetails).getView();
        System.out.println("TMPT 30 " + System.currentTimeMillis());
        carol.findViewById(R.id.fragment_contact_details_wifitowifi_button).performClick();
        System.out.println("TMPT 31 " + System.currentTimeMillis());
        assertNotNull(ShadowDialog.getLatestDialog());
        System.out.println("TMPT 32 " + System.currentTimeMillis());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        System.out.println("TMPT 33 " + System.currentTimeMillis());
        assertEquals(null, next());
        System.out.println("TMPT 34 " + System.currentTimeMillis());
    }

    /** Taps the contact's cell on the contact list page as the user does; returns the details screen. */
    private static UserActivity open(final MainListsActivity main, final String name) throws Exception {
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        final View[] cell = new View[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                cell[0] = cell(main.getWindow().getDecorView(), name);
                return cell[0] != null;
            }
        });
        while (next() != null) {
            // screens the app opened before (the tutorial for a new user)
        }
        cell[0].performClick();
        Intent intent = next();
        assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UserActivity.class, intent).setup().get();
    }

    /** The clickable cell around the shown text. */
    private static View cell(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            for (View p = v; p instanceof View; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.hasOnClickListeners()) {
                    return p;
                }
            }
        }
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
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts shown in the rows of a layout, one a line. */
    private static String texts(View root, int layout) {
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
                return label.getVisibility() == View.VISIBLE && lastSeen.equals(label.getText().toString());
            }
        };
    }

    /** Bob's own client asks the chat server for news: the server marks him online. */
    private static void poll(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StandIn.start() + "/uc/config/?feed=longpoll&baseVer=0").openConnection();
        c.setRequestProperty("Cookie", "access_token=" + token);
        assertEquals(200, c.getResponseCode());
    }
}
