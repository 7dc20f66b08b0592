package com.zalralix.telephony.uc.glow.im;

import android.content.Context;
import android.database.Cursor;

import com.zalralix.telephony.uc.contacts.PhoneNumber;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.db.UCStore;
import com.zalralix.telephony.uc.logging.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Room {
    private static final String LOG_TAG =  "Room";
    
    /**
     * Separate bits so both flags share one int. Both on gives 1 | 2 = 3.
     */
    private static final int BITMASK_NOTIFICATION = 1;
	private static final int BITMASK_DISPLAY_BODY = 1<<1;
    /*
     * The top/private topic are possible topics for the room. 
     * Priority is top->private, if a top topic is returned, use
     * that for the display name, else private.
     */
    private String mPrivTopic;
    private String mTopic;
    private String mIconUrl;
    private boolean mTopicRecent;
    private String mRoomId;
    private String mEarliestVersion;
    private boolean mSubscribedToRoom = false;
    private boolean mIsInSync = false;
    private Map<String, RoomMember> mMembers;
    private String mUserlistVersion;
    private boolean mIsSelfChat = false;
    private boolean mIsOneToOneChat = false;
    private String mUserId;
    private String mInviteText;
    private String mOneToOneUcid; // set for 1-1 rooms
    private int mNotificationBitmask;
    private String mSmsId; // the SMS number or phone 'uri' of the other party in 1-1 rooms
    private boolean mIsSmsRoom = false; //whether or not the room is a sms room

    public boolean isActiveRoom()
    {
        return mActiveRoom;
    }

    public void setActiveRoom(boolean activeRoom)
    {
        this.mActiveRoom = activeRoom;
    }

    private boolean mActiveRoom = true;

    public boolean isSmsRoom()
    {
        return mIsSmsRoom;
    }

    public void setEarliestVersion(String earliestVer)
    {
        mEarliestVersion = earliestVer;
    }

    public void setNotificationBitmask(int notificationBitmask)
    {
        mNotificationBitmask = notificationBitmask;
    }

    public int getNotificationBitmask()
    {
        return mNotificationBitmask;
    }


    public void setDisplayBodyEnabled(boolean isEnabled)
    {
        if (isEnabled)
        {
            mNotificationBitmask = mNotificationBitmask | BITMASK_DISPLAY_BODY;
        }
        else
        {
            // Clears only the body bit and leaves the notification bit as it is.
            mNotificationBitmask =mNotificationBitmask & ~BITMASK_DISPLAY_BODY;
        }
    }

    public void setNotificationsEnabled(boolean isEnabled)
    {
        if (isEnabled)
        {
            mNotificationBitmask = mNotificationBitmask | BITMASK_NOTIFICATION;
        }
        else
        {
            // Clears only the notification bit and leaves the body bit as it is.
            mNotificationBitmask =mNotificationBitmask & ~BITMASK_NOTIFICATION;
        }
    }

    public boolean isNotificationsEnabled()
    {
        return (mNotificationBitmask & BITMASK_NOTIFICATION) == BITMASK_NOTIFICATION;
    }


    public boolean isDisplayBodyEnabled()
    {
        return (mNotificationBitmask & BITMASK_DISPLAY_BODY) == BITMASK_DISPLAY_BODY;
    }


    public Room(String roomId, String yourUcid) {
        mRoomId = roomId;
        mUserId = yourUcid;
        mMembers = new HashMap<String, Room.RoomMember>();
        // Overrides the NOT_APPLICABLE field default.
        mLeaveState = LeaveState.INSIDE_ROOM;
        mIsSelfChat = GlowPathUtils.isSelfChat(roomId);
        mIsOneToOneChat = GlowPathUtils.isOneToOneRoom(roomId);
        mIsSmsRoom = GlowPathUtils.isSmsRoom(roomId, yourUcid);
        // The mask starts at 0, so these two calls leave it at 3, with notifications and body
        // display both on.
        setNotificationsEnabled(true);
        setDisplayBodyEnabled(true);
    }

    public void setOneToOneUcid(String oneToOneUcid)
    {
        mOneToOneUcid = oneToOneUcid;
    }

    public String getOneToOneUcid()
    {
        return mOneToOneUcid;
    }

    public void setSmsId(String smsId)
    {
        mSmsId = smsId;
    }

    public String getSmsId()
    {
        return mSmsId;
    }


    /**
     * Possible leave states for the logged-in user.
     */
    public static enum LeaveState {
        INVITED_TO_ROOM,
        INSIDE_ROOM,
        REQUESTED_LEAVE,
        LEFT,
        NOT_APPLICABLE
    };

    /**
     * Field initializers run before the constructor body, so every Room built by the constructor
     * starts in INSIDE_ROOM, not NOT_APPLICABLE.
     */
    private LeaveState mLeaveState = LeaveState.NOT_APPLICABLE;
    
    public String getEarliestVersion()
    {
        return mEarliestVersion;
    }

    public void setLeaveState(LeaveState ls) {
        mLeaveState = ls;
    }
    
    
    public LeaveState getLeaveState() {
        return mLeaveState;
    }

    
    void setUserListVersion(String version) {
        mUserlistVersion = version;
    }

    public String getUserListVersion() {
        return mUserlistVersion;
    }
    
    public void setPrivateTopic(String privTopic) {
        mPrivTopic = privTopic;
    }

    public String getPrivateTopic() {
        return mPrivTopic;
    }

    public void setInvitationText(String text) {
        mInviteText = text;
    }

    public String getInviteText() {
        return mInviteText;
    }

    /**
     * Return the ucid of the creator of this room, as encoded in the room ID.
     * @return the creator ucid.
     */
    public String getGroupRoomCreatorUcid()
    {
        return GlowPathUtils.getGroupRoomCreator(getRoomId());
    }

    /**
    *
    * This method will return true if the logged in user created
    * this group chat.
    *
    */
    public boolean isCreatedGroupChat(String loggedInUcid)
    {
        // Throws NullPointerException if loggedInUcid is null. Returns false when the room ID
        // encodes no creator.
        return loggedInUcid.equals(GlowPathUtils.getGroupRoomCreator(getRoomId()));
    }

    public static class RoomMember {
        
        public static enum Membership {
            /**
             * Stored rows hold the ordinal of these constants, so new values go only at the end
             * and existing ones are never reordered or removed.
             */
            PENDING_INVITE, INVITED, JOINED, LEFT, KICKED, BANNED
        };
        
        private Membership mMembership;
        private String mUcid;
        private UnifiedContact mUnifiedContact;
        private boolean mHasBeenNotified;
        private String mName;
        
        public RoomMember(String userId, Membership membership, String name, boolean hasBeenNotified) {
            mMembership = membership;
            mUcid = userId;
            mHasBeenNotified = hasBeenNotified;
            mName = name;
        }
        
        public String getName() {
            return mName;
        }
        
        public void setName(String newName) {
            mName = newName;
        }
        
        void setHasBeenNotified(boolean notified) {
            mHasBeenNotified = notified;
        }
        
        public boolean hasBeenNotified() {
            return mHasBeenNotified;
        }

        public void setMembership(Membership membership) {
            mMembership = membership;
        }

        public Membership getMembership() {
            return mMembership;
        }

        public String getUcid() {
            return mUcid;
        }

        public UnifiedContact getUnifiedContact() {
            return mUnifiedContact;
        }

        public void setUnifiedContact(UnifiedContact unifiedContact) {
            mUnifiedContact = unifiedContact;
        }
        
        @Override
        public String toString() {
            return "" + mName + " / " + mUcid + " " + mMembership.name() + " hasUC:" + (mUnifiedContact != null);
        }
        
        /**
         * Using the supplied {@code Cursor}, extract (if any) the list of {@code RoomMember}s. The
         * {@code Cursor} must contain the users columns, the phone columns and the room member columns
         * membership, notified, ucid and member_name.
         * 
         * @param c the cursor to read from.
         * @return the members found, without duplicate ucids.
         */
        public static List<RoomMember> fromCursor(Cursor c) {
            List<RoomMember> ret = new ArrayList<RoomMember>();
            // All indexes are looked up before any row is read, so one missing column throws
            // IllegalArgumentException even for an empty cursor.
            int isFav = c.getColumnIndexOrThrow("is_favourite");
            int thumbnailPath = c.getColumnIndexOrThrow("pic_url");
            int surname = c.getColumnIndexOrThrow("surname");
            int givenName = c.getColumnIndexOrThrow("given_name");
            int fullName = c.getColumnIndexOrThrow("full_name");
            int presence = c.getColumnIndexOrThrow("presence");
            int ucid = c.getColumnIndexOrThrow("users_contact_id");
            int isUcUser = c.getColumnIndexOrThrow("is_uc_user");
            int isUnrecognisedContact = c.getColumnIndexOrThrow("is_unrecognised_contact");
            int lastSeen = c.getColumnIndexOrThrow("presence_last_seen");
            int nickName = c.getColumnIndexOrThrow("nickName");
            int phoneNum = c.getColumnIndexOrThrow("text");
            int phoneNetwork = c.getColumnIndexOrThrow("network");
            int phoneType = c.getColumnIndexOrThrow("type");
            int phoneUri = c.getColumnIndexOrThrow("uri");
            int telActive = c.getColumnIndexOrThrow("tel_user_active");
            
            int memberMembership = c.getColumnIndexOrThrow("membership");
            int isNotified = c.getColumnIndexOrThrow("notified");
            int memberUcid = c.getColumnIndexOrThrow("ucid");
            int memberName = c.getColumnIndexOrThrow("member_name");
            Membership[] memberships = Membership.values();
            // Reading starts from the cursor's current position, so rows already passed are
            // skipped. The cursor is left open for the caller to close.
            while (c.moveToNext()) {
                String ucidFromCursor = c.getString(ucid);
                UnifiedContact uc = null;
                // With a null ucid column the member is still added, but getUnifiedContact()
                // returns null for it.
                if (ucidFromCursor != null) {    // present for joined users
                    uc = new UnifiedContact(ucidFromCursor, c.getString(fullName));
                    uc.setGivenName(c.getString(givenName));
                    uc.setLastName(c.getString(surname));
                    uc.setPictureURL(c.getString(thumbnailPath));
                    // Each row carries one phone number, and duplicate rows are dropped, so the
                    // contact holds only the number from the row that was kept.
                    uc.addPhoneNumber(new PhoneNumber(c.getString(phoneNum),
                            c.getString(memberUcid), c.getString(phoneType),
                            c.getString(phoneUri), c.getString(phoneNetwork), (c.getInt(telActive) == 1 ? true:false)));
                    uc.setNetworkCode(c.getString(phoneNetwork));
                    uc.setLastSeenServerTime(c.getLong(lastSeen));
                    uc.setFavourite((c.getInt(isFav) == 1 ? true:false));
                    uc.setUnrecognised(c.getInt(isUnrecognisedContact) == 1);
                    uc.setPresence(c.getInt(presence) == 1 ? UnifiedContact.Presence.ONLINE : UnifiedContact.Presence.OFFLINE);
                    
                    uc.setUcUser(c.getInt(isUcUser) == 1 ? true:false);
                    uc.setNickName(c.getString(nickName));
                }
                // Membership is stored as the enum's ordinal, so the stored int indexes
                // Membership.values() directly. A value outside 0..5 throws
                // ArrayIndexOutOfBoundsException and aborts the whole read.
                RoomMember member = new RoomMember(c.getString(memberUcid), memberships[c.getInt(memberMembership)], c.getString(memberName), c.getInt(isNotified) == 1);
                member.setUnifiedContact(uc);
                // the cursor may hold several rows for the same ucid, so avoid duplicate members here.
                boolean skipAdd = false;
                RoomMember memberToDelete = null; // an already added duplicate without a recognised contact is replaced
                for (RoomMember alreadyAddedMember : ret) {
                    // Only members with a non-null ucid are matched, so rows with a null ucid are
                    // always added. An earlier match that has no contact or an unrecognised
                    // contact is replaced by the new row, even if the new row is also
                    // unrecognised. An earlier match with a recognised contact keeps its place and
                    // the new row is dropped.
                    if (alreadyAddedMember.getUcid() != null && alreadyAddedMember.getUcid().equals(member.getUcid())) {
                        // keep a recognised duplicate, replace an unrecognised one
                        if (alreadyAddedMember.getUnifiedContact() == null || alreadyAddedMember.getUnifiedContact().isUnrecognised()) {
                            memberToDelete = alreadyAddedMember;
                        } else if (alreadyAddedMember.getUnifiedContact() != null && !alreadyAddedMember.getUnifiedContact().isUnrecognised()) {
                            
                            skipAdd = true;
                        }
                        // The list never holds two members with the same non-null ucid, so the
                        // first match is the only one.
                        break;
                    }
                }
                if (memberToDelete != null) {
                    Log.d(LOG_TAG,"Deleting unrecognised member " + memberToDelete);
                    // A replacement is appended at the end, so the replaced member's position in
                    // the list is lost.
                    ret.remove(memberToDelete);
                }
                if (!skipAdd) {
                    ret.add(member);
                }
            }
            return ret;
        }
        
    }

    public void setSubscribedToRoom(boolean success) {
        mSubscribedToRoom = success;
    }

    public boolean isSubscribedToRoom() {
        return mSubscribedToRoom;
    }

    public void setInSync(boolean isInSync) {
        mIsInSync = isInSync;
    }
    
    public boolean isInSync() {
        return mIsInSync;
    }
    
    public boolean isSelfChat() {
        return mIsSelfChat;
    }
    
    public void setTopic(String topic) {
        mTopic = topic;
    }
    
    /**
     * Get the display title of this room depending on type.
     * <ul>
     * <li> rooms with a top topic will return the top topic.
     * <li> 1-1 rooms with no top topic will return the label of the other member's contact.
     * <li> 1-1 rooms where there is no contact will return the private topic.
     * <li> self chats will return your own contact label, else your display name or phone number.
     * <li> other rooms with no top topic will return the private topic.
     * </ul>
     * @param store the store used to look up the other party's contact.
     * @param selfDisplayName your profile name.
     * @param selfPhoneNum your phone number, used when there is no profile name.
     * @return the display title for this room.
     */
    public String getRoomTitle(UCStore store, String selfDisplayName, String selfPhoneNum) {
        // A top topic always wins. Without one, the private topic is the default, which may also
        // be null.
        String topic = (getTopic() == null) ? getPrivateTopic():getTopic();
        // Self chats are handled only inside this branch. A self chat not classed as one-to-one
        // gets the top or private topic.
        if (isOneToOneChat() && getTopic() == null) {
            // return any other member
            RoomMember otherMember = getAnyOtherMember();
            UnifiedContact uc = null;
            if (otherMember != null) {
                uc = otherMember.getUnifiedContact();
            } else { // fall back on the other ucid encoded in the room ID
                String otherUcidString = GlowPathUtils.getOtherUcidForOneToOneRoom(getRoomId(), this.mUserId);
                if (otherUcidString != null) {
                    if (GlowPathUtils.isSmsUcid(otherUcidString)) {
                        uc = store.getUnifiedContactBySmsUcid(otherUcidString);
                    } else {
                        uc = store.getUnifiedContactByUcid(otherUcidString);
                    }
                }
            }
            if (isSelfChat()) {
                otherMember = getMember(mUserId);
                if (otherMember != null && otherMember.getUnifiedContact() != null) {
                    topic = otherMember.getUnifiedContact().getLabel();
                } else {
                    // no contact for ourselves - fall back on profile name/phone number
                    topic = (selfDisplayName == null) ? selfPhoneNum : selfDisplayName;
                }
            } else if (uc != null) {
                topic = uc.getLabel();
            }
        }
        return topic;
    }
    
    public String getTopic() {
        return mTopic;
    }

    public boolean isTopicRecent() {
        return mTopicRecent;
    }

    public void setTopicRecent(boolean recent) {
        mTopicRecent = recent;
    }
    
    public boolean isOneToOneChat() {
        return mIsOneToOneChat;
    }

    public String[] getAllParticipatingMembersUcids() {
        ArrayList<String> ucids = new ArrayList<String>();
        for (RoomMember m : mMembers.values()) {
            // PENDING_INVITE, LEFT, KICKED and BANNED members are left out.
            if (m.getMembership() == RoomMember.Membership.INVITED || m.getMembership() == RoomMember.Membership.JOINED) {
                ucids.add(m.getUcid());
            }
        }
        return ucids.toArray(new String[ucids.size()]);
    }
    
    public void addMember(String userId, RoomMember.Membership membership, String name, boolean hasBeenNotified) {
        RoomMember member = new RoomMember(userId, membership, name, hasBeenNotified);
        addMember(member);
    }
    
    public void updateMember(String userId, RoomMember.Membership membership, String name) {
        RoomMember existingMember = getMember(userId);
        if (existingMember != null) {
            existingMember.setMembership(membership);
            existingMember.setName(name);
        } else {
            // A member first seen through an update is marked as already notified.
            existingMember = new RoomMember(userId, membership, name, true);
            addMember(existingMember);
        }
    }

    public void addMember(RoomMember member) {
        // Keyed by ucid, so adding a member whose ucid is already present replaces the earlier
        // entry.
        mMembers.put(member.getUcid(), member);
    }

    public RoomMember getAnyOtherMember() {
        for (RoomMember m : mMembers.values()) {
            // Needs a non-null user id. The pick follows HashMap iteration order, so with several
            // other members the one returned is arbitrary. Returns null when there is no other
            // member.
            if (!mUserId.equals(m.getUcid())) {
                return m;
            }
        }
        return null;
    }
    
    public List<RoomMember> getAllOtherMembers() {
        List<RoomMember> members = new ArrayList<Room.RoomMember>();
        for (RoomMember m : mMembers.values()) {
            // With a null user id every member counts as "other".
            if (mUserId == null || !mUserId.equals(m.getUcid())) {
                members.add(m);
            }
        }
        return members;
    }

    public RoomMember getMember(String ucid) {
        return mMembers.get(ucid);
    }
    
    public void removeMember(String ucid) {
        mMembers.remove(ucid);
    }
    
    /**
     * Returns the live map, so changes to it change the room's members.
     */
    public Map<String, RoomMember> getMembers() {
        return mMembers;
    }
    
    public void clearMembers() {
        mMembers.clear();
    }

    public void setMembers(List<RoomMember> members) {
        mMembers.clear();
        for (RoomMember m : members) {
            addMember(m);
        }
    }

    public String getRoomId() {
        return mRoomId;
    }
    
    public void setIconUrl(String icon) {
        mIconUrl = icon;
    }

    public String getIconUrl() {
        return mIconUrl;
    }
    
    @Override
    public String toString() {
        return "ID=" + getRoomId() + " MEM=" + getMembers().size() + " INSYNC:" + isInSync() + " ISSUB:" + isSubscribedToRoom() + " " + mLeaveState + "" +
                "  Privtopic:" + getPrivateTopic() + " Topic:" + getTopic();
    }

    /**
     * Instantiate a Room object given the room ID and your user ID. This method creates
     * the room object and a member entry for the logged-in user, but does not persist it.
     * The private topic is derived from the room type: the own phone number for self chats,
     * the other party's name or address for 1-1 rooms, and a group chat title otherwise.
     * @param ctx The Context for the database lookup
     * @param roomId The room ID the room object represents.
     * @param loggedInUcid The logged-in ucid
     * @param loggedInPhoneNumber The logged-in phone number
     * @param remoteParticipantAddress The sender address of the other party, may be null
     * @return newly instantiated room object.
     */
    public static Room create(Context ctx, String roomId, String loggedInUcid, String loggedInPhoneNumber,
            String remoteParticipantAddress) {
        Room r = new Room(roomId, loggedInUcid);
        // Set only in the one-to-one and group branches. Self chats use the phone number instead.
        String topic;
        if (r.isSelfChat()) {
            r.setPrivateTopic(loggedInPhoneNumber);
            r.setOneToOneUcid(loggedInUcid);
        } else if (r.isOneToOneChat()) {
        	
        	// For SMS rooms the number in the room ID replaces any given sender address, and no
        	// one-to-one ucid is set.
        	String pairedSmsParticipant = GlowPathUtils.getNumberFromSmsRoom(roomId);
        	if (pairedSmsParticipant != null)
        	{
        		remoteParticipantAddress = pairedSmsParticipant;
        		r.setSmsId(remoteParticipantAddress);
        	}
        	else
        	{
        		String otherParticipant = GlowPathUtils.getOtherUcidForOneToOneRoom(roomId, loggedInUcid);
        		r.setOneToOneUcid(otherParticipant);
        	}

            // Falls back to "Private Chat" only when there is no address from either source.
            topic = (remoteParticipantAddress == null) ? "Private Chat" : GlowPathUtils.decodeSenderAddress(remoteParticipantAddress);
            String ucid = GlowPathUtils.getOtherUcidForOneToOneRoom(r.getRoomId(), loggedInUcid);

            if (ucid != null) {
                Cursor c = ctx.getContentResolver().query(
                        UCContentProvider.CONTENT_URI_PHONES_JOINED_USERS, new String[] {
                                "full_name", "uri" },
                        "tel_ucid = ?",
                        new String[] { ucid }, null);
                // Only the first matching row is used. A match overrides both the address-based
                // topic and any SMS id set above.
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    // full_name may be null, which leaves the private topic null.
                    topic = c.getString(c.getColumnIndexOrThrow("full_name"));
                    r.setSmsId(c.getString(c.getColumnIndexOrThrow("uri")));
                }
                if (c != null) {
                    c.close();
                }
            }
            r.setPrivateTopic(topic);
        } else {
            // group chat
            topic = "Group Chat";
            String creator = GlowPathUtils.getGroupRoomCreator(roomId);
            if (creator != null) {
                if (creator.equals(loggedInUcid)) {
                    topic = "My Group Chat";
                } else {
                    // look up the creator's full name for the group chat title
                    Cursor cursor = ctx.getContentResolver().query(
                            UCContentProvider.CONTENT_URI_PHONES_JOINED_USERS, new String[] {"full_name"},
                            "tel_ucid = ?",
                            new String[] { creator }, null);
                    // Without a matching row the title stays "Group Chat".
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        topic = cursor.getString(cursor.getColumnIndexOrThrow("full_name")) + "'s Group Chat";
                    }
                    if (cursor != null) cursor.close();
                }
            }
            r.setPrivateTopic(topic);
        }
        Log.i(LOG_TAG, "NEW Room " + roomId + " set priv topic: " + r.getPrivateTopic());
        // Add ourselves as a member of the room as a LEFT user until we JOIN them.
        r.addMember(new Room.RoomMember(loggedInUcid, Room.RoomMember.Membership.LEFT, loggedInPhoneNumber,
                true));
        return r;
    }
}
