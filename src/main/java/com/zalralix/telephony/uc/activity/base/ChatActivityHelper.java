/*
 * Turns a launching Intent into the set of chat rooms a chat screen shows, and resolves the
 * contacts behind those rooms. prepareIntent must run first: it normalises the intent through
 * convertIntent, copies its extras into fields and seeds mRoomIdToRooms with the placeholder
 * mNullRoom for the requested and merged room IDs. asyncLoadRoomsFromIntent then, on a worker
 * thread, fetches or creates the main room, may redirect an SMS room to a UC room, links a
 * one-to-one room with its SMS room, swaps placeholders for loaded rooms and hands the default
 * room to the callback on the UI thread. setupRoom later fills the UCID-to-contact and
 * SMS-room-to-member caches, and clearData resets all of this state.
 */
package com.zalralix.telephony.uc.activity.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.zalralix.telephony.tools.threading.AsyncAccessProvider;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.contacts.PhoneNumber;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.core.UCContext;
import com.zalralix.telephony.uc.glow.im.GlowMessageSender;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils.SenderAddress;
import com.zalralix.telephony.uc.glow.im.Room;
import com.zalralix.telephony.uc.glow.im.Room.LeaveState;
import com.zalralix.telephony.uc.glow.im.Room.RoomMember;
import com.zalralix.telephony.uc.glow.im.Room.RoomMember.Membership;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.PhoneInfoUtilities;
import com.zalralix.telephony.uc.util.StringUtilities;
import com.zalralix.telephony.uc.util.UIUtilities;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Work is split between postOffThread runnables, which query the stores and mutate the maps, and
 * postUi runnables, which only invoke the callback, so callback methods run on the handler given
 * to the constructor.
 */
public class ChatActivityHelper extends AsyncAccessProvider {

    private static final String LOG_TAG = "ChatActivityHelper";

    private ChatActivityHelperCallback mChatActivityHelperCallback;

    private Context mContext;

    private UCContext mUCContext;

    /**
     * Shared placeholder compared by identity (==) in checkIntent; putting it under a room ID
     * marks that room as wanted before it has been loaded, and any entry still holding it at load
     * time gets fetched through getRoom.
     */
    private Room mNullRoom = new Room("null", "null");

    /**
     * Keys are the room IDs to display, values the loaded rooms or mNullRoom. A ConcurrentHashMap
     * lets checkIntent replace values while iterating keySet without a
     * ConcurrentModificationException, and lets callers read the keys while the worker thread
     * writes.
     */
    private Map<String, Room> mRoomIdToRooms = new ConcurrentHashMap<String, Room>();

    /**
     * Holds both directions of a UC one-to-one room and its SMS room (UC ID to SMS ID and SMS ID
     * to UC ID), so getRelatedRoom answers from either side.
     */
    private Map<String, String> mSmsUcidRoomLinks = new HashMap<String, String>();

    /**
     * Set by prepareIntent and required by checkIntent; without it the load reports a null room.
     */
    private boolean mLoadedIntent;

    private boolean mDefaultSendSms;

    /**
     * Three states: null means the intent had no "default_send_sms" extra, so checkIntent falls
     * back to whether the main room is an SMS room; TRUE or FALSE overrides that.
     */
    private Boolean mExtrasDefaultSendSms;

    /**
     * When non-null, checkIntent builds the room from these recipients (if no room ID was given)
     * and then rewrites mExtrasRoomId to the resulting room's ID.
     */
    private String[] mExtrasRecipients;

    private String mExtrasRoomId;

    private String mExtrasRoomName;

    /**
     * Extra room IDs shown alongside the main room; each gets a placeholder in prepareIntent and
     * is loaded at the end of checkIntent.
     */
    private String[] mExtrasMergedRoomIds;

    /**
     * Set only at the end of a successful checkIntent, so getDefaultRoom is null before then and
     * after clearData.
     */
    private String mDefaultRoomId;

    /**
     * Filled by setupRoom for members whose RoomMember had no UnifiedContact attached but whose
     * encoded name yields a number known to the contact store; the getter returns this map itself.
     */
    private Map<String, UnifiedContact> mUcidToUnifiedContacts = new HashMap<String, UnifiedContact>();
    /**
     * Keyed by SMS room ID; each value is a synthetic member built in mapSmsRooms so an SMS room
     * has a member with a contact attached.
     */
    private Map<String, RoomMember> mSmsRoomIdToRoomMember = new HashMap<String, Room.RoomMember>();

