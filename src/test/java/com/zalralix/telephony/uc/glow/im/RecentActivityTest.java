/*
 * Checks the recent-activity page that lists chats and calls together, along with chat history
 * paging, deleting a message and hiding a chat. A GlowPeer builds a one-to-one room and 30
 * messages on the server before the app signs in, and two calls are logged locally. The test then
 * drives the main list and the chat screen through clicks, synthetic pull gestures and dialogs. It
 * checks both the local message table, through messages, and the server folders the app writes to.
 * The finder helpers return a list position or -1, so wait conditions can poll until rows appear
 * or disappear.
 */
package com.zalralix.telephony.uc.glow.im;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneCallListener;
import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.activity.ChatActivity;
import com.zalralix.telephony.uc.activity.MainListsActivity;
import com.zalralix.telephony.uc.calllogs.CallLogEntry;
import com.zalralix.telephony.uc.calllogs.CallLogEntrySummary;
import com.zalralix.telephony.uc.calllogs.CallLogManager;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.fragments.RecentActivityFragment;

import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 11: recent chats and calls together; older history, clearing a message, hiding a chat and deleting calls. */
@RunWith(AppTestRunner.class)
public class RecentActivityTest {
    /**
     * Content type for every PUT the peer makes.
     */
    private static final String JSON = "application/json";

