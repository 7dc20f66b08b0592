/*
 * Holds one unified contact's per-source fields (structured names, full names, emails, phones,
 * photos, companies, merge and split markers) and converts them between the contacts JSON and Java
 * objects. addFieldsFromJson walks the keys of a server object, decodes each through
 * ContactsV2.decodeJsonField into lists of attribute pairs, and builds typed fields, or opaque
 * JsonField wrappers for keys it does not recognise. getJsonFields gathers those fields back for
 * output, and each field supplies its own key and JSONObject body. getActiveContactOrigins folds
 * the origins of live fields into one entry per source with a display name, and the set and
 * replace methods overwrite names, photos and companies in place.
 */
package com.zalralix.telephony.uc.contacts;

import android.text.TextUtils;

import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactsV2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The nested types declared here also implement Serializable, which Java serialization requires of
 * every object reachable from a serialized contact.
 */
public class DetailedUnifiedContact implements Serializable {
        
        /**
         * Returns null for both key and body; addFieldsFromJson subclasses it anonymously and
         * overrides both methods. Being an inner class, each instance also refers to its enclosing
         * contact.
         */
        public class SerializableJsonField implements Serializable, JsonField {
                private static final long serialVersionUID = 1L;

                @Override
                public JSONObject getJsonRepresentation() throws JSONException {
                        return null;
                }

                @Override
                public String getJsonKey() {
                        return null;
                }
        }

	
	/**
	 * A given/surname pair written under key "n"; the deleted flag and origins come from
	 * UcapiField and are filled by addDetailedName.
	 */
	public static class DetailedName extends UcapiField implements Serializable, JsonField {
		private static final long serialVersionUID = 1L;

		private String mGiven;
		private String mSurname;

		private String[] mOrigins = {};

		public DetailedName(String given, String surname) {
			mGiven = given;
			mSurname = surname;
		}

		public String getGiven() {
			return mGiven;
		}

		public String getSurname() {
			return mSurname;
		}

		public void setGiven(String given) {
			mGiven = given;
		}

		public void setSurname(String surname) {
			mSurname = surname;
		}

		@Override
		public String toString() {
			return "G:" + getGiven() + " S:" + getSurname() + " ORIGIN:" + Arrays.toString(mOrigins);
		}

		@Override
		public JSONObject getJsonRepresentation() throws JSONException {
			// Null or empty parts are left out, so a name with neither part is written as an empty
			// object.
			JSONObject json = new JSONObject();
			if(!TextUtils.isEmpty(getGiven()))
				json.put("given", getGiven());
			if(!TextUtils.isEmpty(getSurname()))
				json.put("surname", getSurname());
			return json;
		}
		
		@Override
		public String getJsonKey() {
			return "n";
		}
	}

	/**
	 * A single free-text name written as a "text" member under key "fn".
	 */
	public static class DetailedFullName extends UcapiField implements Serializable, JsonField {
		private static final long serialVersionUID = 1L;
		private String mFn;

		public DetailedFullName(String fn) {
			mFn = fn;
		}

		public String getFullName() {
			return mFn;
		}

		@Override
		public String toString() {
			return "FN:" + mFn + " ORIGIN:" + Arrays.toString(getOrigins());
		}

		@Override
		public JSONObject getJsonRepresentation() throws JSONException {
			JSONObject json = new JSONObject();
			// org.json removes the key when the value put is null, so a null full name gives an
			// empty object.
			json.put("text", getFullName());
			return json;
		}
		
		@Override
		public String getJsonKey() {
			return "fn";
		}
	}

	/**
	 * Photo URL plus a preferred flag. The flag is written only when true, as the string "true",
	 * which is the value addFieldsFromJson tests for when reading.
	 */
	public static class DetailedPhoto extends UcapiField implements Serializable, JsonField {
		private static final long serialVersionUID = 1L;
		private boolean mPrefer;
		private String mPhoto;
		
		public static final String PREFER = "prefer";

		public DetailedPhoto(String photo) {
			mPhoto = photo;
		}

		public String getPhoto() {
			return mPhoto;
		}
		
		public boolean isPreferred() {
			return mPrefer;
		}
		
		public void setPreferred(boolean prefer) {
			mPrefer = prefer;
		}