    public ChatActivityHelper(Context context, UCContext ucContext, Handler uiHandler,
            ChatActivityHelperCallback chatActivityHelperCallback) {
        super(context, uiHandler, LOG_TAG);
        mContext = context;
        mUCContext = ucContext;
        mChatActivityHelperCallback = chatActivityHelperCallback;
    }

    /**
     * Returns null unless checkIntent linked this room, which happens only for a non-SMS
     * one-to-one room whose number could be resolved.
     */
    public String getRelatedRoom(String roomId) {
        return mSmsUcidRoomLinks.get(roomId);
    }

    /**
     * Null both before checkIntent sets the ID and if the ID is not in the map (for example after
     * clearData empties it).
     */
    public Room getDefaultRoom() {
        return mDefaultRoomId == null ? null : mRoomIdToRooms.get(mDefaultRoomId);
    }

    // Resolves contacts and related rooms for this room off the UI thread, then reports back
    // through the callback
    public void setupRoom(final Room room) {
        this.postOffThread(new Runnable() {
            public void run() {

                // Starts read-marking for every displayed room, including merged and linked SMS
                // rooms, not only the room passed in; stopMarkingMessagesAsRead walks the same key
                // set.
                for (String roomId : mRoomIdToRooms.keySet()) {
                    mUCContext.getGlowMessageSender().startMarkingMessagesRead(roomId);
                }

                UIUtilities.clearNotificationForRoomId(mContext.getApplicationContext(),
                        room.getRoomId());

                // Check if this is a 1-1 room that is neither an SMS room nor a self chat.
                if (room.isOneToOneChat() && !room.isSmsRoom() && !room.isSelfChat()) {
                    // Stays null when no number can be found, and the later getRoomsViaMsisdn call
                    // is still made with that value.
                    String msisdn = null;
                    RoomMember otherMember = room.getAnyOtherMember();
                    // get number from room member
                    if (otherMember != null && otherMember.getUnifiedContact() != null) {
                        // find the number whose UCID matches the member's UCID
                        for (PhoneNumber number : otherMember.getUnifiedContact()
                                .getPhoneNumbersWithUcids()) {
                            // Guards against numbers without a UCID before comparing; only a
                            // number whose UCID equals the member's UCID counts as the member's
                            // number.
                            if (number.getUcid() != null
                                    && number.getUcid().equals(otherMember.getUcid())) {
                                msisdn = number.getUri();
                                break;
                            }
                        }
                    } else if (otherMember != null) {
                        // roommember unifiedContact is null because we can't find a unified
                        // contact for this room member UCID get the number from roommember
                        String roomMembername = otherMember.getName();
                        // Member names carry an encoded sender address; only the UC_MSISDN type is
                        // decoded into a number, any other type leaves msisdn null.
                        GlowPathUtils.SenderAddress senderAddressType = GlowPathUtils
                                .getSenderAddressType(roomMembername);
                        if (senderAddressType == GlowPathUtils.SenderAddress.UC_MSISDN) {
                            msisdn = GlowPathUtils.decodeSenderAddress(roomMembername);
                        } else {
                            msisdn = null;
                        }
                        // cache the contact found for this number
                        UnifiedContact unifiedContact = UCApplication.getUCStore()
                                .getUnifiedContactByNumber(msisdn);
                        // Caches the contact under the member's UCID, so the screen can show a
                        // contact the RoomMember itself lacks.
                        if (unifiedContact != null) {
                            mUcidToUnifiedContacts.put(otherMember.getUcid(), unifiedContact);
                        }
                    }
                    // Other rooms reached through the same number are collected; the selected room
                    // is skipped by ID, and only non-SMS one-to-one rooms are added to
                    // mRoomIdToRooms, which makes them appear in getRoomIdsToDisplay.
                    String sipUserName = mUCContext.getLoginManager().getSipUsername();
                    List<Room> inactiveRooms = UCApplication.getGlowStore().getRoomsViaMsisdn(
                            sipUserName, msisdn);
                    for (Room inactiveRoom : inactiveRooms) {
                        if (!inactiveRoom.getRoomId().equals(room.getRoomId())) {
                            // Our non-selected room for this contact should not be sms and
                            // should be one-to-one.
                            if (!inactiveRoom.isSmsRoom() && inactiveRoom.isOneToOneChat()) {
                                Log.d(LOG_TAG, "Add inactive room " + inactiveRoom);
                                mRoomIdToRooms.put(inactiveRoom.getRoomId(), inactiveRoom);
                            }
                        }

                    }

                    // if other member is not null, get ucids of the other member
                    boolean ucAccount = false;
                    // ucAccount becomes true only when one of the contact's numbers carries
                    // exactly the member's UCID; with no other member or no attached contact it
                    // stays false and the room is marked inactive below.
                    if (otherMember != null && otherMember.getUnifiedContact() != null) {
                        for (PhoneNumber number : otherMember.getUnifiedContact()
                                .getPhoneNumbersWithUcids()) {
                            if (number.getUcid().equals(otherMember.getUcid())) {
                                ucAccount = true;
                                break;
                            }
                        }
                    }
                    // mark the room inactive if the member has no matching UC account
                    if (!ucAccount) {
                        room.setActiveRoom(false);
                        Log.w(LOG_TAG, "Room " + room.getRoomId() + " is inactive. Member:"
                                + otherMember);
                    }
                } else if (!room.isOneToOneChat()) {
                    // group chat go through and resolve member numbers to unified contacts

                    for (RoomMember roomMember : room.getMembers().values()) {
                        // Group chats resolve only members with no contact attached, using the
                        // same UC_MSISDN decoding as the one-to-one branch; members with other
                        // address types are left unresolved.
                        if (roomMember != null && roomMember.getUnifiedContact() == null) {
                            String roomMembername = roomMember.getName();
                            GlowPathUtils.SenderAddress senderAddressType = GlowPathUtils
                                    .getSenderAddressType(roomMembername);
                            if (senderAddressType == GlowPathUtils.SenderAddress.UC_MSISDN) {
                                String msisdn = GlowPathUtils.decodeSenderAddress(roomMembername);
                                UnifiedContact unifiedContact = UCApplication.getUCStore()
                                        .getUnifiedContactByNumber(msisdn);
                                if (unifiedContact != null) {
                                    mUcidToUnifiedContacts.put(roomMember.getUcid(),
                                            unifiedContact);
                                }
                            }
                        }
                    }
                }
                // Runs for every kind of room and before the callback is posted, so onSetupRoom
                // sees both caches already filled.
                mapSmsRooms(room);
                // The callback is invoked through postUi so the activity handles the result on the
                // UI thread.
                postUi(new Runnable() {
                    public void run() {
                        mChatActivityHelperCallback.onSetupRoom(room);
                    }
                });
            }
        });
    }

