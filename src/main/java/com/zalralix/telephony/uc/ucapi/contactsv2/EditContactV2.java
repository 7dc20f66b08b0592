/*
 * Edits a unified contact on the server through the contacts2 merged endpoint.
 * requestDetailedContact GETs the full contact, then downloads device info so each origin can be
 * given a device name, and reports through the listener. After setDetailedContact,
 * submitEditedContact PUTs the fields together with force-split and force-merge entries, derived
 * from origins that were removed and from linked contacts. Each linked contact is fetched first to
 * collect its origins, and the submit runs again once every link has answered. The mRequest field
 * marks a call in flight, and the async callbacks clear it through endRequest; deletions reuse the
 * same PUT with a null body per contact.
 */
package com.zalralix.telephony.uc.ucapi.contactsv2;

import android.content.Context;
import android.text.TextUtils;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.contacts.DetailedUnifiedContact;
import com.zalralix.telephony.uc.contacts.DetailedUnifiedContact.ContactOrigin;
import com.zalralix.telephony.uc.contacts.DetailedUnifiedContact.XForceMerge;
import com.zalralix.telephony.uc.contacts.DetailedUnifiedContact.XForceSplit;
import com.zalralix.telephony.uc.contacts.JsonField;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.ucapi.BasicUCApiRequest;
import com.zalralix.telephony.uc.ucapi.DeviceInfoRequest;
import com.zalralix.telephony.uc.ucapi.UCApiException;
import com.zalralix.telephony.uc.util.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EditContactV2
 * Allows for managing fields associated with a unified contact
 * Handles logic for multi origin contacts and mergable across devices.
 *
 * Procedure:
 *
 * 1/ Construct class with a single unified contact.
 * 2/ Call requestDetailedContact to download the detailed contact and all associated fields
 * 3/ Make edits to the detailed contact and pass it to setDetailedContact
 * 4/ Call getContactOrigins and iterate over the result
 * 5/ Call resolveDeviceId() and resolveDeviceName() to get the device name for each origin, if applicable.
 * 6/ Once the edited contact is finalised, call submitEditedContact.
 */
public class EditContactV2 {
	
	public static final String LOG_TAG = "EditContactV2";
	
	/**
	 * First dash-separated segment of origin strings that come from the UC service itself rather
	 * than a device; resolveDeviceId maps such origins to this value.
	 */
	private static final String DEVICE_ID_UC = "uc"; 
	/**
	 * First segment of origins made by UC edits; these are hidden from getContactOrigins and never
	 * turned into split or merge entries.
	 */
	private static final String DEVICE_ID_UC_EDIT = "uced";
		
	/**
	 * Callbacks are made from the request listeners. onContactEdited gets mContact, or null when a
	 * deleteContacts batch of more than one contact finishes.
	 */
	public interface EditContactListener {
		public void onFullContactDownloaded(DetailedUnifiedContact detailedUnifiedContact);
		public void onError(int error, String message);
		public void onContactEdited(UnifiedContact updatedContact);
	}
	
	/**
	 * No network access
	 */
	public static final int ERROR_NETWORK_UNAVAILABLE = -1;
	/**
	 * Server side error
	 */
	public static final int ERROR_SERVER_ERROR = -2;
	/**
	 * An error occurred trying to parse the server request.
	 */
	public static final int ERROR_PARSING_ERROR = -3;
	/**
	 * Internal error not related to server
	 */
	public static final int ERROR_INTERNAL_ERROR = -4;
	/**
	 * A request is ongoing
	 */
	public static final int ERROR_REQUEST_ONGOING = -5;
	
	/**
	 * Key that holds the contact's fields in GET responses.
	 */
	private static final String KEY_EDIT_CONTACT = "contact";
	/**
	 * Top-level key of PUT bodies; it maps contact IDs to field objects, or to JSON null for a
	 * deletion.
	 */
	private static final String KEY_EDIT_MERGED_CONTACTS = "merged-contacts";
	
	private Context mContext;
	private UnifiedContact mContact;
	private DetailedUnifiedContact mDetailedContact;
	
	/**
	 * Mapping of device ID to its name
	 */
	private Map<String, String> mDeviceIdToName = new HashMap<String, String>();
		
