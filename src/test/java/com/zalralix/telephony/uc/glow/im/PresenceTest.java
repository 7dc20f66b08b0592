/*
 * Drives the app's presence features end to end: a GlowPeer plays the contact and the signed-in
 * app plays the user. The test waits until the peer is known as a UC user, opens a chat and polls
 * its subtitle through shows, then turns the peer's presence setting off. Next it reads the user's
 * own published state through the peer, toggles the last-seen preference with clickLastSeen, and
 * pushes the resulting upload through runUploads. Finally it deletes the account so that the same
 * change fails. The steps share the peer, the main activity and the preference, and must run in
 * this order.
 */
package com.zalralix.telephony.uc.glow.im;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.activity.ChatActivity;
import com.zalralix.telephony.uc.activity.MainListsActivity;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.fragments.SettingsFragment;
import com.zalralix.telephony.uc.network.HttpUploadService;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 12: a contact's online state and last seen, and hiding one's own last seen from others. */
@RunWith(AppTestRunner.class)
public class PresenceTest {

    @Test
    public void lastSeenOfAContactAndHidingOnesOwn() throws Exception {
        // The peer is signed up and added to the device contacts before the app signs in, so the
        // app can match the contact to a UC user.
        final GlowPeer b = new GlowPeer("07700 900471");
        DeviceContacts.install();
        DeviceContacts.add("Peer", "Bee", b.number, null);
        JSONObject login = SignedIn.as("GB", "07700 900470");
        final String me = login.getString("sdk_username");
        // The chat is opened only once the store has a UC contact for the peer's ucid.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UnifiedContact uc = UCApplication.getUCStore().getUnifiedContactByUcid(b.ucid);
                return uc != null && uc.isUcUser();
            }
        });

        // The chat with B shows B online while B's client is connected ...
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRAS_KEY_RECIPIENTS, new String[] {b.ucid});
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        final TextView subtitle = (TextView) chat.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_subtitle);
        // The peer's long poll keeps its feed open, and the subtitle is expected to show online
        // while it does.
        b.poll();
        waitFor(shows(subtitle, chat.getString(R.string.last_seen_online)));
        // ... and, once B hides its presence, when B was last seen.
        b.put("/uc/bots/presence/users/" + b.ucid + "/settings", "application/json", "{\"enabled\":false}");
        waitFor(shows(subtitle, chat.getString(R.string.last_seen) + " " + chat.getString(R.string.last_seen_moments_ago)));
        chat.finish();

        // A's own presence is seen by B until A hides its last seen on the settings page.
        assertEquals("ONLINE", b.await("/uc/bots/presence/output/" + me + "/state", ".*").getString("data"));
        MainListsActivity main = Robolectric.buildActivity(MainListsActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        // Idling the main looper lets the settings fragment build its view before clickLastSeen
        // reads its list.
        shadowOf(Looper.getMainLooper()).idle();
        final Preference hide = clickLastSeen(main);
        // Right after the tap the preference is disabled while the change is pending; the wait
        // below ends when it is enabled again.
        assertFalse(hide.isEnabled());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Robolectric does not run started services, so each poll runs the queued uploads
                // before checking the preference.
                runUploads();
                return hide.isEnabled();
            }
        });
        assertEquals("OFFLINE", b.await("/uc/bots/presence/output/" + me + "/state", ".*").getString("data"));
        // The stored settings object holds enabled false under its data.
        assertEquals(false, b.get("/uc/bots/presence/users/" + me + "/settings").get(0).getJSONObject("data").getBoolean("enabled"));

        // A change the server refuses (the account is gone) is reported and the option unlocked again.
        StandIn.post("/account/delete", "access_token=" + login.getString("access_token"));
        // A second tap toggles the option again; the wait ends once the failed upload unlocks the
        // preference, and then the error toast is checked.
        clickLastSeen(main);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                runUploads();
                return hide.isEnabled();
            }
        });
        assertEquals(main.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
    }

    /** The shown text, refreshed each second by the screen's last-seen updater. */
    private static Callable<Boolean> shows(final TextView view, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each check advances the main looper clock by one second so the updater can run,
                // then compares the whole subtitle text.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return text.equals(view.getText().toString());
            }
        };
    }

    /** Taps the "hide my last seen" row of the settings page; returns its preference. */
    private static Preference clickLastSeen(MainListsActivity main) {
        String key = main.getString(R.string.settings_key_chat_time_last_seen);
        // Every fragment is scanned for a SettingsFragment, then its list adapter is scanned for
        // the Preference whose key matches.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) {
                ListView list = (ListView) f.getView().findViewById(android.R.id.list);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    Object item = list.getAdapter().getItem(i);
                    if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                        list.performItemClick(null, i, list.getItemIdAtPosition(i));
                        // Idling after the click runs the click handling before the preference is
                        // returned.
                        shadowOf(Looper.getMainLooper()).idle();
                        return (Preference) item;
                    }
                }
            }
        }
        throw new AssertionError("no last seen setting");
    }

    /** Runs the upload service the app started, as the system would. */
    private static void runUploads() {
        Intent started;
        // Every started-service intent is drained; only HttpUploadService intents are run,
        // synchronously through handleIntent, and the others are discarded.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (HttpUploadService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(HttpUploadService.class, started).create().handleIntent();
            }
        }
    }
}
