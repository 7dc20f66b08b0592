package com.zalralix.telephony.uc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.contacts.ContactGroup;
import com.zalralix.telephony.uc.contacts.EmailAddress;
import com.zalralix.telephony.uc.contacts.PhoneNumber;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.socialnetwork.SocialNetwork;
import com.zalralix.telephony.uc.util.EasyTrackerUtils;
import com.zalralix.telephony.uc.util.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Data access for contacts, phone numbers, emails, social networks and contact groups, all read
 * and written through UCContentProvider URIs via the context's ContentResolver.
 */
public class UCStore {

    /**
     * Reserved contact_list_id of the favourites group. setFavouriteState creates the group under
     * this id, and getUnifiedContact checks membership against it.
     */
    public static final String GROUP_ID_FAVOURITES = "0";

    public static final String LOG_TAG = "UCStore";

    private Context mContext;

    public UCStore(Context context) {
        mContext = context;
    }

    /**
     * Returns null for a null or empty list. With several candidates, the first one not flagged
     * unrecognised wins, otherwise the first in the list.
     */
    private UnifiedContact getSingleContactFromList(List<UnifiedContact> list) {
        UnifiedContact uc = null;
        if (list != null && list.size() > 0) {
            if (list.size() > 1) {
                for (UnifiedContact u : list) {
                    // prefer a contact that's not unrecognised.
                    if (!u.isUnrecognised()) {
                        uc = u;
                        break;
                    }
                }
                if (uc == null) {
                    uc = list.get(0);
                }
            } else {
                uc = list.get(0);
            }
        }
        return uc;
    }

    /**
     * Removes the specified Omnibus ID from the MSISDN specified.
     */
    public void deleteUCIdFromMsisdn(String msisdn) {
        // The ucid is cleared to an empty string rather than null. getUcidFromSmsRoom treats an
        // empty ucid the same as no ucid. Rows are matched on the raw "text" column, so the msisdn
        // must be written exactly as stored there.
        ContentValues values = new ContentValues();
        values.put("tel_ucid", "");
        mContext.getContentResolver().update(UCContentProvider.CONTENT_URI_PHONES, values, "text =?", new String[]{msisdn});
    }

    /**
     * Assigns the specified Omnibus ID (ucid) to the MSISDN specified.
     */
    public void updateUCIdForMsisdn(String msisdn, String ucid) {
        // Matches on the raw "text" column, not sanitised_text or uri. Every phone row with that
        // exact text is updated.
        ContentValues values = new ContentValues();
        values.put("tel_ucid", ucid);
        mContext.getContentResolver().update(UCContentProvider.CONTENT_URI_PHONES, values, "text =?", new String[]{msisdn});
    }

    /**
     * Returns an instance of @UnifiedContact that's associated with the specified Omnibus id.
     *
     * @param ucid The Omnibus id.
     * @return The @UnifiedContact that the Omnibus id was used against.
     */
    public UnifiedContact getUnifiedContactByUcid(String ucid) {
        UnifiedContact uc = null;
        if (ucid != null) {
            // Uses the phone-joined query without loading other numbers, so the returned contact's
            // phone list holds only the number(s) carrying this ucid.
            List<UnifiedContact> list = getUnifiedContactsByQuery("tel_ucid =?", new String[]{ucid}, true, false, false);
            uc = getSingleContactFromList(list);
        }
        return uc;
    }

    /**
     * Returns an instance of @UnifiedContact that's associated with the specified smsRoom identifier.
     *
     * @param smsRoom The smsRoom that's associated with the contact.
     * @return The @UnifiedContact that a call could be made to or null if there isn't a @UnifiedContact associated.
     */
    public UnifiedContact getUnifiedContactBySmsRoom(String smsRoom) {
        UnifiedContact uc = null;
        if (smsRoom != null) {
            String number = GlowPathUtils.getNumberFromSmsRoom(smsRoom);
            if (number != null) {
                uc = getUnifiedContactByNumber(number);
            }
        }
        return uc;
    }

    /**
     * Returns an instance of @UnifiedContact that's associated with the specified smsUcid.
     *
     * @param smsUcid The smsUcid that's associated with the contact.
     * @return The @UnifiedContact that a call could be made to or null if there isn't a @UnifiedContact associated.
     */
    public UnifiedContact getUnifiedContactBySmsUcid(String smsUcid) {
        UnifiedContact uc = null;
        if (smsUcid != null) {
            String num = GlowPathUtils.getNumberFromUcid(smsUcid);
            if (num != null) {
                uc = getUnifiedContactByNumber(num);
            }
        }
        return uc;
    }

    /**
     * Returns the @UnifiedContact for the supplied MSISDN.
     *
     * @param number The msisdn that's linked to the @UnifiedContact.
     * @return The @UnifiedContact or null if there isn't a contact associated with the number.
     */
    public UnifiedContact getUnifiedContactByNumber(String number) {
        UnifiedContact uc = null;
        if (number != null) {
            // The same value is compared exactly against both uri and sanitised_text. No digit
            // stripping or partial matching is done here, unlike getPhoneNumberEntry.
            List<UnifiedContact> list = getUnifiedContactsByQuery("uri =? OR sanitised_text =?", new String[]{number, number}, true, false, false);
            uc = getSingleContactFromList(list);
        }
        return uc;
    }

