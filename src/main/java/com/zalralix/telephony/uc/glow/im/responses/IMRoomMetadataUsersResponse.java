/*
 * Applies one member's membership change to a room. The constructor reads the room id, membership
 * state string and member UCID from path fields 0, 1 and 2. It resolves the membership through
 * GlowPathUtils and tries to read a senderAddress from the JSON data. process drops an INVITED
 * notice for an already-joined member and writes the member's metadata. It may also submit an
 * unrecognised sender address to ContactsV2, and it stores the other participant's MSISDN for
 * one-to-one non-SMS rooms.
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

public class IMRoomMetadataUsersResponse extends IMResponse {
    private static final String LOG_TAG = "IMRoomMetadataUsersResponse";

    private String mRoomId;
    private Room.RoomMember.Membership mMembership;
    private String mUserId;
    private String mUcid;
    private String mSenderAddr;

    public IMRoomMetadataUsersResponse(GlowResponse response, GlowPathUtils.GlowPath glowPath, String userId) throws IllegalArgumentException, JSONException {
        super(response);

        mRoomId = glowPath.mFields.get(0);
        mUcid = glowPath.mFields.get(2);
        String strMembershipState = glowPath.mFields.get(1);
        // The final argument is true when the response owner is the member named in the path.
        mMembership = GlowPathUtils.getMembershipState(strMembershipState, response.getResponse().getData(), response.getResponse().getOwner().equals(mUcid));
        mUserId = userId;
        mSenderAddr = null;

        // The literal string "null" is treated like missing data, so no JSON parse is attempted
        // for it.
        if (response.getResponse() != null && response.getResponse().getData() != null && !response.getResponse().getData().equals("null")) {
            // Try to read the sender address from the data.
            try {
                JSONObject json = new JSONObject(response.getResponse().getData());
                if (json.has("senderAddress")) {
                    mSenderAddr = json.getString("senderAddress");
                }
            } catch (JSONException e) {
                // Malformed data leaves mSenderAddr null instead of failing construction.
                Log.e(LOG_TAG, "Unable to get sender address for metadata " + e);
            }
        }
    }

    @Override
    public boolean process(UCContext ucContext, Context context) {
        Log.d(LOG_TAG, "ROOM_METADATA_USERS "+mRoomId+" State:"+mMembership+" ucid:"+mUcid+" senderAddr:"+ mSenderAddr);

        if (mMembership != null && mMembership == Room.RoomMember.Membership.INVITED) {
            // Suppress INVITED notices for members that are already joined.
            Room.RoomMember.Membership memState = ucContext.getGlowMessageStore().getMembershipState(mRoomId, mUcid);
            if (memState != null && memState == Room.RoomMember.Membership.JOINED) {
                Log.w(LOG_TAG, "Suppressing "+mMembership+" notice: member is already joined.");
                // Returns true so the dropped notice counts as handled even though nothing is
                // stored.
                return true;
            }
        }

        // A null membership skips the store update, but the contact upload and MSISDN steps below
        // still run.
        if (mMembership != null) {
            // Only the user's own membership in a group they created takes the stored notified state.
            boolean userHasBeenNotified = true;

            // The stored notified state is looked up only when the member is the user and also the
            // group's creator. For example, when user A created the room, A's own entry uses the
            // stored flag, while any other member gets true.
            if (mUcid.equals(mUserId)) {
                if (mUcid.equals(GlowPathUtils.getGroupRoomCreator(mRoomId))) {
                    userHasBeenNotified = ucContext.getGlowMessageStore().getHasBeenNotifiedState(mRoomId, mUcid);
                }
            }
            // Fall back to the UCID when no sender address is known.
            ucContext.getGlowMessageStore().updateRoomMemberMetadata(
                    mRoomId, mUcid, mMembership, mSenderAddr == null ? mUcid : mSenderAddr, userHasBeenNotified);
        }

        // Entries about the user's own UCID are never uploaded as unrecognised contacts.
        if (!TextUtils.isEmpty(mSenderAddr) && !mUserId.equals(mUcid)) {
            // Upload sender addresses that are not in the address book.
            if (ContactsV2.shouldUploadAsUnrecognisedContact(ucContext.getUCStore(), mSenderAddr, mUcid)) {
                Log.d(LOG_TAG, "Received new user metadata from ucid:"+mUcid+" senderAddr:"+ mSenderAddr+" not in address book.");
                ContactsV2 contactsV2 = new ContactsV2();
                contactsV2.submitUnrecognisedContact(context, mUserId, ucContext.getLoginManager().getUcapiToken(), mUcid,
                        StringUtilities.getDeviceUniqueIdentifier(context), mSenderAddr, ucContext.getLoginManager().getCountryCode(context), DeviceUtilities.getDeviceModelName());
            }
        }

        // SMS rooms are excluded, and only sender addresses typed as UC_MSISDN are decoded into a
        // number for the room.
        if (mUcid != null && !mUcid.equals(mUserId) && GlowPathUtils.isOneToOneRoom(mRoomId) && !GlowPathUtils.isSmsRoom(mRoomId, mUserId)) {
            // In a one-to-one room, store the other participant's MSISDN taken from their sender address.
            GlowPathUtils.SenderAddress type = GlowPathUtils.getSenderAddressType(mSenderAddr);
            if (type == GlowPathUtils.SenderAddress.UC_MSISDN) {
                String otherMsisdn = GlowPathUtils.decodeSenderAddress(mSenderAddr);

                ucContext.getGlowMessageStore().storeMsisdnId(mRoomId, otherMsisdn);
            }
        }
        return true;
    }
}