    /**
     * Acts only when the contact store knows a contact for this room ID; the synthetic member's
     * name is the room's number encoded as a UC_SMS sender address, and with no contact nothing is
     * added.
     */
    private void mapSmsRooms(Room room) {
        UnifiedContact unifiedContact = UCApplication.getUCStore().getUnifiedContactBySmsRoom(
                room.getRoomId());
        // prepare the map of smsroomids
        if (unifiedContact != null) {
            // create a dummy roomMember from the sms room
            String number = GlowPathUtils.getNumberFromSmsRoom(room.getRoomId());
            String name = GlowPathUtils.encodeSenderAddress(number, SenderAddress.UC_SMS);
            RoomMember roomMember = new RoomMember(name, Membership.JOINED, number, true);
            roomMember.setUnifiedContact(unifiedContact);
            mSmsRoomIdToRoomMember.put(room.getRoomId(), roomMember);
        }

    }

    // Returns true if we got an intent we can use
    public boolean prepareIntent(Intent intent) {
        // Returns false without touching any field when there is no SIP username, when
        // convertIntent rejects the intent, or when the converted intent has no extras.
        boolean result = false;
        String sipUsername = mUCContext.getLoginManager().getSipUsername();
        if (sipUsername != null) {
            // Sanity check intent and convert if needed
            intent = convertIntent(intent);
            if (intent != null) {
                Bundle extras = intent.getExtras();

                if (extras != null) {

                    // containsKey separates a missing extra (null, decided later from the room
                    // type) from an explicit false.
                    if (extras.containsKey("default_send_sms")) {
                        mExtrasDefaultSendSms = Boolean.valueOf(extras
                                .getBoolean("default_send_sms"));
                    } else {
                        mExtrasDefaultSendSms = null;
                    }

                    mExtrasRoomId = extras.getString("roomId");
                    mExtrasRecipients = extras.getStringArray("recipients");
                    Log.i(LOG_TAG, "ChatActivityHelper loaded with room " + mExtrasRoomId
                            + " defaultSms:" + mExtrasDefaultSendSms + " and recipients "
                            + (mExtrasRecipients == null ? "null" : Arrays.toString(mExtrasRecipients)));

                    // Name used when a new room is created for the recipients
                    mExtrasRoomName = extras
                            .getString("full_name");
                    // Merged IDs come only from the extras; convertIntent never sets them, because
                    // it replaces the whole extras bundle.
                    mExtrasMergedRoomIds = extras
                            .getStringArray("merged_room_ids");
                    // Make sure we have a place to put the rooms
                    if (mExtrasRoomId != null) {
                        // The placeholder reserves the slot so the final placeholder pass in
                        // checkIntent loads this room if it is not replaced earlier.
                        mRoomIdToRooms.put(mExtrasRoomId, mNullRoom);
                    }
                    // Temporarily set the values here so when we iterate through the merged rooms
                    // we can get the other rooms to show
                    if (mExtrasMergedRoomIds != null) {
                        for (String mergedRoomId : mExtrasMergedRoomIds) {
                            mRoomIdToRooms.put(mergedRoomId, mNullRoom);
                        }
                    }
                    // Marks that fields are ready; asyncLoadRoomsFromIntent reports a null room if
                    // this was never set.
                    mLoadedIntent = true;

                    result = true;
                }
            }
        }
        return result;
    }

