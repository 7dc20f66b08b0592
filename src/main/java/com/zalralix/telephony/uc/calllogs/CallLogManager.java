/*
 * Records and deletes call history rows through the app's content provider. logCall and
 * logCallback turn call events into complete entries, which means resolving names and contact ids
 * through the unified contact store and working out duration, calling method and missed state.
 * Both then hand off to addCallLogEntry, which validates the fields and inserts one row.
 * removeCallLogsFor deletes the rows that match a summary's prefixed key. One shared instance is
 * reached through getInstance.
 */
package com.zalralix.telephony.uc.calllogs;

import android.content.ContentValues;
import android.content.Context;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneCallListener;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.logging.Log;

import java.util.Date;

public class CallLogManager {
	public static final String LOG_TAG = "CallLogManager";
	
	private static CallLogManager instance;
	
	/**
	 * Synchronized so that two threads calling at the same time cannot both create an instance;
	 * the instance is created on first use and then kept.
	 */
	public synchronized static CallLogManager getInstance() {
		if (instance == null) {
			instance = new CallLogManager();
		}
		return instance;
	}
		
	protected CallLogManager() { }
	
	/**
	 * Keys carry a type prefix that selects the column to match. For example, "msisdn:5551234"
	 * becomes the clause "msisdn=?" with the parameter "5551234". A null or unprefixed key deletes
	 * nothing and only logs an error.
	 */
	public void removeCallLogsFor(Context context, CallLogEntrySummary entry) {
	    String key = entry.getKey();
	    if (key != null && (key.startsWith("id:") || key.startsWith("msisdn:") || key.startsWith("ucid:"))) {
	        String whereClause = null;
	        String whereParams[] = null;
	        if (key.startsWith("id:")) {
	            whereParams = new String[] { key.replace("id:","") };
	            whereClause = "contact_id=?";
	        }
	        else if (key.startsWith("msisdn:")) {
	            whereParams = new String[] { key.replace("msisdn:","") };
	            whereClause = "msisdn=?";
	        }
	        else if (key.startsWith("ucid:")) {
	            whereParams = new String[] { key.replace("ucid:","") };
	            // Matching on ucid alone is limited to rows with no contact id, so entries already
	            // tied to a contact are left for the "id:" form.
	            whereClause = "ucid=? AND contact_id IS NULL";
	        }
	        // The number of deleted rows is only logged; the caller gets nothing back.
	        int deleted = context.getContentResolver().delete(UCContentProvider.CONTENT_URI_CALL_LOGS, whereClause, whereParams);
	        Log.i(LOG_TAG,"Deleted "+deleted+" rows");
	    }
	    else {
	        Log.e(LOG_TAG,"Cannot remove call logs for invalid key: "+key);
	    }
	}
	
	/**
	 * Writes a row only when at least one identifier (contact id, ucid or number) is left after
	 * normalising, and start time, name, direction, method and type are all present. Otherwise it
	 * logs an error and returns without inserting.
	 */
	public void addCallLogEntry(Context context, String contactId, String ucid, String phoneNumber, String contactName,
								Date startTime, long duration, PhoneCall.Type entryType, CallLogEntry.CallDirection direction,
								CallLogEntry.CallingMethod method, boolean missed, String sender) {
		// Check to ensure we have enough data to log this call.
		if (contactId != null && contactId.length() == 0){ contactId = null; }
		// Empty strings are turned into null, so the identity check below treats them as missing
		// and the row stores NULL rather than "".
		if (ucid != null && ucid.length() == 0){ ucid = null; }
		if (phoneNumber != null &&  phoneNumber.length() == 0){ phoneNumber = null; }
		
		// At this stage, there's no way to identify an entry, so gracefully decline.
		if (ucid == null && phoneNumber == null && contactId == null) {
			Log.e(LOG_TAG,"Cannot log call, missing critical contact fields.");
			return;
		}
		
		if( null == startTime || null == contactName || null == direction || null == method || null == entryType) {
		    Log.e(LOG_TAG,"Cannot log call, missing data.");
		    return;
		}

		// The entry object is filled in here, but the insert below is built from the parameters
		// directly.
		CallLogEntry entry = new CallLogEntry(startTime, duration, entryType,direction,missed,contactName,method, context);
		if (contactId != null) { entry.setContactId(contactId); }
		if (ucid != null) { entry.setUcid(ucid); }
		if (phoneNumber != null) { entry.setMsisdn(phoneNumber); }
		
		Log.e(LOG_TAG, "New Entry ucid:"+ucid+" id:"+contactId+" msisdn:"+phoneNumber);

		// Enums are stored by ordinal, as CallLogEntrySummary reads them back.
		ContentValues values = new ContentValues();
		values.put(UCContentProvider.COLUMN_CALL_LOG_CALL_METHOD, method.ordinal());
		values.put(UCContentProvider.COLUMN_CALL_LOG_CALL_TYPE, entryType.ordinal());
		values.put(UCContentProvider.COLUMN_CALL_LOG_CONTACT_ID, contactId);
		values.put(UCContentProvider.COLUMN_CALL_LOG_DIRECTION, direction.ordinal());
		values.put(UCContentProvider.COLUMN_CALL_LOG_DISPLAY_NAME, contactName);
		// The missed flag is stored as 1 or 0.
		values.put(UCContentProvider.COLUMN_CALL_LOG_MISSED, missed ? 1 : 0);
		values.put(UCContentProvider.COLUMN_CALL_LOG_MSISDN, phoneNumber);
		// The start time is stored as epoch milliseconds.
		values.put(UCContentProvider.COLUMN_CALL_LOG_START_TS, startTime.getTime());
		values.put(UCContentProvider.COLUMN_CALL_LOG_DURATION, duration);
		values.put(UCContentProvider.COLUMN_CALL_LOG_UCID, ucid);
		context.getContentResolver().insert(UCContentProvider.CONTENT_URI_CALL_LOGS, values);
	}
	