	/**
	 * For a linked contact, this maps a 
	 * {@link UnifiedContact} which is linked against the detailed contact
	 * to the linked device components in the form device-dev0-xf0m
	 * 
	 * Used in merge operations.
	 */
	private Map<UnifiedContact, String[]> mLinkedContactToDeviceComponents = 
			new ConcurrentHashMap<UnifiedContact, String[]> ();
	
	/**
	 * Initial list of contact origins as received
	 * from the server
	 * 
	 * Used in split operations.
	 */
	private Collection<ContactOrigin> mInitialContactOrigins =
			new ArrayList<DetailedUnifiedContact.ContactOrigin>();
	
	private boolean mHasDownloadedLinkedComponents = false;
	
	private BasicUCApiRequest mRequest = null;
	private EditContactListener mEditContactListener;
	
	private String mToken = null;
	private String mCountryCode = null;
	
	/**
	 * Set only by setDetailedContact; while false, submitEditedContact reports the unchanged
	 * contact without any request.
	 */
	private boolean mEditsMade = false;
	
	/**
	 * True only for the three-argument constructor, where mContact starts null, so
	 * getContactOrigins returns an empty set until a contact is assigned.
	 */
	private boolean mNewContactMode = false;
	
	/**
	 * Constructor
	 * @param context
	 * @param contact
	 * @param token
	 * @param countryCode
	 * @param editContactListener
	 */
	public EditContactV2(Context context, UnifiedContact contact, String token, String countryCode, EditContactListener editContactListener) {
		mNewContactMode = false;
		
		mContact = contact;
		mEditContactListener = editContactListener;
		mContext = context;
		
		mToken = token;
		mCountryCode = countryCode;
	}
	
	/**
	 * Constructor for contacts which do not yet exist on the server.
	 * @param context
	 * @param token
	 * @param countryCode
	 * @param editContactListener
	 */
	public EditContactV2(Context context, String token, String countryCode, EditContactListener editContactListener) {
		mNewContactMode = true;
		
		mEditContactListener = editContactListener;
		mContext = context;
		
		mToken = token;
		mCountryCode = countryCode;
	}
	
	/**
	 * An empty array sends nothing and never calls the listener. One contact is deleted directly;
	 * for more, the deletes run one after another, each starting when the previous one succeeds.
	 */
	public void deleteContacts(final UnifiedContact[] contacts) {
		if (contacts.length == 1) {
			deleteContact(contacts[0]);
		}
		
		else if (contacts.length > 1) {
			final EditContactListener activeListener = mEditContactListener;
			EditContactListener internalListener = new EditContactListener() {
				// Index of the contact whose delete has just completed. With 3 contacts: 0 is
				// sent, success makes i=1 and sends 1, then i=2 sends 2, then i=3 reaches the
				// length and the batch reports success.
				private int i = 0;
				
				@Override
				public void onFullContactDownloaded(DetailedUnifiedContact contact) {}
				
				@Override
				public void onError(int code, String message) {
					mEditContactListener = activeListener;
					activeListener.onError(code, message);
				}
				
				@Override
				public void onContactEdited(UnifiedContact contact) {
					i++;
					
					if (i >= contacts.length) {
						mEditContactListener = activeListener;
						// A batch reports null instead of any single contact.
						activeListener.onContactEdited(null);
					}
					
					else {
						deleteContact(contacts[i]);
					}
				}
			};
			
			// The internal listener replaces the caller's one until the chain ends, when the
			// caller's listener is put back.
			mEditContactListener = internalListener;
			deleteContact(contacts[0]);
		}
	}
	
	/**
	 * Builds {"merged-contacts": {id: null}, "country": code}; the country is left out when empty.
	 */
	public void deleteContact(UnifiedContact contact) {				
		JSONObject topjson = new JSONObject();
		JSONObject contactjson = new JSONObject();
		
		try {			
			contactjson.put(contact.getContactId(), JSONObject.NULL);				
			topjson.put(KEY_EDIT_MERGED_CONTACTS, contactjson);
			
			if (!TextUtils.isEmpty(mCountryCode)) {
			    topjson.put("country", mCountryCode);
			}
			
			else {
				Log.w(LOG_TAG, "deleteContact: No country code specified!");
			}
			
			
		} catch (JSONException ex) {
			Log.e(LOG_TAG, "deleteContact: " + ex);
			
			// invokeError uses the current listener, which is the batch listener during
			// deleteContacts.
			invokeError(ERROR_INTERNAL_ERROR);
			return;
		}
		
		// Stored so the success callback in sendEditedContactJson reports the contact that was
		// deleted.
		mContact = contact;
		sendEditedContactJson(topjson);
	}
	
