/*
 * Represents a named contact list with an id, a version and a sync state, and converts it to and
 * from JSON, database cursor rows and ContentValues. Members are UnifiedContact objects,
 * deduplicated by equals when added. In the JSON form each member is an object whose only key is
 * its contact id. fromCursor merges rows into one group per list id and attaches member rows.
 * toContentValues writes the sync state as an ordinal, which fromCursor reads back by indexing
 * values().
 */
package com.zalralix.telephony.uc.contacts;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalralix.telephony.uc.logging.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data stored in the contacts db.
 */
public class ContactGroup {

	private static final String LOG_TAG = "ContactGroup";
	public static final String KEY_NAME = "name";
	public static final String KEY_CONTACTS = "contacts";
	
	/**
	 * The ordinal is what gets stored, so reordering or inserting constants changes the meaning of
	 * rows already saved.
	 */
	public enum GroupSyncState {
		NEEDS_SYNC, SYNCED, REQUEST_DELETE;
	}

	private GroupSyncState mSyncState;
	private String mGroupName;
	private String mGroupId;
	private String mVersion;
	private List<UnifiedContact> mContacts;

	public ContactGroup(String groupId, String groupName) {
		mContacts = new ArrayList<UnifiedContact>();
		mGroupId = groupId;
		mGroupName = groupName;
		// New groups start as NEEDS_SYNC until a caller or fromCursor sets the state.
		mSyncState = GroupSyncState.NEEDS_SYNC;
	}

	public void setVersion(String ver) {
		mVersion = ver;
	}

	public String getVersion() {
		return mVersion;
	}

	public GroupSyncState getSyncState() {
		return mSyncState;
	}

	public void setSyncState(GroupSyncState groupSyncState) {
		mSyncState = groupSyncState;
	}

	public String getGroupName() {
		return mGroupName;
	}

	public void setGroupName(String groupName) {
		mGroupName = groupName;
	}

	public String getGroupId() {
		return mGroupId;
	}

	public void setGroupId(String groupid) {
		mGroupId = groupid;
	}

	public boolean isEmpty() {
		return mContacts.size() == 0;
	}

	/**
	 * Duplicates are detected with contains, which relies on UnifiedContact's equals.
	 */
	public void addContact(UnifiedContact contact) {
		if (!mContacts.contains(contact))
			mContacts.add(contact);
	}

	public void removeContact(UnifiedContact contact) {
		mContacts.remove(contact);
	}

	/**
	 * contactId must be non-null, because equals is called on it.
	 */
	public boolean hasContact(String contactId) {
		for (UnifiedContact uc : mContacts)
			if (contactId.equals(uc.getContactId()))
				return true;
		return false;
	}

	public List<UnifiedContact> getContacts() {
		return mContacts;
	}
	
	/**
	 * Produces a string such as {"contacts":[{"a":{}},{"b":{}}],"name":"Friends"}, carrying only
	 * ids and the name. On a JSONException it logs and returns null.
	 */
	public String getJSONRepresentation() {
		try {
			JSONObject json = new JSONObject();
			JSONArray arr = new JSONArray();
			for (UnifiedContact uc : getContacts()) {
				JSONObject j = new JSONObject();
				j.put(uc.getContactId(), new JSONObject());
				arr.put(j);
			}
			json.put(KEY_CONTACTS, arr);
			json.put(KEY_NAME, getGroupName());
			return json.toString();
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Cannot get json representation for group " + this + " because " + e);
			return null;
		}
	}
	
	public static ContactGroup fromJson(String groupId, JSONObject json) {
		try {
			// A missing name becomes "" through optString, but a missing contacts array throws and
			// the method returns null.
			ContactGroup group = new ContactGroup(groupId, json.optString(KEY_NAME));
			JSONArray arr = json.getJSONArray(KEY_CONTACTS);
			for(int i = 0; i < arr.length(); i++) {
				JSONObject j = (JSONObject)arr.getJSONObject(i);
				Iterator<?> keys = j.keys();
				// Every key of each array element becomes a contact, and its value is ignored.
				while(keys.hasNext()) {
					String contactId = (String)keys.next();
					group.addContact(new UnifiedContact(contactId));
				}
			}
			return group;
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Cannot get group id " + groupId + " from json because " + e + " with json " + json);
			return null;
		}
		
	}

	/**
	 * Groups are collected in a HashMap keyed by id, so the returned order is not the cursor's row
	 * order. Each group's name, version and state come from the first row with that id. A null or
	 * empty cursor yields an empty list.
	 */
	public static List<ContactGroup> fromCursor(Cursor c) {
		Map<String, ContactGroup> sparseList = new HashMap<String, ContactGroup>();
		if (c != null && c.getCount() != 0) {
			c.moveToFirst();
			
			
			final int iGrpNam = c.getColumnIndexOrThrow("contact_list_name");
			final int iGrpId = c.getColumnIndexOrThrow("contact_list_id");
			final int iVer = c.getColumnIndexOrThrow("contact_list_version");
			final int iSync = c.getColumnIndexOrThrow("contact_list_sync_state");
			// The member columns are optional, and getColumnIndex gives -1 when one is absent.
			// Without them, the groups come back with no members.
			final int iMemId = c.getColumnIndex("contact_list_members_contact_id");
			final int iListId = c.getColumnIndex("contact_list_members_list_id");
			final int iUsrNam = c.getColumnIndex("full_name");

			final GroupSyncState[] groupSyncStates = GroupSyncState.values();
			
			while (!c.isAfterLast()) {
				String groupId = c.getString(iGrpId);
				ContactGroup group = sparseList.get(groupId);
				if (group == null) {
					group = new ContactGroup(groupId, c.getString(iGrpNam));
					group.setVersion(c.getString(iVer));
					group.setSyncState(groupSyncStates[c.getInt(iSync)]);
					sparseList.put(groupId, group);
				}
				
				// A row whose member list id is null or differs from the group id adds no member,
				// so a row without a member still creates its group.
				if (iMemId != -1 && iListId != -1 && groupId.equals(c.getString(iListId))) {
					UnifiedContact contact = new UnifiedContact(c.getString(iMemId));
					if (iUsrNam != -1) {
						contact.setFullName(c.getString(iUsrNam));
					}
					group.addContact(contact);
				}
				c.moveToNext();
			}
		}
		List<ContactGroup> toReturn = new ArrayList<ContactGroup>(sparseList.size());
		for (ContactGroup cg : sparseList.values())
			toReturn.add(cg);
		return toReturn;
	}

	public String toString() {
		return "ID:" + mGroupId + " NAME:" + mGroupName + " NUM:"
				+ mContacts.size() + " SYNC:" + mSyncState;
	}

	/**
	 * Only the group's own four columns are written, and its members are not included.
	 */
	public static ContentValues toContentValues(ContactGroup group) {
		ContentValues values = new ContentValues();
		values.put("contact_list_name", group.getGroupName());
		values.put("contact_list_sync_state", group.getSyncState().ordinal());
		values.put("contact_list_version", group.getVersion());
		values.put("contact_list_id", group.getGroupId());
		return values;
	}

}
