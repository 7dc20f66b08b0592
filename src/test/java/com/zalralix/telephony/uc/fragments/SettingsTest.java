/*
 * Drives the main screen's settings list as a user would and checks each change where the app acts
 * on it: the SIP connection state, the chat notification check and the value the server sends
 * back. After sign-in and the activity build, settingsList finds the list inside the settings
 * fragment, and click finds a row by key through preference and taps it. Every tap is followed by
 * idling the main looper, so click handlers have run before anything is checked. Conditions that
 * depend on background work are handed to StandIn.waitFor as Callables, such as those that sip
 * builds.
 */
package com.zalralix.telephony.uc.fragments;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.activity.MainListsActivity;
import com.zalralix.telephony.uc.connections.ConnectionManager;
import com.zalralix.telephony.uc.network.HttpUploadService;
import com.zalralix.telephony.uc.util.UIUtilities;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 20: the settings page of the main screen; each change reaches the code that reads it. */
@RunWith(AppTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsTakeEffectWhereTheAppReadsThem() throws Exception {
        SignedIn.as("GB", "07700 900440");
        MainListsActivity main = Robolectric.buildActivity(MainListsActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        // Idles the main looper after switching to the first page, so the pager's fragments have
        // their views before settingsList looks inside them.
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = settingsList(main);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // The connection must be up before the tap, so that a later DISCONNECTED state can only
        // come from the click.
        waitFor(sip(ConnectionManager.ConnectionState.CONNECTED));

        // Disabling VoIP drops the SIP connection; enabling it connects again.
        click(list, R.string.settings_key_voip_disable);
        assertTrue(prefs.getBoolean(main.getString(R.string.settings_key_voip_disable), false));
        waitFor(sip(ConnectionManager.ConnectionState.DISCONNECTED));
        click(list, R.string.settings_key_voip_disable);
        waitFor(sip(ConnectionManager.ConnectionState.CONNECTED));

        // Chat alerts off: one-to-one chats no longer notify, group chats still do.
        click(list, R.string.settings_key_new_chat_message_alert);
        // The first id is prefixed as a one-to-one chat and the second as a group chat, so the
        // pair checks that the setting affects only the first kind.
        assertFalse(UIUtilities.shouldShowNotification(main, "OneToOne/u1:u2"));
        assertTrue(UIUtilities.shouldShowNotification(main, "Group/room1"));

        // The last seen choice goes to the server; the option is locked until it answers, and the
        // server's copy then comes back to the setting.
        final CheckBoxPreference lastSeen = (CheckBoxPreference) preference(list, R.string.settings_key_chat_time_last_seen);
        // Taken before the tap flips the box: show is the value the box should hold once the
        // server has answered.
        final boolean show = !lastSeen.isChecked();
        final String key = main.getString(R.string.settings_key_chat_time_last_seen);
        click(list, R.string.settings_key_chat_time_last_seen);
        // Right after the tap the option is disabled, because its upload is still pending.
        assertFalse(lastSeen.isEnabled());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The app only starts the upload service, so the service is run here on every
                // poll; the answer can then arrive while waitFor is still checking.
                runUploads();
                // The default !show makes a missing key fail the check. For example, with show
                // true an absent key reads as false, and the wait goes on.
                return lastSeen.isEnabled() && prefs.getBoolean(key, !show) == show;
            }
        });
    }

    /** Runs the upload service the app started, as the system would. */
    private static void runUploads() {
        Intent started;
        // Drains every service start the app queued. Starts of other services are removed from the
        // queue and never run.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (HttpUploadService.class.getName().equals(started.getComponent().getClassName())) {
                // Builds the service from the started intent and handles it on this thread, so the
                // upload has finished before the loop continues.
                Robolectric.buildIntentService(HttpUploadService.class, started).create().handleIntent();
            }
        }
    }

    private static Callable<Boolean> sip(final ConnectionManager.ConnectionState state) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads the state of the connection registered as "SIP" on every call, so the
                // Callable can be polled repeatedly.
                return ConnectionManager.getInstance().getConnection("SIP").getConnectionState() == state;
            }
        };
    }

    public static ListView settingsList(MainListsActivity main) {
        // Searches the attached fragments for the SettingsFragment; its view must already exist,
        // or getView returns null.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) {
                return (ListView) f.getView().findViewById(android.R.id.list);
            }
        }
        throw new AssertionError("no settings page");
    }

    static Preference preference(ListView list, int key) {
        return preference(list, list.getContext().getString(key));
    }

    static Preference preference(ListView list, String k) {
        // Walks the adapter's items rather than the visible rows, so a preference is found even
        // when its row is off screen; items that are not Preferences are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && k.equals(((Preference) item).getKey())) {
                return (Preference) item;
            }
        }
        throw new AssertionError("no setting " + k);
    }

    /** Taps the settings row of the preference with this key. */
    public static void click(ListView list, int key) {
        click(list, list.getContext().getString(key));
    }

    public static void click(ListView list, String key) {
        Preference p = preference(list, key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by identity to find the adapter position of that exact Preference, which
            // performItemClick needs together with its row id.
            if (list.getAdapter().getItem(i) == p) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
        // Idles so that the click handler and the preference's change handling have run before the
        // caller checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