	/**
	 * Branches are checked in order, so an ongoing request is rejected before anything else. On
	 * the first submit with links, the linked contacts are fetched instead of submitting;
	 * checkLinkCompletion calls this method again once all have answered, and by then
	 * mHasDownloadedLinkedComponents makes it fall through to building and sending the JSON.
	 */
	public synchronized void submitEditedContact() {
		if (mRequest != null) {
			invokeError(ERROR_REQUEST_ONGOING);
		}
		
		else if (!mEditsMade) {
			Log.i(LOG_TAG, "No edits were made to this contact");
			mEditContactListener.onContactEdited(mContact);
			
		} else if (mDetailedContact == null) {
			Log.e(LOG_TAG, "Null detailed contact");
			invokeError(ERROR_INTERNAL_ERROR);
		}
		else if(!mHasDownloadedLinkedComponents && mDetailedContact.getLinks().size() > 0) {
			for(UnifiedContact uc : mDetailedContact.getLinks()) {
				Log.d(LOG_TAG, "Link against " + uc.getFullName() + " (" + uc.getContactId() +")");
				// An empty array marks the link as pending; checkLinkCompletion waits while any
				// entry is empty.
				mLinkedContactToDeviceComponents.put(uc, new String[0]);
			} 
			
			// All marks are placed before any fetch starts, so a fast response cannot find the map
			// partly filled and submit early.
			for(UnifiedContact uc : mDetailedContact.getLinks()) {
				linkAgainst(uc);
			}
		}
		else {
			Log.d(LOG_TAG, "Submitting " + (mNewContactMode ? "new" : "edited") + " contact");
			
			try {
				JSONObject json = createDetailedContactJson();
				
				if(mNewContactMode) {
					mDetailedContact.getContactId();
				}
				else if (mContact == null) {
					Log.e(LOG_TAG, "Null unified contact, cannot get contact id");
					invokeError(ERROR_INTERNAL_ERROR);
					return;
				}
				else {
					mContact.getContactId();
				}
				
				sendEditedContactJson(json);
			} catch (JSONException ex) {
				Log.e(LOG_TAG, "Cannot create json of detailed contact: " + ex);
				
				invokeError(ERROR_INTERNAL_ERROR);
			}
		}
	}
	
	public UnifiedContact getContact() {
		return mContact;
	}
	
	/**
	 * Set the new detailed contact information and mark the contact as edited.
	 * @param contact
	 */
	public void setDetailedContact(DetailedUnifiedContact contact) {
		mEditsMade = true;
		mDetailedContact = contact;
	}
	
	public DetailedUnifiedContact getDetailedContact() {
		return mDetailedContact;
	}
	
	/**
	 * Returns a new set each time and also writes mDeviceName into each origin object it looks at.
	 * Origins from UC edits are left out. Empty when the detailed contact or mContact is null.
	 */
	public Collection<ContactOrigin> getContactOrigins() {
		Collection<ContactOrigin> prunedOrigins = new HashSet<ContactOrigin>();
		
		if (mDetailedContact != null && mContact != null) {
			Collection<ContactOrigin> origins = mDetailedContact.getActiveContactOrigins(mContact.getFullName());
			for (ContactOrigin origin : origins) {
				String id = resolveDeviceId(origin.mOrigin);
				origin.mDeviceName = resolveDeviceName(id);
				
				if (!DEVICE_ID_UC_EDIT.equals(id)) {
					prunedOrigins.add(origin);
				}
			}
		}
		
		return prunedOrigins;
	}
	
	/**
	 * Splits on '-' and accepts only three segments. "device-dev0-xf0m" gives "dev0"; "uc-a-b"
	 * gives "uc"; "uced-a-b" gives "uced". Anything else, including "device-dev0-" (Java's split
	 * drops the trailing empty segment, leaving two), is logged and gives null.
	 */
	public String resolveDeviceId(String origin) {				
		String deviceId = null;
		
		String[] segments = origin.split("-");
		if (segments.length == 3 && "device".equals(segments[0])) {
			deviceId = segments[1];
		}
		else if (segments.length == 3 && DEVICE_ID_UC.equals(segments[0])) {
			deviceId = DEVICE_ID_UC;
		}
		else if (segments.length == 3 && DEVICE_ID_UC_EDIT.equals(segments[0])) {
			deviceId = DEVICE_ID_UC_EDIT;
		}
		else {
			Log.e(LOG_TAG, "Odd contact edit origin field: " + origin);
		}
		
		return deviceId;
	}

