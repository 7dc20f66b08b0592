/*
 * Handles new-room and deleted-room notifications. The constructor takes the room id from path
 * field 0 and, when data is present, tries to read senderAddress from it as JSON. In process, null
 * or "null" data means removal: a stored room that has not been left is marked as leaving.
 * Otherwise one-to-one rooms not valid for this user are discarded. Remaining rooms may have their
 * sender address derived from an SMS room number and submitted as an unrecognised contact. Each
 * such room is created if unknown, saved and possibly joined, and then given a chat summary.
 */
package com.zalralix.telephony.uc.glow.im.responses;

import android.content.Context;
import android.text.TextUtils;

import com.zalralix.softphone.util.DeviceUtilities;
import com.zalralix.telephony.uc.core.UCContext;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.Room;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactsV2;
import com.zalralix.telephony.uc.util.StringUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public class IMRoomNotificationResponse extends IMResponse {
    private static final String LOG_TAG = "IMRoomNotificationResponse";

    private String mRoomId;
    private String mSenderAddress;
    private String mUserId;
    private String mUserMsisdn;

    public IMRoomNotificationResponse(GlowResponse response, GlowPathUtils.GlowPath glowPath, String ucid, String userMsisdn) throws IllegalArgumentException, JSONException {
        super(response);

        mUserId = ucid;
        mUserMsisdn = userMsisdn;
        mRoomId = glowPath.mFields.get(0);
        JSONObject newRoomJson;
        // Only a null value returns early here; data of "null" goes on to the JSON parse below.
        if (getResponse().getResponse().getData() == null) {
            // Null data means the room was deleted; there is no sender address to read.
            return;
        }
        // Non-object text such as "null" makes the JSONObject constructor throw, so mSenderAddress
        // stays null and the error is only logged.
        try {
            newRoomJson = new JSONObject(getResponse().getResponse().getData());
            mSenderAddress = newRoomJson.has("senderAddress") ? newRoomJson.getString("senderAddress") : null;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "NEW_ROOM: Unable to get senderAddress from data: " + getResponse().getResponse().getData());
        }
    }

    @Override
    public boolean process(UCContext ucContext, Context context) {
        Room room;
        final boolean result;
        // The room is looked up before branching because both the removal and the creation paths
        // need it.
        room = ucContext.getGlowMessageStore().getRoom(mRoomId, mUserId);

        boolean wasKicked = getResponse().getResponse().getData() == null || getResponse().getResponse().getData().equals("null");

        if (wasKicked) {
            // An unknown room or one already LEFT needs no change, so the notification is ignored
            // but still reported as handled.
            if (room == null || room.getLeaveState() == Room.LeaveState.LEFT) {
                Log.d(LOG_TAG, "Ignoring deleted room notification "+getResponse().getResponse().getPath());
            } else {
                Log.d(LOG_TAG, "This deleted room notification means we've been kicked: " + getResponse().getResponse().getPath());
                ucContext.getGlowMessageStore().setLeavingRoom(room, true);
            }
            result = true;
        } else {
            Log.d(LOG_TAG, "onReceiveData: Detected new room path. Room ID: " + mRoomId+" senderAddresss: "
                    + mSenderAddress);

            // A one-to-one room whose id is not valid for this user is discarded, and this is the
            // only case where process returns false.
            if (GlowPathUtils.isOneToOneRoom(mRoomId) && !GlowPathUtils.isValidRoomId(mUserId, mRoomId)) {
                // Discard one-to-one rooms that do not belong to this user.
                Log.e(LOG_TAG, "Received " + getResponse().getResponse().getPath() + " but our UCID is " + mUserId + ". We got something for someone else? Discarding.");
                result = false;
            } else {
                // Check if we can get as number from the SMS room, and if we can do the senderAddress stuff.
                String possibleSmsMsisdn = GlowPathUtils.getNumberFromSmsRoom(mRoomId);

                // For an SMS room, the encoded room number replaces any sender address read from
                // the data.
                if (possibleSmsMsisdn != null) {
                    mSenderAddress = GlowPathUtils.encodeSenderAddress(possibleSmsMsisdn, GlowPathUtils.SenderAddress.UC_MSISDN);
                }

                // Uploading is skipped when the user owns the response, so the user's own address
                // is never submitted.
                if (!TextUtils.isEmpty(mSenderAddress) && !mUserId.equals(getResponse().getResponse().getOwner())) {
                    // Upload sender addresses that are not in the address book.
                    if (ContactsV2.shouldUploadAsUnrecognisedContact(ucContext.getUCStore(), mSenderAddress, getResponse().getResponse().getOwner())) {
                        Log.d(LOG_TAG, "Received new room notification owner:" + getResponse().getResponse().getOwner() + " senderAddr:"
                                + mSenderAddress + " not in address book.");
                        ContactsV2 contactsV2 = new ContactsV2();
                        contactsV2.submitUnrecognisedContact(context, mUserId, ucContext.getLoginManager().getUcapiToken(), getResponse().getResponse().getOwner(),
                                StringUtilities.getDeviceUniqueIdentifier(context), mSenderAddress, ucContext.getLoginManager().getCountryCode(context), DeviceUtilities.getDeviceModelName());
                    }
                }

                boolean roomExistsAlready = (room != null);
                // A room is built only when none is stored. roomExistsAlready is then passed on so
                // the store can choose between insert and update.
                if (!roomExistsAlready) {
                    room = Room.create(context, mRoomId, mUserId, mUserMsisdn, mSenderAddress);
                }

                joinAndUpdateDb(ucContext, room, roomExistsAlready);

                // The summary is created with the response timestamp and its historical flag.
                ucContext.getGlowMessageStore().createSummary(room.getRoomId(), false, getResponse().getResponse().getTimestamp(), getResponse().isHistorical());

                if (room.isOneToOneChat() || room.isSelfChat() || room.isCreatedGroupChat(mUserId)) {
                    // Already joined. Nothing more to do here.
                } else {

                }

                result = true;
            }
        }
        return result;
    }

    /**
     * Saves the room and then decides whether to join it. When responses should be sent, the room
     * is stored first and then joined through the message sender. Otherwise no join is sent, and
     * the room is marked in sync and subscribed before being stored.
     */
    private void joinAndUpdateDb(UCContext ucContext, Room room, boolean roomExistsAlready) {
        if (getResponse().shouldSendResponses()) {
            // Store the room, then join it
            ucContext.getGlowMessageStore().insertOrUpdateRoom(room, roomExistsAlready);
            ucContext.getGlowMessageSender().joinNewRoom(room, mUserId, false);
        } else {
            // Both flags are set before insertOrUpdateRoom so that the call receives the room with
            // them already set.
            room.setInSync(true);
            room.setSubscribedToRoom(true);
            ucContext.getGlowMessageStore().insertOrUpdateRoom(room, roomExistsAlready);
        }
    }
}