    public boolean shouldSendSmsByDefault() {
        return mDefaultSendSms;
    }

    public void setSendSmsByDefault(boolean sendSmsByDefault) {
        mDefaultSendSms = sendSmsByDefault;
    }

    /**
     * Counterpart of the loop at the start of setupRoom; it must run before clearData, because
     * clearData empties the key set it iterates.
     */
    public void stopMarkingMessagesAsRead() {
        for (String roomId : mRoomIdToRooms.keySet()) {
            mUCContext.getGlowMessageSender().stopMarkingMessagesRead(roomId);
        }
    }

    /**
     * Returns the live key-set view of the concurrent map rather than a copy, so later additions
     * by checkIntent or setupRoom show through it.
     */
    public Collection<String> getRoomIdsToDisplay() {
        Set<String> keys = mRoomIdToRooms.keySet();
        Log.d(LOG_TAG, "Room IDs to display : "
                + Arrays.toString(keys.toArray(new String[0])));
        return keys;
    }

    /**
     * Resets all per-intent state so the next prepareIntent and load start from an empty room set;
     * the extras recipients become an empty array rather than null.
     */
    public void clearData() {
        mExtrasDefaultSendSms = null;
        mExtrasRecipients = new String[] {};
        mExtrasRoomId = null;
        mExtrasRoomName = null;
        mLoadedIntent = false;
        mRoomIdToRooms.clear();
        mSmsUcidRoomLinks.clear();
        mDefaultRoomId = null;
        mDefaultSendSms = false;
        mUcidToUnifiedContacts.clear();
        mSmsRoomIdToRoomMember.clear();
    }

    /**
     * Returns the map itself, so callers see entries setupRoom adds later and any change they make
     * affects this helper.
     */
    public Map<String, UnifiedContact> getUcidToUnifiedContacts() {

        return mUcidToUnifiedContacts;
    }

    public Map<String, RoomMember> getSmsRoomIdToRoomMemberMap() {
        return mSmsRoomIdToRoomMember;
    }

    public RoomMember getRoomMemberForSmsRoomId(String smsRoomId) {
        return mSmsRoomIdToRoomMember.get(smsRoomId);
    }

