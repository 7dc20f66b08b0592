package com.zalralix.telephony.uc.glow.im.responses;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.zalralix.softphone.util.DeviceUtilities;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.core.UCContext;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactsV2;
import com.zalralix.telephony.uc.util.StringUtilities;
import com.zalralix.telephony.uc.util.UIUtilities;

import org.json.JSONException;

/**
 * Handles an incoming chat message. It stores the message and its receipt state, sends delivery
 * and read receipts, notifies, broadcasts live messages and finally updates the room summary.
 */
public class IMMessageResponse extends IMResponse {
	
	public static final String BROADCAST_ACTION_NEW_LIVE_MESSAGE = "com.zalralix.telephony.uc.glow.im.responses.IMMessageResponse.BROADCAST_ACTION_NEW_LIVE_MESSAGE";
	public static final String EXTRA_ROOM_ID = "com.zalralix.telephony.uc.glow.im.responses.IMMessageResponse.GlowMessageHandler.EXTRA_ROOM_ID";
	
	private final static String LOG_TAG = "IMMessageResponse";
	
	private boolean mShouldMakeNotification;
	private boolean mShouldMarkAsReadInSummary;
	private Message mMessage;
	private String mPathRoomId;
	private String mUserId;

	public IMMessageResponse(GlowResponse response, GlowPathUtils.GlowPath gPath, String userId)
			throws IllegalArgumentException, JSONException {
		super(response);
		
		this.mShouldMakeNotification = true;
		this.mShouldMarkAsReadInSummary = false;
		
		this.mMessage = new Message(response.getResponse(), userId);
		this.mPathRoomId = gPath.mFields.get(0);
		this.mUserId = userId;
		
		// Our own messages, historical ones and call logs count as read in the summary. Only
		// historical messages and call logs stay silent.
		if (response.isHistorical() 
				|| mMessage.isCallLog() 
				|| userId.equals(mMessage.getSenderId()) // message was sent by me, since I claim to have read all my messages
        ) {
			this.mShouldMarkAsReadInSummary = true;
		}
				
		// historical messages and call logs don't make a noise
		if (response.isHistorical() || mMessage.isCallLog()) {
			this.mShouldMakeNotification = false;
		}
	}
	
	/**
	 * Overrides the constructor's choice. Call this before process, which reads the flag.
	 */
	public void setShouldMakeNotification(boolean shouldNotify) {
		this.mShouldMakeNotification = shouldNotify;
	}
	

	/**
	 * Overrides the constructor's choice. Viewing the room in process can still force it to true.
	 */
	public void setShouldMarkAsReadInSummary(boolean markAsRead) {
		this.mShouldMarkAsReadInSummary = markAsRead;
	}
	
	public Message getMessage() {
		return this.mMessage;
	}