		@Override
		public String toString() {
			return "PHOTO:" + getPhoto() + " ORIGIN:" + Arrays.toString(getOrigins());
		}

		@Override
		public JSONObject getJsonRepresentation() throws JSONException {
			JSONObject json = new JSONObject();
			if(!TextUtils.isEmpty(mPhoto)) {
				json.put("text", mPhoto);
			}
			if(isPreferred()) {
				json.put(PREFER, String.valueOf(isPreferred()));
			}
			return json;
		}
		
		@Override
		public String getJsonKey() {
			return "photo";
		}
	}
	
	/**
	 * Organisation entry written under "org" with optional company, dept and type members; built
	 * either from decoded pairs or from a bare name.
	 */
	public static class Company extends UcapiField implements Serializable, JsonField {
                private static final long serialVersionUID = 1L;
                
                public final static String KEY_COMPANY = "org";
                public final static String KEY_NAME = "company";
                public final static String KEY_DEPT = "dept";
                public final static String KEY_TYPE = "type";
                
                private String mName;
                private String mDept;
                private String mType;
                
                public Company(List<BasicNameValuePair> pairs) {
                        // fromField runs inside the constructor, so mName, mDept and mType are
                        // already filled when the object is returned.
                        fromField(pairs);
                }
                
                public Company(String name) {
                        mName = name;
                }
                
                public String getName() {
                        return mName;
                }
                
                public String getType() {
                        return mType;
                }
                
                public void setName(String name) {
                        mName = name;
                }
                
                @Override
                public JSONObject getJsonRepresentation() throws JSONException {
                        JSONObject j = new JSONObject();
                        if(!TextUtils.isEmpty(mName))
                                j.put(KEY_NAME, mName);
                        if(!TextUtils.isEmpty(mDept))
                                j.put(KEY_DEPT, mDept);
                        if(!TextUtils.isEmpty(mType))
                                j.put(KEY_TYPE, mType);
                        return j;
                }
                
                @Override
                public String getJsonKey() {
                        return KEY_COMPANY;
                }
                
                @Override
                public void fromField(List<BasicNameValuePair> fieldList) {
                        // The base class reads its shared attributes first; then only the three
                        // known names are picked. Other names are ignored, and a repeated name
                        // keeps its last value.
                        super.fromField(fieldList);
                        for(BasicNameValuePair pair : fieldList) {
                                if(KEY_NAME.equals(pair.getName())) {
                                        mName = pair.getValue();
                                }
                                else if(KEY_DEPT.equals(pair.getName())) {
                                        mDept = pair.getValue();
                                }
                                else if(KEY_TYPE.equals(pair.getName())) {
                                        mType = pair.getValue();
                                }
                        }
                }
	}

	/**
	 * Merge marker carried as opaque text under the "x-force-merge" key.
	 */
	public static class XForceMerge extends UcapiField implements Serializable, JsonField {
		private static final long serialVersionUID = 1L;
		
		private String mXForceData;
		
		public void setXForceData(String data) {
			mXForceData = data;
		}
		
		public String getXForceData() {
			return mXForceData;
		}
		
		@Override
		public JSONObject getJsonRepresentation() throws JSONException {
			JSONObject json = null;
			// A deleted marker yields null rather than an empty object.
			if (isDeleted()) {
				return null;
			}
			json = new JSONObject();
			
			if(!TextUtils.isEmpty(mXForceData)) {
				json.put("text", mXForceData);
			}
			return json;
		}
		
		@Override
		public String getJsonKey() {
			return KEY_X_MERGED_DATA;
		}
		
		@Override
		public String toString() {
			return "XFM:"+getXForceData();
		}
	}

	/**
	 * Same shape as XForceMerge but keyed "x-force-split". Neither marker list is part of
	 * getJsonFields; both are reached through getXSplitData and getXMergeData.
	 */
	public static class XForceSplit extends UcapiField implements Serializable, JsonField {
		private static final long serialVersionUID = 1L;
		
		private String mXForceData;
		
		public void setXForceData(String data) {
			mXForceData = data;
		}
		
		public String getXForceData() {
			return mXForceData;
		}
		
		@Override
		public JSONObject getJsonRepresentation() throws JSONException {
			JSONObject json = null;
			if (isDeleted()) {
				return null;
			}
			json = new JSONObject();
			
			if(!TextUtils.isEmpty(mXForceData)) {
				json.put("text", mXForceData);
			}
			return json;
		}
		