    // Converts GCM intents and SENDTO intents (from the system client) into the extras this
    // helper expects.
    // Returns null if the provided intent is bad.
    private Intent convertIntent(Intent intent) {
        intent.getExtras();

        // The app's own chat action is rewritten into a bundle holding "roomId" and
        // "private_name"; prepareIntent then loads the room by ID with no recipients.
        if ("com.zalralix.telephony.uc.core.chatactivity".equals(intent.getAction())) {
            // This intent was created as a result of a GCM. The room ID extra contains the room
            // where the message was received. The from extra contains the UCID that last posted a
            // message in this room.

            String from = intent.getStringExtra("com.zalralix.telephony.uc.core.from");
            String roomName = intent.getStringExtra("com.zalralix.telephony.uc.core.name");
            String roomId = intent.getStringExtra("com.zalralix.telephony.uc.core.roomid");

            Log.i(LOG_TAG, "Starting ChatActivity via GCM from " + from + " on room " + roomId);

            // A null or empty room ID rejects the whole intent, so prepareIntent returns false.
            if (roomId == null || roomId.equals("")) {
                Log.e(LOG_TAG, "Cannot start chat activity: KEY_ROOM_ID is empty.");
                intent = null;
            } else {
                if (roomName == null) {
                    // A missing name falls back to the localized "unknown" string instead of
                    // failing.
                    roomName = mContext.getString(R.string.unknown);
                }

                Bundle roomExtras = new Bundle();
                roomExtras.putString("roomId", roomId);
                roomExtras.putString("private_name", roomName);
                // replaceExtras drops every original extra, including the sender UCID read above.
                intent.replaceExtras(roomExtras);
            }
        } else if (Intent.ACTION_SENDTO.equals(intent.getAction())) {
            // SENDTO intents come from other apps with a URI such as "smsto:5551234", whose
            // scheme-specific part "5551234" is the number to message.
            Uri data = intent.getData();
            if (data == null) {
                Log.e(LOG_TAG, "Invalid intent. DATA:" + data);
                intent = null;
            } else {
                // Only the "sms" and "smsto" schemes are accepted; any other scheme rejects the
                // intent.
                if ("smsto".equals(data.getScheme()) || "sms".equals(data.getScheme())) {
                    String phoneNumber = data.getSchemeSpecificPart();
                    if (TextUtils.isEmpty(phoneNumber)) {
                        Log.e(LOG_TAG, "Invalid tel uri: " + data);
                        intent = null;
                    } else {
                        phoneNumber = StringUtilities.getSanitisedNumber(phoneNumber);
                        // Sanitising can leave an empty string, which is rejected the same way as
                        // an empty URI part.
                        if (TextUtils.isEmpty(phoneNumber)) {
                            Log.e(LOG_TAG, "Invalid tel uri: " + data);
                            intent = null;
                        } else {
                            // A missing "sms_body" becomes an empty string, so "prepop_text" is
                            // always present on this path.
                            String prepopText = intent.getStringExtra("sms_body");
                            if (prepopText == null) {
                                prepopText = "";
                            }
                            // we want to pre-populate the text on the message compose box
                            Bundle intentExtras = new Bundle();
                            intentExtras.putString("prepop_text", prepopText);
                            // The number is converted to MSISDN form using the user's country code
                            // and the device's area code before it becomes an SMS recipient ID.
                            String countryCode = mUCContext.getLoginManager().getCountryCode(mContext);
                            phoneNumber = PhoneInfoUtilities.msisdnify(phoneNumber, countryCode,
                                    PhoneInfoUtilities.getAreaCode(mContext));
                            // Exactly one recipient and no room ID are set, so checkIntent builds
                            // the room from the recipients and then records its ID.
                            intentExtras
                                    .putStringArray(
                                            "recipients",
                                            new String[] { GlowPathUtils.getSmsIdForNumber(phoneNumber) });
                            intent.replaceExtras(intentExtras);
                        }
                    }
                } else {
                    Log.e(LOG_TAG, "Invalid SMS Scheme: " + data);
                    intent = null;
                }
            }
        }

        // Intents with any other action are returned unchanged; a null return means the intent was
        // rejected.
        return intent;
    }