    /**
     * Adds phone numbers to the list of unified contacts in the @List provided.
     *
     * @param contacts The list of @UnifiedContact objects to add phone numbers to.
     * @return A list of @UnifiedContact aobjects with phone numbers loaded.
     */
    public List<UnifiedContact> addPhoneNumbers(List<UnifiedContact> contacts) {
        if (contacts != null) {
            for (UnifiedContact c : contacts) {
                loadPhoneNumberInformation(c);
            }
        }
        return contacts;
    }

    public void loadPhoneNumberInformation(UnifiedContact uc) {
        // Clearing first lets this be called repeatedly without duplicating numbers. uc must be
        // non-null.
        uc.clearPhoneNumbers();
        Cursor phonesCursor = mContext.getContentResolver().query(UCContentProvider.CONTENT_URI_PHONES, null, "contact_id =?", new String[]{uc.getContactId()}, null);
        PhoneNumber.fromCursorToContact(phonesCursor, uc);
        if (phonesCursor != null) {
            phonesCursor.close();
        }
    }

    /**
     * Returns a list of contact groups that haven't been synced to Omnibus yet.
     *
     * @return List of contact groups that haven't been synced to Omnibus.
     */
    public List<ContactGroup> getUnsyncedGroups() {
        // Sync states are stored as enum ordinals, so reordering ContactGroup.GroupSyncState
        // changes what existing rows mean. Groups marked REQUEST_DELETE are returned alongside
        // NEEDS_SYNC so the deletion can be pushed before the group is removed.
        Cursor c = mContext.getContentResolver().query(UCContentProvider.CONTENT_URI_CONTACT_LISTS, null, "contact_list_sync_state=? OR contact_list_sync_state=?",
                new String[]{String.valueOf(ContactGroup.GroupSyncState.NEEDS_SYNC.ordinal()), String.valueOf(ContactGroup.GroupSyncState.REQUEST_DELETE.ordinal())}, null);
        List<ContactGroup> list = ContactGroup.fromCursor(c);
        if (c != null) {
            c.close();
        }
        return list;
    }

    /**
     * Returns a @UnifiedContact from the contacts database.
     * <p/>
     * Contacts are identified by their deviceId (which is returned by Android).
     *
     * @param contactId The deviceId of the contact to search for.
     * @return A @UnifiedContact object representing the contact.
     */
    public UnifiedContact getUnifiedContact(String contactId) {
        UnifiedContact unison = null;
        if (contactId != null) {
            // Loads all phone numbers and emails for the contact. Favourite state read from the
            // row can only be turned on, never off, by the favourites-group check below.
            List<UnifiedContact> contacts = getUnifiedContactsByQuery("users_contact_id =?", new String[]{contactId}, false, true, true);
            if (contacts.size() > 0) {
                if (contacts.size() > 1) {
                    Log.e(LOG_TAG, "getUnifiedContact returned " + contacts.size() + " contacts with contact ID " + contactId);
                }
                unison = contacts.get(0);
                ContactGroup favs = getContactGroup(GROUP_ID_FAVOURITES);
                if (favs != null && favs.hasContact(contactId)) {
                    unison.setFavourite(true);
                }
            }
        }
        return unison;
    }