		@Override
		public String getJsonKey() {
			return KEY_X_FORCE_SPLIT;
		}
		
		@Override
		public String toString() {
			return "XFS:"+getXForceData();
		}
	}

	/**
	 * Mutable name/value pair that implements Serializable, used to hold copies of decoded
	 * attributes inside the unknown-field wrappers.
	 */
	public static class SerializableNameValuePair implements Serializable, NameValuePair {
		private static final long serialVersionUID = 1L;
		private String mName;
		private String mValue;
		
		public SerializableNameValuePair(String name, String value) {
			mName = name;
			mValue = value;
		}
		
		public void setName(String name) {
			mName = name;
		}

		public void setValue(String value) {
			mValue = value;
		}
		
		@Override
		public String getName() {
			return mName;
		}
		
		@Override
		public String getValue() {
			return mValue;
		}
	}
	
	public static final String LOG_TAG = "DetailedUnifiedContact";
	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the constructor; there is no setter.
	 */
	private String mContactId; 

	private List<DetailedFullName> mDetailedFns = new ArrayList<DetailedFullName>();

	private List<DetailedName> mDetailedNames = new ArrayList<DetailedName>();
	private List<EmailAddress> mDetailedEmails = new ArrayList<EmailAddress>();
	private List<PhoneNumber> mDetailedPhones = new ArrayList<PhoneNumber>();
	private List<DetailedPhoto> mDetailedPhotos = new ArrayList<DetailedPhoto>();
	private List<UnifiedContact> mLinks = new ArrayList<UnifiedContact>();
	
	private List<XForceMerge> mXMergeData = new ArrayList<XForceMerge>();
	private List<XForceSplit> mXSplitData = new ArrayList<XForceSplit>();
	
	private List<Company> mDetailedCompanies = new ArrayList<Company>();
	
	private List<String> mVisibleLinks = new ArrayList<String>();
	
	/**
	 * Fields under keys addFieldsFromJson does not recognise, kept so getJsonFields can write
	 * their attributes back under the same key.
	 */
	private List<JsonField> mUnknownFields = new ArrayList<JsonField>();
	
	private boolean mEditedContact = false;

	/**
	 * Used both by the JSON reader and by the getJsonKey methods of XForceSplit and XForceMerge,
	 * so reading and writing share one key.
	 */
	private final static String KEY_X_FORCE_SPLIT = "x-force-split";
	private final static String KEY_X_MERGED_DATA = "x-force-merge";
	
	public DetailedUnifiedContact(String contactId) {
		mContactId = contactId;
	}
	
	public String getContactId() {
		return mContactId;
	}
	
	/**
	 * Builds a new list in a fixed order: emails, full names, names, phones, photos, companies,
	 * then unknown fields. Merge and split markers are not included. The list is new, but its
	 * elements are the live field objects.
	 */
	public List<JsonField> getJsonFields() {
		List<JsonField> l = new ArrayList<JsonField>();
		l.addAll(this.getDetailedEmailAddresses());
		l.addAll(this.getDetailedFullNames());
		l.addAll(this.getDetailedNames());
		l.addAll(this.getDetailedPhoneNumbers());
		l.addAll(this.getDetailedPhotos());
		if(getCompanies().size() > 0)
		        l.addAll(this.getCompanies());
		l.addAll(mUnknownFields);
		return l;
	}
	
	public List<DetailedFullName> getDetailedFullNames() {
		return mDetailedFns;
	}
	
	public List<DetailedName> getDetailedNames() {
		return mDetailedNames;
	}
	
	public List<EmailAddress> getDetailedEmailAddresses() {
		return mDetailedEmails;
	}

	public List<PhoneNumber> getDetailedPhoneNumbers() {
		return mDetailedPhones;
	}

	public List<DetailedPhoto> getDetailedPhotos() {
		return mDetailedPhotos;
	}
	
	public List<Company> getCompanies() {
	        return mDetailedCompanies;
	}
	
	/**
	 * Stores the given list itself, not a copy, so later changes through either reference are
	 * shared; setEmails, setNumbers, setLinkedContacts and setVisibleLinks behave the same way.
	 */
	public void setCompanies(List<Company> companies) {
	        mDetailedCompanies = companies;
	}
        
