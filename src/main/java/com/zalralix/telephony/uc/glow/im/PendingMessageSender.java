/*
 * Runs, on its own thread, a pass that resends work the local stores still mark as pending, then
 * tells a listener it has finished. When a room id is set, only that room's delivery and read
 * receipts are sent. Otherwise the pass goes through presence subscriptions, incomplete room
 * joins, unsynced contact groups, pending messages, receipts for every room, unacknowledged
 * topics, rooms waiting to be left and pending content uploads, in that order. Any Throwable
 * aborts the remaining steps, but the listener is still notified. Because the class is a Thread,
 * each instance can be started only once.
 */
package com.zalralix.telephony.uc.glow.im;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalralix.telephony.uc.contacts.ContactGroup;
import com.zalralix.telephony.uc.core.Debug;
import com.zalralix.telephony.uc.db.GlowMessageStore;
import com.zalralix.telephony.uc.db.UCStore;
import com.zalralix.telephony.uc.logging.Log;
import com.dorranor.glowclient.GlowServer;

import java.util.List;

/**
 * Sends pending messages.
 */
class PendingMessageSender extends Thread {
    private static final String LOG_TAG = "GlowPendingMessageSender";
    private GlowMessageSender mGlowMessageSender;
    private Context mContext;
    private GlowServer mServer;
    private GlowReceiver mReceiver;
    private String mUserId;
    private GlowMessageStore mStore;
    private UCStore mUcStore;
    private OnPendingMessageSenderListener mListener;
    /**
     * Null unless resendMessages set it; run() uses it to choose between the room-only pass and
     * the full pass.
     */
    private String mRoomId;

    /**
     * onFinished is called on this sender's own thread, not on the thread that started it.
     */
    public interface OnPendingMessageSenderListener {
        /**
         * Called on completion.
         */
        public void onFinished();
    }

    /**
     * The receiver may be null; the presence subscription step is then skipped and logged.
     */
    public PendingMessageSender(Context context, GlowServer server, GlowReceiver receiver,
            GlowMessageSender gds, GlowMessageStore store, UCStore ucstore, String userId) {
        mGlowMessageSender = gds;
        mContext = context;
        mServer = server;
        mUserId = userId;
        mStore = store;
        mUcStore = ucstore;
        mReceiver = receiver;
    }

    /**
     * Leaves mRoomId unset, so run() takes the full pass. A second start() on the same instance
     * throws IllegalThreadStateException, so each pass needs a new sender.
     */
    public void resendAll(OnPendingMessageSenderListener listener) {
        mListener = listener;
        start();
    }

    /**
     * A null or empty roomId fails the TextUtils.isEmpty check in run(), so the full pass runs, as
     * with resendAll.
     */
    public void resendMessages(String roomId, OnPendingMessageSenderListener listener) {
        mListener = listener;
        mRoomId = roomId;
        start();
    }

