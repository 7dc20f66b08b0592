package com.zalralix.telephony.uc.glow.im;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.activity.ChatActivity;
import com.zalralix.telephony.uc.activity.MainListsActivity;
import com.zalralix.telephony.uc.contacts.ContactGroup;
import com.zalralix.telephony.uc.contacts.UCListable;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.fragments.ContactListCreateFragment;
import com.zalralix.telephony.uc.fragments.ContactListFragment;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 7: a new group from the last page, and the members of a contact group kept in step with the chat server. */
@RunWith(AppTestRunner.class)
public class ContactGroupsTest {

    @Test
    public void groupIsCreatedAndItsMembersAddedAndRemoved() throws Exception {
        // signUp returns a JSON string, and the user's id is read from its sdk_username.
        final String bea = new JSONObject(StandIn.signUp("GB", "07700 900491")).getString("sdk_username");
        final String cy = new JSONObject(StandIn.signUp("GB", "07700 900492")).getString("sdk_username");
        DeviceContacts.install();
        DeviceContacts.add("Bea", "Group", "07700 900491", null);
        DeviceContacts.add("Cy", "Group", "07700 900492", null);
        JSONObject login = SignedIn.as("GB", "07700 900490");
        final String me = login.getString("sdk_username");
        final String token = login.getString("access_token");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UnifiedContact b = UCApplication.getUCStore().getUnifiedContactByUcid(bea);
                UnifiedContact c = UCApplication.getUCStore().getUnifiedContactByUcid(cy);
                return b != null && b.isUcUser() && c != null && c.isUcUser();
            }
        });
        // Contact ids, not ucids, are the keys of the server's group list, so both are needed
        // below.
        final String beaId = UCApplication.getUCStore().getUnifiedContactByUcid(bea).getContactId();
        final String cyId = UCApplication.getUCStore().getUnifiedContactByUcid(cy).getContactId();
        Application app = RuntimeEnvironment.getApplication();

        // The last page's "+" asks for the members and a name of the new group; both are required.
        final MainListsActivity main = Robolectric.buildActivity(MainListsActivity.class).setup().get();
        final ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The last page index is count minus 1; this is the page that holds the "+" to create a
        // group.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        page(main, ContactListCreateFragment.class).getView().findViewById(R.id.add_list_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(MainListsActivity.ADD_GROUP_TAG)).getView();
        // Pressing OK with nobody selected must raise the first toast; after both people are
        // tapped, the missing name raises the second.
        dialog.findViewById(R.id.frag_creategroupchat_btn_ok).performClick();
        assertEquals(app.getString(R.string.voip_message_no_users_selected), ShadowToast.getTextOfLatestToast());
        ListView people = (ListView) dialog.findViewById(R.id.frag_creategroupchat_listview);
        tap(people, "Bea Group");
        tap(people, "Cy Group");
        dialog.findViewById(R.id.frag_creategroupchat_btn_ok).performClick();
        assertEquals(app.getString(R.string.group_please_enter_a_name), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.frag_creategroupchat_name)).setText("Team");
        dialog.findViewById(R.id.frag_creategroupchat_btn_ok).performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        // Other activities may have been started first, so started intents are skipped until the
        // first one for ChatActivity.
        while (!ChatActivity.class.getName().equals(chat.getComponent().getClassName())) {
            chat = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("Team", chat.getStringExtra(ChatActivity.EXTRAS_KEY_FULLNAME));
        // Recipients follow the order in which the rows were tapped.
        assertArrayEquals(new String[] {bea, cy}, chat.getStringArrayExtra(ChatActivity.EXTRAS_KEY_RECIPIENTS));

        // A contact group made on another device arrives as its own page.
        final String list = "/uc/userdata/" + me + "/groups/climbing/list";
        // The group is written as an object keyed by contact id inside a contacts array, sent with
        // A's access token as a client on another device would do.
        GlowPeer.call("PUT", glow(list), "application/json",
                ("{\"contacts\":[{\"" + beaId + "\":{}}],\"name\":\"Climbing\"}").getBytes("UTF-8"), token);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Five pages, with the new group's page at index 3 titled Climbing, mean the
                // server group has been taken in.
                return pager.getAdapter().getCount() == 5 && "Climbing".equals(pager.getAdapter().getPageTitle(3).toString());
            }
        });
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();

        // Adding Cy on the group's page stores the group on the server with both members.
        final View groupPage = page(main, ContactListFragment.class).getView();
        waitFor(shows(groupPage, "Bea Group"));
        clickAddUserCell(groupPage);
        shadowOf(Looper.getMainLooper()).idle();
        View picker = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("add_user_group_list_fragment")).getView();
        tap((ListView) picker.findViewById(R.id.frag_contactlistdialog_listview), "Cy Group");
        picker.findViewById(R.id.frag_contactlistdialog_btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The members must now be exactly Bea then Cy, in that order.
        waitFor(members(list, token, beaId, cyId));
        // Let the app take in the server's echo of that change before the next one.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ContactGroup group = UCApplication.getUCStore().getContactGroup("climbing");
                return group.getSyncState() == ContactGroup.GroupSyncState.SYNCED && group.getContacts().size() == 2;
            }
        });
        // For two seconds of wall time, the main looper is idled every 50 ms, so results that
        // background work posts to the main thread keep running while the echo settles.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Selecting Bea (long press) and deleting takes her out of the group, here and on the server.
        waitFor(shows(groupPage, "Cy Group"));
        final ContactListFragment groupList = page(main, ContactListFragment.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The page may still be re-bound after the add; press again until Bea is selected.
                if (groupList.getSelectedUsers().isEmpty()) {
                    // A long press selects the cell; the condition repeats it only while nothing
                    // is selected, so a second press cannot clear the selection.
                    cell(groupPage, "Bea Group").performLongClick();
                }
                return !groupList.getSelectedUsers().isEmpty();
            }
        });
        groupPage.findViewById(R.id.bottom_buttons_delete).performClick();
        // After the delete, Cy must be the only member on the server, and then the local group
        // must hold one contact.
        waitFor(members(list, token, cyId));
        assertEquals(1, UCApplication.getUCStore().getContactGroup("climbing").getContacts().size());
    }

    private static String glow(String path) {
        return "http://127.0.0.1:" + StandIn.start() + path;
    }

    /** The group's member ids on the server, in order, once they are exactly these. */
    private static Callable<Boolean> members(final String list, final String token, final String... ids) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The raw=true query is sent with A's token. A null body is treated as not there
                // yet.
                byte[] body = GlowPeer.call("GET", glow(list) + "?raw=true", null, null, token);
                if (body == null) {
                    return false;
                }
                JSONArray contacts = new JSONObject(new String(body, "UTF-8")).getJSONArray("contacts");
                // Both the count and the order must match: element i of contacts must have ids[i]
                // as a key.
                if (contacts.length() != ids.length) {
                    return false;
                }
                for (int i = 0; i < ids.length; i++) {
                    if (!contacts.getJSONObject(i).has(ids[i])) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    /** The fragment of the page on screen. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(MainListsActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only a fragment of the requested type that is the visible page and has a view is
            // returned; if none matches, the test fails with an AssertionError.
            if (type.isInstance(f) && f.getUserVisibleHint() && f.getView() != null) {
                return (T) f;
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Taps the row showing this name, once the list shows it. */
    private static void tap(final ListView list, final String name) throws Exception {
        final int[] row = {-1};
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (cell(list.getChildAt(i), name) != null) {
                        // The adapter position is the first visible position plus the child index,
                        // and the last matching child wins.
                        row[0] = list.getFirstVisiblePosition() + i;
                    }
                }
                return row[0] >= 0;
            }
        });
        // The click uses that row's child view and item id, as a user's tap would.
        list.performItemClick(list.getChildAt(row[0] - list.getFirstVisiblePosition()), row[0], list.getItemIdAtPosition(row[0]));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Callable<Boolean> shows(final View root, final String name) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cell(root, name) != null;
            }
        };
    }

    /** The shown view with this text, or null. */
    private static View cell(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            // Walks up from the text view to the nearest ancestor that takes clicks or long
            // clicks; if there is none, the text view itself is returned.
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.isLongClickable() || p.hasOnClickListeners()) {
                    return p;
                }
            }
            return v;
        }
        // The search is depth-first over children, and the first match is returned.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = cell(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the group page's "add" cell (the cell after its members). */
    private static void clickAddUserCell(View page) throws Exception {
        final GridView grid = (GridView) page.findViewById(R.id.frag_contactlist_gridview);
        final View[] add = new View[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < grid.getChildCount(); i++) {
                    // getPositionForView maps each visible child to its adapter item. The add cell
                    // is the item whose picture URL is "add_user_id".
                    Object item = grid.getAdapter().getItem(grid.getPositionForView(grid.getChildAt(i)));
                    if (item instanceof UCListable && "add_user_id".equals(((UCListable) item).getPictureURL())) {
                        add[0] = grid.getChildAt(i);
                    }
                }
                return add[0] != null;
            }
        });
        add[0].performClick();
    }
}