	/**
	 * Makes url the preferred photo; a null or empty url does nothing. With photos present, every
	 * entry flagged preferred is removed first, and a non-preferred entry with the same url can
	 * also be removed, before the new entry is appended.
	 */
	public void setDetailedPhoto(String url) {
		if(TextUtils.isEmpty(url))
			return;
		if(this.getDetailedPhotos().size() == 0) { // photos are a special case
		        DetailedPhoto photo = new DetailedPhoto(url);
		        photo.setPreferred(true);
			mDetailedPhotos.add(photo);
		} else {
		        DetailedPhoto photo = new DetailedPhoto(url);
		        photo.setPreferred(true);
		        // Clean up old photos
                        for (int i = 0; i < this.getDetailedPhotos().size(); i++) {
                                DetailedPhoto thisPhoto = this.getDetailedPhotos().get(i);
                                String photoUrl = thisPhoto.getPhoto();
                                if (thisPhoto.isPreferred()) {
                                        this.getDetailedPhotos().remove(i);
                                        // Removal shifts later entries left, so stepping i back
                                        // makes the loop test the same index again. For [A
                                        // preferred, B], A is removed at 0, B moves to 0, i
                                        // becomes -1, and the increment brings it back to 0.
                                        i--;
                                        continue;
                                }
                                else if(url.equals(photoUrl)) {
                                        // Remove previously edited photos (urls are identical)
                                        boolean isUcEdit = false;
                                        for(String origin : photo.getOrigins()) {
                                                if(UcapiField.isUcOrigin(origin)) {
                                                        isUcEdit = true;
                                                        break;
                                                }
                                        }
                                        if(isUcEdit) {
                                                this.getDetailedPhotos().remove(i);
                                                i--;
                                        }
                                }
                        }
			mDetailedPhotos.add(photo);
		}
	}
	
	/**
	 * Drops all full names, including deleted ones and their origins, and keeps one new entry with
	 * no origins set.
	 */
	public void setDetailedFullName(String fn) {
		mDetailedFns.clear();
		DetailedFullName n = new DetailedFullName(fn);
		mDetailedFns.add(n);
	}
	
	private void addDetailedEmailAddress(EmailAddress n) {
		mDetailedEmails.add(n);
	}

	private void addDetailedPhoneNumber(PhoneNumber n) {
		mDetailedPhones.add(n);
	}

	private void addDetailedName(String given, String surname, 
			List<String> origins, boolean deleted)
	{
		DetailedName dn = new DetailedName(given, surname);
		dn.setDeleted(deleted);
		// Origins are copied into a fresh array, so later changes to the list passed in do not
		// reach the field; addDetailedFullName and addDetailedPhoto do the same.
		dn.setOrigins(origins.toArray(new String[origins.size()]));
		mDetailedNames.add(dn);
	}
	
	private void addDetailedFullName(String name, 
			List<String> origins, boolean deleted)
	{
		DetailedFullName n = new DetailedFullName(name);
		n.setDeleted(deleted);
		n.setOrigins(origins.toArray(new String[origins.size()]));
		mDetailedFns.add(n);
	}

	private void addDetailedPhoto(String url, 
			List<String> origins, boolean deleted, boolean prefer)
	{
		DetailedPhoto n = new DetailedPhoto(url);
		n.setDeleted(deleted);
		n.setPreferred(prefer);
		n.setOrigins(origins.toArray(new String[origins.size()]));
		mDetailedPhotos.add(n);
	}
	
	public List<XForceMerge> getXMergeData() {
		return mXMergeData;
	}
	
	public List<XForceSplit> getXSplitData() {
		return mXSplitData;
	}
	
	/**
	 * Per-source summary returned by getActiveContactOrigins, identified by its origin string and
	 * carrying a display name in mContactName.
	 */
	public class ContactOrigin implements Serializable {
		private static final long serialVersionUID = 1L;
		public String mOrigin;
		public String mContactName;
		public String mDeviceName;
		public ContactOrigin(String origin) {
			mOrigin = origin;
		}
		@Override
		public String toString() {
			return "CO:"+mOrigin;
		}
	}

