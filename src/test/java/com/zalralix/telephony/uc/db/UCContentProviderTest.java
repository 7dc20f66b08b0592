/*
 * Runs a real contact sync and chat, then reads what they stored through UCContentProvider's URIs.
 * A device contact whose number belongs to a signed-up user is synced into the users,
 * joined-phones and e-mails tables. The test finds his users_contact_id through the joined view
 * and uses it as the key for every later query. The peer's own client then writes two messages
 * into the one-to-one room while the chat is paused: the unread count under users/new_messages
 * reaches 2, and the contact's row disappears once the chat is resumed.
 */
package com.zalralix.telephony.uc.db;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.activity.ChatActivity;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.GlowMessageSender;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 27: what the sync and the chat store write, read back through the URIs the screens query. */
@RunWith(AppTestRunner.class)
public class UCContentProviderTest {

    @Test
    public void syncedContactAndHisUnreadMessagesAreReadBackThroughTheScreensUris() throws Exception {
        // signUp returns a JSON string. Its sdk_username is the peer's id in room ids and in
        // tel_ucid, and its access_token authorises his writes in put.
        JSONObject bob = new JSONObject(StandIn.signUp("GB", "07700 900331"));
        final String b = bob.getString("sdk_username");
        DeviceContacts.install();
        DeviceContacts.add("Bob", "Unread", "07700 900331", "bob@example.com");
        String me = SignedIn.as("GB", "07700 900330").getString("sdk_username");
        // The sync's result is not there at once, so this waits until the store holds the contact
        // as a UC user before any table is queried.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UnifiedContact uc = UCApplication.getUCStore().getUnifiedContactByUcid(b);
                return uc != null && uc.isUcUser();
            }
        });

        // The contact sync's rows: the contact, his number joined to him, his e-mail.
        final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // row fails unless exactly one row matches, so a duplicate phone row for the contact also
        // fails the test here.
        String[] joined = row(cr.query(UCContentProvider.CONTENT_URI_PHONES_JOINED_USERS,
                new String[] { "users.users_contact_id", "full_name" }, "tel_ucid=?", new String[] { b }, null));
        final String id = joined[0];
        assertEquals("Bob Unread", joined[1]);
        // is_uc_user comes back as the string "1" because row reads every column with getString.
        assertEquals("1", row(cr.query(UCContentProvider.CONTENT_URI_USERS, new String[] { "is_uc_user" },
                "users_contact_id=?", new String[] { id }, null))[0]);
        assertEquals("bob@example.com", row(cr.query(UCContentProvider.CONTENT_URI_EMAILS, new String[] { "email" },
                "contact_id=?", new String[] { id }, null))[0]);
        // The joined view is read-only.
        try {
            cr.insert(UCContentProvider.CONTENT_URI_PHONES_JOINED_USERS, new ContentValues());
            // AssertionError is not an IllegalArgumentException, so it passes through the catch
            // and fails the test if the insert is not rejected.
            throw new AssertionError("insert into a joined view accepted");
        } catch (IllegalArgumentException expected) {
        }

        // Bob writes twice while the user is away from their chat: two unread for him.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        open.putExtra(ChatActivity.EXTRAS_KEY_RECIPIENTS, new String[] { b });
        // The chat must be open on the room first, so that the isViewingRoom check after pause
        // shows a change from true to false.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, open).setup();
        // The one-to-one room id is derived from both usernames, and the same id is used in every
        // path written by put.
        final String room = GlowPathUtils.getOneToOneRoomId(new String[] { me, b });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GlowMessageSender.getInstance().isViewingRoom(room);
            }
        });
        chat.pause();
        assertFalse(GlowMessageSender.getInstance().isViewingRoom(room));
        String token = bob.getString("access_token");
        // The JSON is left unclosed, so it can be closed with "}" alone for the join record or
        // extended with the body fields for each message.
        String from = "{\"senderAddress\":\"uc+msisdn:447700900331\"";
        put(token, "/uc/rooms/v2/" + room + "/metadata/users/joined/" + b, from + "}");
        for (int i = 1; i <= 2; i++) {
            // Each message key joins the current time in milliseconds, the loop index and a
            // letter, as in <millis>-1a and <millis>-2a. The two paths therefore differ even when
            // both writes fall in the same millisecond.
            put(token, "/uc/rooms/v2/" + room + "/messages/" + b + "/" + System.currentTimeMillis() + "-" + i + "a/body",
                    from + ",\"body\":\"hi " + i + "\",\"bodymimetype\":\"text/plain\"}");
        }
        // The count is compared as the string "2", the way find reads it from the cursor.
        waitFor(unread(cr, id, "2"));

        // Back in the chat, they are read: no unread count is left.
        chat.resume();
        // null means the contact has no row left in users/new_messages.
        waitFor(unread(cr, id, null));
    }

    /**
     * users/new_messages as the contact list (all contacts) and the contact's details (one
     * contact) ask it: both give this unread count for the contact, or no row (null).
     */
    private static Callable<Boolean> unread(final ContentResolver cr, final String id, final String count) {
        // The unfiltered query and the one selected by users_contact_id must give the same value.
        // If either one lags, waitFor keeps polling.
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String[] projection = { "users.users_contact_id" };
                return equal(count, find(cr.query(UCContentProvider.CONTENT_URI_USERS_NEW_MESSAGES, projection, null, null, null), id))
                        && equal(count, find(cr.query(UCContentProvider.CONTENT_URI_USERS_NEW_MESSAGES, projection,
                                "users.users_contact_id = ?", new String[] { id }, null), id));
            }
        };
    }

    /**
     * Scans every row and keeps the unread count of the last row for this contact, or null when
     * there is none. The cursor is always closed.
     */
    private static String find(Cursor c, String id) {
        String n = null;
        while (c.moveToNext()) {
            if (id.equals(c.getString(c.getColumnIndexOrThrow("users_contact_id")))) {
                n = c.getString(c.getColumnIndexOrThrow("number_unread_messages"));
            }
        }
        c.close();
        return n;
    }

    /**
     * Null-safe equality, so an expected count of null matches only a missing row.
     */
    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The only row of the cursor. */
    private static String[] row(Cursor c) {
        // The count is asserted before any column is read, so an empty or multi-row result fails
        // rather than returning some row. The finally closes the cursor either way.
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            String[] row = new String[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = c.getString(i);
            }
            return row;
        } finally {
            c.close();
        }
    }

    /** A Glow write from Bob's own client. */
    private static void put(String token, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StandIn.start() + path).openConnection();
        c.setRequestMethod("PUT");
        c.setRequestProperty("Cookie", "access_token=" + token);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(json.getBytes("UTF-8"));
        out.close();
        // Integer division keeps only the status class: 204 / 100 * 100 = 200, so any 2xx passes
        // while 4xx or 5xx fails.
        assertEquals(200, c.getResponseCode() / 100 * 100);
    }
}