    /**
     * Loads the rooms for the prepared intent off the UI thread. Returns the default room through
     * the callback.
     */
    public void asyncLoadRoomsFromIntent() {
        Log.d(LOG_TAG, "asyncLoadRoomsFromIntent");
        postOffThread(new Runnable() {
            public void run() {
                // The callback always fires once per call: with the default room on success or
                // with null on any failure.
                if (checkIntent()) {
                    postUi(new Runnable() {
                        public void run() {
                            mChatActivityHelperCallback.onLoadedIntent(getDefaultRoom());
                        }
                    });
                } else {
                    postUi(new Runnable() {
                        public void run() {
                            mChatActivityHelperCallback.onLoadedIntent(null);
                        }
                    });
                }
            }

            // Runs on the worker thread and returns true only when a main room was obtained; it
            // fills mRoomIdToRooms, mSmsUcidRoomLinks, mDefaultSendSms and mDefaultRoomId as side
            // effects.
            private boolean checkIntent() {
                boolean result = false;
                if (!mLoadedIntent) {
                    Log.e(LOG_TAG, "No intent loaded.");
                } else {
                    String sipUsername = mUCContext.getLoginManager().getSipUsername();
                    // A room ID takes precedence over recipients inside getRoom, so recipients are
                    // used to create a room only when no ID was given.
                    Room room = getRoom(mContext.getApplicationContext(), mExtrasRoomId,
                            mExtrasRecipients, mExtrasRoomName);

                    if (room != null) {
                        mRoomIdToRooms.put(room.getRoomId(), room);
                        result = true;
                    }

                    // When the store maps this SMS room to a non-SMS UCID, the main room becomes
                    // the room built for that UCID; the SMS room put at the line above stays in
                    // the display set.
                    if (result && room.isSmsRoom()) {
                        String ucid = UCApplication.getUCStore().getUcidFromSmsRoom(
                                room.getRoomId(), sipUsername);
                        if (ucid != null) {
                            if (!GlowPathUtils.isSmsUcid(ucid)) {
                                Log.i(LOG_TAG,
                                        "Redirecting user from room ID " + room.getRoomId()
                                                + " to a room with UCID " + ucid);

                                mExtrasRoomId = null;
                                mExtrasRecipients = new String[] { ucid };
                                room = getRoom(mContext, null, mExtrasRecipients, null);
                                // If the redirect room cannot be built the load fails and the
                                // callback receives null.
                                if (room == null) {
                                    result = false;
                                } else {
                                    mExtrasRoomId = room.getRoomId();
                                    mRoomIdToRooms.put(room.getRoomId(), room);
                                }
                            } else {
                                Log.e(LOG_TAG,
                                        "getUcidFromSmsRoom returned a SMS UCID. This shouldn't ever happen. Room ID: "
                                                + mExtrasRoomId + " Our user ID: " + sipUsername
                                                + " Returned: " + ucid);
                            }
                        }
                    }

                    // Transform recipients to room Ids if they've only given recipients.
                    if (result && mExtrasRecipients != null) {
                        // Turns a recipients-only request into a room ID so later code and later
                        // loads refer to the resolved room.
                        mExtrasRoomId = room.getRoomId();
                    }

                    boolean isGroupRoom = false;
                    boolean hasLeftRoom = false;

                    if (result) {
                        // Self chats are excluded from group handling even when they are not
                        // one-to-one.
                        isGroupRoom = !room.isOneToOneChat() && !room.isSelfChat();
                        hasLeftRoom = room.getLeaveState() == LeaveState.LEFT
                                || room.getLeaveState() == LeaveState.REQUESTED_LEAVE;

                    }

                    if (result) {
                        Log.d(LOG_TAG, "Room info: " + room);

                        // Join rooms we're invited to if they are group chat and we haven't left
                        if (isGroupRoom && !hasLeftRoom
                                && (!room.isInSync() || room.getLeaveState() == LeaveState.INVITED_TO_ROOM)) {
                            // Joins group rooms that are out of sync or that list us as invited,
                            // but never rooms we left or asked to leave.
                            Log.i(LOG_TAG, "Accepting invite to join room " + room.getRoomId());
                            GlowMessageSender.getInstance().joinRoom(room);
                        }

                        // For a self chat with no other UCID in the room ID, our own SIP username
                        // stands in as the other party.
                        if (room.isOneToOneChat()) {
                            String otherUcid = GlowPathUtils.getOtherUcidForOneToOneRoom(
                                    room.getRoomId(), sipUsername);
                            if (otherUcid == null && room.isSelfChat()) {
                                otherUcid = sipUsername;
                            }

                            if (otherUcid != null) {
                                String msisdn = null;

                                // If this is not an SMS room, also include the matching SMS room
                                // in our returned room lists.

                                msisdn = GlowPathUtils.getNumberFromSmsRoom(room.getRoomId());

                                // A non-null number here means the room is itself an SMS room, so
                                // the whole lookup and the linking below are skipped; otherwise
                                // the number is tried from the UCID, then our own number for self
                                // chats, then the rooms table, then the member's encoded name.
                                if (msisdn == null) {
                                    msisdn = UCApplication.getUCStore().getMsisdnForUcid(otherUcid);

                                    if (msisdn == null && room.isSelfChat()) {
                                        msisdn = LoginManager.getInstance().getMsisdn(mContext);
                                    }

                                    if (msisdn == null) {
                                        Log.e(LOG_TAG, "Failed to resolve msisdn from ucid "
                                                + otherUcid + ". Trying room ID mapping.");
                                        msisdn = UCApplication.getGlowStore()
                                                .getMsisdnFromOneToOneRoom(room.getRoomId(), null);
                                        if (msisdn != null) {
                                            Log.d(LOG_TAG, "Mapped room ID " + room.getRoomId()
                                                    + " to " + msisdn + " via rooms table.");
                                        } else {
                                            // if the other member's name is an msisdn address,
                                            // resolve the msisdn
                                            RoomMember otherMember = room.getAnyOtherMember();
                                            if (otherMember != null
                                                    && GlowPathUtils.getSenderAddressType(otherMember
                                                            .getName()) == SenderAddress.UC_MSISDN) {
                                                msisdn = GlowPathUtils
                                                        .decodeSenderAddress(otherMember.getName());
                                            } else {
                                                msisdn = null;
                                            }
                                        }
                                    }

                                    if (msisdn != null) {
                                        // The SMS room ID is derived from our username and the
                                        // number, then fetched or created; only when that room
                                        // exists is it added to the display set and linked both
                                        // ways with the main room.
                                        String msisdnRoomId = GlowPathUtils.createSmsRoomId(
                                                sipUsername, msisdn);

                                        if (msisdnRoomId != null) {
                                            Room msisdnRoom = getRoom(mContext, msisdnRoomId, null,
                                                    null);
                                            Log.d(LOG_TAG, "Also including msisdn " + msisdn
                                                    + " in this room. Room id " + msisdnRoomId + " :"
                                                    + msisdnRoom);
                                            if (msisdnRoom != null) {
                                                mRoomIdToRooms.put(msisdnRoomId, msisdnRoom);
                                                mSmsUcidRoomLinks.put(msisdnRoomId, room.getRoomId());
                                                mSmsUcidRoomLinks.put(room.getRoomId(), msisdnRoomId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // add any merged rooms that we need to display in the activity
                        for (String roomId : mRoomIdToRooms.keySet()) {
                            // if the room is still a placeholder, load it from the database
                            if (mRoomIdToRooms.get(roomId) == mNullRoom) {
                                // Replaces each remaining placeholder with the stored or newly
                                // created room; if getRoom returns null, mNullRoom stays under
                                // that ID and the ID is still returned by getRoomIdsToDisplay.
                                Room nullRoom = getRoom(mContext, roomId, null, null);
                                Log.d(LOG_TAG, "Adding unmerged room : " + roomId + " : "
                                        + nullRoom);
                                if (nullRoom != null) {
                                    mRoomIdToRooms.put(roomId, nullRoom);
                                }
                            }
                        }
                        // An explicit extra wins; otherwise SMS becomes the default send mode
                        // exactly when the main room is an SMS room.
                        if (mExtrasDefaultSendSms == null) {
                            mDefaultSendSms = room.isSmsRoom();
                        } else {
                            mDefaultSendSms = mExtrasDefaultSendSms.booleanValue();
                        }

                        // Set last, so getDefaultRoom stays null when the load fails part-way.
                        mDefaultRoomId = room.getRoomId();
                    }
                }
                return result;
            }
        });
    }

    /**
     * Loads the room with the given ID, creating it if it isn't stored yet, or creates a new room
     * for the given recipients. This can block when querying the database.
     */
    private Room getRoom(Context context, String roomId, String[] recipients, String name) {
        // With a room ID, it looks the room up for the signed-in user and creates it with that
        // user's name and number if not stored; with only recipients, it creates a room through
        // the message sender under the given name; with neither it returns null.
        Room room = null;

        if (roomId != null) {
            String username = mUCContext.getLoginManager().getSipUsername();
            String msisdn = mUCContext.getLoginManager().getMsisdn(mContext);
            room = UCApplication.getGlowStore().getRoom(roomId, username);

            if (room == null) {
                room = Room.create(mContext, roomId, username, msisdn, null);
            }
        } else if (recipients != null) {
            room = mUCContext.getGlowMessageSender().createRoom(recipients, name);
        }

        return room;
    }

    /**
     * Both methods are invoked through postUi, onSetupRoom once per setupRoom call and
     * onLoadedIntent once per asyncLoadRoomsFromIntent call, the latter with null on failure.
     */
    public static interface ChatActivityHelperCallback {
        public void onSetupRoom(Room room);

        public void onLoadedIntent(Room room);
    }

}