	/**
	 * Builds one ContactOrigin per distinct origin string on non-deleted emails, phones, names and
	 * full names. Names and full names also set the display name. Full names are processed last,
	 * so a non-null full name replaces a given/surname name for the same origin. Origins left with
	 * a null or empty name get defaultName. The result is the map's values view, so its order is
	 * not defined.
	 */
	public Collection<ContactOrigin> getActiveContactOrigins(String defaultName) {
		Map<String, ContactOrigin> corigins = new HashMap<String, ContactOrigin>();
		for(EmailAddress d : this.mDetailedEmails) {
			if(d.isDeleted())
				continue;
			for(String origin : d.getOrigins()) {
				if(!corigins.containsKey(origin))
					corigins.put(origin, new ContactOrigin(origin));
			}
		}
		for(PhoneNumber d : this.mDetailedPhones) {
			if (d.isDeleted())
				continue;
			for (String origin : d.getOrigins()) {
				if (!corigins.containsKey(origin))
					corigins.put(origin, new ContactOrigin(origin));
			}
		}
		for (DetailedName d : mDetailedNames) {
			if (d.isDeleted())
				continue;
			for (String origin : d.getOrigins()) {
				if (!corigins.containsKey(origin))
					corigins.put(origin, new ContactOrigin(origin));
				String given = d.getGiven();
				String surname = d.getSurname();
				// Null parts become empty strings around one space. Given "Ann" with no surname
				// gives "Ann "; two null parts give " ", which is not empty, so defaultName is not
				// applied to that origin.
				corigins.get(origin).mContactName = (given == null ? "" : given)+" "+(surname==null?"":surname);
			}
		}
		for (DetailedFullName d : mDetailedFns) {
			if (d.isDeleted())
				continue;
			for (String origin : d.getOrigins()) {
				if (!corigins.containsKey(origin))
					corigins.put(origin, new ContactOrigin(origin));
				String fn = d.getFullName();
				// A null full name leaves any name taken from a structured name in place.
				if (fn != null) {
					corigins.get(origin).mContactName = fn;
				}
			}
		}
		for(ContactOrigin origin : corigins.values()) {
			if(TextUtils.isEmpty(origin.mContactName))
				origin.mContactName = defaultName;
		}
		return corigins.values();
	}
	