    @Test
    public void recentChatsAndCallsOlderHistoryClearingAndHiding() throws Exception {
        // B starts a chat with A and writes 30 messages before A's new phone signs in.
        final GlowPeer b = new GlowPeer("07700 900481");
        final String me = new JSONObject(StandIn.signUp("GB", "07700 900480")).getString("sdk_username");
        // The same room id, from getOneToOneRoomId with both ucids, is used in every path below.
        final String room = GlowPathUtils.getOneToOneRoomId(new String[] {me, b.ucid});
        String from = "{\"senderAddress\":\"uc+msisdn:447700900481\"}";
        // The peer joins, the user is invited, and the room is added to both users' room lists,
        // which is the path form GlowPathUtils reads as NEW_ROOM.
        b.put("/uc/rooms/v2/" + room + "/metadata/users/joined/" + b.ucid, JSON, from);
        b.put("/uc/rooms/v2/" + room + "/metadata/users/invited/" + me, JSON, from);
        b.put("/uc/users/" + b.ucid + "/rooms/v2/" + room, JSON, from);
        b.put("/uc/users/" + me + "/rooms/v2/" + room, JSON, from);
        // Message ids combine t + i with a suffix, so each is unique and later messages carry a
        // larger time prefix; for example, i = 3 gives "(t+3)-1a3".
        long t = System.currentTimeMillis();
        for (int i = 1; i <= 30; i++) {
            b.put("/uc/rooms/v2/" + room + "/messages/" + b.ucid + "/" + (t + i) + "-1a" + i + "/body", JSON,
                    "{\"body\":\"m" + i + "\",\"bodymimetype\":\"text/plain\",\"senderAddress\":\"uc+msisdn:447700900481\"}");
        }
        DeviceContacts.install();
        DeviceContacts.add("Bob", "Recent", b.number, null);
        // Signing in with the number used for signUp reaches the same account, so the app's ucid
        // equals me.
        assertEquals(me, SignedIn.as("GB", "07700 900480").getString("sdk_username"));
        final Application app = RuntimeEnvironment.getApplication();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UnifiedContact uc = UCApplication.getUCStore().getUnifiedContactByUcid(b.ucid);
                // The wait expects 25 of the 30 messages locally, because the first sync brings
                // only the latest ones.
                return uc != null && uc.isUcUser() && messages(room) == 25;
            }
        });
        UnifiedContact bob = UCApplication.getUCStore().getUnifiedContactByUcid(b.ucid);
        // A call to Bob yesterday, then a missed one from him today: his call row shows the latest.
        CallLogManager.getInstance().logCall(app, "Bob Recent", bob.getContactId(), b.ucid, new Date(System.currentTimeMillis() - 86400000L),
                PhoneCallListener.CallEndReason.REMOTE_HUNGUP, CallLogEntry.CallDirection.OUTGOING, true, PhoneCall.Type.VOICE, false, null);
        CallLogManager.getInstance().logCall(app, "Bob Recent", bob.getContactId(), b.ucid, new Date(),
                PhoneCallListener.CallEndReason.REMOTE_HUNGUP, CallLogEntry.CallDirection.INCOMING, false, PhoneCall.Type.VOICE, false, null);

        // The recent page lists the chat and the call together.
        MainListsActivity main = Robolectric.buildActivity(MainListsActivity.class).setup().get();
        final ListView recent = recentList(main);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chatRow(recent, room) >= 0 && callRow(recent) >= 0;
            }
        });
        // There is one call row, and it reports missed, which matches the newer incoming call
        // rather than yesterday's outgoing one.
        assertTrue(((CallLogEntrySummary) recent.getAdapter().getItem(callRow(recent))).getMissed());

        // Opening the chat shows the latest 25; pulling down loads the 5 older ones, then there is no more.
        recent.performItemClick(null, chatRow(recent, room), 0);
        Intent open = shadowOf(app).getNextStartedActivity();
        // Activities started by the click are skipped until the ChatActivity intent turns up, and
        // that screen is then built from it.
        while (open != null && !ChatActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(app).getNextStartedActivity();
        }
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        final PullToRefreshListView list = (PullToRefreshListView) chat.findViewById(R.id.listMessages);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The chat has rendered once the newest message, m30, has a row.
                return row(list.getRefreshableView(), "m30") >= 0;
            }
        });
        // The first pull loads the 5 older messages, the second ends without new ones, and by the
        // third the list no longer starts refreshing.
        pull(list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages(room) == 30 && !list.isRefreshing();
            }
        });
        pull(list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !list.isRefreshing();
            }
        });
        pull(list);
        assertFalse(list.isRefreshing());
        assertEquals(30, messages(room));

        // Tapping a message offers to delete it: it is cleared on the server and gone from the phone.
        ListView rows = list.getRefreshableView();
        // m1 is the oldest message and is present only because of the earlier pull.
        int m1 = row(rows, "m1");
        final Message first = (Message) rows.getAdapter().getItem(m1);
        rows.performItemClick(null, m1, 0);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // The delete entry is found by its text rather than its position in the dialog.
        for (int i = 0; i < options.getListView().getCount(); i++) {
            if (chat.getString(R.string.chat_contextmenu_delete).equals(options.getListView().getItemAtPosition(i))) {
                options.getListView().performItemClick(null, i, i);
            }
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Done when the message is gone from the local store and the server has an entry
                // under the user's cleared folder for this room.
                return UCApplication.getGlowStore().getMessage(first.getMessageId(), room, b.ucid) == null
                        && !b.get("/uc/cleared/" + me + "/uc/rooms/v2/" + room + "/messages/").isEmpty();
            }
        });
        // One of the 30 local messages is removed, leaving 29.
        assertEquals(29, messages(room));
        chat.finish();

        // A long press on the chat hides it: gone from the list here, and hidden for A's other devices.
        recent.getOnItemLongClickListener().onItemLongClick(recent, null, chatRow(recent, room), 0);
        // The long-press listener is called directly with a null view, and the dialog's positive
        // button confirms the hide.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the confirm handling before the list and the server are polled.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The chat row must go while the call row stays, and the server must hold a hide
                // entry for the room.
                return chatRow(recent, room) < 0 && callRow(recent) >= 0
                        && !b.get("/uc/users/" + me + "/hide/rooms/v2/" + room).isEmpty();
            }
        });

        // A long press on the call deletes Bob's calls: the row goes at once.
        recent.getOnItemLongClickListener().onItemLongClick(recent, null, callRow(recent), 0);
        // Confirming deletes the call row; only the list is checked, with no server check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return callRow(recent) < 0;
            }
        });
    }

    /** The user pulls the top of the message list down. */
    private static void pull(PullToRefreshListView list) throws Exception {
        // The pull gesture acts only at the top of the list, so the list is scrolled up by a
        // screen height at a time until its first row sits fully at the top.
        final ListView rows = list.getRefreshableView();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                rows.scrollListBy(-rows.getHeight());
                shadowOf(Looper.getMainLooper()).idle();
                return rows.getFirstVisiblePosition() == 0 && rows.getChildAt(0).getTop() >= 0;
            }
        });
        long now = SystemClock.uptimeMillis();
        // Down at y 10, a move to y 300 and up, all within 100 ms of uptime, drag the header down
        // far enough to start a refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 300, 0));
    }

    private static int messages(String room) {
        // Counts the rows of the local messages table whose room_id matches; the cursor is closed
        // before the count is returned.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(UCContentProvider.CONTENT_URI_MESSAGES,
                null, "room_id=?", new String[] {room}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static ListView recentList(MainListsActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecentActivityFragment) {
                // The inner ListView is returned because row positions, the header included, are
                // read from it.
                return ((PullToRefreshListView) f.getView().findViewById(R.id.fragment_recent_activity_list)).getRefreshableView();
            }
        }
        throw new AssertionError("no recent page");
    }

    /** The list position (header included) of the chat with this room, or -1. */
    private static int chatRow(ListView list, String room) {
        Adapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // The instanceof check skips headers and call rows, whose items are not chat
            // summaries.
            if (a.getItem(i) instanceof ChatLogEntrySummary && room.equals(((ChatLogEntrySummary) a.getItem(i)).getRoomId())) {
                return i;
            }
        }
        return -1;
    }

    private static int callRow(ListView list) {
        Adapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Returns the first call summary row; only one contact's calls are logged here.
            if (a.getItem(i) instanceof CallLogEntrySummary) {
                return i;
            }
        }
        return -1;
    }

    /** The list position (header included) of the message with this text, or -1. */
    private static int row(ListView list, String body) {
        Adapter a = list.getAdapter();
        // A null adapter counts as not found, so the wait can start before the list has one.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (a.getItem(i) instanceof Message && body.equals(((Message) a.getItem(i)).getBody())) {
                return i;
            }
        }
        return -1;
    }
}