    /**
     * Names downloaded by downloadDeviceInfo win over the built-in names, so a device called "uc"
     * in that table keeps its downloaded name. A null or unmatched ID gets the unknown-device
     * string; UC edits get the application label.
     */
    public String resolveDeviceName(String devId) {
        String s;

        if (devId != null) {
            s = mDeviceIdToName.get(devId);
            if (s == null) {
                if (devId.equals(DEVICE_ID_UC_EDIT)) {
                    final int stringId = mContext.getApplicationInfo().labelRes;
                    s = mContext.getString(stringId);
                } else if (devId.equals(DEVICE_ID_UC)) {
                    s = mContext.getString(R.string.uc_device);
                } else {
                    s = mContext.getString(R.string.unknown_device);
                }
            }
        } else {
            s = mContext.getString(R.string.unknown_device);
        }

        return s;
    }

    /**
     * Needs a contact with an ID, so it only applies to the four-argument constructor. mRequest
     * stays set through the device-info download, so another call during that time gets
     * ERROR_REQUEST_ONGOING.
     */
    public synchronized void requestDetailedContact() {
        final String contactId = mContact.getContactId();
        if (contactId == null) {
            Log.e(LOG_TAG, "Contact has no contact ID " + mContact);
            invokeError(ERROR_INTERNAL_ERROR);
            return;
        }

        if (mRequest != null) {
            invokeError(ERROR_REQUEST_ONGOING);
            return;
        }

        String url = LoginManager.getInstance().getUcapiEndpoint();
        url = url + "/contacts2/merged/" + contactId;
        url = addQueryParameters(url, true);
        mRequest = new BasicUCApiRequest(url, BasicUCApiRequest.UCApiRequestType.GET, new BasicUCApiRequest.BasicUCApiRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.has(KEY_EDIT_CONTACT)) {
                    // Replaces any earlier detailed contact; it does not mark edits as made.
                    mDetailedContact = new DetailedUnifiedContact(contactId);
                    try {
                        mDetailedContact.addFieldsFromJson(response.getJSONObject(KEY_EDIT_CONTACT));
                        // The request is ended once the device info has been downloaded
                        downloadDeviceInfo();
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Cannot parse response: " + e);
                        invokeError(ERROR_PARSING_ERROR);
                        endRequest();
                    }
                } else {
                    Log.e(LOG_TAG, "Response does not include key " + KEY_EDIT_CONTACT);
                    invokeError(ERROR_PARSING_ERROR);
                    endRequest();
                }
            }