	/**
	 * Appends to the existing lists rather than clearing them, except for "org", which replaces
	 * the company list. A JSONException stops the whole walk: later keys are not read, but fields
	 * added before it remain.
	 */
	public void addFieldsFromJson(JSONObject obj) {
		try {
			for (Iterator<?> keys = obj.keys(); keys.hasNext();) {
				String key = (String) keys.next();
				if (key.equals("n")) {
					List<List<BasicNameValuePair>> fields = ContactsV2.decodeJsonField(
							obj, "n");
					for (List<BasicNameValuePair> fieldAttrs : fields) {
						// Missing given or surname stays "", a missing origin gives an empty list,
						// and deleted becomes true whenever a deletedBy attribute is present,
						// whatever its value.
						String given = "", surname = "";
						boolean deleted = false;
						List<String> origins = new ArrayList<String>();
						for (BasicNameValuePair pair : fieldAttrs) {
							if ("given".equals(pair.getName())) {
								given = pair.getValue();
									continue;
							}
							if ("surname".equals(pair.getName())) {
								surname = pair.getValue();
								continue;
							}
							if ("origin".equals(pair.getName())) {
								// The origin attribute holds a JSON array as text; for example
								// ["a","b"] becomes the list [a, b].
								origins = parseOrigins(pair.getValue());
									continue;
							}
							if ("deletedBy".equals(pair.getName())) {
								deleted = true;
								continue;
							}
						}
						addDetailedName(given, surname, origins, deleted);
					}
					continue;
				}
				if (key.equals("fn")) {
					List<List<BasicNameValuePair>> fields = ContactsV2
							.decodeJsonField(obj, "fn");
					for (List<BasicNameValuePair> fieldAttrs : fields) {
						List<String> origins = new ArrayList<String>();
						// A missing text attribute leaves the full name as "", not null; the photo
						// URL below defaults the same way.
						String fullname = "";
						boolean deleted = false;
						for (BasicNameValuePair pair : fieldAttrs) {
							if ("text".equals(pair.getName())) {
								fullname = pair.getValue();
									continue;
								}
							if ("origin".equals(pair.getName())) {
							    origins = parseOrigins(pair.getValue());
								continue;
							}
							if ("deletedBy".equals(pair.getName())) {
								deleted = true;
								continue;
							}
						}
						addDetailedFullName(fullname, origins, deleted);
					}
					continue;
				}
				if (key.equals("photo")) {
					List<List<BasicNameValuePair>> fields = ContactsV2
							.decodeJsonField(obj, "photo");
					for (List<BasicNameValuePair> fieldAttrs : fields) {
						List<String> origins = new ArrayList<String>();
						String photo = "";
						boolean deleted = false;
						boolean prefer = false;
						for (BasicNameValuePair pair : fieldAttrs) {
							if ("text".equals(pair.getName())) {
								photo = pair.getValue();
									continue;
								}
							if ("origin".equals(pair.getName())) {
								origins = parseOrigins(pair.getValue());
								continue;
							}
							if ("deletedBy".equals(pair.getName())) {
								deleted = true;
								continue;
							}
							if("prefer".equals(pair.getName())) {
							        // Case is folded with a fixed locale, so "TRUE" and "True"
							        // count as preferred whatever the device locale; any other
							        // value counts as not preferred.
							        prefer = pair.getValue().toLowerCase(Locale.US).equals("true");
							}
						}
						addDetailedPhoto(photo, origins, deleted, prefer);
					}
					continue;
				}
				if (key.equals("tel")) {
					List<List<BasicNameValuePair>> fields = ContactsV2
							.decodeJsonField(obj, "tel");
					for (List<BasicNameValuePair> fieldAttrs : fields) {
						// Phone and email entries are parsed by their own constructors from the
						// whole attribute list.
						PhoneNumber num = new PhoneNumber(fieldAttrs);
						addDetailedPhoneNumber(num);
					}
					continue;
				}
				if (key.equals("email")) {
					List<List<BasicNameValuePair>> fields = ContactsV2
							.decodeJsonField(obj, "email");
					for (List<BasicNameValuePair> fieldAttrs : fields) {
						EmailAddress email = new EmailAddress(fieldAttrs);
						addDetailedEmailAddress(email);
					}
					continue;
				}
				if (key.equals(KEY_X_MERGED_DATA)) {
					List<List<BasicNameValuePair>> fields = ContactsV2
							.decodeJsonField(obj, KEY_X_MERGED_DATA);
					for (List<BasicNameValuePair> fieldAttrs : fields) {
						boolean deleted = false;
						String data = null;
						for (BasicNameValuePair pair : fieldAttrs) {
							if ("text".equals(pair.getName())) {
								data = pair.getValue();
								continue;
							}
							if ("deletedBy".equals(pair.getName())) {
								deleted = true;
								continue;
							}
						}
						// Entries without a text attribute are logged and dropped, so every marker
						// added here has data.
						if (data == null) {
							Log.w(LOG_TAG, "Skipping XFM because this entry has no 'text'");
							continue;
						}
						XForceMerge xfm = new XForceMerge();
						xfm.setDeleted(deleted);
						xfm.setXForceData(data);
						mXMergeData.add(xfm);
					}
					continue;
				}
				if (key.equals("org")) {
                                        List<List<BasicNameValuePair>> fields = ContactsV2
                                                        .decodeJsonField(obj, "org");
                                        List<Company> companies = new ArrayList<Company>();
                                        for (List<BasicNameValuePair> fieldAttrs : fields) {
                                                Company company = new Company(fieldAttrs);
                                                companies.add(company);
                                        }
                                        // Replaces the company list with the new one, so companies
                                        // set earlier are discarded.
                                        this.setCompanies(companies);
                                        continue;
				}
				if (key.equals(KEY_X_FORCE_SPLIT)) {
					List<List<BasicNameValuePair>> fields = ContactsV2
							.decodeJsonField(obj, KEY_X_FORCE_SPLIT);
					for (List<BasicNameValuePair> fieldAttrs : fields) {
						boolean deleted = false;
						String data = null;
						for (BasicNameValuePair pair : fieldAttrs) {
							if ("text".equals(pair.getName())) {
								data = pair.getValue();
								continue;
							}
							if ("deletedBy".equals(pair.getName())) {
								deleted = true;
								continue;
							}
						}
						if (data == null) {
						    Log.w(LOG_TAG, "Skipping XFSplit because this entry has no 'text'");
						    continue;
						}
						XForceSplit xfs = new XForceSplit();
						xfs.setDeleted(deleted);
						xfs.setXForceData(data);
						mXSplitData.add(xfs);
					}
					continue;
				}
				/*
				 * Unknown or unprocessed field.
				 */
				final String fKey = key;
				// Any other key is kept as opaque attribute lists, one wrapper per decoded entry.
				List<List<BasicNameValuePair>> fields = ContactsV2.decodeJsonField(obj, fKey);
				for(List<BasicNameValuePair> fieldAttrs : fields) {
					// Attributes are copied into SerializableNameValuePair so that the wrapper,
					// stored inside this Serializable contact, holds a Serializable list.
					final List<SerializableNameValuePair> serFieldAttrs = from(fieldAttrs);
					mUnknownFields.add(new SerializableJsonField() {
						private static final long serialVersionUID = 1L;
		
						@Override
						public JSONObject getJsonRepresentation() throws JSONException {
							// Writes the copied attributes back as a flat object; if an attribute
							// name repeats, its last value wins.
							JSONObject j = new JSONObject();
							for(SerializableNameValuePair pair : serFieldAttrs) {
								j.put(pair.getName(), pair.getValue());
							}
							return j;
						}
		
						@Override
						public String getJsonKey() {
							return fKey;
						}
					});
				}
			}
		} catch (JSONException e) {
			Log.e(DetailedUnifiedContact.LOG_TAG, "addFieldsFromJson[Detailed]: " + e);
		}
	}
	
