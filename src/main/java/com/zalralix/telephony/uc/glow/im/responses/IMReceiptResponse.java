/*
 * Turns a delivery or read receipt into an IMResponse and applies it to the Glow message store,
 * either one receipt at a time through process or many at once through bulkProcess. The
 * constructor reads four path fields: room at index 0, original message sender at 1, message id at
 * 2 and receipt sender at 3. It rejects any path type other than the two receipt types. Both
 * processing routes compare the sender fields with the logged-in user's UCID to decide which store
 * rows to write.
 */
package com.zalralix.telephony.uc.glow.im.responses;

import android.content.ContentValues;
import android.content.Context;

import com.zalralix.telephony.uc.core.UCContext;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.Message;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class IMReceiptResponse extends IMResponse {
    /**
     * Written as "d" for DELIVERY and "r" for READ in the feedback and ack rows built by
     * bulkProcess.
     */
    public enum ReceiptType {
        DELIVERY,
        READ
    }

    /**
     * Holds the same path field (index 1) as mPathSenderId, kept under this name for
     * isOriginalMessageSentByUs.
     */
    private String mOriginalMessageSenderId;
    /**
     * UCID of whoever sent this receipt, read from path field index 3.
     */
    private String mDeliveryAckSenderId;
    private String mPathMsgId;
    private String mPathRoomId;
    private String mPathSenderId;
    /**
     * Logged-in user's UCID as passed to the constructor, compared against both sender fields.
     */
    private String mUserId;
    private ReceiptType mType;

    /**
     * Expects glowPath.mFields to have entries at indices 0 to 3; all four fields are read before
     * the path type is checked.
     */
    public IMReceiptResponse(GlowResponse response, GlowPathUtils.GlowPath glowPath, String userId) throws IllegalArgumentException, JSONException {
        super(response);
        mOriginalMessageSenderId = glowPath.mFields.get(1);
        mDeliveryAckSenderId = glowPath.mFields.get(3);
        mPathMsgId = glowPath.mFields.get(2);
        mPathRoomId = glowPath.mFields.get(0);
        mPathSenderId = glowPath.mFields.get(1);
        mUserId = userId;

        // Any path type other than DELIVERY_RECEIPT or READ_RECEIPT ends construction with
        // IllegalArgumentException, so mType is never null on a built object.
        if (glowPath.mType == GlowPathUtils.GlowPath.GlowPathType.DELIVERY_RECEIPT) {
            mType = ReceiptType.DELIVERY;
        } else if (glowPath.mType == GlowPathUtils.GlowPath.GlowPathType.READ_RECEIPT) {
            mType = ReceiptType.READ;
        } else {
            throw new IllegalArgumentException("Invalid glow path type: " + glowPath.mType);
        }
    }

    public String getMessageId() {
        return mPathMsgId;
    }

    public String getSenderId() {
        return mPathSenderId;
    }

    public String getRoomId() {
        return mPathRoomId;
    }

    public boolean isOriginalMessageSentByUs() {
        return mOriginalMessageSenderId.equals(mUserId);
    }

    public boolean isReceiptSentByUs() {
        return mDeliveryAckSenderId.equals(mUserId);
    }

    public ReceiptType getReceiptType() {
        return mType;
    }

    public String getReceiptSenderUcid() {
        return mDeliveryAckSenderId;
    }

    public long getReceiptTimestamp() {
        // Receipt timestamp is the timestamp given in the response
        return getResponse().getResponse().getTimestamp();
    }

    @Override
    public boolean process(UCContext ucContext, Context context) {
        boolean success = true;
        // This branch is tested first, so when the user sent both the message and the receipt, the
        // receipt is stored rather than marked as sent. In that case the last store argument is
        // true, and otherwise it is false.
        if (isOriginalMessageSentByUs()) {
            // Handle the messages that we have sent
            switch(mType) {
                case DELIVERY:
                    ucContext.getGlowMessageStore().storeDeliveryReceipt(mPathMsgId, mPathRoomId, mPathSenderId, mDeliveryAckSenderId, mUserId, getReceiptTimestamp(), mDeliveryAckSenderId.equals(mUserId));
                    break;

                case READ:
                    ucContext.getGlowMessageStore().storeReadReceipt(mPathMsgId, mPathRoomId, mPathSenderId, mDeliveryAckSenderId, mUserId, getReceiptTimestamp(), mDeliveryAckSenderId.equals(mUserId));
                    break;
            }

        } else if (isReceiptSentByUs()) {
            // Handle the messages that we are receiving.
            switch(mType) {
                // The user acknowledged someone else's message, so only the sent-delivery flag for
                // that message is set to true.
                case DELIVERY:
                    // Here we are setting the message as delivered
                    ucContext.getGlowMessageStore().setSentDeliveryReceipt(mPathMsgId, mPathRoomId, mPathSenderId, true);
                    break;

                // A read receipt sent by the user also marks the room summary as read, not just
                // the single message.
                case READ:
                    // Here we are setting the message read acknowledge and sent successfully
                    ucContext.getGlowMessageStore().setReadReceiptState(mPathMsgId, mPathRoomId, mPathSenderId, Message.ReadReceiptState.READ_AND_SENT);
                    // Mark the message room as read.
                    ucContext.getGlowMessageStore().markSummaryAsRead(mPathMsgId, mPathRoomId, mPathSenderId);
                    break;
            }
        }

        // Always true: a receipt where the user sent neither the message nor the receipt falls
        // through both branches and is still reported as processed.
        return success;
    }

    /**
     * The mUserId parameter is used for the sender comparisons in place of any instance field. One
     * feedback row is built for every receipt, and ack rows are built only for receipts involving
     * the user. An empty collection still makes both bulk insert calls, each with an empty list.
     */
    public static void bulkProcess(UCContext ucContext, Collection<IMReceiptResponse> feedbackResponses, String mUserId) {
        List<ContentValues> deliveryReceiptValues = new LinkedList<ContentValues>();
        List<ContentValues> messageAckValues = new LinkedList<ContentValues>();

        for (IMReceiptResponse feedback: feedbackResponses) {
            ContentValues value = new ContentValues();
            value.put("feedback_msg_id", feedback.getMessageId());
            value.put("feedback_room_id", feedback.getRoomId());
            value.put("feedback_sender_id", feedback.getSenderId());
            value.put("feedback_acker_sender_id", feedback.getReceiptSenderUcid());
            value.put("feedback_sent_ts", feedback.getReceiptTimestamp());
            // Any type other than READ is written as "d".
            value.put("feedback_type", feedback.getReceiptType() == ReceiptType.READ
                                                            ? "r"
                                                            : "d");
            deliveryReceiptValues.add(value);

            // When the user sent the original message, two ack rows are added whatever the receipt
            // type. One is a "d" row with read state 1, and the other is an "r" row with the
            // READ_AND_SENT ordinal.
            if (mUserId.equals(feedback.getSenderId())) {
                ContentValues ackValues = new ContentValues();
                ackValues.put("msg_acks_msg_id", feedback.getMessageId());
                ackValues.put("msg_acks_room_id", feedback.getRoomId());
                ackValues.put("msg_acks_sender_id", feedback.getSenderId());
                ackValues.put("msg_acks_ack_type", "d");
                ackValues.put("msg_acks_read_state", 1);
                messageAckValues.add(ackValues);

                ContentValues readAckValues = new ContentValues();
                readAckValues.put("msg_acks_msg_id", feedback.getMessageId());
                readAckValues.put("msg_acks_room_id", feedback.getRoomId());
                readAckValues.put("msg_acks_sender_id", feedback.getSenderId());
                readAckValues.put("msg_acks_ack_type", "r");
                // The enum ordinal is stored, so reordering Message.ReadReceiptState constants
                // changes the stored value.
                readAckValues.put("msg_acks_read_state", Message.ReadReceiptState.READ_AND_SENT.ordinal());
                messageAckValues.add(readAckValues);
            } else if (mUserId.equals(feedback.getReceiptSenderUcid())) {
                ContentValues ackValues = new ContentValues();
                ackValues.put("msg_acks_msg_id", feedback.getMessageId());
                ackValues.put("msg_acks_room_id", feedback.getRoomId());
                ackValues.put("msg_acks_sender_id", feedback.getSenderId());
                ackValues.put("msg_acks_ack_type", feedback.getReceiptType() == ReceiptType.READ
                                                                ? "r"
                                                                : "d");
                // Delivery acks get read state 1, and read acks get the READ_AND_SENT ordinal.
                ackValues.put("msg_acks_read_state", feedback.getReceiptType() == ReceiptType.READ
                                                                        ? Message.ReadReceiptState.READ_AND_SENT.ordinal()
                                                                        : 1);
                messageAckValues.add(ackValues);
            }
        }
        // All feedback rows are inserted before any ack rows, each list in a single store call.
        ucContext.getGlowMessageStore().bulkInsertFeedback(deliveryReceiptValues);
        ucContext.getGlowMessageStore().bulkInsertMessageAcks(messageAckValues);
    }
}
