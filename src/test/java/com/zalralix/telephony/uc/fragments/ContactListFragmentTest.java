/*
 * Exercises MainListsActivity's main screen with a signed-in user who has one unread message from
 * Bob and two phone book contacts. It pages through the pager's settings, recents and contacts
 * pages, narrows contacts with the action bar search and the page's own search box, selects in
 * circle mode, then switches the display mode preference to list and checks the unread count, the
 * app-user filter and delete from select mode. find searches a view tree depth first for a shown
 * TextView with exactly a given text; shows wraps it as a Callable for waitFor, which is how every
 * appearance or disappearance is awaited.
 */
package com.zalralix.telephony.uc.fragments;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.activity.MainListsActivity;
import com.zalralix.telephony.uc.activity.base.ActivityCommonUtils;
import com.zalralix.telephony.uc.adapters.NewFragmentStatePagerAdapter;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.GlowPeer;
import com.zalralix.telephony.uc.glow.im.Room;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 4: the main screen's pages and its contact list, as circles and as a list with unread counts, searched, filtered and multi-selected; job 6: select-mode delete. */
@RunWith(AppTestRunner.class)
public class ContactListFragmentTest {

    @Test
    public void mainScreenPagesThroughSettingsRecentsAndContactsThatFilterAndMultiSelect() throws Exception {
        // Bob has written to the user, who has not read it yet.
        GlowPeer writer = new GlowPeer("07700 900811");
        String me = new JSONObject(StandIn.signUp("GB", "07700 900810")).getString("sdk_username");
        // The one-to-one room id is derived from both ucids, matching the room the signed-in user
        // sees for this pair.
        String room = GlowPathUtils.getOneToOneRoomId(new String[] {me, writer.ucid});
        String from = "{\"senderAddress\":\"uc+msisdn:447700900811\"}";
        // The writer marks itself joined, the user invited and adds the room to the user's room
        // list before posting one message, so the app finds a room with a message the user has not
        // read.
        writer.put("/uc/rooms/v2/" + room + "/metadata/users/joined/" + writer.ucid, "application/json", from);
        writer.put("/uc/rooms/v2/" + room + "/metadata/users/invited/" + me, "application/json", from);
        writer.put("/uc/users/" + me + "/rooms/v2/" + room, "application/json", from);
        writer.put("/uc/rooms/v2/" + room + "/messages/" + writer.ucid + "/" + System.currentTimeMillis() + "-1a1/body", "application/json",
                "{\"body\":\"hi\",\"bodymimetype\":\"text/plain\",\"senderAddress\":\"uc+msisdn:447700900811\"}");
        DeviceContacts.install();
        DeviceContacts.add("Bob", "Stone", "07700 900811", null);
        DeviceContacts.add("Cat", "Reed", "07700 900812", null);
        SignedIn.as("GB", "07700 900810");

        // Circles (the default): settings, recents and contacts are pages of the pager.
        MainListsActivity main = Robolectric.buildActivity(MainListsActivity.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        NewFragmentStatePagerAdapter pages = (NewFragmentStatePagerAdapter) pager.getAdapter();
        // Page 1 is Recents, page 0 Settings and page 2 the contacts.
        assertEquals("Recents", pages.getPageTitle(1));
        pager.setCurrentItem(0);
        // Idling after setCurrentItem lets the pager create the page's fragment before
        // getExistingFragment reads it.
        idle();
        assertEquals("Settings", pages.getPageTitle(0));
        // The settings page's root view is a ListView and must hold at least one entry.
        assertTrue(((ListView) ((SettingsFragment) pages.getExistingFragment(0)).getView()).getCount() > 0);
        pager.setCurrentItem(2);
        final View grid = ((ContactListFragment) pages.getExistingFragment(2)).getView();
        waitFor(shows(grid, "Bob Stone", true));
        waitFor(shows(grid, "Cat Reed", true));

        // The action bar's search narrows the contacts and group chats to the typed name; with no match it lists none.
        Room team = new Room(me + "/team", me);
        team.setTopic("Bob's team");
        team.setPrivateTopic("");
        UCApplication.getGlowStore().insertRoom(team);
        shadowOf(main).clickMenuItem(R.id.action_search);
        idle();
        // The menu click opens the search fragment under SEARCH_FRAGMENT_TAG; idling creates its
        // view first.
        final View search = ((SearchFragment) main.getSupportFragmentManager()
                .findFragmentByTag(ActivityCommonUtils.SEARCH_FRAGMENT_TAG)).getView();
        ((TextView) search.findViewById(R.id.searchbar_edittext)).setText("bob");
        waitFor(shows(search, "Bob Stone", true));
        waitFor(shows(search, "Bob's team", true));
        // Cat Reed is checked at once, after the waits have shown the list holding its results.
        assertNull(find(search, "Cat Reed"));
        // The group's row, given over to the contact, loses the group's ring.
        ListView results = (ListView) search.findViewById(R.id.frag_contactlistdialog_listview);
        // found[0] ends as the position of the last entry with no contact, the group, and found[1]
        // as the last with one, Bob.
        int[] found = new int[2];
        for (int i = 0; i < results.getCount(); i++) {
            Object entry = results.getItemAtPosition(i);
            if (entry instanceof SearchFragment.SearchableEntry) {
                found[((SearchFragment.SearchableEntry) entry).getContact() == null ? 0 : 1] = i;
            }
        }
        // The group's row is built first and handed back as the convertView for Bob's position, so
        // the adapter reuses it; the reused circle's mRingStyle must then be null.
        View row = results.getAdapter().getView(found[1], results.getAdapter().getView(found[0], null, results), results);
        assertNull(ReflectionHelpers.getField(row.findViewById(R.id.circled_user), "mRingStyle"));
        ((TextView) search.findViewById(R.id.searchbar_edittext)).setText("bobx");
        waitFor(shows(search, "Bob Stone", false));
        assertEquals(0, ((ListView) search.findViewById(R.id.frag_contactlistdialog_listview)).getCount());
        search.findViewById(R.id.searchbar_button_clear).performClick();

        // The page's own search box narrows its contacts too, and its clear button empties it.
        ((TextView) grid.findViewById(R.id.searchbar_edittext)).setText("cat");
        waitFor(shows(grid, "Bob Stone", false));
        grid.findViewById(R.id.searchbar_button_clear).performClick();
        waitFor(shows(grid, "Bob Stone", true));

        // A long press on a circle starts selecting; select-all takes every contact.
        ContactListFragment contacts = (ContactListFragment) pages.getExistingFragment(2);
        // cellOf climbs from the name's TextView to the cell the grid holds, which takes the long
        // press that starts selecting.
        cellOf(find(grid, "Bob Stone")).performLongClick();
        assertEquals(1, contacts.getSelectedUsers().size());
        assertEquals(View.VISIBLE, grid.findViewById(R.id.frag_contactlist_bottom_layout).getVisibility());
        grid.findViewById(R.id.bottom_buttons_select_all).performClick();
        // Select-all takes both phone book contacts, so the count goes from 1 to 2.
        assertEquals(2, contacts.getSelectedUsers().size());

        // As a list, the filter bar above the rows narrows them to app users of the network.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString(main.getString(R.string.settings_key_list_display_mode), "list").commit();
        idle();
        assertNotNull(((ContactListFragment) pages.getExistingFragment(2)).getView().findViewById(R.id.frag_contactlist_listview));
        // A second MainListsActivity is built and paged to the contacts so the rows are checked on
        // a screen started in list mode.
        MainListsActivity listed = Robolectric.buildActivity(MainListsActivity.class).setup().get();
        ((ViewPager) listed.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        View list = listed.findViewById(R.id.frag_contactlist_listview);
        waitFor(shows(list, "Cat Reed", true));
        // Bob's row counts his unread message.
        waitFor(shows(list, "1", true));
        // The filter toggle leaves only app users: Cat Reed, who never signed up, goes and Bob
        // Stone stays.
        listed.findViewById(R.id.userlist_filter_toggle_network_and_app_users).performClick();
        waitFor(shows(list, "Cat Reed", false));
        waitFor(shows(list, "Bob Stone", true));

        // Selected by a long press on its row and deleted from the bottom bar, a contact is gone after the sync.
        ListView rows = (ListView) list;
        View bob = cellOf(find(list, "Bob Stone"));
        // The list's long-click listener is called directly with Bob's row and the position
        // getPositionForView finds for it.
        rows.getOnItemLongClickListener().onItemLongClick(rows, bob, rows.getPositionForView(bob), 0);
        View page = ((ContactListFragment) ((NewFragmentStatePagerAdapter) ((ViewPager) listed.findViewById(R.id.pager))
                .getAdapter()).getExistingFragment(2)).getView();
        // The page is looked up again from the new screen's pager, since the bottom bar's delete
        // belongs to that screen's fragment.
        page.findViewById(R.id.bottom_buttons_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(shows(list, "Bob Stone", false));
        // The number is looked up in E.164 form; once the sync has run, the store holds no contact
        // for it.
        assertNull(UCApplication.getUCStore().getUnifiedContactByNumber("+447700900811"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The grid cell (the adapter's view) holding the view. */
    private static View cellOf(View v) {
        // The loop stops at the view whose parent is an AbsListView, the cell the adapter gave;
        // the view must sit inside such a list, or the climb reaches a parent that is not a View
        // and the cast fails.
        while (!(v.getParent() instanceof android.widget.AbsListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    static Callable<Boolean> shows(final View root, final String text, final boolean shown) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Holds when the view's presence matches shown, so false waits for the text to
                // disappear and true for it to appear.
                return (find(root, text) != null) == shown;
            }
        };
    }

    static View find(View v, String text) {
        // Only a view that isShown counts, which requires it and each ancestor to be visible, and
        // the text must match in full.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            // Children are searched in order, depth first, and the first match wins; null means no
            // shown TextView with that text.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