	public void setEmails(List<EmailAddress> addresses) {
		this.mDetailedEmails = addresses;
	}
	
	public void setNumbers(List<PhoneNumber> numbers) {
		this.mDetailedPhones = numbers;
	}
	
	public void setLinkedContacts(List<UnifiedContact> links) {
		this.mLinks = links;
	}
	
	public List<String> getVisibleLinks() {
		return mVisibleLinks;
	}
	
	public void setVisibleLinks(List<String> links) {
		mVisibleLinks = links;
	}
	
	public List<UnifiedContact> getLinks() {
		return this.mLinks;
	}
	
	public void setEditedContact(boolean edited) {
		mEditedContact = edited;
	}
	
	public boolean hasEditedContact() {
		return mEditedContact;
	}
	
	/**
	 * Drops all structured names, including deleted entries and their origins, and stores one new
	 * name with no origins or deleted flag set.
	 */
	public void replaceName(String first, String last) {
		DetailedName name = new DetailedName(first, last);
		mDetailedNames.clear();
		mDetailedNames.add(name);
	}
	
	/**
	 * Renames the company at index when index is in range. On an empty list, only index 0 creates
	 * a new company; any other index is ignored. For example, with two companies, index 2 does
	 * nothing.
	 */
	public void setCompanyName(int index, String newName) {
	        if (mDetailedCompanies.size() > index && index >= 0) {
        	        Company c = mDetailedCompanies.get(index);
        	        c.setName(newName);
        	} else if (index == 0 && mDetailedCompanies.size() == 0){
        	        Company c = new Company(newName);
        	        mDetailedCompanies.add(c);
        	}
	}
	
	/**
	 * Reads a JSON array of strings. Malformed text is logged and returns the origins read so far,
	 * usually none, so the caller still adds its field with an empty origin list.
	 */
	private List<String> parseOrigins(String jsonarray) {
		List<String> origins = new ArrayList<String>();
		try {
			JSONArray json = new JSONArray(jsonarray);
			for(int i=0; i<json.length(); i++) {
				origins.add(json.getString(i));
			}
		} catch(JSONException e) {
			Log.e(LOG_TAG, "Cannot get origins from "+jsonarray+" because "+e);
		}
		return origins;
	}
	
	/**
	 * Copies each pair's name and value into a new list in the same order; an empty input gives an
	 * empty list.
	 */
	public static List<SerializableNameValuePair> from(List<BasicNameValuePair> pairs) {
		List<SerializableNameValuePair> sp = new ArrayList<SerializableNameValuePair>();
		for(BasicNameValuePair p : pairs) {
			sp.add(new SerializableNameValuePair(p.getName(), p.getValue()));
		}
		return sp;
	}
}
