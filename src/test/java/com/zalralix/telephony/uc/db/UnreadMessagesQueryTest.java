package com.zalralix.telephony.uc.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.glow.im.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** users/new_messages: the contact list's unread badge counts unread incoming 1:1 messages per contact. */
@RunWith(AppTestRunner.class)
public class UnreadMessagesQueryTest {

    @Test
    public void countsOnlyUnreadIncomingOneToOneMessagesPerContact() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        cr.insert(UCContentProvider.CONTENT_URI_USERS, values("users_contact_id", "m1", "full_name", "Bob"));
        cr.insert(UCContentProvider.CONTENT_URI_PHONES, values("contact_id", "m1", "text", "+447700900031", "tel_ucid", "u1"));
        cr.insert(UCContentProvider.CONTENT_URI_ROOMS, values("room_id", "OneToOne/u0:u1", "has_subscribed", 1, "is_in_sync", 1,
                "typing", "", "topic_updated", 0, "priv_topic", "", "leaving", 0, "one_to_one_room_ucid", "u1"));
        int[] states = {Message.ReadReceiptState.UNREAD.ordinal(), Message.ReadReceiptState.UNREAD.ordinal(),
                Message.ReadReceiptState.READ_AND_SENT.ordinal()};
        for (int i = 0; i < states.length; i++) {
            cr.insert(UCContentProvider.CONTENT_URI_MESSAGES, values("msg_id", "x" + i, "room_id", "OneToOne/u0:u1",
                    "sender_id", "u1", "msg_state", Message.MessageState.INCOMING.ordinal()));
            cr.insert(UCContentProvider.CONTENT_URI_MESSAGE_ACKS, values("msg_acks_msg_id", "x" + i, "msg_acks_room_id",
                    "OneToOne/u0:u1", "msg_acks_sender_id", "u1", "msg_acks_ack_type", "r", "msg_acks_read_state", states[i]));
        }

        Cursor c = cr.query(UCContentProvider.CONTENT_URI_USERS_NEW_MESSAGES, new String[]{"users.users_contact_id"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("m1", c.getString(c.getColumnIndexOrThrow("users_contact_id")));
        assertEquals(2, c.getInt(c.getColumnIndexOrThrow(UCContentProvider.COLUMN_USERS_NUMBER_UNREAD_MESSAGES)));
        c.close();
    }

    private static ContentValues values(Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            v.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return v;
    }
}