            @Override
            public void onException(UCApiException ex) {
                Log.e(LOG_TAG, "Cannot download full contact: " + ex);
                invokeErrorAndEnd(ex);
            }
        });

        mRequest.runAsync();
    }
	
	/**
	 * Fills the ID-to-name table before taking the origins snapshot, so the snapshot already
	 * carries device names. That snapshot is the base against which createDetailedContactJson
	 * detects removed origins.
	 */
	private void downloadDeviceInfo() {
		final String devId = StringUtilities.getDeviceUniqueIdentifier(mContext);
		DeviceInfoRequest infoReq = new DeviceInfoRequest(devId, mToken, ContactSync.getDownloadVersion(mContext));
		infoReq.getDeviceInfo(new DeviceInfoRequest.OnDeviceInfoDownloadListener() {
			@Override
			public void onDeviceInfoDownloaded(List<DeviceInfoRequest.DeviceInfo> info) {
				for (DeviceInfoRequest.DeviceInfo i : info) {
					mDeviceIdToName.put(i.deviceId, i.name);
				}
				
				mInitialContactOrigins = getContactOrigins();
				// The listener is told before endRequest runs, so a request started inside
				// onFullContactDownloaded is still rejected as ongoing.
				mEditContactListener.onFullContactDownloaded(mDetailedContact);
				endRequest();
			}
			
			@Override
			public void onDeviceInfoDownloadFailed(UCApiException exception) {
				invokeErrorAndEnd(exception);
			}
		});		
	}
	
	/**
	 * Success is reported whatever the response holds. Both deletion and edit submissions go
	 * through here, and neither checks mRequest first.
	 */
	private void sendEditedContactJson(JSONObject json) {
		String url = LoginManager.getInstance().getUcapiEndpoint();
		url = url + "/contacts2/merged";
		url = addQueryParameters(url, true);
		
		mRequest = new BasicUCApiRequest(url, BasicUCApiRequest.UCApiRequestType.PUT, new BasicUCApiRequest.BasicUCApiRequestListener() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(LOG_TAG, "Send response: " + (response == null ? "null" : response.toString()));
				mEditContactListener.onContactEdited(mContact);
				endRequest();
			}

			@Override
			public void onException(UCApiException ex) {
				Log.e(LOG_TAG, "Cannot submit edited contact: " + ex);
				invokeErrorAndEnd(ex);
			}	
		});
		
		Log.d(LOG_TAG, "Submitting " + json.toString());
		
		mRequest.setData(json.toString());
		mRequest.runAsync();
	}
	
 	/**
 	 * Fetches the linked contact and stores its non-empty origin strings under uc. If it has none,
 	 * the entry is removed, so it no longer holds up completion.
 	 */
 	private void linkAgainst(final UnifiedContact uc) {	
 		String url = LoginManager.getInstance().getUcapiEndpoint();
 		url = url + "/contacts2/merged/" + uc.getContactId();
 		url = addQueryParameters(url, true);
 		
 		mRequest = new BasicUCApiRequest(url, BasicUCApiRequest.UCApiRequestType.GET, new BasicUCApiRequest.BasicUCApiRequestListener() {
			@Override
			public void onResponse(JSONObject response) {				
				if (response.has(KEY_EDIT_CONTACT)) {
					DetailedUnifiedContact linkedContact = new DetailedUnifiedContact(uc.getContactId());
					try {
						linkedContact.addFieldsFromJson(response.getJSONObject(KEY_EDIT_CONTACT));
						
						// An empty name is passed here, while getContactOrigins passes the
						// contact's full name.
						Collection<ContactOrigin> components = linkedContact.getActiveContactOrigins("");
						List<String> origins = new ArrayList<String>();
						
						for (ContactOrigin origin : components) {
							if (origin.mOrigin != null && origin.mOrigin.length() > 0) {
								origins.add(origin.mOrigin);
							}
						}
						                       
                        if (origins.size() > 0) {
                            mLinkedContactToDeviceComponents.put(uc, origins.toArray(
                                    new String[origins.size()]));
                        } else {
                            mLinkedContactToDeviceComponents.remove(uc);
                        }
						
						// endRequest must come first: checkLinkCompletion may call
						// submitEditedContact, which refuses to run while mRequest is set.
						endRequest();						
						checkLinkCompletion();
					} catch (JSONException ex) {
						Log.e(LOG_TAG, "Cannot parse response: " + ex);
						invokeError(ERROR_PARSING_ERROR);
						endRequest();
					}	
				} else {
					Log.e(LOG_TAG, "Response does not include key " + KEY_EDIT_CONTACT);
					invokeError(ERROR_PARSING_ERROR);
					endRequest();
				}
			}

			@Override
			public void onException(UCApiException ex) {
				Log.e(LOG_TAG, "Cannot get details for linked contact: " + ex);
				
				invokeErrorAndEnd(ex);
			}
		});
 		
 		mRequest.runAsync();
 	}
 	
 	/**
 	 * Returns while any linked contact still has the empty placeholder array. Once none do, it
 	 * sets the flag and submits. Every link response runs this check, and only the last one
 	 * passes.
 	 */
 	private void checkLinkCompletion() {
 		for (UnifiedContact uc : mLinkedContactToDeviceComponents.keySet()) {
 			String[] components = mLinkedContactToDeviceComponents.get(uc);
 			if (components != null && components.length == 0) {
 				Log.d(LOG_TAG, "checkLinkCompletion - not complete");
 				return;
 			}
 		}
 		
 		mHasDownloadedLinkedComponents = true;
 		
 		submitEditedContact();
 	}
	
	private synchronized void endRequest() {
		if (mRequest != null) {
			mRequest = null;
		}
	}
	
	/**
	 * Maps the exception's code -2 to ERROR_PARSING_ERROR, -3 to ERROR_NETWORK_UNAVAILABLE, and
	 * any other code to ERROR_SERVER_ERROR. A null exception counts as the network being
	 * unavailable. The listener is told before the request is cleared.
	 */
	private void invokeErrorAndEnd(UCApiException ex) {
		if (ex != null) {
			if (ex.getErrorCode() == -2) {
				invokeError(ERROR_PARSING_ERROR);
			}
			else if (ex.getErrorCode() == -3) {
				invokeError(ERROR_NETWORK_UNAVAILABLE);
			}
			else {
				invokeError(ERROR_SERVER_ERROR);
			}
		}
		else {
			invokeError(ERROR_NETWORK_UNAVAILABLE);
		}

		endRequest();
	}
	
	/**
	 * For endpoint E, token T and download version 7 this gives "E?access_token=T&baseVer=7".
	 * Without baseVer only the token is added. The URL is assumed to have no query string yet.
	 */
	private String addQueryParameters(String url, boolean baseVer) {
		StringBuilder builder = new StringBuilder();
		builder.append(url);
		builder.append("?access_token=");
		builder.append(mToken);
		
		if (baseVer) {
			builder.append("&baseVer=");
			builder.append(String.valueOf(ContactSync.getDownloadVersion(mContext)));
		}
		
		return builder.toString();
	}
	
	/**
	 * Produces {"merged-contacts": {contactId: {jsonKey: [values...]}}, "country": code, "ac":
	 * areaCode}. Fields that share a JSON key are gathered into one array in the order the
	 * detailed contact returns them. Split and merge entries are then added under their own keys.
	 */
	private JSONObject createDetailedContactJson() throws JSONException {
		JSONObject topjson = new JSONObject();
		JSONObject contactjson = new JSONObject();				
		JSONObject json = new JSONObject();
		
		for (JsonField field : mDetailedContact.getJsonFields()) {
			if (!json.has(field.getJsonKey())) {
			    json.put(field.getJsonKey(), new JSONArray());
			}

            JSONArray arr = json.getJSONArray(field.getJsonKey());
            arr.put(field.getJsonRepresentation());
		}
				
		List<String> remainingLinks = mDetailedContact.getVisibleLinks();
		List<XForceMerge> xMergeData = mDetailedContact.getXMergeData();
		List<XForceSplit> xSplitData = mDetailedContact.getXSplitData();
		boolean splitHasBeenMade = false;
		
		Log.d(LOG_TAG, "Contact links: " + Arrays.toString(mInitialContactOrigins.toArray(new ContactOrigin[0])));
		Log.d(LOG_TAG, "Remaining links: " + Arrays.toString(remainingLinks.toArray(new String[0])));
		Log.d(LOG_TAG, "Edited contact: " + mDetailedContact.hasEditedContact());
		
		// We always add split data, unless the whole contact is edited
		if (!mDetailedContact.hasEditedContact()) {		
			for (ContactOrigin component : mInitialContactOrigins) {
				if (remainingLinks.contains(component.mOrigin)) {
					Log.d(LOG_TAG, "Link still exists: " + component.mOrigin);
				}
				
				else {
					Log.i(LOG_TAG, "Link no longer exists: " + component.mOrigin);
					
					// Don't add for uc edit
					if (!DEVICE_ID_UC_EDIT.equals(resolveDeviceId(component.mOrigin))) {
						XForceSplit xfs = new XForceSplit();
						xfs.setXForceData(component.mOrigin);
									
						xSplitData.add(xfs);
						splitHasBeenMade = true;
					}
					
					else {
						Log.w(LOG_TAG, "Not adding to split data, uc edit!");
					}
				}
			}
			
			Log.d(LOG_TAG, "Split step: (made=" + splitHasBeenMade + ") " + 
			               Arrays.toString(xSplitData.toArray(new XForceSplit[0])));
			
			if (splitHasBeenMade) {
				xMergeData.clear();
			}
			
			// Remove duplicates by passing the lists through hash sets
			xMergeData = new ArrayList<XForceMerge>(new HashSet<XForceMerge>(xMergeData));
			xSplitData = new ArrayList<XForceSplit>(new HashSet<XForceSplit>(xSplitData));
			
			// Drops any merge entry whose data equals a split entry's. j-- makes the loop test the
			// entry that moved into the removed slot.
			for (int i = 0; i < xSplitData.size(); i++) {
				for (int j = 0; j < xMergeData.size(); j++) {
					if (xSplitData.get(i).getXForceData().equals(xMergeData.get(j).getXForceData())) {
						Log.i(LOG_TAG, "Removing " + xSplitData.get(i).getXForceData() + 
							  " which is in both split and merge data.");
						
						xMergeData.remove(j);
						j--;
					}
				}
			}
			
			Log.d(LOG_TAG, "Prune step [split]: " + Arrays.toString(xSplitData.toArray(new XForceSplit[0])));
			Log.d(LOG_TAG, "Prune step [merge]: " + Arrays.toString(xMergeData.toArray(new XForceMerge[0])));
		}
		
		boolean mergeHasBeenMade = false;
		
		// Merge step. Every origin collected from linked contacts, other than UC edits, becomes a
		// merge entry. This runs even when the whole contact was edited.
		for (String[] xfmData : mLinkedContactToDeviceComponents.values()) {
			for (String xfm : xfmData) {
				if (!DEVICE_ID_UC_EDIT.equals(resolveDeviceId(xfm))) {
					XForceMerge x = new XForceMerge();
					x.setXForceData(xfm);
					
					Log.d(LOG_TAG, "Add new xfm: " + xfm);
					xMergeData.add(x);
					
					mergeHasBeenMade = true;
				}
				
				else {
					Log.w(LOG_TAG, "Not adding to merge data, uc edit!");
				}
			}
		}
		
		// There has been a merge which means we should delete all split data
		if (mergeHasBeenMade) {
			Log.i(LOG_TAG, "Merge has been made, removed split data.");
			xSplitData.clear();
		}
		
		Log.d(LOG_TAG, "Merge : " + Arrays.toString(xMergeData.toArray(new XForceMerge[0])));
		Log.d(LOG_TAG, "Split : " + Arrays.toString(xSplitData.toArray(new XForceSplit[0])));
		
		for (XForceMerge xfm : xMergeData) {
			JSONObject xjson = xfm.getJsonRepresentation();
			
			// Entries whose JSON form is null are skipped, so they do not create an empty array
			// under their key.
			if (xjson != null) {
				if(!json.has(xfm.getJsonKey())) {
					json.put(xfm.getJsonKey(), new JSONArray());
				}

                JSONArray arr = json.getJSONArray(xfm.getJsonKey());
                arr.put(xjson);
			}
		}
		
		for (XForceSplit xfs : xSplitData) {
			JSONObject xjson = xfs.getJsonRepresentation();
			
			if (xjson != null) {
				if(!json.has(xfs.getJsonKey())) {
					json.put(xfs.getJsonKey(), new JSONArray());
				}
				
				JSONArray arr = json.getJSONArray(xfs.getJsonKey());
				arr.put(xjson);
			}
		}
		
		topjson.put(KEY_EDIT_MERGED_CONTACTS, contactjson);
		
		if (!TextUtils.isEmpty(mCountryCode)) {
		    topjson.put("country", mCountryCode);
		}
		
		else {
			Log.w(LOG_TAG, "No country code specified!");
		}
		
		// The area code is always added, unlike the country, which is left out when empty.
		topjson.put("ac", LoginManager.getInstance().getAreaCode());
		
		// The fields go under the detailed contact's own ID, not mContact's.
		contactjson.put(mDetailedContact.getContactId(), json);
		
		return topjson;
	}
	
	/**
	 * Always goes to the current listener; during a deleteContacts batch that is the internal one,
	 * which restores the caller's listener.
	 */
	private void invokeError(int code) {
		String msg = getStringForError(code);
		
		mEditContactListener.onError(code, msg);
	}
	
	/**
	 * Codes other than the five defined errors map to the generic unexpected-error string.
	 */
	public String getStringForError(int error) {
		String message;
		
		switch (error) {
			case ERROR_REQUEST_ONGOING:
				message = mContext.getString(R.string.error_ongoing);
				break;
			
			case ERROR_INTERNAL_ERROR:
				message = mContext.getString(R.string.error_internal);
				break;
			
			case ERROR_PARSING_ERROR:
				message = mContext.getString(R.string.error_parsing);
				break;
				
			case ERROR_SERVER_ERROR:
				message = mContext.getString(R.string.error_server);
				break;
				
			case ERROR_NETWORK_UNAVAILABLE:
				message = mContext.getString(R.string.error_network);
				break;
			default:
				message = mContext.getString(R.string.error_unexpected);
				break;
		}
		
		return message;
	}
}