	/**
	 * Fills in the data a raw call event lacks, then delegates the insert. When both contactId and
	 * ucid are missing, only an error is logged here; phoneNumber then also stays null, so
	 * addCallLogEntry declines the row.
	 */
	public void logCall(Context context, String name, String contactId, String ucid, Date startTime, 
						PhoneCallListener.CallEndReason reason, CallLogEntry.CallDirection direction, boolean answered,
						PhoneCall.Type entryType, boolean rejectedByLocalUser, String senderAddress) {
		String phoneNumber = null;
		
		long duration = 0;
		boolean isVoipout = false;
		
		// protect against empty values
		if (contactId !=null && contactId.length() == 0) { contactId = null; }
		if (ucid !=null && ucid.length() == 0) { ucid = null; }
		
		// Check to ensure we have enough data to log this call.
		if (ucid == null && contactId == null) {
			Log.e(LOG_TAG,"Unable to log call, no ucid or id provided.");			
		}
		
		// Look up additional data about the current call.
		if (contactId != null) {
			// A known contact id takes precedence: the ucid branch is skipped and the contact's
			// stored full name replaces the name passed in.
			UnifiedContact uc = UCApplication.getUCStore().getUnifiedContact(contactId);
			if (uc != null) {
				name = uc.getFullName();
			}			
		}
		else if (ucid != null) {
		   if (ucid.startsWith("voipout-")) {
				// VOIPOUT call, the number follows the "voipout-" prefix of the ucid.
				isVoipout = true;
				// "voipout-" is 8 characters long, so "voipout-15551234" yields the number
				// "15551234", and no contact lookup is done for it.
				phoneNumber = ucid.substring(8);
			}			
	     	else {
				UnifiedContact uc = UCApplication.getUCStore().getUnifiedContactByUcid(ucid);
				if (uc != null) {
					name = uc.getFullName();
					// When a ucid resolves to a contact, that contact also supplies its contact
					// id, so the row is linked to the contact.
					contactId = uc.getContactId();
				}
			}
		}
		
		// Without a start time, log the call as starting now with no duration.
		if (startTime == null) {
			startTime = new Date();
		}
		else {
			// The duration runs from the start time until this method runs, in milliseconds; a
			// call that started 90 seconds ago gets 90000.
			duration = new Date().getTime() - startTime.getTime();
		}
				
		if (entryType == null) {
			entryType = PhoneCall.Type.VOICE;
		}

		// A remote-busy ending overrides the given direction. That also rules out the missed flag
		// below, because missed requires INCOMING.
		if (reason == PhoneCallListener.CallEndReason.REMOTE_BUSY) {
			direction = CallLogEntry.CallDirection.BUSY;
		}
		
		// Determine the answer state.
		boolean missed = false;
		// Only unanswered incoming calls that the local user did not reject count as missed, so
		// outgoing calls are never marked missed.
		if (!answered && 
			direction == CallLogEntry.CallDirection.INCOMING && 
			!rejectedByLocalUser) {
			missed = true;
		}
		
		// Log out this particular entry.
		// ... determine whether or not this was a VOIP call.
		CallLogEntry.CallingMethod m = CallLogEntry.CallingMethod.VOIP;
		if (isVoipout) {
			m = CallLogEntry.CallingMethod.VOIPOUT;
		}

		addCallLogEntry(context, contactId, ucid, phoneNumber, name, startTime, duration, 
						entryType, direction, m, missed, senderAddress);
	}
	
	/**
	 * The callback number is used as the display name unless the contact is found. It is stored as
	 * the msisdn with no ucid, a duration of zero and a start time of now.
	 */
	public void logCallback(Context context, String callback, String contactId) {
		// Callers hand in the contact's id (null from the keypad); a callback is an outgoing voice call to the number.
		String name = callback;
		UnifiedContact uc = contactId == null ? null : UCApplication.getUCStore().getUnifiedContact(contactId);
		if (uc != null) {
			name = uc.getFullName();
		}
		addCallLogEntry(context, contactId, null, callback, name, new Date(), 0, PhoneCall.Type.VOICE,
						CallLogEntry.CallDirection.OUTGOING, CallLogEntry.CallingMethod.CALLBACK, false, null);
	}
}