	@Override
	public boolean process(UCContext ucContext, Context appContext) {
		// skip messages that should be ignored
        if (Message.shouldIgnore(mMessage)) {
            // Ignored messages return before anything is stored or any receipt is sent.
            return true;
        }

        // store message
        ucContext.getGlowMessageStore().storeMessageBody(mMessage);

        // store read receipts as unread initially
        ucContext.getGlowMessageStore().setReadReceiptState(mMessage.getMessageId(), mMessage.getRoomId(), mMessage.getSenderId(), Message.ReadReceiptState.UNREAD);

        // always reset the sent delivery bit
        ucContext.getGlowMessageStore().setSentDeliveryReceipt(mMessage.getMessageId(), mMessage.getRoomId(), mMessage.getSenderId(), false);

        // Receipt state is first reset to UNREAD and not-sent. Only messages we sent ourselves are
        // then raised to READ_AND_SENT with the delivery receipt marked sent.
        if (mUserId.equals(mMessage.getSenderId())) {
            Log.d(LOG_TAG, "Marking that we have sent delivery/read receipts as we sent this message.");

            // we act as if we've read any messages we've sent
            ucContext.getGlowMessageStore().setSentDeliveryReceipt(mMessage.getMessageId(), mMessage.getRoomId(), mMessage.getSenderId(), true);
            ucContext.getGlowMessageStore().setReadReceiptState(mMessage.getMessageId(), mMessage.getRoomId(), mMessage.getSenderId(), Message.ReadReceiptState.READ_AND_SENT);

        } else if (GlowPathUtils.isOneToOneRoom(mPathRoomId) && !GlowPathUtils.isSmsRoom(mPathRoomId, mUserId)) {
            // Only one-to-one, non-SMS rooms reach here. A UC_MSISDN sender address is decoded and
            // stored as the room's number.
            String senderAddress = mMessage.getSenderAddress();
            GlowPathUtils.SenderAddress type = GlowPathUtils.getSenderAddressType(senderAddress);
            if (type == GlowPathUtils.SenderAddress.UC_MSISDN){
            	
                String otherMsisdn = GlowPathUtils.decodeSenderAddress(senderAddress);
                ucContext.getGlowMessageStore().storeMsisdnId(mPathRoomId, otherMsisdn);
            }else if (GlowPathUtils.isOneToOneRoom(mPathRoomId) && !getResponse().isHistorical()){ // Identification is only done for live messages.
            	// For live messages, this branch runs when a number is stored for the room that
            	// differs from the sender address, and the sender address does not end with our
            	// own number. The old number's UC id mapping is removed, and the sender address
            	// becomes the room's number.
            	String userId = LoginManager.getInstance().getSipUsername();
                String otherUcid = GlowPathUtils.getOtherUcidForOneToOneRoom(mPathRoomId, userId);

            	String msisdn = ucContext.getGlowMessageStore().getMsisdnFromOneToOneRoom(mPathRoomId, otherUcid);
            	
            	String oneSelfPhonumber = ucContext.getLoginManager().getMsisdn(appContext);
            	
            	if (msisdn != null && !msisdn.equals(senderAddress) && !senderAddress.endsWith(oneSelfPhonumber)) { // last condition: don't replace our own number
            		
            		UCApplication.getUCStore().deleteUCIdFromMsisdn(msisdn);
                	
                	UnifiedContact uc = UCApplication.getUCStore().getUnifiedContactByNumber(senderAddress);
                	// The display name falls back to the raw sender address. When no contact
                	// matches, the number is reported through ContactsV2 and the member name stays
                	// the address.
                	String strDisplayName = senderAddress; // display name not yet found for this number
                	if(uc==null){
                		// server request
                		
                		ContactsV2 cv2 = new ContactsV2();
        				cv2.submitUnrecognisedContact(appContext, mUserId, ucContext.getLoginManager().getUcapiToken(), getResponse().getResponse().getOwner(), StringUtilities.getDeviceUniqueIdentifier(appContext), senderAddress, ucContext.getLoginManager().getCountryCode(appContext), DeviceUtilities.getDeviceModelName());
                			
                	}else{
                		strDisplayName = uc.getLabel();
                		UCApplication.getUCStore().updateUCIdForMsisdn(senderAddress, otherUcid);
                	}
                	
                	ucContext.getGlowMessageStore().storeMsisdnId(mPathRoomId, senderAddress);
                	ucContext.getGlowMessageStore().updateMemberName(otherUcid, strDisplayName);
            	}
            }

        }

        //hide delivery receipts checking
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // The hide-delivery setting stops delivery and read receipts from being sent. The delivery
        // receipt is still marked as sent in the store.
        final boolean blockSendingReceipts = prefs.getBoolean(appContext.getString(R.string.settings_key_chat_hide_delivery), false);


        // respond with a delivery receipt if responses should be sent
        if (getResponse().shouldSendResponses()) {
            // don't send the delivery reciept if we are hiding it, but set [SentDeliveryReceipt] to true
            if (blockSendingReceipts) {
                ucContext.getGlowMessageStore().setSentDeliveryReceipt(mMessage.getMessageId(), mMessage.getRoomId(), mMessage.getSenderId(), true);
            } else {
                ucContext.getGlowMessageSender().sendDeliveryReceipt(mMessage.getMessageId(), mMessage.getRoomId(), mMessage.getSenderId(), true);
            }
        }

        // if we are viewing the room locally, respond with a read receipt
        if (ucContext.getGlowMessageSender().isViewingRoom(mPathRoomId)) {
            // Viewing the room forces the message to count as read in the summary. The summary
            // update at the end reads this flag, so this check must stay before it.
            mShouldMarkAsReadInSummary = true;
            // don't send the read receipt if we are hiding it
           if (getResponse().shouldSendResponses() && !blockSendingReceipts) {
                ucContext.getGlowMessageSender().sendReadReceipt(mMessage.getMessageId(), mMessage.getRoomId(), mMessage.getSenderId(), true);
            }
        }

        // notifications for the room
        if (mShouldMakeNotification && UIUtilities.shouldShowNotification(appContext, mPathRoomId)) {
            UIUtilities.showIncomingMessageNotification(appContext, mUserId, mMessage);
        }

    	
    	// If we are not a historical message, not a call log event, not sent by ourselves and not
    	// a "joined" membership message, send a BROADCAST_ACTION_NEW_LIVE_MESSAGE broadcast for the room

        if (!getResponse().isHistorical() && !mMessage.isCallLog() && !mUserId.equals(mMessage.getSenderId())
                && !"joined".equals(mMessage.getRoomMetadataMembership())) {
    		// The broadcast goes out only for live, non-call-log messages from others that are not
    		// "joined" membership messages.
    		Intent mRoomIntent = new Intent(BROADCAST_ACTION_NEW_LIVE_MESSAGE);
    		mRoomIntent.putExtra(EXTRA_ROOM_ID, mPathRoomId);
    		LocalBroadcastManager.getInstance(appContext).sendBroadcast(mRoomIntent);
    	}
    	
    	// always store summary data
        ucContext.getGlowMessageStore().updateSummary(mMessage, mShouldMarkAsReadInSummary);
        return true;
	}
	
}