    @Override
    public void run() {
        // All sending is skipped, but the listener is still told it has finished, so the caller is
        // not left waiting.
        if (Debug.SILENT_MODE) {
            Log.d(LOG_TAG, "Silent mode on.");
            mListener.onFinished();
            return;
        }

        try {
        	// Resend only messages we're waiting on Acks for.
            if (!TextUtils.isEmpty(mRoomId)) {
            	Log.d(LOG_TAG, "Resending for room " + mRoomId + " only.");
                // The query is filtered by room; each row carries a sender id, message id, room id
                // and acknowledgement type.
                Cursor c = mStore.getPendingMessagesNeedingReceipts(mRoomId);

            	String senderId;
            	String msgId;
            	String roomId;
            	String type;

                // Send all receipts needed by this room to the appropriate
            	// people.
                if (c != null && c.getCount() > 0) {
                    Log.i(LOG_TAG, "Sending " + c.getCount() + " pending receipts for " + mRoomId);

                    // getColumnIndexOrThrow throws if a column is missing; the outer catch logs
                    // the error, and the listener is then notified at the end of run().
                    int iSenderId = c.getColumnIndexOrThrow("msg_acks_sender_id");
                    int iMsgId = c.getColumnIndexOrThrow("msg_acks_msg_id");
                    int iRoomId = c.getColumnIndexOrThrow("msg_acks_room_id");
                    int iType = c.getColumnIndexOrThrow("msg_acks_ack_type");

                    // The cursor starts before the first row, so moveToNext() visits every row
                    // once.
                    while (c.moveToNext()) {
                        senderId = c.getString(iSenderId);
                        msgId = c.getString(iMsgId);
                        roomId = c.getString(iRoomId);

                        // For our own messages no receipt is sent; the store is marked instead,
                        // with the delivery receipt sent and the read state set to READ_AND_SENT.
                        if (mUserId.equals(senderId)) {
                            // It's our own message, mark it as seen by us.
                            Log.e(LOG_TAG, "Not sending receipts, we sent this msg. Room:"
                                    + roomId + " MsgId:" + msgId);
                            mStore.setSentDeliveryReceipt(msgId, roomId, senderId, true);
                            mStore.setReadReceiptState(msgId, roomId, senderId,
                                    Message.ReadReceiptState.READ_AND_SENT);
                        } else {
                            type = c.getString(iType);

                            // "d" sends a delivery receipt and "r" sends a read receipt; any other
                            // type is only logged.
                            if ("d".equals(type)) {
                                mGlowMessageSender.sendDeliveryReceipt(msgId, roomId, senderId, false);
                            } else if ("r".equals(type)) {
                                mGlowMessageSender.sendReadReceipt(msgId, roomId, senderId, false);
                            } else {
                                Log.e(LOG_TAG, "Unknown message ACK type: " + type);
                            }
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "No messages need deliv/read receipts to be sent.");
                }
                // The cursor is closed on both branches, including when it holds no rows.
                if (c != null) {
                    c.close();
                }
                // Returning here keeps the room-only pass from reaching the full pass and from
                // reaching the second onFinished call at the end of run().
                mListener.onFinished();
                return;
            }

            // Presence. Send all pending subscriptions.
            if (mReceiver != null) {
                PresenceSubscriptionEditor.sendPendingPresenceSubscriptions(mContext, mServer,
                                                                            mReceiver, mStore,
                                                                            mUserId);
            } else {
                Log.w(LOG_TAG, "Cannot send pending presence subscriptions; null receiver.");
            }

            // Add to room
            // Get all local entries for rooms where we're in the process of adding people.
            Cursor c = mStore.getIncompleteJoinedRooms();
            // For an empty cursor, moveToFirst() fails and isAfterLast() is true, so the loop body
            // never runs.
            if (c != null) {
                c.moveToFirst();
                Log.i(LOG_TAG, "Resending " + c.getCount() + " incomplete room joins.");
                String roomId;
                int idxRoomId = c.getColumnIndexOrThrow("room_id");
                while (!c.isAfterLast()) {
                    roomId = c.getString(idxRoomId);
                    Log.d(LOG_TAG, "Send pending join room " + roomId);
                    // Each room still marked as an incomplete join is handed back to the message
                    // sender together with our user id.
                    mGlowMessageSender.handleIncompleteRoom(roomId, mUserId);
                    c.moveToNext();
                }
                c.close();
            } else {
                Log.d(LOG_TAG, "No pending room adds to send.");
            }
            // Each group the UC store reports as unsynced is sent through syncGroup, one call per
            // group.
            List<ContactGroup> unsyncedGroups = mUcStore.getUnsyncedGroups();
            if (unsyncedGroups.size() > 0) {
                Log.d(LOG_TAG, "Syncing " + unsyncedGroups.size() + " contact groups...");
                for (ContactGroup group : unsyncedGroups) {
                    mGlowMessageSender.syncGroup(group, null);
                }
            } else {
                Log.d(LOG_TAG, "No contact groups need syncing.");
            }
            // Resend pending messages.
            List<Message> msgs = mStore.getPendingMessages();
            if (msgs.size() > 0) {
                Log.i(LOG_TAG, "Sending " + msgs.size() + " pending messages.");
            } else {
                Log.d(LOG_TAG, "No pending messages to send.");
            }
            // Every pending message is resent; an empty list only logs.
            for (Message m : msgs) {
                Log.d(LOG_TAG, "Send pending message " + m);
                mGlowMessageSender.sendMessage(m);
            }

            // Send all pending receipts, for every room, to the appropriate
            // people.
            c = mStore.getPendingMessagesNeedingReceipts(null);

            String senderId;
            String msgId;
            String roomId;
            String type;
            // The store is queried with a null room id, which the full pass uses to cover every
            // room. Rows are handled as in the room-only branch, except that unknown
            // acknowledgement types are skipped without a log line.
            if (c != null && c.getCount() > 0) {
                Log.i(LOG_TAG, "Sending " + c.getCount() + " pending receipts");

                int iSenderId = c.getColumnIndexOrThrow("msg_acks_sender_id");
                int iMsgId = c.getColumnIndexOrThrow("msg_acks_msg_id");
                int iRoomId = c.getColumnIndexOrThrow("msg_acks_room_id");
                int iType = c.getColumnIndexOrThrow("msg_acks_ack_type");

                while (c.moveToNext()) {
                    senderId = c.getString(iSenderId);
                    msgId = c.getString(iMsgId);
                    roomId = c.getString(iRoomId);
                    if (mUserId.equals(senderId)) {
                        // It's our own message, mark it as seen by us.
                        mStore.setSentDeliveryReceipt(msgId, roomId, senderId, true);
                        mStore.setReadReceiptState(msgId, roomId, senderId,
                                Message.ReadReceiptState.READ_AND_SENT);
                    } else {
                        type = c.getString(iType);

                        if ("d".equals(type)) {
                            mGlowMessageSender.sendDeliveryReceipt(msgId, roomId, senderId, false);
                        } else if ("r".equals(type)) {
                            mGlowMessageSender.sendReadReceipt(msgId, roomId, senderId, false);
                        }
                    }
                }
            } else {
                Log.d(LOG_TAG, "No messages need deliv/read receipts to be sent.");
            }
            if (c != null) {
                c.close();
            }

            // Attempt to resend topic change requests that the server has yet to Acknowledge.
            List<Room> pendingRooms = mStore.getPendingTopics(mUserId);
            // Topic changes still waiting for server acknowledgement are sent again, one request
            // per room.
            for (Room r : pendingRooms) {
                Log.i(LOG_TAG, "Resending topic " + r.getTopic());
                mGlowMessageSender.sendTopicInRoom(r);
            }

            List<Room> groups = mStore.getRoomsWaitingToBeLeft(mUserId);
            // Leave requests for rooms still marked as waiting to be left are sent again.
            for (Room g : groups) {
                Log.i(LOG_TAG, "Resending leave room " + g.getRoomId());
                mGlowMessageSender.sendLeavingRoom(g);
            }

            // The msgs variable is reused for pending content uploads, which go through the same
            // sendMessage call as ordinary messages.
            msgs = mStore.getPendingUploadContent();
            if (msgs.size() > 0) {
                Log.i(LOG_TAG, "Sending " + msgs.size() + " pending content uploads.");
            } else {
                Log.d(LOG_TAG, "No pending content uploads to send.");
            }
            for (Message m : msgs) {
                Log.d(LOG_TAG, "Send content uploads " + m);
                mGlowMessageSender.sendMessage(m);
            }
        } catch (Throwable e) {
            Log.e(LOG_TAG, "PendingMessageSender: " + e);
            Log.e(LOG_TAG, "======================================================");
        }
        mListener.onFinished();
    }
}