    /**
     * Get a contact group from the contacts database.
     *
     * @param groupId The groupId/listId of the group to retrieve.
     */
    public ContactGroup getContactGroup(String groupId) {
        ContactGroup grp = null;
        Cursor c = mContext.getContentResolver().query(UCContentProvider.CONTENT_URI_CONTACT_LISTS, null, "contact_list_id=?", new String[]{groupId}, null);
        List<ContactGroup> grps = ContactGroup.fromCursor(c);
        try {
            if (grps != null && grps.size() != 0) {
                grp = grps.get(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return grp;
    }

    /**
     * Deletes a contact group, and all of the association between it's members and the group.
     *
     * @param groupId The groupId to be removed.
     */
    public void deleteContactGroup(String groupId) {
        // Member rows are removed before the group row. If the process stops between the two
        // deletes, a group is left with no members rather than member rows naming a group that no
        // longer exists.
        int rows = mContext.getContentResolver().delete(UCContentProvider.CONTENT_URI_CONTACT_LIST_MEMBERS, "contact_list_members_list_id=?", new String[]{groupId});
        Log.d(LOG_TAG, "deleteContactGroup " + groupId + " removed " + rows + " contact list member rows.");
        rows = mContext.getContentResolver().delete(UCContentProvider.CONTENT_URI_CONTACT_LISTS, "contact_list_id=?", new String[]{groupId});
        Log.d(LOG_TAG, "deleteContactGroup " + groupId + " removed " + rows + " group rows.");
    }

    /**
     * Stores a ContactGroup and its members to the database.
     *
     * @param group      The group to be stored.
     * @param addMembers Whether the group's member list should be replaced as part of this operation.
     */
    public synchronized void storeContactGroup(ContactGroup group, boolean addMembers) {
        // The existence check reads CONTENT_URI_CONTACT_LISTS_INFO, but the write below goes to
        // CONTENT_URI_CONTACT_LISTS. Both are filtered on the same contact_list_id. The method is
        // synchronized so that two calls on this instance cannot both see "missing" and both
        // insert.
        Cursor c = mContext.getContentResolver().query(UCContentProvider.CONTENT_URI_CONTACT_LISTS_INFO, null, "contact_list_id=?", new String[]{group.getGroupId()}, null);
        // With no cursor, nothing is written: neither the group row nor its members.
        if (c == null) {
            Log.e(LOG_TAG, "Null cursor returned when trying to storeContactGroup " + group);
            return;
        }
        // Only the presence of rows matters here, so the cursor is closed straight away.
        boolean exists = c.getCount() != 0;
        c.close();

        ContentValues values = ContactGroup.toContentValues(group);

        if (exists) {
            // update
            int rows = mContext.getContentResolver().update(UCContentProvider.CONTENT_URI_CONTACT_LISTS, values, "contact_list_id=?", new String[]{group.getGroupId()});
            Log.i(LOG_TAG, "storeContactGroup updated " + rows + " rows");
        } else {
            // insert
            Uri uri = mContext.getContentResolver().insert(UCContentProvider.CONTENT_URI_CONTACT_LISTS, values);
            if (uri != null) {
                Log.i(LOG_TAG, "storeContactGroup inserted new entry: " + group);
            } else {
                Log.e(LOG_TAG, "Null uri returned when inserting new contact group: " + group);
            }
        }


        // Group members
        if (addMembers) {
            // what users are recorded in the db for this group?
            List<String> listedMembers = new ArrayList<String>();
            // Member rows are reconciled as a diff against what is stored, not wiped and
            // rewritten. Rows for unchanged members are left untouched.
            c = mContext.getContentResolver().query(UCContentProvider.CONTENT_URI_CONTACT_LIST_MEMBERS,
                    new String[]{"contact_list_members_contact_id"}, "contact_list_members_list_id=?", new String[]{group.getGroupId()}, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                int cid = c.getColumnIndex("contact_list_members_contact_id");
                while (!c.isAfterLast()) {
                    listedMembers.add(c.getString(cid));
                    c.moveToNext();
                }
            }
            if (c != null) {
                c.close();
            }


            // A stored member whose id the group no longer holds is deleted. With addMembers true,
            // the group's contact list is the complete membership, so an empty group removes every
            // stored member.
            for (String regexMember : listedMembers) {
                // anyone deleted?
                if (!group.hasContact(regexMember)) {
                    int rows = mContext.getContentResolver().delete(UCContentProvider.CONTENT_URI_CONTACT_LIST_MEMBERS,
                            "contact_list_members_list_id=? AND contact_list_members_contact_id=?", new String[]{group.getGroupId(), regexMember});
                    // Exactly one row is expected per (list id, contact id) pair. Zero rows or
                    // duplicates are only logged, and processing carries on.
                    if (rows != 1) {
                        Log.e(LOG_TAG, "Failed to delete group contact ID " + regexMember + " in group: " + group);
                    }
                }
            }

            // anyone added?
            for (UnifiedContact u : group.getContacts()) {
                // Only contacts missing from the stored list are inserted. The check uses the list
                // read before the deletes above, so it does not change during this loop.
                if (!listedMembers.contains(u.getContactId())) {
                    ContentValues vals = new ContentValues();
                    vals.put("contact_list_members_list_id", group.getGroupId());
                    vals.put("contact_list_members_contact_id", u.getContactId());
                    Uri uri = mContext.getContentResolver().insert(UCContentProvider.CONTENT_URI_CONTACT_LIST_MEMBERS, vals);
                    if (uri != null) {
                        Log.d(LOG_TAG, "Inserted group contact ID " + u.getContactId() + " in group: " + group);
                    } else {
                        Log.e(LOG_TAG, "Failed to insert group contact ID " + u.getContactId() + " in group: " + group);
                    }
                }
            }
        }
    }

    public boolean hasFacebookContact() {
        // True if at least one users row has has_fb = 1.
        List<UnifiedContact> contacts = getUnifiedContactsByQuery("has_fb =?", new String[]{String.valueOf(1)}, false, false, false);
        return contacts.size() > 0;
    }

    /**
     * Given a list of UCIDs, return a list of User IDs from the database.
     *
     * @param ucids A list of UCIDs to look up.
     * @return A list of user IDs taken from the database that had the UCID specified.
     */
    public String[] getContactIdsForUcids(String[] ucids) {
        String[] contactIds = null;
        // Null input gives null. An empty array gives an empty array. One query runs per ucid, and
        // a contact is listed once per matching phone row, so ids can repeat.
        if (ucids != null) {
            ArrayList<String> userIds = new ArrayList<String>();
            for (String ucid : ucids) {
                List<UnifiedContact> contacts = getUnifiedContactsByQuery("tel_ucid =?", new String[]{ucid},
                        true, false, false);
                for (UnifiedContact uc : contacts) {
                    userIds.add(uc.getContactId());
                }
            }
            contactIds = userIds.toArray(new String[userIds.size()]);
        }
        return contactIds;
    }

    /**
     * Given a Device ID, returns a list of @SocialNetwork objects that are associated with that contact.
     *
     * @param contactId The device ID to look up @SocialNetwork information for.
     * @return The @List of @SocialNetwork objects associated with the contact ID, otherwise an empty @List.
     */
    public List<SocialNetwork> getSocialNetworksFor(String contactId) {
        List<SocialNetwork> socials = new ArrayList<SocialNetwork>();
        // A null contactId or a null cursor yields an empty list.
        if (contactId == null) {
            Log.w(LOG_TAG, "getSocialNetworksFor " + contactId);
        } else {
            Cursor c = mContext.getContentResolver().query(UCContentProvider.CONTENT_URI_SOCIAL_NETWORKS, null,
                    "sn_contact_id=?", new String[]{contactId}, null);
            if (c == null) {
                return socials;
            }
            socials = SocialNetwork.fromCursor(c);
            c.close();
        }
        return socials;
    }

    /**
     * Returns a UCID associated with the specified smsRoom if one can be found.
     * The number in the smsRoom is looked up in the database.
     * <p/>
     * If a UCID exists for the number, it's returned, otherwise a null is returned.
     *
     * @param smsRoom The smsRoom to retrieve the UCID from.
     * @param smsUcid Not used.
     * @return UCID associated with the smsRoom if there is one, otherwise null.
     */
    public String getUcidFromSmsRoom(String smsRoom, String smsUcid) {
        String ucid = null;
        // smsUcid is not read.
        String number = GlowPathUtils.getNumberFromSmsRoom(smsRoom);
        if (number == null) {
            Log.e(LOG_TAG, "DEBUG: Null number from room id");
        } else {
            PhoneNumber num = getPhoneNumberEntry(number);
            // potentially returns null numbers if they're not recognised.
            if (num != null && !TextUtils.isEmpty(num.getUcid())) {
                ucid = num.getUcid();
            }
        }
        return ucid;
    }

    /**
     * Returns a @PhoneNumber entry that contains information for the provided MSISDN.
     *
     * @param number The telephone number to get a @PhoneNumber entry for.
     * @return A @PhoneNumber object if one can be retrieved for the given number, otherwise null.
     */
    public PhoneNumber getPhoneNumberEntry(String number) {
        // All matching below uses digits only. For example, a sanitised "+447700900123" becomes
        // "447700900123", which is used both in the LIKE pattern and in the exact comparison.
        number = StringUtilities.getSanitisedNumber(number);
        PhoneNumber num = null;
        // An empty number after sanitising returns null without querying.
        if (TextUtils.isEmpty(number)) {
            Log.e(LOG_TAG, "DEBUG: Empty number after sanitising");
        } else {
            // must have started with a +, and be longer than seven characters
            boolean isMsisdn = number.startsWith("+") && number.length() > 7;
            // store the 'stripped' version of the number for searching
            String regexNumber = number.replaceAll("[^0-9]", "");
            // search the uri column for MSISDNs, otherwise search the sanitised_text column
            String whereClause = "";
            // A number that starts with "+" and is longer than seven characters is looked up in
            // the uri column. Anything else is looked up in sanitised_text.
            if (isMsisdn) {
                whereClause = "uri LIKE ?";
            } else {
                whereClause = "sanitised_text LIKE ?";
            }
            // The pattern holds only digits, so it cannot contain the LIKE wildcards % or _ other
            // than the ones added around it.
            Cursor c = mContext.getContentResolver().query(UCContentProvider.CONTENT_URI_PHONES, null,
                    whereClause, new String[]{"%" + regexNumber + "%"}, null);
            if (c == null || c.getCount() == 0) {
                if (c != null) {
                    c.close();
                }
                Log.w(LOG_TAG, "getPhoneNumberEntry Cannot resolve number to a ucid: " + regexNumber);
            } else {
                // Only the first row of the cursor is examined. If that row is not an exact match,
                // null is returned even when a later row would have matched.
                c.moveToFirst();
                String ucUserId = c.getString(c.getColumnIndexOrThrow("tel_ucid"));
                String net = c.getString(c.getColumnIndexOrThrow("network"));
                String gotNumber = c.getString(c.getColumnIndexOrThrow("text"));
                String type = c.getString(c.getColumnIndexOrThrow("type"));
                String uri = c.getString(c.getColumnIndexOrThrow("uri"));

                // The LIKE search is a substring match. For example, "447700900123" also finds a
                // uri of "4447700900123". The stripped uri or text must therefore equal the
                // stripped number exactly before the row is accepted.
                String uriStripped = null;
                if (uri != null) {
                    uriStripped = uri.replaceAll("[^0-9]", "");
                }

                String textStripped = null;
                if (gotNumber != null) {
                    textStripped = gotNumber.replaceAll("[^0-9]", "");
                }
                // the LIKE search also matches values that merely contain the number,
                // so only accept an exact match.
                if (!regexNumber.equals(uriStripped) && !regexNumber.equals(textStripped)) {
                    Log.w(LOG_TAG, "Tried to match " + regexNumber + " but results had other numbers in it. URI:" + uri + " Text:" + gotNumber);
                    c.close();
                } else {
                    // tel_user_active is stored as 1/0. Any value other than 1 reads as inactive.
                    boolean isUCUserActive = c.getInt(c.getColumnIndexOrThrow("tel_user_active")) == 1;
                    num = new PhoneNumber(gotNumber, ucUserId, type, uri, net, isUCUserActive);
                    c.close();
                }
            }
        }
        return num;
    }

    /**
     * Given a UCID, this method attempts to find the associated MSISDN in the contacts database.
     *
     * @param ucid The ucid to lookup.
     * @return The MSISDN associated with the ucid if a match can be made, otherwise null.
     */
    public String getMsisdnForUcid(String ucid) {
        // When the ucid itself encodes a number, that number is returned without any database
        // lookup. Otherwise the uri of the first phone row with this tel_ucid is returned in
        // sanitised form, or null if there is none.
        String destinationNumber = GlowPathUtils.getNumberFromUcid(ucid);
        if (destinationNumber == null) {
            Cursor c = mContext.getContentResolver().query(UCContentProvider.CONTENT_URI_PHONES, new String[]{"uri"},
                    "tel_ucid=?", new String[]{ucid}, null);
            if (c == null || c.getCount() == 0) {
                if (c != null) {
                    c.close();
                }
                Log.w(LOG_TAG, "getMsisdnForUcid Cannot resolve number from ucid " + ucid);
            } else {
                c.moveToFirst();
                destinationNumber = c.getString(c.getColumnIndexOrThrow("uri"));
                destinationNumber = StringUtilities.getSanitisedNumber(destinationNumber);
                c.close();
            }
        }
        return destinationNumber;
    }

    /**
     * @param contactID the device ID of the contact MSISDN to delete.
     */
    public void deleteUnifiedContact(String contactID) {
        // Removes the contact's rows from all four tables. Favourites or other group membership
        // rows are not touched here.
        int erowsAffected = mContext.getContentResolver().delete(UCContentProvider.CONTENT_URI_EMAILS,
                "contact_id =?",
                new String[]{contactID});
        int trowsAffected = mContext.getContentResolver().delete(UCContentProvider.CONTENT_URI_PHONES,
                "contact_id =?",
                new String[]{contactID});
        int rowsAffected = mContext.getContentResolver().delete(UCContentProvider.CONTENT_URI_USERS,
                "users_contact_id =?",
                new String[]{contactID});
        int snrowsAffected = mContext.getContentResolver().delete(UCContentProvider.CONTENT_URI_SOCIAL_NETWORKS,
                "sn_contact_id =?",
                new String[]{contactID});
        Log.d(LOG_TAG, "Delete contact ID " + contactID + " deleted " + rowsAffected + " user rows, " + trowsAffected + " tel rows and "
                + erowsAffected + " email rows and " + snrowsAffected + " SN rows.");
    }

    public void setFavouriteState(UnifiedContact contact, boolean fav) {
        ContactGroup favsGroup = getContactGroup(GROUP_ID_FAVOURITES);
        // no favourites for this user yet
        if (favsGroup == null) {
            // The first favourite creates the group here. It only reaches the database through
            // storeContactGroup below.
            favsGroup = new ContactGroup(GROUP_ID_FAVOURITES, mContext.getString(R.string.main_listgroup_favourites));
        }
        // Every change marks the group NEEDS_SYNC. A group emptied by an unfavourite is kept
        // locally and flagged REQUEST_DELETE instead, so getUnsyncedGroups still reports it.
        ContactGroup.GroupSyncState syncState = ContactGroup.GroupSyncState.NEEDS_SYNC;
        if (fav) {
            favsGroup.addContact(contact);
        } else {
            favsGroup.removeContact(contact);
            // properly delete this group if it's now empty
            if (favsGroup.isEmpty()) {
                syncState = ContactGroup.GroupSyncState.REQUEST_DELETE;
            }
        }
        favsGroup.setSyncState(syncState);
        // addMembers is true, so the stored membership is made to match favsGroup exactly,
        // including removing the unfavourited contact.
        storeContactGroup(favsGroup, true);
    }

    public void incrementTimesCalled(UnifiedContact uc) {
        if (uc != null) {
            // The new count is based on the in-memory object's value, not on the stored value. An
            // object loaded before another increment will write a lower count.
            setTimesCalled(uc.getContactId(), uc.getTimesCalled() + 1);
        }
    }

    public void setTimesCalled(String contactId, int timesCalled) {
        // A null id or a negative count is ignored without writing anything.
        if (contactId != null && timesCalled >= 0) {
            ContentValues values = new ContentValues();
            values.put("times_called", timesCalled);
            mContext.getContentResolver().update(UCContentProvider.CONTENT_URI_USERS, values, "users_contact_id =?", new String[]{contactId});
        }
    }

    public void setPresenceForUser(String ucid, boolean online, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("presence", online ? 1 : 0);
        values.put("presence_last_seen", timestamp);
        // Updates every user who owns any phone row with this tel_ucid. The subquery names the
        // tables "users" and "phones" directly. Presence is stored as 1/0 and read back as ONLINE
        // only when it is 1.
        int rows = mContext.getContentResolver().update(UCContentProvider.CONTENT_URI_USERS, values,
                "users.users_contact_id IN (SELECT phones.contact_id FROM phones WHERE tel_ucid=?)",
                new String[]{ucid});
        Log.i(LOG_TAG, "setPresenceForUser " + ucid + " to " + online + " (updated " + rows + " rows)");
    }

    /**
     * Provides functionality to bulk delete users contacts.
     *
     * @param contacts     A list of contacts to delete.
     * @param deleteUsers  Whether user details should be deleted.
     * @param deletePhones Whether phone details should be deleted.
     * @param deleteEmails Whether email details should be deleted.
     */
    public void bulkDelete(List<UnifiedContact> contacts, boolean deleteUsers, boolean deletePhones, boolean deleteEmails) {
        // contacts must be non-null. Social network rows are not removed here, unlike in
        // deleteUnifiedContact.
        for (UnifiedContact u : contacts) {
            if (deleteUsers) {
                mContext.getContentResolver().delete(UCContentProvider.CONTENT_URI_USERS, "users_contact_id =?",
                        new String[]{u.getContactId()});
            }
            if (deleteEmails) {
                mContext.getContentResolver().delete(UCContentProvider.CONTENT_URI_EMAILS, "contact_id =?",
                        new String[]{u.getContactId()});
            }
            if (deletePhones) {
                mContext.getContentResolver().delete(UCContentProvider.CONTENT_URI_PHONES, "contact_id =?",
                        new String[]{u.getContactId()});
            }
        }
    }

    /**
     * Provides functionality to bulk insert users contacts.
     *
     * @param contacts The contacts to insert.
     */
    public void bulkInsert(List<UnifiedContact> contacts, boolean trackPerformance) {
        // contacts must be non-null. The duration measured here covers building the values and all
        // four bulk inserts.
        Date start = new Date();
        ArrayList<ContentValues> userValues = new ArrayList<ContentValues>();
        ArrayList<ContentValues> emailValues = new ArrayList<ContentValues>();
        ArrayList<ContentValues> phoneValues = new ArrayList<ContentValues>();
        ArrayList<ContentValues> socialValues = new ArrayList<ContentValues>();
        // construct our array of ContentValue objects to insert into the database
        for (final UnifiedContact u : contacts) {
            ContentValues values = new ContentValues();
            values.put("components", u.getComponentsJson());
            values.put("full_name", u.getFullName());
            // Given name, picture, cover and surname are stored as "" when absent. Full name,
            // nickname and network code are passed through unchanged, so they may be null.
            values.put("given_name", u.getGivenName() == null ? "" : u.getGivenName());
            values.put("users_contact_id", u.getContactId());
            values.put("pic_url", u.getPictureURL() == null ? "" : u.getPictureURL());
            values.put("cover_url", u.getCoverPhoto() == null ? "" : u.getCoverPhoto().toString());
            // Presence and last-seen are reset on insert. times_called and is_favourite are not
            // written here.
            values.put("presence", 0);
            values.put("surname", u.getLastName() == null ? "" : u.getLastName());
            values.put("network_code", u.getNetworkCode());
            values.put("nickName", u.getNickName());
            values.put("is_uc_user", u.isUcUser() ? 1 : 0);
            values.put("is_unrecognised_contact", u.isUnrecognised() ? 1 : 0);
            values.put("has_fb", u.hasFacebook() ? 1 : 0);
            values.put("presence_last_seen", 0L);
            userValues.add(values);

            // Phone, email and social rows carry the contact id so they can be found and deleted
            // with the user.
            for (final PhoneNumber tele : u.getPhoneNumbers()) {
                values = new ContentValues();
                values.put("contact_id", u.getContactId());
                values.put("network", tele.getNetwork());
                values.put("text", tele.getTextualNumber());
                // sanitised_text is what exact lookups such as getUnifiedContactByNumber compare
                // against.
                values.put("sanitised_text", StringUtilities.getSanitisedNumber(tele.getTextualNumber()));
                values.put("type", tele.getType());
                values.put("uri", tele.getUri());
                values.put("tel_ucid", tele.getUcid());
                values.put("tel_user_active", tele.isUcUserActive() ? 1 : 0);
                values.put("presence_subscribed", 0);
                phoneValues.add(values);
            }

            for (final EmailAddress email : u.getEmailAddresses()) {
                values = new ContentValues();
                values.put("contact_id", u.getContactId());
                values.put("email", email.getAddress());
                values.put("type", email.getType());
                emailValues.add(values);
            }

            for (final SocialNetwork sn : u.getSocialNetworks()) {
                values = new ContentValues();
                values.put("sn_contact_id", u.getContactId());
                // Stored as an enum ordinal, so reordering SocialNetwork's type enum changes what
                // existing rows mean.
                values.put("sn_type", sn.getType().ordinal());
                if (sn.getData2() != null) {
                    values.put("sn_data2", sn.getData2());
                }
                if (sn.getData() != null) {
                    values.put("sn_data", sn.getData());
                }
                socialValues.add(values);
            }
        }

        // do the actual insert
        int n = mContext.getContentResolver().bulkInsert(UCContentProvider.CONTENT_URI_USERS, userValues.toArray(new ContentValues[]{}));
        // n is what the provider reports as inserted and may be less than the number of values
        // built. A shortfall is only logged.
        Log.event(Log.EventTag.BACKGROUND, "database,insertContacts," + n);
        Log.i(LOG_TAG, "inserted users: " + n + "/" + userValues.size());

        n = mContext.getContentResolver().bulkInsert(UCContentProvider.CONTENT_URI_PHONES, phoneValues.toArray(new ContentValues[]{}));
        Log.i(LOG_TAG, "inserted phones: " + n + "/" + phoneValues.size());

        n = mContext.getContentResolver().bulkInsert(UCContentProvider.CONTENT_URI_EMAILS, emailValues.toArray(new ContentValues[]{}));
        Log.i(LOG_TAG, "inserted email: " + n + "/" + emailValues.size());

        n = mContext.getContentResolver().bulkInsert(UCContentProvider.CONTENT_URI_SOCIAL_NETWORKS, socialValues.toArray(new ContentValues[]{}));
        Log.i(LOG_TAG, "inserted SNs: " + n + "/" + socialValues.size());

        long duration = new Date().getTime() - start.getTime();
        if (trackPerformance) {
            EasyTrackerUtils.sendTiming(mContext, "Database", "Bulk insert UCs", contacts.size() + " contacts", duration);
        }
        Log.i(LOG_TAG, "Bulk insert took " + duration + "ms for " + contacts.size() + " contacts");
    }


    /**
     * Returns a list of @UnifiedContact objects populated based on the query specified.
     *
     * @param whereClause       The sqlite format where clause to execute for the query.
     * @param whereParams       String parameters to be filled into the supplied whereClause.
     * @param queryPhoneTable   Whether we're querying the phone table joined with users ({@link UCContentProvider#CONTENT_URI_PHONES_JOINED_USERS}).
     * @param addPhoneNumbers   Whether phone numbers should be added to the contact object.
     * @param addEmailAddress   Whether email addresses should be added to the contact object.
     * @return List of UnifiedContact objects, empty if there's no search results.
     */
    private List<UnifiedContact> getUnifiedContactsByQuery(String whereClause, String[] whereParams,
                                                           boolean queryPhoneTable, boolean addPhoneNumbers, boolean addEmailAddress) {
        // Never returns null. No cursor or no rows gives an empty list.
        ArrayList<UnifiedContact> toReturn = new ArrayList<UnifiedContact>();

        // The joined URI returns one row per matching phone number. A contact with two matching
        // numbers therefore appears twice in the result, once per number.
        final Uri contactUri = queryPhoneTable ? UCContentProvider.CONTENT_URI_PHONES_JOINED_USERS : UCContentProvider.CONTENT_URI_USERS;
        Cursor c = mContext.getContentResolver().query(contactUri, null, whereClause, whereParams, null);

        if (c == null || c.getCount() == 0) {
            // no matching rows
            Log.w(LOG_TAG, "Unable to find ucid in the database " + whereClause + "  " + Arrays.toString(whereParams));
            if (c != null) {
                c.close();
            }
        } else {
            c.moveToFirst();
            // User columns are required, and a missing one throws IllegalArgumentException. Phone
            // columns use getColumnIndex, which yields -1 on the users-only URI, so they are read
            // only when queryPhoneTable is true.
            int idxTimesCalled = c.getColumnIndexOrThrow("times_called"),
                idxFav = c.getColumnIndexOrThrow("is_favourite"),
                idxIsUc = c.getColumnIndexOrThrow("is_uc_user"),
                idxIsUnrec = c.getColumnIndexOrThrow("is_unrecognised_contact"),
                idxPicUrl = c.getColumnIndexOrThrow("pic_url"),
                idxCoverUrl = c.getColumnIndexOrThrow("cover_url"),
                idxSurname = c.getColumnIndexOrThrow("surname"),
                idxFirst = c.getColumnIndexOrThrow("given_name"),
                idxFullName = c.getColumnIndexOrThrow("full_name"),
                idxPres = c.getColumnIndexOrThrow("presence"),
                idxHasFb = c.getColumnIndexOrThrow("has_fb"),
                idxNetCode = c.getColumnIndexOrThrow("network_code"),
                idxNick = c.getColumnIndexOrThrow("nickName"),
                idxLastSeen = c.getColumnIndexOrThrow("presence_last_seen"),
                idxPhoneText = c.getColumnIndex("text"),
                idxPhoneNetwork = c.getColumnIndex("network"),
                idxPhoneType = c.getColumnIndex("type"),
                idxPhoneUcid = c.getColumnIndex("tel_ucid"),
                idxPhoneUri = c.getColumnIndex("uri"),
                idxPhoneActive = c.getColumnIndex("tel_user_active");

            while (!c.isAfterLast()) {
                String contactId = c.getString(c.getColumnIndexOrThrow("users_contact_id"));
                UnifiedContact uc = new UnifiedContact(contactId, c.getString(idxFullName));
                uc.setGivenName(c.getString(idxFirst));
                uc.setLastName(c.getString(idxSurname));
                uc.setPictureURL(c.getString(idxPicUrl));
                uc.setCoverPhoto(c.getString(idxCoverUrl));
                uc.setFavourite(c.getInt(idxFav) == 1);
                uc.setTimesCalled(c.getInt(idxTimesCalled));
                uc.setPresence(c.getInt(idxPres) == 1 ? UnifiedContact.Presence.ONLINE : UnifiedContact.Presence.OFFLINE);
                uc.setHasFacebook(c.getInt(idxHasFb) == 1);
                uc.setNetworkCode(c.getString(idxNetCode));
                uc.setLastSeenServerTime(c.getLong(idxLastSeen));
                uc.setUcUser(c.getInt(idxIsUc) == 1);
                uc.setUnrecognised(c.getInt(idxIsUnrec) == 1);
                uc.setNickName(c.getString(idxNick));
                // With the joined query, the contact carries just the phone number from this row,
                // not all of its numbers. Combining this with addPhoneNumbers would add the
                // matched number twice.
                if (queryPhoneTable) {
                    PhoneNumber phone = new PhoneNumber(c.getString(idxPhoneText),
                            c.getString(idxPhoneUcid),
                            c.getString(idxPhoneType),
                            c.getString(idxPhoneUri),
                            c.getString(idxPhoneNetwork),
                            c.getInt(idxPhoneActive) == 1);
                    uc.addPhoneNumber(phone);
                }

                // One extra query per returned contact. The number of queries grows with the
                // number of result rows.
                if (addPhoneNumbers) {
                    Cursor phonesCursor = mContext.getContentResolver().query(UCContentProvider.CONTENT_URI_PHONES, null,
                            "contact_id =?", new String[]{contactId},
                            null);
                    if (phonesCursor != null && phonesCursor.getCount() > 0) {
                        phonesCursor.moveToFirst();
                        int num = phonesCursor.getColumnIndexOrThrow("text");
                        int type = phonesCursor.getColumnIndexOrThrow("type");
                        int uri = phonesCursor.getColumnIndexOrThrow("uri");
                        int network = phonesCursor.getColumnIndexOrThrow("network");
                        int telUCID = phonesCursor.getColumnIndexOrThrow("tel_ucid");
                        int ucUserActive = phonesCursor.getColumnIndexOrThrow("tel_user_active");
                        StringBuilder debugLogging = new StringBuilder();
                        while (!phonesCursor.isAfterLast()) {
                            PhoneNumber tele = new PhoneNumber(phonesCursor.getString(num));
                            tele.setNetwork(phonesCursor.getString(network));
                            tele.setType(phonesCursor.getString(type));
                            tele.setUri(phonesCursor.getString(uri));
                            tele.setUcid(phonesCursor.getString(telUCID));
                            tele.setUcUserActive(phonesCursor.getInt(ucUserActive) == 1);
                            uc.addPhoneNumber(tele);
                            phonesCursor.moveToNext();
                            debugLogging.append("[ucid:").append(tele.getUcid()).append(" uri:").append(tele.getUri()).append("]");
                        }
                        Log.i(LOG_TAG, "Got " + phonesCursor.getCount() + " numbers for " + uc.getFullName() + " = " + debugLogging.toString());
                    } else {
                        Log.i(LOG_TAG, "No phone numbers for " + uc.getFullName());
                    }
                    if (phonesCursor != null) {
                        phonesCursor.close();
                    }
                }

                // Emails are loaded with one query per contact, the same way as phone numbers.
                if (addEmailAddress) {
                    Cursor emailsCursor = mContext.getContentResolver().query(UCContentProvider.CONTENT_URI_EMAILS, null,
                            "contact_id =?", new String[]{contactId},
                            null);
                    if (emailsCursor != null && emailsCursor.getCount() > 0) {
                        Log.i(LOG_TAG, "Got " + emailsCursor.getCount() + " emails for " + uc.getFullName());
                        emailsCursor.moveToFirst();
                        int emailNum = emailsCursor.getColumnIndexOrThrow("email");
                        int emailType = emailsCursor.getColumnIndexOrThrow("type");
                        while (!emailsCursor.isAfterLast()) {
                            uc.addEmailAddress(new EmailAddress(emailsCursor.getString(emailNum), emailsCursor.getString(emailType)));
                            emailsCursor.moveToNext();
                        }

                    } else {
                        Log.i(LOG_TAG, "No email addresses for " + uc.getFullName());
                    }
                    if (emailsCursor != null) {
                        emailsCursor.close();
                    }
                }

                toReturn.add(uc);
                c.moveToNext();
            }
            if (c != null) {
                c.close();
            }
        }
        return toReturn;
    }
}
