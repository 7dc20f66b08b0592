/*
 * Stores and reads chat messages, receipt feedback, this user's own receipt state, chat summaries,
 * rooms, room members and presence subscriptions through the app's content provider URIs. Every
 * method builds a selection or a ContentValues row, then queries, inserts or updates through the
 * context's ContentResolver. Enum values such as message state, read receipt state, upload state,
 * leave state and membership are stored as ordinals and read back by indexing values(). Writes
 * that read a row before changing it run under object locks or synchronized methods, so that
 * concurrent callers do not lose updates. Summary rows are kept in step with message writes by the
 * updateSummary, reprocessSummary and markSummaryAsRead methods.
 */
package com.zalralix.telephony.uc.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.core.UCContext;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.glow.im.Room;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.EasyTrackerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GlowMessageStore {
    public static final String LOG_TAG = "GlowMessageStore";

    /**
     * Selection for one acknowledgement row. The bind arguments must be given in this order:
     * message id, room id, sender id, then the ack type "d" or "r".
     */
    private static final String WHERE_MESSAGE_ACKS = "msg_acks_msg_id=? AND msg_acks_room_id=? AND msg_acks_sender_id=? AND msg_acks_ack_type=?";

    /**
     * Message rows are keyed by this triple, not by a single id, so every lookup, update and
     * delete of one message passes the arguments as message id, room id, sender id.
     */
    private static final String WHERE_MSG_ROOM_SENDER_ID_IS = "msg_id=? AND room_id=? AND sender_id=?";

    /**
     * Guards the read-then-write steps in reprocessSummary and updateSummary(Message, boolean).
     * Without it, two threads could both read the same new_count and one increment would be lost.
     */
    private final Object mSummaryLock = new Object();

    /**
     * Serialises updateMessageUploadAttachmentState. Content and thumbnail completions can then
     * merge into a combined state without one overwriting the other.
     */
    private final Object mAttachmentStateLock = new Object();

    /**
     * Source of the ContentResolver, the shared preferences and the string resources used by every
     * method.
     */
    private Context mContext;

    public GlowMessageStore(Context c) {
        mContext = c;
    }

    /**
     * Reads the offset from the private preferences file "glow_preferences"; mode 0 is
     * Context.MODE_PRIVATE. Returns 0 when no offset has been stored yet.
     */
    public long getServerTimeOffset() {
        return mContext.getSharedPreferences("glow_preferences", 0)
                .getLong("server_offset_ms", 0L);
    }

    // message DB
    public void storeMessageBody(Message m) throws SQLiteException, IllegalArgumentException {
        // Upserts one message: a query by the message key decides between insert and update, and a
        // failed write of either kind becomes a SQLiteException.
        Log.d(LOG_TAG, "storeMessageBody: " + m);
        // make sure required fields present
        if (m.getMessageId() == null || m.getSenderId() == null
                || m.getRoomId() == null) {
            // The three key fields must be present, since they form both the lookup selection and
            // the row identity; a partial key is rejected before any database work.
            throw new IllegalArgumentException("Cannot store message body as required fields are null. ID:"
                            + m.getMessageId() + " sender:" + m.getSenderId() + " Room: " + m.getRoomId()
                    );
        }

        // IMPORTANT NOTE:
        // *** DO NOT ATTEMPT TO INSERT NULL VALUES INTO THE DATABASE.
        // *** IF THE DEFAULT VALUE IS MEANT TO BE NULL, DO NOT PUT IT IN.

        ContentValues cv = new ContentValues();
        cv.put("msg_id", m.getMessageId());
        cv.put("room_id", m.getRoomId());
        cv.put("sender_id", m.getSenderId());
        // A message without a timestamp is stored with sent_ts 0, so it sorts as the oldest in
        // queries such as reprocessSummary's "sent_ts desc".
        cv.put("sent_ts", m.getSentTimestamp() == null ? 0L : m.getSentTimestamp().getTime());
        cv.put("msg_body", m.getBody());
        cv.put("msg_body_mimetype", m.getBodyMimetype());
        cv.put("msg_body_type", m.getBodyType());
        // Stored as the enum ordinal, so reordering MessageState constants would change the
        // meaning of rows already on disk.
        cv.put("msg_state", m.getMessageState().ordinal());
        cv.put("sender_addr", m.getSenderAddress());
        cv.put("userlist_ver", m.getUserListVersion());

        // Only msg_state is projected, because the cursor is used just to count matching rows.
        Cursor existingMsg = mContext.getContentResolver().query(UCContentProvider.CONTENT_URI_MESSAGES,
                new String[]{"msg_state"},
                WHERE_MSG_ROOM_SENDER_ID_IS,
                new String[]{m.getMessageId(), m.getRoomId(), m.getSenderId()},
                null);
        // A null cursor is treated as "no existing row", so the method goes on to insert.
        boolean inserting = true;
        if (existingMsg != null) {
            inserting = (existingMsg.getCount() == 0);
            existingMsg.close();
        }

        // The attachment columns and the upload state are only set for new rows. An update of an
        // existing message therefore keeps its attachment JSON, URI mappings and upload progress,
        // which is why the comment below warns against resetting the upload state.
        if (inserting) {

            try {
                // The mapping column is left out when null, following the rule above against
                // inserting null values.
                String localRemoteAttachmentUris = m.getLocalRemoteAttachmentsAsJson();
                if (localRemoteAttachmentUris != null) {
                    cv.put("local_remote_attachment_uris", localRemoteAttachmentUris);
                }
            } catch (JSONException jex) {
                Log.e(LOG_TAG, "Cannot get local/remote URI mappings as JSON : " + jex);
            }

            // A JSON failure is logged and the message is still stored, just without its
            // attachment JSON.
            try {
                cv.put("uploaded_attachments_json", m.getAttachmentJson().toString());
            } catch (JSONException jex) {
                Log.e(LOG_TAG, "Cannot get attachment json " + jex);
            }
            // don't want to set the upload state if we're just updating
            cv.put("upload_attachment_state",
                    Message.AttachmentUploadState.NOT_UPLOADED.ordinal());
        }

        if (inserting) {
            // insert returns null when the provider could not add the row; that becomes an
            // exception so the caller knows the body was not saved.
            Uri newMessageUri = mContext.getContentResolver().insert(UCContentProvider.CONTENT_URI_MESSAGES, cv);
            if (newMessageUri == null) {
                throw new SQLiteException("Unable to insert message to db.");
            }
        } else {
            // Zero affected rows happens when the row disappeared between the existence query and
            // this update. It is reported as an error rather than retried as an insert.
            int rowsAffected = mContext.getContentResolver().update(UCContentProvider.CONTENT_URI_MESSAGES,
                    cv,
                    WHERE_MSG_ROOM_SENDER_ID_IS,
                    new String[]{m.getMessageId(), m.getRoomId(), m.getSenderId()});
            if (rowsAffected == 0) {
                throw new SQLiteException("Unable to update message, no rows affected.");
            }
        }
    }

    /**
     * An empty list is skipped so the provider is not called; the log line compares inserted rows
     * with requested rows.
     */
    public void bulkInsertFeedback(List<ContentValues> receiptsToInsert) {
        if (!receiptsToInsert.isEmpty()) {
            int rowsInsert = mContext.getContentResolver().bulkInsert(UCContentProvider.CONTENT_URI_FEEDBACK,
                    receiptsToInsert.toArray(new ContentValues[]{}));
            Log.i(LOG_TAG, "Inserted " + rowsInsert + "/" + receiptsToInsert.size() + " feedback into the database.");
        }
    }

    /**
     * Same pattern as bulkInsertFeedback, but for rows of the message acks table.
     */
    public void bulkInsertMessageAcks(List<ContentValues> messageAcks) {
        if (!messageAcks.isEmpty()) {
            int rowsInsert = mContext.getContentResolver().bulkInsert(UCContentProvider.CONTENT_URI_MESSAGE_ACKS,
                    messageAcks.toArray(new ContentValues[]{}));
            Log.i(LOG_TAG, "Inserted " + rowsInsert + "/" + messageAcks.size() + " ACKs into the database.");
        }
    }

    /**
     * Walks the messages once and fills three batches: one message row each, one feedback row per
     * recorded delivery or read timestamp, and ack rows describing whether this user's own
     * receipts are sent, pending or unread. The batches are written messages first, then feedback,
     * then acks, and the elapsed time is reported as a timing event.
     */
    public void bulkInsert(Collection<Message> messagesToBulkInsert, String userId, UCContext ucContext) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // When the user hides delivery receipts, the ack rows created below are marked so that no
        // outgoing receipt is ever considered pending.
        boolean blockOutgoingReceipts = prefs.getBoolean(mContext.getString(R.string.settings_key_chat_hide_delivery), false);

        long startBulkInsert = System.nanoTime();

        ArrayList<ContentValues> contentValuesToBulkInsert = new ArrayList<ContentValues>();

        List<ContentValues> feedbackToBulkInsert = new LinkedList<ContentValues>();

        List<ContentValues> messageAcksToBulkInsert = new LinkedList<ContentValues>();
        for (Message m : messagesToBulkInsert) {
            ContentValues cv = new ContentValues();
            cv.put("msg_id", m.getMessageId());
            cv.put("room_id", m.getRoomId());
            cv.put("sender_id", m.getSenderId());
            cv.put("sent_ts", m.getSentTimestamp() == null ? 0L : m.getSentTimestamp().getTime());
            cv.put("msg_body", m.getBody());
            cv.put("msg_body_mimetype", m.getBodyMimetype());
            cv.put("msg_body_type", m.getBodyType());
            cv.put("msg_state", m.getMessageState().ordinal());
            cv.put("sender_addr", m.getSenderAddress());
            cv.put("userlist_ver", m.getUserListVersion());

            // Unlike storeMessageBody, a null mapping is put here. If the mapping call throws, the
            // uploaded attachments JSON for that message is also skipped, because both puts share
            // one try block.
            try {
                cv.put("local_remote_attachment_uris", m.getLocalRemoteAttachmentsAsJson());
                cv.put("uploaded_attachments_json", m.getAttachmentJson().toString());
            } catch (JSONException jex) {
                Log.e(LOG_TAG, "MID: " + m.getMessageId() + " is unable to add attachment into into ContentValues for bulk insertion " + jex);
            }
            // Every message in a bulk insert is treated as new, so its upload state always starts
            // at NOT_UPLOADED.
            cv.put("upload_attachment_state", Message.AttachmentUploadState.NOT_UPLOADED.ordinal());
            contentValuesToBulkInsert.add(cv);


            // These flags record whether the message's feedback already contains a receipt from
            // this user. If it does, the ack row is written as already sent and the default ack
            // further below is not added.
            boolean alreadySentDR = false;
            boolean alreadySentRR = false;
            for (Message.Feedback mf : m.getFeedback()) {
                // Feedback without an acker id can neither be stored against a person nor compared
                // with userId, so it is dropped with a warning.
                if (TextUtils.isEmpty(mf.ucid)) {
                    Log.w(LOG_TAG, "Empty ucid for feedback for MID:" + m.getMessageId());
                    continue;
                }

                // A delivered timestamp of 0 means no delivery was recorded. Each non-zero
                // timestamp becomes one feedback row of type "d" holding the acker's id and that
                // timestamp.
                if (mf.deliveredTs != 0) {
                    ContentValues feedback = new ContentValues();
                    feedback.put("feedback_msg_id", m.getMessageId());
                    feedback.put("feedback_room_id", m.getRoomId());
                    feedback.put("feedback_sender_id", m.getSenderId());
                    feedback.put("feedback_acker_sender_id", mf.ucid);
                    feedback.put("feedback_sent_ts", mf.deliveredTs);
                    feedback.put("feedback_type", "d");
                    feedbackToBulkInsert.add(feedback);

                    // The feedback shows this user already delivered the receipt. Read state 1
                    // marks it as sent, so hasSentDeliveryReceiptFor returns true and
                    // getPendingMessagesNeedingReceipts does not pick it up.
                    if (mf.ucid.equals(userId)) {
                        alreadySentDR = true;

                        ContentValues messageAck = new ContentValues();
                        messageAck.put("msg_acks_msg_id", m.getMessageId());
                        messageAck.put("msg_acks_room_id", m.getRoomId());
                        messageAck.put("msg_acks_sender_id", m.getSenderId());
                        messageAck.put("msg_acks_ack_type", "d");
                        messageAck.put("msg_acks_read_state", 1);
                        messageAcksToBulkInsert.add(messageAck);
                    }
                }
                // Read timestamps are handled the same way as delivery ones, producing feedback
                // rows of type "r".
                if (mf.readTs != 0) {
                    ContentValues feedback = new ContentValues();
                    feedback.put("feedback_msg_id", m.getMessageId());
                    feedback.put("feedback_room_id", m.getRoomId());
                    feedback.put("feedback_sender_id", m.getSenderId());
                    feedback.put("feedback_acker_sender_id", mf.ucid);
                    feedback.put("feedback_sent_ts", mf.readTs);
                    feedback.put("feedback_type", "r");
                    feedbackToBulkInsert.add(feedback);

                    // This user's own read receipt is already on record, so the ack is stored as
                    // READ_AND_SENT rather than pending.
                    if (mf.ucid.equals(userId)) {
                        alreadySentRR = true;

                        ContentValues messageAck = new ContentValues();
                        messageAck.put("msg_acks_msg_id", m.getMessageId());
                        messageAck.put("msg_acks_room_id", m.getRoomId());
                        messageAck.put("msg_acks_sender_id", m.getSenderId());
                        messageAck.put("msg_acks_ack_type", "r");
                        messageAck.put("msg_acks_read_state", Message.ReadReceiptState.READ_AND_SENT.ordinal());
                        messageAcksToBulkInsert.add(messageAck);
                    }
                }
            }

            // No delivery receipt from this user was found. Messages from other senders get a
            // delivery ack row; the user's own messages get none, which matches
            // hasSentDeliveryReceiptFor returning true early for them.
            if (!alreadySentDR) {
                if (!userId.equals(m.getSenderId())) {

                    ContentValues messageAck = new ContentValues();
                    messageAck.put("msg_acks_msg_id", m.getMessageId());
                    messageAck.put("msg_acks_room_id", m.getRoomId());
                    messageAck.put("msg_acks_sender_id", m.getSenderId());
                    messageAck.put("msg_acks_ack_type", "d");

                    // With receipts hidden, state 1 makes the receipt look already sent so it is
                    // never sent. Otherwise state 0 leaves it pending: for example, with the
                    // setting off, a message from someone else with no feedback gets a "d" row
                    // with state 0, which getPendingMessagesNeedingReceipts returns.
                    if (blockOutgoingReceipts) {
                        messageAck.put("msg_acks_read_state", 1);
                    } else {
                        messageAck.put("msg_acks_read_state", 0);
                    }

                    messageAcksToBulkInsert.add(messageAck);
                }
            }

            // The read ack follows the same rule: it is added only when this user has no read
            // receipt on record and is not the sender.
            if (!alreadySentRR) {
                if (!userId.equals(m.getSenderId())) {

                    ContentValues messageAck = new ContentValues();
                    messageAck.put("msg_acks_msg_id", m.getMessageId());
                    messageAck.put("msg_acks_room_id", m.getRoomId());
                    messageAck.put("msg_acks_sender_id", m.getSenderId());
                    messageAck.put("msg_acks_ack_type", "r");

                    // If the user is looking at the room now and receipts are not hidden, the
                    // message counts as read but the receipt as not yet sent, so it becomes
                    // pending. Otherwise it is UNREAD, the state getUnreadMessages selects.
                    if (ucContext.getGlowMessageSender().isViewingRoom(m.getRoomId())
                            && !blockOutgoingReceipts) {
                        messageAck.put("msg_acks_read_state", Message.ReadReceiptState.READ_NOT_SENT.ordinal());
                    } else {
                        messageAck.put("msg_acks_read_state", Message.ReadReceiptState.UNREAD.ordinal());
                    }
                    messageAcksToBulkInsert.add(messageAck);
                }
            }

        }

        // The message rows are inserted before the feedback and acks that refer to them.
        int rowsInsert = mContext.getContentResolver().bulkInsert(UCContentProvider.CONTENT_URI_MESSAGES,
                contentValuesToBulkInsert.toArray(new ContentValues[]{}));
        Log.i(LOG_TAG, "Inserted " + rowsInsert + "/" + messagesToBulkInsert.size() + " messages into the database.");

        bulkInsertFeedback(feedbackToBulkInsert);

        // The empty check matches bulkInsertMessageAcks, so no provider call is made when no acks
        // were built.
        if (!messageAcksToBulkInsert.isEmpty()) {
            rowsInsert = mContext.getContentResolver().bulkInsert(UCContentProvider.CONTENT_URI_MESSAGE_ACKS,
                    messageAcksToBulkInsert.toArray(new ContentValues[]{}));
            Log.i(LOG_TAG, "Inserted " + rowsInsert + "/" + messageAcksToBulkInsert.size() + " message acks into the database.");
        }

        long endBulkInsert = System.nanoTime();
        // nanoTime differences are in nanoseconds; dividing by 1000 twice gives milliseconds, so
        // 12,500,000 ns is reported as 12 ms.
        EasyTrackerUtils.sendTiming(mContext, "Database", "Bulk insert glow messages", messagesToBulkInsert.size() + " messages", (endBulkInsert - startBulkInsert) / 1000 / 1000);
    }

    /**
     * Passes the message's current state through. The row is then removed only if its stored state
     * still matches; when the state is null, the state filter is dropped and the key alone
     * decides.
     */
    public int deleteMessage(Message messageToDelete) {
        return deleteMessage(messageToDelete.getMessageId(),
                messageToDelete.getRoomId(),
                messageToDelete.getSenderId(),
                messageToDelete.getMessageState());
    }

    /**
     * Turns any exception from updateMessageAttachments into a false result. True means no
     * exception was thrown, even if zero rows matched.
     */
    public boolean storeMessageAttachments(Message msg) {
        boolean result = false;
        try {
            updateMessageAttachments(msg);
            result = true;
        } catch (Exception e) {
            // don't crash
            Log.e(LOG_TAG, "Cannot update message attachments for " + msg + "  " + e);
        }
        return result;
    }

    /**
     * The base selection matches the message key. A non-null state adds a fourth condition and
     * rebuilds the argument array in the same order.
     */
    public int deleteMessage(String messageIdToDelete, String roomId, String senderId, Message.MessageState state) {
        String where = WHERE_MSG_ROOM_SENDER_ID_IS;
        String[] params = new String[]{messageIdToDelete, roomId, senderId,};

        if (state != null) {
            where += " AND msg_state=?";
            // For example, a state with ordinal 3 gives the arguments {id, room, sender, "3"} for
            // "msg_id=? AND room_id=? AND sender_id=? AND msg_state=?".
            params = new String[]{messageIdToDelete, roomId, senderId, String.valueOf(state.ordinal())};
        }

        int rowsDeleted = mContext.getContentResolver().delete(UCContentProvider.CONTENT_URI_MESSAGES, where, params);
        Log.i(LOG_TAG, "deleteMessage deleted " + rowsDeleted + " rows.");
        return rowsDeleted;
    }

    /**
     * Loads the full message first because updateMessageState needs a Message, then changes only
     * its msg_state column. Note that this method takes the room id first, while getMessage takes
     * the message id first.
     */
    public void setMessageNotSent(String roomId, String messageId, String senderId, boolean isSms) {
        Message msg = getMessage(messageId, roomId, senderId);
        if (msg != null) {
            msg.setMessageState(isSms ? Message.MessageState.NOT_SENT_OUTGOING_SMS : Message.MessageState.NOT_SENT);
            updateMessageState(msg);
        } else {
            Log.e(LOG_TAG, "Cannot resolve message: " + messageId + " in room: " + roomId);
        }
    }

    /**
     * Returns null when any key part is null or nothing matches. If more than one row shares the
     * key, this is logged and the first converted row is returned.
     */
    public Message getMessage(String id, String room, String sender) {
        Message msg = null;
        if (id == null || room == null || sender == null) {
            return msg;
        }
        Cursor c = mContext.getContentResolver().query(UCContentProvider.CONTENT_URI_MESSAGES,
                null,
                WHERE_MSG_ROOM_SENDER_ID_IS,
                new String[]{id, room, sender},
                null);

        if (c != null) {
            if (c.getCount() == 0) {
                c.close();
            } else {
                if (c.getCount() > 1) {
                    Log.e(LOG_TAG, "getMessage returned " + c.getCount() + " messages for msgId:"
                            + id + " roomId:" + room + " senderId:" + sender);
                }
                List<Message> msgs = Message.fromCursor(c, false);
                c.close();
                if (msgs.size() >= 1) {
                    msg = msgs.get(0);
                }
            }
        }
        return msg;
    }


    /**
     * Shared writer for the attachment, upload state and message state updates. Only the columns
     * present in cv change, and the affected row count is returned rather than checked here.
     */
    private int updateMessage(Message m, ContentValues cv) throws IllegalArgumentException {
        // make sure required fields present
        if (m.getMessageId() == null || m.getSenderId() == null || m.getRoomId() == null) {
            throw new IllegalArgumentException("Cannot update message attachments as required fields are null.");
        }

        int rowsAffected = mContext.getContentResolver().update(UCContentProvider.CONTENT_URI_MESSAGES,
                cv,
                WHERE_MSG_ROOM_SENDER_ID_IS,
                new String[]{m.getMessageId(), m.getRoomId(), m.getSenderId()});
        return rowsAffected;
    }

    /**
     * Builds lightweight Message objects from five columns and keeps only those with at least one
     * attachment. A null room id or a room with no rows gives an empty list.
     */
    public List<Message> getAllAttachmentsForRoom(String roomId) {

        List<Message> result = new ArrayList<Message>();
        if (roomId == null) {
            return result;
        }

        Cursor cursor = mContext.getContentResolver().query(
                UCContentProvider.CONTENT_URI_MESSAGES,
                new String[]{
                        "uploaded_attachments_json", "msg_state",
                        "sent_ts",
                        "sender_id",
                        "msg_id"
                },
                "room_id=?",
                new String[]{roomId},
                null);

        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                int attachmentColIdx = cursor.getColumnIndexOrThrow("uploaded_attachments_json");
                int tsColIdx = cursor.getColumnIndexOrThrow("sent_ts");
                int msgIdColIdx = cursor.getColumnIndexOrThrow("msg_id");
                int senderColIdx = cursor.getColumnIndexOrThrow("sender_id");
                int msgStateColIdx = cursor.getColumnIndexOrThrow("msg_state");
                // values() is fetched once, outside the loop. Each stored ordinal indexes it, so
                // an ordinal outside the enum's range would throw ArrayIndexOutOfBoundsException.
                Message.MessageState[] states = Message.MessageState.values();
                while (cursor.moveToNext()) {
                    // Only the sender, room, attachments, timestamp, id and state are filled from
                    // the row. The empty body and "text/plain" mimetype are fixed values, not
                    // stored data.
                    Message msg = new Message(null, cursor.getString(senderColIdx), roomId, "", "text/plain", null);
                    try {
                        // Unparseable JSON is logged, and the message is then kept or dropped by
                        // the attachment length check below.
                        msg.setAttachmentsFromJson(cursor.getString(attachmentColIdx));
                    } catch (JSONException je) {
                        Log.e(LOG_TAG, "Unable to set attachments from json using: " + cursor.getString(attachmentColIdx));
                    }
                    msg.setSentTimestamp(cursor.getLong(tsColIdx));
                    msg.setMessageId(cursor.getString(msgIdColIdx));
                    msg.setMessageState(states[cursor.getInt(msgStateColIdx)]);
                    if (msg.getAttachments() != null && msg.getAttachments().length > 0) {
                        result.add(msg);
                    }
                }

                cursor.close();
            }
        }
        return result;
    }

    /**
     * @see com.zalralix.telephony.uc.glow.im.Message#getAttachmentJson()
     */
    public int updateMessageAttachments(Message m) throws IllegalArgumentException, JSONException {
        ContentValues cv = new ContentValues();
        cv.put("uploaded_attachments_json", m.getAttachmentJson().toString());
        String localRemoteAttachmentUris = m.getLocalRemoteAttachmentsAsJson();
        if (localRemoteAttachmentUris != null) {
            cv.put("local_remote_attachment_uris", localRemoteAttachmentUris);
        }

        int rowsAffected = updateMessage(m, cv);
        Log.i(LOG_TAG, "updateMessageAttachments() updated " + rowsAffected + " rows. Mappings: " + localRemoteAttachmentUris);
        if (rowsAffected == 0) {
            Log.w(LOG_TAG, "Updated 0 rows for this message: " + m);
        }
        return rowsAffected;
    }

    /**
     * A read-then-write under mAttachmentStateLock that merges partial uploads. For example,
     * stored CONTENT_UPLOADED plus a new THUMBNAIL_UPLOADED (or the reverse) is written as
     * CONTENT_AND_THUMBNAIL_UPLOADED. Once the combined state is stored it never changes here.
     * Anything other than exactly one matching row raises SQLiteException.
     */
    public int updateMessageUploadAttachmentState(Message msg, Message.AttachmentUploadState state) {

        synchronized (mAttachmentStateLock) {
            // query db to get current state.
            Cursor c = mContext.getContentResolver().query(UCContentProvider.CONTENT_URI_MESSAGES,
                    new String[]{"upload_attachment_state"},
                    WHERE_MSG_ROOM_SENDER_ID_IS,
                    new String[]{msg.getMessageId(), msg.getRoomId(), msg.getSenderId()},
                    null);
            if (c == null) {
                throw new SQLiteException("updateMessageUploadAttachmentState: Unable to query db.");
            }
            c.moveToFirst();
            if (c.getCount() != 1) {
                c.close();
                throw new SQLiteException("updateMessageUploadAttachmentState: Unexpected number of results returned."
                        + "  rows:" + c.getCount());
            }

            // The stored ordinal is mapped back to the enum before the cursor is closed.
            Message.AttachmentUploadState currentState = Message.AttachmentUploadState.values()[c
                    .getInt(c.getColumnIndex("upload_attachment_state"))
            ];
            c.close();
            // The combined state is final. The method reports 1, as if the row had been updated,
            // without writing anything.
            if (currentState == Message.AttachmentUploadState.CONTENT_AND_THUMBNAIL_UPLOADED) {
                Log.i(LOG_TAG, "Content and thumbnail already uploaded for this message. Not updating state.");
                return 1;
            }
            // Only these two crossing combinations merge. Any other new state, including
            // NOT_UPLOADED, overwrites the stored value as given.
            if (currentState == Message.AttachmentUploadState.CONTENT_UPLOADED && state == Message.AttachmentUploadState.THUMBNAIL_UPLOADED
                    || currentState == Message.AttachmentUploadState.THUMBNAIL_UPLOADED && state == Message.AttachmentUploadState.CONTENT_UPLOADED) {
                state = Message.AttachmentUploadState.CONTENT_AND_THUMBNAIL_UPLOADED;
            }

            ContentValues cv = new ContentValues();
            cv.put("upload_attachment_state", state.ordinal());
            int rowsAffected = updateMessage(msg, cv);
            Log.d(LOG_TAG, "updateMessageUploadAttachmentState() updated " + rowsAffected + " rows."
                    + " Current upload state:" + currentState
                    + " new state:" + state);
            return rowsAffected;
        }
    }

    /**
     * Only msg_state is written, so the body, attachments and upload state of the row are left
     * unchanged.
     */
    public int updateMessageState(Message m) {
        ContentValues cv = new ContentValues();
        cv.put("msg_state", m.getMessageState().ordinal());
        int rowsAffected = updateMessage(m, cv);
        Log.i(LOG_TAG, "updateMessageState() updated " + rowsAffected + " rows. New state: " + m.getMessageState().name());
        return rowsAffected;
    }

    /**
     * Always true for the user's own messages. Otherwise it reads the "d" ack row and returns true
     * only when its state is 1. A missing row or a null cursor gives false, and only the first
     * matching row is examined.
     */
    public boolean hasSentDeliveryReceiptFor(String senderId, String roomId, String msgId, String userId) {
        boolean sent = true;
        if (userId.equals(senderId)) {
            return sent;
        }
        Cursor c = mContext.getContentResolver().query(UCContentProvider.CONTENT_URI_MESSAGE_ACKS,
                new String[]{"msg_acks_read_state"},
                WHERE_MESSAGE_ACKS,
                new String[]{msgId, roomId, senderId, "d"},
                null);
        if (c != null && c.getCount() != 0) {
            c.moveToFirst();
            int state = c.getInt(c.getColumnIndexOrThrow("msg_acks_read_state"));
            sent = (state == 1);
            c.close();
            Log.d(LOG_TAG, "hasSentDeliveryReceiptFor() " + msgId + " " + sent);
        } else {
            Log.w(LOG_TAG, "hasSentDeliveryReceiptFor() " + msgId + " failed to lookup.");
            sent = false;
            if (c != null) {
                c.close();
            }
        }
        return sent;
    }

    /**
     * Unlike the delivery check, only READ_AND_SENT counts as sent; READ_NOT_SENT and UNREAD both
     * give false.
     */
    public boolean hasSentReadReceiptFor(String senderId, String roomId, String msgId, String userId) {
        boolean sent = true;
        if (userId.equals(senderId)) {
            return sent;
        }
        Cursor c = mContext.getContentResolver().query(UCContentProvider.CONTENT_URI_MESSAGE_ACKS,
                new String[]{"msg_acks_read_state"},
                WHERE_MESSAGE_ACKS,
                new String[]{msgId, roomId, senderId, "r"},
                null);
        if (c != null && c.getCount() != 0) {
            c.moveToFirst();
            int state = c.getInt(c.getColumnIndexOrThrow("msg_acks_read_state"));
            sent = (state == Message.ReadReceiptState.READ_AND_SENT.ordinal());
            c.close();
            Log.d(LOG_TAG, "hasSentReadReceiptFor() " + msgId + " " + sent);
        } else {
            Log.w(LOG_TAG, "hasSentReadReceiptFor() " + msgId + " failed to lookup.");
            sent = false;
            if (c != null) {
                c.close();
            }
        }
        return sent;
    }

    /**
     * Delivery acks use 1 for sent and 0 for not sent, the same values bulkInsert and
     * hasSentDeliveryReceiptFor use.
     */
    public void setSentDeliveryReceipt(String messageId, String roomId, String senderId, boolean sent) {
        setSentReceipt(messageId, roomId, senderId, "d", sent ? 1 : 0);
    }

    /**
     * Read acks store the ReadReceiptState ordinal, which hasSentReadReceiptFor and
     * getPendingMessagesNeedingReceipts compare against.
     */
    public void setReadReceiptState(String messageId, String roomId, String senderId, Message.ReadReceiptState state) {
        setSentReceipt(messageId, roomId, senderId, "r", state.ordinal());
    }

    /**
     * Writes the whole ack row with insert, both when the ack is first recorded and when its state
     * changes later, for example when storeReadReceipt moves it to READ_AND_SENT. A failed insert
     * is only logged.
     */
    public void setSentReceipt(String messageId, String roomId, String senderId, String ackType, int ackState) {
        ContentValues cv = new ContentValues();
        cv.put("msg_acks_msg_id", messageId);
        cv.put("msg_acks_room_id", roomId);
        cv.put("msg_acks_sender_id", senderId);
        cv.put("msg_acks_ack_type", ackType);
        cv.put("msg_acks_read_state", ackState);

        Uri acksUri = mContext.getContentResolver().insert(UCContentProvider.CONTENT_URI_MESSAGE_ACKS, cv);
        if (acksUri == null) {
            Log.e(LOG_TAG, "Failed to store that we have sent " + ackState + " receipt for " + messageId + " in " + roomId);
        }
    }

    /**
     * The selection starts as "1", which is always true, so the receipt condition can be appended
     * with AND whether or not a room filter was added. With a null room id the arguments are {"d",
     * "0", "r", READ_NOT_SENT}. The caller owns the returned cursor, which may be null.
     */
    public Cursor getPendingMessagesNeedingReceipts(String roomId) {
        String where = "1";
        ArrayList<String> whereArgs = new ArrayList<String>();
        if (!TextUtils.isEmpty(roomId)) {
            where = "msg_acks_room_id=?";
            whereArgs.add(roomId);
        }
        where += " AND ( " +
                "(msg_acks_ack_type=? AND msg_acks_read_state=?)" +
                " OR " +
                "(msg_acks_ack_type=? AND msg_acks_read_state=?)" +
                " )";
        whereArgs.add("d");
        whereArgs.add(String.valueOf(0));
        whereArgs.add("r");
        whereArgs.add(String.valueOf(Message.ReadReceiptState.READ_NOT_SENT.ordinal()));

        Cursor cursor = mContext.getContentResolver().query(
                UCContentProvider.CONTENT_URI_MESSAGE_ACKS,
                null,
                where,
                whereArgs.toArray(new String[]{}),
                null
        );

        return cursor;
    }

    /**
     * When the receipt came from this user, the ack is first marked as sent so it is no longer
     * pending. The feedback row is then recorded.
     */
    public void storeDeliveryReceipt(String msgId, String roomId, String senderId, String ackSenderId, String userId, Long ts, boolean fromSelf)
            throws IllegalArgumentException, SQLiteException {
        if (fromSelf) {
            setSentDeliveryReceipt(msgId, roomId, senderId, true);
        }
        storeReceipt(msgId, roomId, senderId, ackSenderId, userId, ts, "d");
    }

    /**
     * Same flow as storeDeliveryReceipt, with the ack set to READ_AND_SENT and the feedback type
     * "r".
     */
    public void storeReadReceipt(String msgId, String roomId, String senderId, String ackSenderId, String userId, Long ts, boolean fromSelf)
            throws IllegalArgumentException, SQLiteException {
        if (fromSelf) {
            setReadReceiptState(msgId, roomId, senderId, Message.ReadReceiptState.READ_AND_SENT);
        }
        storeReceipt(msgId, roomId, senderId, ackSenderId, userId, ts, "r");
    }

    /**
     * Writes one feedback row per receipt. A SQLiteException from the insert is logged and not
     * passed to the caller.
     */
    private void storeReceipt(String msgId, String roomId, String senderId, String ackSenderId, String userId, Long ts, String type) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("feedback_msg_id", msgId);
            cv.put("feedback_room_id", roomId);
            cv.put("feedback_sender_id", senderId);
            cv.put("feedback_acker_sender_id", ackSenderId);
            cv.put("feedback_sent_ts", ts);
            cv.put("feedback_type", type);
            // The same key and value go with room member metadata rows in
            // updateRoomMemberMetadata, while insertRoom passes 2.
            cv.put("content-value-key-conflict-res", 5);
            mContext.getContentResolver().insert(UCContentProvider.CONTENT_URI_FEEDBACK, cv);
        } catch (SQLiteException se) {
            Log.e(LOG_TAG, "Cannot store receipt: " + se);
        }
    }

    /**
     * Records who is typing as a JSON object in the room's "typing" column, mapping the typing
     * argument to the timestamp. A SQLiteException is logged, but a JSON parse error from the
     * helper still reaches the caller.
     */
    public void storeTypingNotification(String roomId, String typing, String userId, String msisdn, Long ts)
            throws IllegalArgumentException, SQLiteException {
        try {
            storeReceipt(typing, ts, UCContentProvider.CONTENT_URI_ROOMS,
                    "typing", "room_id=?", new String[]{roomId});
        } catch (SQLiteException sql) {
            Log.w(LOG_TAG, "Couldn't insert typing notification into room " + roomId + " because " + sql);
        }
    }

    /**
     * Reads one JSON column, sets person to ts in it and writes it back, synchronized on this
     * store. Zero rows returns false, more than one row or zero updated rows throws
     * SQLiteException, and bad JSON throws IllegalArgumentException. For example, {"a":100} with
     * person "b" and ts 200 becomes {"a":100,"b":200}, and the same person again just overwrites
     * the timestamp.
     */
    private synchronized boolean storeReceipt(String person, Long ts, Uri uri, String col, String where, String[] whereArgs)
            throws SQLiteException {
        Cursor c = mContext.getContentResolver().query(uri, new String[] {col}, where, whereArgs, null);
        if (c == null) {
            throw new SQLiteException("storeReciept: Unable to query db for message receipt storage.");
        }

        // moveToFirst comes before the count checks; with an empty cursor it simply returns false,
        // and the count check then returns.
        c.moveToFirst();
        if (c.getCount() > 1) {
            c.close();
            throw new SQLiteException("storeReciept: Unexpected number of results returned for params: " + Arrays.toString(whereArgs)
                    + "   rows:" + c.getCount());
        }

        // 0 => no row to update, 1 => update it
        if (c.getCount() == 0) {
            c.close();
            return false;
        }

        String json = c.getString(0);
        c.close();

        JSONObject ta;
        try {
            // updateRoom and insertRoom reset this column to "{}", and a null column is treated as
            // the same empty object.
            ta = new JSONObject(json == null ? "{}" : json); // can be null if nothing is set yet
            ta.put(person, ts);
        } catch (JSONException je) {
            throw new IllegalArgumentException("Unable to update list (not json): " + json + " >>> " + je);
        }

        ContentValues cv = new ContentValues();
        cv.put(col, ta.toString());
        // The update reuses the query's selection, so it targets the row that was just read.
        int updated = mContext.getContentResolver().update(uri, cv, where, whereArgs);

        Log.d(LOG_TAG, "Updated " + col + ": " + ta.toString() + " (updated " + updated + " rows.)");
        if (updated == 0) {
            throw new SQLiteException("No rows affected for storage of reciept");
        }

        return true;
    }

    /**
     * Sets sms_id on every room whose one-to-one ucid matches; when nothing matches, nothing is
     * logged.
     */
    public void updateMsisdnForRoom(String ucid, String sms) {
        ContentValues cv = new ContentValues();
        cv.put("sms_id", sms);
        int updated = mContext.getContentResolver().update(UCContentProvider.CONTENT_URI_ROOMS, cv,
                "one_to_one_room_ucid=?", new String[]{ucid});
        if (updated > 0) {
            Log.i(LOG_TAG, "Updated mapping " + ucid + "->" + sms + " (" + updated + " rows)");
        }
    }

    public void markSummaryAsRead(String messageId, String roomId, String senderId) {
        // Summaries store the global id of their latest message in unique_id, which updateSummary
        // writes. A receipt for an older message therefore matches no summary and changes nothing.
        String guid = Message.getGlobalMessageId(messageId, senderId, roomId);

        // marks every chat summary whose latest message is this one as read
        Cursor c = mContext.getContentResolver().query(
                UCContentProvider.CONTENT_URI_CHAT_SUMMARY,
                new String[]{"room_id"},
                "unique_id=?",
                new String[]{guid},
                null);

        if (c != null) {
            try {
                int idxRoom = c.getColumnIndexOrThrow("room_id");
                while (c.moveToNext()) {
                    String foundRoomId = c.getString(idxRoom);
                    Log.d(LOG_TAG, "Marking summary as read (got read receipt) : " + foundRoomId);
                    // Each matching room is cleared through the room-level overload below, which
                    // updates every summary row for that room.
                    this.markSummaryAsRead(foundRoomId);
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Marks the room's summary as seen and resets its unread counter to 0.
     */
    public void markSummaryAsRead(String roomId) {
        ContentValues cv = new ContentValues();
        cv.put("viewed", 1);
        cv.put("new_count", 0);
        int rowsUpdated = mContext.getContentResolver().update(
                UCContentProvider.CONTENT_URI_CHAT_SUMMARY,
                cv,
                "room_id=?",
                new String[]{roomId});
        Log.d(LOG_TAG, "markSummaryAsRead for " + roomId + " (updated " + rowsUpdated + " rows)");
    }

    /**
     * Inserts a summary only when the room has none. It returns false if one exists and true after
     * the insert, whose result is not checked. With alwaysShow the display text is a single space
     * rather than null, so updateSummary(Message, boolean) later applies its timestamp check to
     * it; a row left with null text is overwritten by the next message whatever its timestamp.
     */
    public boolean createSummary(String roomId, boolean alwaysShow, long ts, boolean viewed)
            throws SQLiteException {
        Cursor cursor = mContext.getContentResolver().query(
                UCContentProvider.CONTENT_URI_CHAT_SUMMARY,
                new String[]{"chat_summary.room_id"},
                "chat_summary.room_id=?",
                new String[]{roomId},
                null);
        boolean exists = false;
        if (cursor != null) {
            exists = cursor.getCount() > 0;
            cursor.close();
        }
        if (exists) {
            Log.d(LOG_TAG, "Not creating summary for room " + roomId + " as we already have one.");
            return false;
        } else {
            ContentValues cv = new ContentValues();
            Log.d(LOG_TAG, "Create summary for " + roomId + " seen:" + viewed + " showByDefault:" + alwaysShow);
            cv.put("viewed", viewed ? 1 : 0);
            cv.put("room_id", roomId);
            cv.put("summary_ts", ts);
            if (alwaysShow) {
                cv.put("summary_display_text", " ");
            }
            mContext.getContentResolver().insert(UCContentProvider.CONTENT_URI_CHAT_SUMMARY, cv);
        }
        return true;
    }

    /**
     * Changes only the display text and reports zero matched rows as a warning.
     */
    public void setSummaryDisplayText(String roomId, String text) {
        ContentValues cv = new ContentValues();
        cv.put("summary_display_text", text);
        int rowsAffected = mContext.getContentResolver().update(UCContentProvider.CONTENT_URI_CHAT_SUMMARY,
                cv,
                "chat_summary.room_id=?",
                new String[]{roomId});
        if (rowsAffected == 0) {
            Log.w(LOG_TAG, "Updated 0 rows when updating a chat summary title for room " + roomId);
        } else {
            Log.d(LOG_TAG, "Updated " + rowsAffected + " rows for chat summary title on room " + roomId);
        }
    }

    /**
     * A newCount of -1 means leave new_count as stored; reprocessSummary relies on this. The
     * viewed flag, timestamp, text and unique_id are always overwritten.
     */
    public void updateSummary(String roomId, String messageGuid, String body, long ts, int newCount, boolean viewed) {
        ContentValues cv = new ContentValues();
        cv.put("viewed", viewed ? 1 : 0);
        if (newCount != -1) {
            cv.put("new_count", newCount);
        }
        cv.put("summary_ts", ts);
        cv.put("summary_display_text", body);
        cv.put("unique_id", messageGuid);
        int rowUpdated = mContext.getContentResolver().update(UCContentProvider.CONTENT_URI_CHAT_SUMMARY,
                cv,
                "chat_summary.room_id=?",
                new String[]{roomId});

        if (rowUpdated == 0) {
            Log.w(LOG_TAG, "Updated 0 rows when updating a chat summary for room " + roomId);
        } else {
            Log.d(LOG_TAG, "Updated " + rowUpdated + " rows for chat summary on room " + roomId);
        }
    }

    /**
     * Rebuilds a room's summary from its newest remaining message while keeping the stored viewed
     * flag and unread count. Without a summary row it returns at once. If no messages remain, the
     * display text becomes the empty string, not null.
     */
    public void reprocessSummary(String roomId) {
        synchronized (mSummaryLock) {

            Cursor cursor = mContext.getContentResolver().query(
                    UCContentProvider.CONTENT_URI_CHAT_SUMMARY,
                    new String[]{"viewed"},
                    "room_id=?",
                    new String[]{roomId},
                    null);
            boolean viewed;
            try {
                if (cursor.getCount() == 0) {
                    return;
                }
                cursor.moveToFirst();
                int idxViewed = cursor.getColumnIndexOrThrow("viewed");
                viewed = cursor.getInt(idxViewed) == 1;
            } finally {
                cursor.close();
            }

            // latest message in the room
            Cursor lastMsg = mContext.getContentResolver().query(
                    UCContentProvider.CONTENT_URI_MESSAGES,
                    null,
                    "room_id=?",
                    new String[]{roomId},
                    "sent_ts desc limit 1"
            );
            List<Message> summaryList = Message.fromCursor(lastMsg, false);
            if (summaryList.size() > 0) {
                Message m = summaryList.get(0);
                String body = m.getHumanReadableBody(mContext);
                // Previews are cut to at most 30 characters; a 45-character body keeps its first
                // 30.
                body = body.length() > 30 ? body.substring(0, 30) : body;
                updateSummary(roomId, m.getGlobalId(), body, m.getSentTimestamp().getTime(), -1, viewed);
            } else {
                setSummaryDisplayText(roomId, "");
            }
            lastMsg.close();
        }
    }

    /**
     * Folds one message into its room's summary under mSummaryLock, updating an existing row or
     * inserting a new one.
     */
    public void updateSummary(Message msg, boolean viewed) throws SQLiteException {
        synchronized (mSummaryLock) {
            // query chat summary to see if there is an existing entry
            Cursor c = mContext.getContentResolver().query(
                    UCContentProvider.CONTENT_URI_CHAT_SUMMARY,
                    null,
                    "chat_summary.room_id=?",
                    new String[]{msg.getRoomId()},
                    null);
            if (c == null) {
                throw new SQLiteException("updateSummary: Null cursor returned.");
            }

            if (c.getCount() > 1) {
            }

            String body = msg.getHumanReadableBody(mContext);
            // The body is truncated before the branch so both the update and the insert store the
            // same 30-character preview.
            body = body.length() > 30 ? body.substring(0, 30) : body;

            // update
            if (c.getCount() >= 1) {
                c.moveToFirst();
                long currentTs = c.getLong(c.getColumnIndexOrThrow("summary_ts"));
                String summaryDisplayText = c.getString(c.getColumnIndexOrThrow("summary_display_text"));
                // A non-null result from getNumberFromSmsRoom exempts the room from the staleness
                // check below, so its summary is rewritten even by an older message.
                boolean showSummaryAnyway = GlowPathUtils.getNumberFromSmsRoom(msg.getRoomId()) != null;

                // The message is skipped when the stored summary is at least as new, already has
                // display text and the room is not exempt. Example: stored ts 2000 and message ts
                // 1500 with text present means no change.
                if (currentTs >= msg.getSentTimestamp().getTime() && summaryDisplayText != null && !showSummaryAnyway) {
                    Log.d(LOG_TAG, "Not updating chat summary for " + msg + " because stored " +
                            "summary TS (" + currentTs + ") >= this message TS (" + msg.getSentTimestamp().getTime() + ")");
                    c.close();
                    return;
                }
                Log.d(LOG_TAG, "Updating chat summary for " + msg + " SEEN:" + viewed);
                int newCount = c.getInt(c.getColumnIndexOrThrow("new_count"));
                // Only incoming messages the user has not seen add to the counter. For example,
                // stored 2 with an unseen INCOMING message becomes 3, while outgoing messages or
                // viewed=true keep 2.
                if ((msg.getMessageState() == Message.MessageState.INCOMING || msg.getMessageState() == Message.MessageState.SHOULD_SEND_INCOMING)
                        && !viewed) {
                    newCount = 1 + newCount;
                }

                updateSummary(msg.getRoomId(), msg.getGlobalId(), body, msg.getSentTimestamp().getTime(), newCount, viewed);
            } else { // insert
                Log.d(LOG_TAG, "Inserting new summary body:" + msg.getBody() + " room:" + msg.getRoomId() + " seen:" + viewed);
                ContentValues cv = new ContentValues();
                // A new summary starts at 1 unread when the message is unseen and at 0 otherwise.
                cv.put("new_count", viewed ? 0 : 1);
                cv.put("viewed", viewed ? 1 : 0);
                cv.put("summary_display_text", body);
                cv.put("room_id", msg.getRoomId());
                cv.put("summary_ts", msg.getSentTimestamp().getTime());
                cv.put("unique_id", msg.getGlobalId());
                mContext.getContentResolver().insert(UCContentProvider.CONTENT_URI_CHAT_SUMMARY, cv);
                Log.d(LOG_TAG, "Inserted a new row for chat summary on room " + msg.getRoomId());
            }
            c.close();
        }
    }

    /**
     * Returns the messages in any of the four states that still need sending. A null cursor or no
     * matches gives an empty list.
     */
    public List<Message> getPendingMessages() {
        Cursor c = mContext.getContentResolver().query(UCContentProvider.CONTENT_URI_MESSAGES,
                null,
                "msg_state=? OR msg_state=? OR msg_state=? OR msg_state=?",
                new String[]{
                        String.valueOf(Message.MessageState.CREATED.ordinal()),
                        String.valueOf(Message.MessageState.SHOULD_SEND.ordinal()),
                        String.valueOf(Message.MessageState.SHOULD_SEND_INCOMING.ordinal()),
                        String.valueOf(Message.MessageState.SHOULD_SEND_OUTGOING_SMS.ordinal()),
                },
                null);
        List<Message> result = new ArrayList<Message>();
        if (c == null) {
            Log.w(LOG_TAG, "getPendingMessages returned a null cursor..");
        } else if (c == null || (c != null && c.getCount() == 0)) {
            c.close();
        } else {
            result = Message.fromCursor(c, false);
            c.close();
        }
        return result;
    }


    /**
     * Selects messages whose thumbnail is recorded but whose content is not. A message that has
     * both was merged into CONTENT_AND_THUMBNAIL_UPLOADED by updateMessageUploadAttachmentState
     * and is not returned.
     */
    public List<Message> getPendingUploadContent() {
        Cursor c = mContext.getContentResolver().query(UCContentProvider.CONTENT_URI_MESSAGES,
                null,
                "upload_attachment_state=?",
                new String[]{
                        String.valueOf(Message.AttachmentUploadState.THUMBNAIL_UPLOADED.ordinal())
                },
                null);
        List<Message> result = new ArrayList<Message>();
        if (c == null) {
            Log.w(LOG_TAG, "getPendingUploadContent returned a null cursor..");
        } else if (c == null || (c != null && c.getCount() == 0)) {
            c.close();
        } else {
            result = Message.fromCursor(c, false);
            c.close();
        }
        return result;
    }

    /**
     * Read acks for the room still in UNREAD, the state bulkInsert gives when the room was not
     * being viewed. The caller closes the cursor.
     */
    public Cursor getUnreadMessages(String roomId) {
        Cursor c = mContext.getContentResolver().query(UCContentProvider.CONTENT_URI_MESSAGE_ACKS,
                null,
                "msg_acks_room_id=? AND msg_acks_ack_type=? AND msg_acks_read_state=?",
                new String[]{roomId, "r", String.valueOf(Message.ReadReceiptState.UNREAD.ordinal())},
                null);
        return c;
    }

    /**
     * Each path throws SQLiteException when the provider reports no row written.
     */
    public void insertOrUpdateRoom(com.zalralix.telephony.uc.glow.im.Room r, boolean update) {
        if (update) {
            updateRoom(r);
        } else {
            insertRoom(r);
        }
    }

    /**
     * Writes every room column except room_id and earliest_msg_ver. It also resets typing to "{}",
     * which drops any typing entries stored by storeTypingNotification.
     */
    public void updateRoom(com.zalralix.telephony.uc.glow.im.Room r) throws SQLiteException {
        Log.d(LOG_TAG, "updateRoom " + r);
        ContentValues cv = new ContentValues();
        cv.put("typing", "{}");
        cv.put("has_subscribed", r.isSubscribedToRoom() ? 1 : 0);
        cv.put("is_in_sync", r.isInSync() ? 1 : 0);
        cv.put("topic", r.getTopic());
        cv.put("priv_topic", r.getPrivateTopic());
        cv.put("topic_updated", r.isTopicRecent() ? 1 : 0);
        cv.put("leaving", r.getLeaveState().ordinal());
        cv.put("invite_text", r.getInviteText());
        cv.put("one_to_one_room_ucid", r.getOneToOneUcid());
        cv.put("sms_id", r.getSmsId());
        cv.put("notifications", r.getNotificationBitmask());
        cv.put("icon_url", r.getIconUrl());
        int rowsAffected = mContext.getContentResolver().update(UCContentProvider.CONTENT_URI_ROOMS,
                cv,
                "room_id=?",
                new String[]{r.getRoomId()});
        if (rowsAffected == 0) {
            throw new SQLiteException("Failed to update room: " + r);
        }
    }

    /**
     * Writes the same columns as updateRoom plus room_id and the conflict key. A null result Uri
     * becomes a SQLiteException.
     */
    public void insertRoom(com.zalralix.telephony.uc.glow.im.Room r) throws SQLiteException {
        Log.d(LOG_TAG, "insertRoom " + r);
        ContentValues cv = new ContentValues();
        cv.put("room_id", r.getRoomId());
        cv.put("typing", "{}");
        cv.put("has_subscribed", r.isSubscribedToRoom() ? 1 : 0);
        cv.put("is_in_sync", r.isInSync() ? 1 : 0);
        cv.put("topic", r.getTopic());
        cv.put("priv_topic", r.getPrivateTopic());
        cv.put("topic_updated", r.isTopicRecent() ? 1 : 0);
        cv.put("leaving", r.getLeaveState().ordinal());
        cv.put("invite_text", r.getInviteText());
        cv.put("one_to_one_room_ucid", r.getOneToOneUcid());
        cv.put("sms_id", r.getSmsId());
        cv.put("notifications", r.getNotificationBitmask());
        cv.put("icon_url", r.getIconUrl());
        cv.put("content-value-key-conflict-res", 2);
        Uri newRowUri = mContext.getContentResolver().insert(UCContentProvider.CONTENT_URI_ROOMS, cv);
        if (newRowUri == null) {
            throw new SQLiteException("Failed to insert room: " + r);
        }
    }

    /**
     * Writes members one at a time. A failure throws out of the loop and leaves the members
     * already written in place.
     */
    public void storeRoomMembers(String roomId, Collection<Room.RoomMember> members) {
        for (Room.RoomMember rm : members) {
            updateRoomMemberMetadata(roomId, rm.getUcid(), rm.getMembership(), rm.getName(), rm.hasBeenNotified());
        }
    }

    /**
     * Returns null when the user has no metadata row in the room. Otherwise the first row's
     * ordinal is mapped to Membership.
     */
    public Room.RoomMember.Membership getMembershipState(String roomId, String userId) {
        Room.RoomMember.Membership state = null;
        Cursor c = mContext.getContentResolver().query(
                UCContentProvider.CONTENT_URI_ROOM_METADATA,
                new String[]{"membership"},
                "room_id=? AND ucid=?",
                new String[]{roomId, userId},
                null
        );
        try {
            if (c.getCount() > 0) {
                c.moveToFirst();
                int colIdx = c.getColumnIndexOrThrow("membership");
                int ordinal = c.getInt(colIdx);
                state = Room.RoomMember.Membership.values()[ordinal];
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return state;
    }

    /**
     * Stored as 1 or 0 by updateRoomMemberMetadata; a missing row reads as false.
     */
    public boolean getHasBeenNotifiedState(String roomId, String userId) {
        Cursor c = mContext.getContentResolver().query(
                UCContentProvider.CONTENT_URI_ROOM_METADATA,
                new String[]{"notified"},
                "room_id=? AND ucid=?",
                new String[]{roomId, userId},
                null
        );
        try {
            if (c.getCount() > 0) {
                c.moveToFirst();
                int colIdx = c.getColumnIndexOrThrow("notified");
                int ordinal = c.getInt(colIdx);
                return ordinal == 1;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Collects the room ids first and closes the cursor before reprocessing, so the metadata
     * cursor is not held open while each reprocessSummary runs its own queries and updates under
     * the summary lock.
     */
    public void reprocessChatSummariesForUser(String ucid) {

        Cursor c = mContext.getContentResolver().query(
                UCContentProvider.CONTENT_URI_ROOM_METADATA,
                new String[]{"room_id"},
                "ucid=?",
                new String[]{ucid},
                null
        );

        ArrayList<String> roomsToUpdate = new ArrayList<String>();
        try {
            if (c.getCount() > 0) {
                c.moveToFirst();
                int idxRoomIds = c.getColumnIndexOrThrow("room_id");
                while (!c.isAfterLast()) {
                    String roomId = c.getString(idxRoomIds);
                    roomsToUpdate.add(roomId);
                    c.moveToNext();
                }
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

        for (String roomId : roomsToUpdate) {
            reprocessSummary(roomId);
        }
    }

    public Uri updateRoomMemberMetadata(String roomId, String ucid, Room.RoomMember.Membership state, String userName, boolean notified)
            throws SQLiteException {
        Log.d(LOG_TAG, "updateRoomMemberMetadata " + roomId + "  " + ucid + "  " + state.name());
        // Every field forms part of the stored row, so any null aborts the write with a
        // SQLiteException.
        if (roomId == null || ucid == null || state == null || userName == null) {
            throw new SQLiteException("Cannot update room member metadata with null data.");
        }
        ContentValues cv = new ContentValues();
        cv.put("room_id", roomId);
        cv.put("ucid", ucid);
        cv.put("member_name", userName);
        cv.put("membership", state.ordinal());
        cv.put("notified", notified ? 1 : 0);
        cv.put("content-value-key-conflict-res", 5);
        Uri newRowUri = mContext.getContentResolver().insert(UCContentProvider.CONTENT_URI_ROOM_METADATA, cv);
        if (newRowUri == null) {
            throw new SQLiteException("Unable to add room member metadata to db.");
        }
        return newRowUri;
    }

    /**
     * Builds one Room per matching row, then runs a second query per room to load its members; N
     * rooms cost N+1 queries. Members are only set when rows exist. A null or empty result gives
     * an empty list.
     */
    public List<Room> getRooms(String userId, String where, String[] whereArgs) {
        ArrayList<Room> rooms = new ArrayList<Room>();

        Cursor cursor = mContext.getContentResolver().query(
                UCContentProvider.CONTENT_URI_ROOMS,
                null,
                where,
                whereArgs,
                null
        );
        try {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();

                int idxRoomId = cursor.getColumnIndexOrThrow("room_id");
                int idxRoomUcid = cursor.getColumnIndexOrThrow("one_to_one_room_ucid");
                int idxSmsId = cursor.getColumnIndexOrThrow("sms_id");
                int idxHasSubbd = cursor.getColumnIndexOrThrow("has_subscribed");
                int idxInSync = cursor.getColumnIndexOrThrow("is_in_sync");
                int idxTopic = cursor.getColumnIndexOrThrow("topic");
                int idxPrivTopic = cursor.getColumnIndexOrThrow("priv_topic");
                int idxTopicUpdated = cursor.getColumnIndexOrThrow("topic_updated");
                int idxLeaving = cursor.getColumnIndexOrThrow("leaving");
                int idxInviteText = cursor.getColumnIndexOrThrow("invite_text");
                int idxNotifyFlags = cursor.getColumnIndexOrThrow("notifications");
                int idxMinExistingMsgVer = cursor.getColumnIndexOrThrow("earliest_msg_ver");
                int idxIconUrl = cursor.getColumnIndexOrThrow("icon_url");
                // The LeaveState values array is fetched once before the loop and each stored
                // ordinal indexes it.
                com.zalralix.telephony.uc.glow.im.Room.LeaveState[] states = com.zalralix.telephony.uc.glow.im.Room.LeaveState.values();

                while (!cursor.isAfterLast()) {
                    Room room = new com.zalralix.telephony.uc.glow.im.Room(cursor.getString(idxRoomId), userId);
                    room.setSubscribedToRoom(cursor.getInt(idxHasSubbd) == 1 ? true : false);
                    room.setInSync(cursor.getInt(idxInSync) == 1 ? true : false);
                    room.setTopic(cursor.getString(idxTopic));
                    room.setPrivateTopic(cursor.getString(idxPrivTopic));
                    room.setLeaveState(states[cursor.getInt(idxLeaving)]);
                    room.setInvitationText(cursor.getString(idxInviteText));
                    room.setEarliestVersion(cursor.getString(idxMinExistingMsgVer));
                    room.setOneToOneUcid(cursor.getString(idxRoomUcid));
                    room.setSmsId(cursor.getString(idxSmsId));
                    room.setNotificationBitmask(cursor.getInt(idxNotifyFlags));
                    room.setIconUrl(cursor.getString(idxIconUrl));

                    room.setTopicRecent(cursor.getInt(idxTopicUpdated) == 1 ? true : false);

                    // update room members + states
                    Cursor roomMembers = mContext.getContentResolver().query(
                            UCContentProvider.CONTENT_URI_ROOM_MEMBERS,
                            null,
                            "room_id=?",
                            new String[]{room.getRoomId()},
                            null
                    );
                    if (roomMembers != null && roomMembers.getCount() > 0) {
                        room.setMembers(Room.RoomMember.fromCursor(roomMembers));
                    }
                    if (roomMembers != null) {
                        roomMembers.close();
                    }

                    rooms.add(room);

                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rooms;
    }

    /**
     * Returns null when userId is null or when the room id does not match exactly one row.
     */
    public Room getRoom(String roomId, String userId) {
        Room result = null;
        if (userId != null) {
            List<Room> room = getRooms(userId,
                    "room_id = ?",
                    new String[]{roomId}
            );
            if (room.size() == 1) {
                result = room.get(0);
            }
        }
        return result;
    }

    /**
     * Rewrites only the notification bitmask; zero affected rows is just logged.
     */
    public void storeRoomNotifications(Room r) {
        ContentValues cv = new ContentValues();
        cv.put("notifications", r.getNotificationBitmask());
        int rowsUpdated = mContext.getContentResolver().update(UCContentProvider.CONTENT_URI_ROOMS,
                cv,
                "room_id=?",
                new String[]{r.getRoomId()}
        );
        Log.d(LOG_TAG, "storeRoomNotifications updated " + rowsUpdated + " rows for room " + r.getRoomId()
                + " and bitmask " + r.getNotificationBitmask() + ".");
    }

    /**
     * Keys on room_id, unlike updateMsisdnForRoom, which keys on the one-to-one ucid. The update
     * result is not checked.
     */
    public void storeMsisdnId(String id, String sms) {
        Log.d(LOG_TAG, "storeMsisdnID " + id + " msisdn:" + sms);
        ContentValues cv = new ContentValues();
        cv.put("sms_id", sms);
        mContext.getContentResolver().update(
                UCContentProvider.CONTENT_URI_ROOMS,
                cv,
                "room_id=?",
                new String[]{id}
        );
    }

    /**
     * With a null ucid, only the room id is matched. The first row's sms_id is returned, or null
     * when no row matches.
     */
    public String getMsisdnFromOneToOneRoom(String roomId, String ucid) {
        Cursor c = null;
        String msisdn = null;
        if (ucid != null) {
            c = mContext.getContentResolver().query(
                    UCContentProvider.CONTENT_URI_ROOMS,
                    new String[]{"sms_id"},
                    "room_id=? and one_to_one_room_ucid=?",
                    new String[]{roomId, ucid},
                    null
            );
        } else {
            c = mContext.getContentResolver().query(
                    UCContentProvider.CONTENT_URI_ROOMS,
                    new String[]{"sms_id"},
                    "room_id=?",
                    new String[]{roomId},
                    null
            );
        }

        try {
            if (c != null && c.getCount() != 0) {
                c.moveToFirst();
                int idx = c.getColumnIndexOrThrow("sms_id");
                msisdn = c.getString(idx);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return msisdn;
    }

    public List<Room> getRoomsViaMsisdn(String userId, String msisdn) {
        // A null msisdn returns an empty list without querying, since "sms_id=?" cannot bind null.
        return msisdn == null ? new ArrayList<Room>() : getRooms(userId, "sms_id=?", new String[]{msisdn});
    }

    /**
     * A final leave stores LEFT and clears the sync and subscription flags in both the database
     * and the in-memory room. Otherwise REQUESTED_LEAVE is stored, which getRoomsWaitingToBeLeft
     * selects. The room object is changed only when a row was updated.
     */
    public void setLeavingRoom(Room r, boolean left) {

        String roomId = r.getRoomId();
        Log.d(LOG_TAG, "setLeavingRoom " + roomId + " " + left);
        ContentValues cv = new ContentValues();

        cv.put("leaving", left ? Room.LeaveState.LEFT.ordinal() : Room.LeaveState.REQUESTED_LEAVE.ordinal());
        if (left) {
            cv.put("is_in_sync", 0);
            cv.put("has_subscribed", 0);
        }

        int rowsAffected = mContext.getContentResolver().update(UCContentProvider.CONTENT_URI_ROOMS,
                cv,
                "room_id=?",
                new String[]{roomId});
        if (rowsAffected > 0) {
            if (left) {
                r.setInSync(false);
                r.setSubscribedToRoom(false);
            }
        } else {
            Log.e(LOG_TAG, "setLeavingRoom " + roomId + " affected 0 rows.");
        }
    }

    /**
     * True only when the stored has_subscribed flag is 1. A missing room reads as not joined.
     */
    public boolean isRoomJoined(String roomId, String userId) {
        boolean subscribed = false;
        Log.d(LOG_TAG, "isRoomSubscribed " + roomId);
        Cursor c = mContext.getContentResolver().query(
                UCContentProvider.CONTENT_URI_ROOMS,
                new String[]{"has_subscribed"},
                "room_id = ?",
                new String[]{roomId},
                null
        );

        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    subscribed = c.getInt(c.getColumnIndexOrThrow("has_subscribed")) == 1;
                }
            } finally {
                c.close();
            }
        }
        return subscribed;
    }

    /**
     * Deletes every summary row for the room; callers include removeMessagesInRoom.
     */
    public void removeChatSummaryEntry(String roomId) {
        int rowsDeleted = mContext.getContentResolver().delete(UCContentProvider.CONTENT_URI_CHAT_SUMMARY,
                "room_id=?",
                new String[]{roomId});
        Log.d(LOG_TAG, "removeChatSummaryEntry " + roomId + " deleted " + rowsDeleted + " from chat summary table");
    }

    /**
     * The comparison is strict: with a cutoff of 1000, a summary at 999 is removed and one at 1000
     * is kept. Returns whether anything was deleted.
     */
    public boolean removeChatSummaryEntryIfOlder(String roomId, long removeIfOlderThanDate) {
        int rowsDeleted = mContext.getContentResolver().delete(UCContentProvider.CONTENT_URI_CHAT_SUMMARY,
                "room_id=? and summary_ts < ?",
                new String[]{roomId, String.valueOf(removeIfOlderThanDate)});
        Log.d(LOG_TAG, "removeChatSummaryEntryIfOlder " + roomId + " deleted " + rowsDeleted + " from chat summary table");
        return rowsDeleted > 0;
    }

    /**
     * Rooms not yet in sync that are not invited, left or leaving. An empty result is closed and
     * returned as null, so callers only need a null check; a non-null cursor is theirs to close.
     */
    public Cursor getIncompleteJoinedRooms() {
        Cursor c = mContext.getContentResolver().query(
                UCContentProvider.CONTENT_URI_ROOMS,
                new String[]{"room_id"},
                "is_in_sync=? AND "
                        + "leaving != ? AND "
                        + "leaving != ? AND "
                        + "leaving != ?",
                new String[]{
                        String.valueOf(0),
                        String.valueOf(Room.LeaveState.INVITED_TO_ROOM.ordinal()),
                        String.valueOf(Room.LeaveState.LEFT.ordinal()),
                        String.valueOf(Room.LeaveState.REQUESTED_LEAVE.ordinal())
                },
                null
        );

        if (c != null && c.getCount() == 0) {
            c.close();
            c = null;
        }
        return c;
    }

    /**
     * Rewrites the icon URL and logs the affected row count without treating zero as an error.
     */
    public void storeRoomIcon(String roomId, String iconUrl) {
        ContentValues cv = new ContentValues();
        cv.put("icon_url", iconUrl);
        int affectedRows = mContext.getContentResolver().update(UCContentProvider.CONTENT_URI_ROOMS,
                cv,
                "room_id=?",
                new String[]{roomId}
        );
        Log.d(LOG_TAG, "storeRoomIcon " + iconUrl + " affected " + affectedRows + " rows.");
    }

    /**
     * A null topic leaves the stored topic unchanged but still sets topic_updated. With hasPut
     * false and a topic present, the room shows up in getPendingTopics.
     */
    public void storeRoomTopic(String roomId, String newTopic, boolean hasPut) {
        ContentValues cv = new ContentValues();
        if (newTopic != null) {
            cv.put("topic", newTopic);
        }
        cv.put("topic_updated", hasPut ? 1 : 0);
        int affectedRows = mContext.getContentResolver().update(UCContentProvider.CONTENT_URI_ROOMS,
                cv,
                "room_id=?",
                new String[]{roomId}
        );
        if (affectedRows == 0) {
            Log.e(LOG_TAG, "storeRoomTopic " + newTopic + " affected 0 rows.");
        }
    }

    /**
     * Rooms that have a topic not yet marked as updated, as left by storeRoomTopic with hasPut
     * false.
     */
    public List<Room> getPendingTopics(String userId) {
        return getRooms(userId,
                "topic_updated = ? AND topic IS NOT NULL",
                new String[]{String.valueOf(0)}
        );
    }

    public List<Room> getRoomsWaitingToBeLeft(String userId) {
        return getRooms(userId,
                "leaving = ?",
                new String[]{String.valueOf(Room.LeaveState.REQUESTED_LEAVE.ordinal())}
        );
    }

    /**
     * Deletes all messages in the room and then its summary, whether or not any messages were
     * deleted.
     */
    public void removeMessagesInRoom(String roomId) {
        int rowsDelted = mContext.getContentResolver().delete(
                UCContentProvider.CONTENT_URI_MESSAGES,
                "room_id=?",
                new String[]{roomId}
        );
        Log.i(LOG_TAG, "removeMessagesInRoom deleted " + rowsDelted + " rows for messages in room " + roomId);
        // remove chat summary
        removeChatSummaryEntry(roomId);
    }

    /**
     * Deletes messages sent at or before the timestamp, then removes the summary only when no
     * messages remain. For example, deleting up to 500 in a room with messages at 400 and 600
     * keeps the summary.
     */
    public void removeMessagesInRoom(String roomId, long timestamp) {
        int rowsDelted = mContext.getContentResolver().delete(
                UCContentProvider.CONTENT_URI_MESSAGES,
                "room_id=? AND sent_ts <= ?",
                new String[]{roomId, String.valueOf(timestamp)}
        );
        Log.i(LOG_TAG, "removeMessagesInRoom deleted " + rowsDelted + " rows for messages in room " + roomId + " and ts " + timestamp);


        Cursor c = mContext.getContentResolver().query(
                UCContentProvider.CONTENT_URI_MESSAGES,
                new String[]{"_id"},
                "room_id=?",
                new String[]{roomId},
                null
        );

        if (c != null) {
            if (c.getCount() == 0) {
                // remove the chat summary
                rowsDelted = mContext.getContentResolver().delete(
                        UCContentProvider.CONTENT_URI_CHAT_SUMMARY,
                        "room_id=?",
                        new String[]{roomId});
                Log.i(LOG_TAG, "removeMessagesInRoom deleted " + rowsDelted + " rows for chat summary for room " + roomId);
            }
            c.close();
        }
    }

    /**
     * Stores the version string on the room row; getRooms reads it back into
     * Room.setEarliestVersion.
     */
    public void setEarliestMessageVersion(String roomId, String version) {
        Log.d(LOG_TAG, "setEarliestMessageVersion " + roomId + " to " + version);
        ContentValues cv = new ContentValues();
        cv.put("earliest_msg_ver", version);
        int rowsAffected = mContext.getContentResolver().update(UCContentProvider.CONTENT_URI_ROOMS,
                cv,
                "room_id=?",
                new String[]{roomId});
        if (rowsAffected == 0) {
            Log.e(LOG_TAG, "setEarliestMessageVersion " + roomId + " to " + version + " affected 0 rows");
        }
    }

    /**
     * Returns the stored version only when exactly one room row matches, otherwise null.
     */
    public String getEarliestMessageVersion(String roomId) {
        Log.d(LOG_TAG, "getEarliestMessageVersion " + roomId);
        String matchingVersion = null;

        Cursor c = mContext.getContentResolver().query(UCContentProvider.CONTENT_URI_ROOMS,
                new String[]{"earliest_msg_ver"},
                "room_id=?",
                new String[]{roomId},
                null);

        if (c == null) {
            Log.e(LOG_TAG, "Null cursor returned for " + roomId);
        } else if (c.getCount() == 0) {
            Log.e(LOG_TAG, "No room ID " + roomId + " exists.");
            c.close();
        } else if (c.getCount() == 1) {
            c.moveToFirst();
            int versionColIdx = c.getColumnIndexOrThrow("earliest_msg_ver");
            matchingVersion = c.getString(versionColIdx);
            c.close();
        }

        return matchingVersion;
    }

    /**
     * Builds a private topic from the room's member names. Self chats get the fixed topic
     * "Myself", SMS rooms are left unchanged. Otherwise up to five members are looked up in the
     * phones table, and each is shown by full name or, failing that, by sender address, followed
     * by the member count.
     */
    public void calculateRoomPrivateTopic(String roomId, String userId) {
        if (GlowPathUtils.isSelfChat(roomId)) {
            updatePrivateTopic(roomId, "Myself");
            return;
        }

        if (GlowPathUtils.isSmsRoom(roomId, userId)) {
            return;
        }

        // Steps:
        // Generate a topic by looking at what users are in the room.
        // Look up each user in the phones table to get their name.
        // If a name does not exist for a given UCID, use the member name (sender address) instead.

        Cursor c = mContext.getContentResolver().query(
                UCContentProvider.CONTENT_URI_ROOM_METADATA,
                new String[]{"ucid", "member_name"},
                "room_id=?",
                new String[]{roomId},
                null
        );
        if (c == null) {
            throw new SQLiteException("updateRoomPrivateTopic cannot query UCIDs for room " + roomId);
        }

        // At most five member ucids are looked up. With eight members only the first five are
        // named, but the count below still shows seven.
        int maxUcidQueries = 5;
        if (c.getCount() < maxUcidQueries) {
            maxUcidQueries = c.getCount();
        }
        c.moveToFirst();
        // The count subtracts one for the current user, so a room of me, A, B and C gives 3.
        int totalUsersInRoom = c.getCount() - 1; // -1 since this includes us

        final int idxUcid = c.getColumnIndexOrThrow("ucid");
        final int idxSenderAddress = c.getColumnIndexOrThrow("member_name");
        String[] selectionArgs = new String[maxUcidQueries];
        StringBuilder strBuilderSelection = new StringBuilder();

        HashMap<String, String> usersInRoomSenderAddrs = new HashMap<String, String>(); // <UCID, senderAddress>
        int i = 0;
        while (!c.isAfterLast() && i < maxUcidQueries) {
            // get only a few at a time.
            strBuilderSelection.append("tel_ucid");
            strBuilderSelection.append("=?");

            String ucid = c.getString(idxUcid);
            String senderAddr = GlowPathUtils.decodeSenderAddress(c.getString(idxSenderAddress));
            selectionArgs[i] = ucid;
            i++;
            // " OR " goes between terms but not after the last, so three members give "tel_ucid=?
            // OR tel_ucid=? OR tel_ucid=?".
            if (i != maxUcidQueries) {
                strBuilderSelection.append(" OR ");
            }
            // The user's own ucid stays in the query arguments but is kept out of the map, so its
            // phone rows are filtered out again below.
            if (!ucid.equals(userId)) { // ignore us
                usersInRoomSenderAddrs.put(ucid, senderAddr);
            }
            c.moveToNext();
        }

        String whereClause = strBuilderSelection.toString();

        if (c != null) {
            c.close();
        }

        c = mContext.getContentResolver().query(
                UCContentProvider.CONTENT_URI_PHONES_JOINED_USERS,
                new String[]{
                        "full_name",
                        "tel_ucid"
                },
                whereClause,
                selectionArgs,
                null
        );
        if (c == null) {
            throw new SQLiteException("updateRoomPrivateTopic cannot query user table to resolve ucid -> name for room ID " + roomId);
        }
        c.moveToFirst();

        StringBuilder strBuilderTopic = new StringBuilder();
        final int idxFullName = c.getColumnIndexOrThrow("full_name");
        final int idxPhoneName = c.getColumnIndexOrThrow("tel_ucid");

        while (!c.isAfterLast()) {
            // for each ucid, find the user to get the full name
            String fullName = c.getString(idxFullName);
            String phoneName = c.getString(idxPhoneName);
            // make sure it isn't us
            if (phoneName != null && !userId.equals(phoneName) && usersInRoomSenderAddrs.containsKey(phoneName)) {
                if (fullName != null) {
                    strBuilderTopic.append(fullName);
                } else {
                    // A phone entry with no full name falls back to the member's decoded sender
                    // address.
                    strBuilderTopic.append(usersInRoomSenderAddrs.get(phoneName));
                }
                strBuilderTopic.append(", ");
                usersInRoomSenderAddrs.remove(phoneName);
            }
            c.moveToNext();
        }

        if (c != null) {
            c.close();
        }

        // for any ucids remaining, those are people not in the calling user's phone book
        // those users will be joined by their sender address.
        if (usersInRoomSenderAddrs.size() != 0) {
            // Members with no phone entry at all are added by their sender address, in HashMap
            // iteration order.
            for (String senderAddr : usersInRoomSenderAddrs.values()) {
                strBuilderTopic.append(senderAddr);
                strBuilderTopic.append(", ");
            }
        }

        // <addresses/names of others in room>
        // then remove the last 2 characters (ends in ", ")
        if (strBuilderTopic.length() > 2) {
            strBuilderTopic.delete(strBuilderTopic.length() - 2, strBuilderTopic.length());
        }

        // add the number of people in the room
        if (totalUsersInRoom > 1) {
            strBuilderTopic.append(" (");
            strBuilderTopic.append(totalUsersInRoom);
            strBuilderTopic.append(")");
        }
        String privateTopic = strBuilderTopic.toString().trim();
        // An empty topic is not written, so a stored topic is kept rather than blanked.
        if (!TextUtils.isEmpty(privateTopic)) {
            updatePrivateTopic(roomId, privateTopic);
        }
    }

    /**
     * Writes the private topic and then touches the room's summary row so it is refreshed. The
     * refresh happens even when no room row was updated.
     */
    public void updatePrivateTopic(String roomId, String topic) {

        ContentValues cv = new ContentValues();
        cv.put("priv_topic", topic);
        int rowsAffected = mContext.getContentResolver().update(UCContentProvider.CONTENT_URI_ROOMS,
                cv,
                "room_id=?",
                new String[]{roomId});
        if (rowsAffected == 0) {
            Log.w(LOG_TAG, "updateRoomPrivateTopic tried to update the topic but affected no rows.");
        } else {
            Log.d(LOG_TAG, "updateRoomPrivateTopic " + roomId + " -> " + topic);
        }
        // make sure chat summary is refreshed if required.
        refreshChatSummaryFor(roomId);
    }

    /**
     * Renames the member in every room the ucid belongs to, since the selection has no room
     * filter.
     */
    public void updateMemberName(String userId, String memberName) {
        ContentValues cv = new ContentValues();
        cv.put("member_name", memberName);

        int rowsAffected = mContext.getContentResolver().update(UCContentProvider.CONTENT_URI_ROOM_MEMBERS,
                cv,
                "ucid=?",
                new String[]{userId});
        if (rowsAffected == 0) {
            Log.w(LOG_TAG, "updateMemberName tried to update the topic but affected no rows.");
        } else {
            Log.d(LOG_TAG, "updateMemberName " + userId + " -> " + memberName);
        }
    }

    /**
     * Writes room_id back with its own value. The row's data stays the same, but an update is
     * still issued so the chat summary row is refreshed.
     */
    public void refreshChatSummaryFor(String roomId) {
        // Touches the chat summary row of the room without changing its values, so it gets refreshed.
        ContentValues cv = new ContentValues();
        cv.put("room_id", roomId);

        mContext.getContentResolver().update(UCContentProvider.CONTENT_URI_CHAT_SUMMARY,
                cv,
                "room_id=?",
                new String[]{roomId});
    }

    /**
     * GROUP BY is appended inside the selection so each ucid appears once even when several phone
     * rows share it. Only rows with presence_subscribed 0 are returned, and the caller closes the
     * cursor.
     */
    public Cursor getPendingPresenceSubscriptions() {
        Cursor c = mContext.getContentResolver().query(
                UCContentProvider.CONTENT_URI_PHONES,
                new String[]{"tel_ucid"},
                "presence_subscribed=? AND tel_ucid IS NOT NULL GROUP BY tel_ucid",
                new String[]{String.valueOf(0)},
                null
        );
        return c;
    }

    /**
     * Status 2 marks a failed subscription. getPendingPresenceSubscriptions only selects 0, so
     * failed ucids are not picked up again.
     */
    public boolean updatePresenceSubscriptionAsFailed(String ucid) {
        return updatePresenceSubscription(ucid, 2);
    }

    /**
     * Monitoring is stored as 1. Passing false stores 0, which makes the ucid pending again for
     * getPendingPresenceSubscriptions.
     */
    public boolean updatePresenceSubscription(String ucid, boolean monitoring) {
        return updatePresenceSubscription(ucid, monitoring ? 1 : 0);
    }

    /**
     * Updates every phone row with this ucid and returns whether at least one changed.
     */
    private boolean updatePresenceSubscription(String ucid, int status) {
        ContentValues cv = new ContentValues();
        cv.put("presence_subscribed", status);
        int rowsAffected = mContext.getContentResolver().update(
                UCContentProvider.CONTENT_URI_PHONES,
                cv,
                "tel_ucid=?",
                new String[]{ucid}
        );
        Log.d(LOG_TAG, "updatePresenceSubscription: " + rowsAffected + " rows affected altering " + ucid + " to state " + status);
        return rowsAffected > 0;
    }
}
