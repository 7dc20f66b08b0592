/*
 * Builds the URLs and JSON bodies used to exchange contacts with the ucapi server, and applies
 * downloaded contact changes to the local UCStore. Upload bodies wrap a map of contact id to
 * contact JSON, or JSON null for a deletion, in a top-level object carrying device and locale
 * details. Download responses carry a map of ids under either the merged or the unrecognised key,
 * plus a version number. Parsing a download deletes and re-inserts contacts in the store, updates
 * presence subscriptions and chat data for each affected ucid, and returns the version for the
 * next request or a negative error code. Unrecognised senders are uploaded as a one-contact body
 * only after the contact sync thread reports that it has finished.
 */
package com.zalralix.telephony.uc.ucapi.contactsv2;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalralix.telephony.uc.contacts.LocalContact;
import com.zalralix.telephony.uc.contacts.PhoneNumber;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.db.UCStore;
import com.zalralix.telephony.uc.glow.im.GlowMessageSender;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.network.HttpUploadBuilder;
import com.zalralix.telephony.uc.network.HttpUploadService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsV2 {

	public static final String LOG_TAG = "ContactsV2";
	/**
	 * The parse methods return this and the other negative codes below in place of a version, so
	 * callers must check the result before storing it as a version.
	 */
	public static final int INVALID_JSON_RESPONSE = -5;
	public static final String URL_UPLOAD_DEVICEID = "/device/";
	public static final String URL_UPLOAD = "/contacts2";
	public static final String URL_DOWNLOAD = "/contacts2/merged";
	public static final String URL_DELETE_DEVICE = "/contacts/device/";
	public static final String URL_DOWNLOAD_DEVICES = "/devices";
	public static final String URL_DOWNLOAD_TOKEN = "access_token";
	public static final String URL_DOWNLOAD_VERSION = "baseVer";
	public static final String URL_UPLOAD_VERSION = "baseVer";
	public static final String URL_UPLOAD_TOKEN = "access_token";
	public static final String KEY_RESP_UPLOAD_VERSION = "version";
	public static final String KEY_RESP_UPLOAD_SUCCESS = "success";
	public static final String KEY_RESP_DOWNLOAD_VERSION = "version";
	public static final String KEY_DOWNLOAD_DEVICES_TOKEN = "access_token";
	public static final String KEY_DELETE_DEVICE_TOKEN = "access_token";
	public static final String KEY_RESP_DOWNLOAD_MERGE = "merged-contacts";
	public static final String KEY_RESP_DELETED_VIA_MERGE_CONTACT = "_deleted";
	public static final int NO_CHANGES = -2;
	public static final int NO_DOWNLOAD_VERSION_FOUND = -3;
	public static final int ERROR_WHEN_CHANGING_VERSIONS = -4;

	public static final String KEY_TEXT = "text";
	
	public static final String KEY_UPLOAD_AC = "ac";
	
	public static final String KEY_UPLOAD_CONTACTS = "contacts";
	public static final String KEY_UPLOAD_APP_VERSION = "appVersion";
	public static final String KEY_UPLOAD_OS_VERSION = "osVersion";
	public static final String KEY_UPLOAD_CID = "cid";
	public static final String KEY_UPLOAD_LAC = "lac";
	public static final String KEY_UPLOAD_COUNTRY = "country";
	public static final String KEY_UPLOAD_DEVICE_NAME = "deviceName";
	public static final String KEY_UPLOAD_DEVICE_TYPE = "deviceType";
	public static final String KEY_UPLOAD_DEVICE_MODEL = "deviceModel";

	public static final String KEY_RESP_UNRECOGNISED_DOWNLOAD = "unrecognised-contacts";
	public static final String URL_UNRECOGNISED_DOWNLOAD_VERSION = "unrecBaseVer";
	public static final String KEY_RESP_UNRECOGNISED_DOWNLOAD_VERSION = "unrecognised-contacts-version";
	public static final String URL_UPLOAD_UNRECOGNISED = "/unrecognised";
	

	/**
	 * @param major the last received merged contacts version
	 * @param minor the last received unrecognised contacts version
	 * @param accessToken
	 * @return the url we can use to download unified contacts
	 */
	public String createDownloadUrl(int major, int minor, String accessToken) {
		// Example: with major 12, minor 3 and token t, this gives the endpoint followed by
		// "/contacts2/merged?baseVer=12&unrecBaseVer=3&access_token=t". The token is concatenated
		// without URL encoding.
		return LoginManager.getInstance().getUcapiEndpoint() + URL_DOWNLOAD + "?" + URL_DOWNLOAD_VERSION + "=" + major + "&" + URL_UNRECOGNISED_DOWNLOAD_VERSION + "=" + minor + "&" + URL_DOWNLOAD_TOKEN + "=" + accessToken;
	}

	public String createUploadUrl(int major, String deviceid, String accessToken) {
		// Gives the endpoint followed by
		// "/contacts2/device/<deviceid>?baseVer=<major>&access_token=<token>", with the device id
		// placed in the path unchanged.
		return LoginManager.getInstance().getUcapiEndpoint() + URL_UPLOAD + URL_UPLOAD_DEVICEID + deviceid + "?" + URL_UPLOAD_VERSION + "=" + major + "&" + URL_UPLOAD_TOKEN + "=" + accessToken;
	}
	
	public String createUnrecognisedContactsUploadUrl(String accessToken) {
		// Unlike the other URLs this one carries no base version parameter, only the token.
		return LoginManager.getInstance().getUcapiEndpoint() + URL_UPLOAD + URL_UPLOAD_UNRECOGNISED + "?" + URL_UPLOAD_TOKEN + "=" + accessToken;
	}

	/**
	 * Parse the response that we get back from a successful upload of contacts.
	 * 
	 * @param respJson
	 * @return the version to use for future uploads, or a negative int as an error code
	 */
	public int parseUploadedContactsJsonResponse(JSONObject respJson) {
		// Stays at INVALID_JSON_RESPONSE unless both keys are present and success is true. A false
		// success, a missing key or a JSONException, such as a non-boolean success value, all
		// return -5.
		int version = INVALID_JSON_RESPONSE;
		try {
			if (respJson.has(KEY_RESP_UPLOAD_SUCCESS)) {
				if (respJson.has(KEY_RESP_UPLOAD_VERSION)) {
					if (respJson.getBoolean(KEY_RESP_UPLOAD_SUCCESS)) {
						version = respJson.getInt(KEY_RESP_UPLOAD_VERSION);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Cannot parseUploadedContactsJsonResponse: " + e);
		}
		return version;
	}

	public int parseUnrecognisedDownloadedUnifiedContactsJson(JSONObject jObject, UCStore store, GlowMessageSender sender) {
		// Reads the unrecognised-contacts map and its own version key, so the unrecognised version
		// is tracked apart from the merged one.
		return parseDownloadedUnifiedContactsJson(jObject, store, sender, KEY_RESP_UNRECOGNISED_DOWNLOAD, KEY_RESP_UNRECOGNISED_DOWNLOAD_VERSION);
	}
	
	public int parseMergedDownloadedUnifiedContactsJson(JSONObject jObject, UCStore store, GlowMessageSender sender) {
		return parseDownloadedUnifiedContactsJson(jObject, store, sender, KEY_RESP_DOWNLOAD_MERGE, KEY_RESP_DOWNLOAD_VERSION);
	}
	
	public int parseDownloadedUnifiedContactsJson(JSONObject jObject, UCStore store, GlowMessageSender messageSender, String respKey, String respVersion) {
		// Returned if parsing throws before a version is read.
		int version = NO_DOWNLOAD_VERSION_FOUND;
		try {
			JSONObject contacts = null;
			if (jObject.has(respKey)) {
				contacts = jObject.getJSONObject(respKey);
			}
			
			// A missing key or an empty map both fall through to the no-changes branch below.
			if (contacts != null && contacts.keys().hasNext()) {
				Iterator<?> keys = contacts.keys();
				int deleted = 0;
				int newmod = 0;
				ArrayList<UnifiedContact> list = new ArrayList<UnifiedContact>();
				while (keys.hasNext()) {
					final String ucapiid = (String) keys.next();
					
					// Merged contacts keep their id, others are prefixed with the response key
					final String mydbid = (KEY_RESP_DOWNLOAD_MERGE.equals(respKey)) ? ucapiid : (respKey + "-" + ucapiid);
					// A JSON null value means the server deleted the contact. The existing record
					// is read before deleting so that its ucids can be unsubscribed and their chat
					// summaries reprocessed. If this fails, the method returns
					// ERROR_WHEN_CHANGING_VERSIONS: deletions already made stay applied, and none
					// of the collected contacts are inserted.
					if (contacts.isNull(ucapiid)) {
						// server deleted this contact
						try {
							deleted++;
							UnifiedContact existing = store.getUnifiedContact(mydbid);
							store.deleteUnifiedContact(mydbid);
							if (existing != null) {
								for (String ucid : existing.getUcids()) {
									messageSender.setPresenceSubscription(ucid, false);
									UCApplication.getGlowStore().reprocessChatSummariesForUser(ucid);
								}
							}
						} catch (Exception e1) {
							Log.e(LOG_TAG, "Unable to delete contact " + mydbid + " : " + e1);
							return ERROR_WHEN_CHANGING_VERSIONS;
						}
						continue;
					}
					
					JSONObject contact = contacts.getJSONObject(ucapiid);
					// Contacts flagged _deleted=true are skipped entirely. They are not stored,
					// not counted and not removed from the store.
					if (contact.has(KEY_RESP_DELETED_VIA_MERGE_CONTACT) && contact.getBoolean(KEY_RESP_DELETED_VIA_MERGE_CONTACT)) {
						continue;
					}
					UnifiedContact uc = new UnifiedContact(mydbid);
					uc.addFieldsFromJson(contact);
					uc.setUnrecognised(KEY_RESP_UNRECOGNISED_DOWNLOAD.equals(respKey));
					newmod++;
					try {
						list.add(uc);
					} catch (Exception e) {
						Log.e(LOG_TAG, "Unable to insert contact " + mydbid + " : " + e);
						return ERROR_WHEN_CHANGING_VERSIONS;
					}
				}
				// Existing rows for the collected contacts are deleted before they are inserted,
				// so a modified contact replaces its old copy rather than being added beside it.
				store.bulkDelete(list, false, true, true);
				store.bulkInsert(list, true);
				
				Log.i(LOG_TAG, respKey + " : subscribing for presence...");
				// Subscribe to presence for all UCIDs
				HashMap<String, String> ucidToMsisdn = new HashMap<String, String>();
				for (UnifiedContact uc : list) {
					for (PhoneNumber pn : uc.getPhoneNumbersWithUcids()) {
						ucidToMsisdn.put(pn.getUcid(), pn.getUri());
					}	
				}
				for(String ucid : ucidToMsisdn.keySet()) {
					messageSender.setPresenceSubscription(ucid, true);
					UCApplication.getGlowStore().updateMsisdnForRoom(ucid, ucidToMsisdn.get(ucid));
					UCApplication.getGlowStore().reprocessChatSummariesForUser(ucid);
				}
				
				Log.d(LOG_TAG, "Deleted " + deleted + ", New/Modified " + newmod + " entries from server for key: " + respKey);
				// getInt throws if the version key is missing. The catch then returns
				// NO_DOWNLOAD_VERSION_FOUND even though the store has already been changed.
				version = jObject.getInt(respVersion);
			} else {
				// server did not send any more contacts
				version = jObject.optInt(respVersion, NO_CHANGES);
				Log.i(LOG_TAG, "No changes when downloading. Returning version " + version);
				// Turning a very large response into a string can run out of memory. The error is
				// caught so that the version is still returned.
				try {
					Log.i(LOG_TAG, "Response: " + jObject);
				} catch (OutOfMemoryError oome) {
					Log.e(LOG_TAG, "Cannot log response " + oome);
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Downloading UnifiedContacts: " + e);
			version = NO_DOWNLOAD_VERSION_FOUND;
		}
		return version;
	}

	/**
	 * The upload body is built right away, but it is sent only when the contact sync thread
	 * reaches SYNCED or FAILED_SYNC.
	 */
	public void submitUnrecognisedContact(final Context context, String uuid, final String authToken, final String otherUcid, String deviceId, String solo, String country, String deviceModelName) {
		// It's trying to send to us, but we don't have a contact for it
		// so upload it as an unrecognised contact: albeit just one contact
		final String decodedNumber = GlowPathUtils.decodeSenderAddress(solo);
		// The contact id is "DUMMY" followed by the current time in milliseconds, so it is
		// distinct for calls made at different milliseconds.
		final LocalContact ph = new LocalContact("DUMMY"+System.currentTimeMillis(), decodedNumber);
		ph.addPhoneNumber(decodedNumber);
		final JSONObject json = this.createUploadJson(uuid, deviceId, ph, country, deviceModelName);
		final String jsonStr = json.toString();

		Log.d(LOG_TAG, "Adding sync listener before submiting unrecognised contact. UCID: " + otherUcid + " Number: " + decodedNumber);
		UCApplication.getContactSyncThread().addCallbackForSyncStateChange(new ContactSyncThread.SyncStateChangeListener() {
			@Override
			public void onStateChange(ContactSyncThread.SyncState newstate, ContactSyncThread.InterruptedReason reason) {
				// Any other state is ignored, and the listener stays registered until a finishing
				// state arrives.
				if(newstate==ContactSyncThread.SyncState.SYNCED || newstate==ContactSyncThread.SyncState.FAILED_SYNC) {
					// remove contact sync listener too!
					// by the time the sync has finished, the contact may have been uploaded.
					// let's do one last check to avoid uploading to senders that we already have numbers for
					UnifiedContact uc = UCApplication.getUCStore().getUnifiedContactByUcid(otherUcid);
					if(uc==null) {
						uc = UCApplication.getUCStore().getUnifiedContactByNumber(decodedNumber);
					}
					if(uc==null) {
						Log.d(LOG_TAG, "State: " + newstate +" reason: " + reason + " : Submitting unrecognised contact for upload. UCID: " + otherUcid + " Number: " + decodedNumber);
						HttpUploadBuilder uploadBuilder = new HttpUploadBuilder(context);
						Intent uploadIntent = uploadBuilder.parseUcapiErrors().setData(jsonStr).setDataMimetype("application/json").setBroadcastAction("com.zalralix.telephony.uc.ucapi.contactsv2.UnrecognisedReceiver.ACTION").setHttpMethod(HttpUploadService.HttpMethod.PUT).setRemoteUrl(createUnrecognisedContactsUploadUrl(authToken)).build();
						context.startService(uploadIntent);
					} else {
						Log.d(LOG_TAG, "Discarding unrecognised contact " + otherUcid + " as it is now recognised. Contact ID=" + uc.getContactId());
					}
					// Tidy up!
					UCApplication.getContactSyncThread().removeCallbackForSyncStateChange(this);
				} // else its still syncing
			}
		}, true);
	}
	
	
	public JSONObject createUploadJson(String uuid, String deviceId, LocalContact l, String countryCode, String deviceModelName) {
		// "id" is removed from the body because the contact id is used as the key of the entry
		// instead.
		JSONObject lj = l.getJSONObjectRepresentation();
		lj.remove("id");
		JSONObject json = new JSONObject();
		try {
			// If put fails, the error is only logged. The body is still built, with an empty
			// contacts map.
			json.put(l.getContactId(), lj);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Unable to insert contact into JSON: " + e);
		}
		JSONObject topjson = createTopJson(json, countryCode, deviceModelName);
		Log.d(LOG_TAG,"createUploadJson (single entry) \n" + topjson);
		return topjson;
	}
	
	/**
	 * Changed contacts map to their JSON and deleted ones map to JSON null. Deletions are written
	 * second, so if the same id appears in both lists the null wins.
	 */
	public JSONObject createUploadJson(String uuid, String deviceId, ContactSync sync, String countryCode, String deviceModelName) {
		ArrayList<LocalContact> delta = sync.getDeltaContacts();
		ArrayList<LocalContact> del = sync.getDeletedContacts();
		JSONObject json = new JSONObject();
		if(delta!=null) {	
			for(int i=0; i<delta.size(); i++) {
				try {
					JSONObject lj = delta.get(i).getJSONObjectRepresentation();
					lj.remove("id");
					json.put(delta.get(i).getContactId(),lj);
				} catch (JSONException e) {
					Log.e(LOG_TAG, "Unable to add " + delta.get(i).getFullName() + " " + delta.get(i).getContactId() + " " + e);
				} 
			}
		}
		
		if(del!=null) {	
			for(int i=0; i<del.size(); i++) {
				try {
						json.put(del.get(i).getContactId(), JSONObject.NULL);
						Log.d(LOG_TAG, "Sending Deleted " + del.get(i).getContactId());
				} catch (JSONException e) {
						Log.e(LOG_TAG, "Unable to add " + del.get(i).getFullName() + " " + del.get(i).getContactId() + " " + e);
				}
			}
		}

		JSONObject topjson = createTopJson(json, countryCode, deviceModelName);
		return topjson;
	}

	/**
	 * Wraps the contacts map with the country, device and version details. A null country code
	 * leaves out the country key and logs a warning instead.
	 */
	private JSONObject createTopJson(JSONObject json, String countryCode, String deviceModelName) {
		JSONObject topjson = new JSONObject();
		try {
			topjson.put(KEY_UPLOAD_CONTACTS, json);
			if (countryCode != null) {
				topjson.put(KEY_UPLOAD_COUNTRY, countryCode);
			} else {
				Log.w(LOG_TAG, "No country code in storage when uploading contacts!");
			}
			topjson.put(KEY_UPLOAD_DEVICE_NAME, deviceModelName);
			topjson.put(KEY_UPLOAD_DEVICE_MODEL, Build.MODEL);
			topjson.put(KEY_UPLOAD_DEVICE_TYPE,	"Android");
			// Example: Android release 11 on API level 30 gives "11 (API 30)".
			topjson.put(KEY_UPLOAD_OS_VERSION, Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
			topjson.put(KEY_UPLOAD_APP_VERSION, UCApplication.VERSION_STRING + " (Build " + UCApplication.VERSION_BUILD + ")");

			// append the area code
			topjson.put(KEY_UPLOAD_AC, LoginManager.getInstance().getAreaCode());
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Unable to compile upload json: ", e);
		}
		return topjson;
	}

	/**
	 * This method allows the retrieval of JSON nested fields as a list of name-value pairs.
	 * 
	 * @param topJson - the top level JSON object.
	 * @param fieldName - the JSON object key under which the list of value/entries will be found.
	 * @return - an ArrayList of entry objects represented as a List of value/key-type BasicNameValuePairs
	 * @throws JSONException 
	 */
	public static List<List<BasicNameValuePair>> decodeJsonField(JSONObject topJson, String fieldName) throws JSONException {
		// Normalises the field into a list of entries, one per JSON object. An array is used as
		// is, a single object becomes a one-element list, and a single string becomes {"text":
		// string}. Example: ["a", {"type":"home","text":"b"}] becomes [[text=a], [type=home,
		// text=b]]. Any other value type gives an empty list, and a missing field throws
		// JSONException.
		List<List<BasicNameValuePair>> decodedFieldEntries = new ArrayList<List<BasicNameValuePair>>();
		Object topFieldValue = topJson.get(fieldName);
		JSONArray fieldEntries = new JSONArray();
		if (topFieldValue instanceof JSONArray) {
			fieldEntries = (JSONArray) topFieldValue;
			for (int i = 0; i < fieldEntries.length(); i++) {
				Object arrObj = fieldEntries.get(i);
				if (arrObj instanceof String) {
					JSONObject attr = new JSONObject();
					attr.put(KEY_TEXT, (String) arrObj);
					// The string elements are replaced inside topJson's own array, so the caller's
					// JSON is changed too.
					fieldEntries.put(i, attr);
				}
			}
		} else if (topFieldValue instanceof JSONObject) {
			fieldEntries.put((JSONObject) topFieldValue);
		} else if (topFieldValue instanceof String) {
			JSONObject attr = new JSONObject();
			attr.put(KEY_TEXT, (String) topFieldValue);
			fieldEntries.put(attr);
		}
		for (int i = 0; i < fieldEntries.length(); i++) {
			// An array element that is neither a string nor an object makes getJSONObject throw,
			// and the exception leaves the method.
			final JSONObject fieldEntry = fieldEntries.getJSONObject(i);
			List<BasicNameValuePair> entry = new ArrayList<BasicNameValuePair>();
			Iterator<?> keys = fieldEntry.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				try {
					String val = fieldEntry.getString(key);
					entry.add(new BasicNameValuePair(key, val));
				} catch (JSONException e) {
					Log.e(LOG_TAG, "Field " + fieldName + " contains key " + key + " which has a non-string value. Ignoring. " + e);
				}
			}
			decodedFieldEntries.add(entry);
		}
		return decodedFieldEntries;
	}

	public static boolean shouldUploadAsUnrecognisedContact(UCStore store, String destinationNumber, String destinationUcid) {
		UnifiedContact uc;
		// MSISDN-type addresses are matched by their decoded number, and all other types by the
		// ucid. The method answers true when neither lookup finds a stored contact.
		if (GlowPathUtils.getSenderAddressType(destinationNumber) == GlowPathUtils.SenderAddress.UC_MSISDN) {
			uc = store.getUnifiedContactByNumber(GlowPathUtils.decodeSenderAddress(destinationNumber));
		} else {
			uc = store.getUnifiedContactByUcid(destinationUcid);
		}
		
		return uc == null;
	}

}
