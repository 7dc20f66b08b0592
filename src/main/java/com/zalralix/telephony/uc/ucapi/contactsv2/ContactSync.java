/*
 * Builds a snapshot of the device address book, compares it with the snapshot saved in a private
 * file on the previous run, and reports which contacts were added or changed, which were removed,
 * and which photo uploads go with the changed ones. A cycle needs getCurrentLocalContactData and
 * getOldLocalContactData first, because each sets the flag that compareLocalContacts checks. The
 * results are then read through the getters. saveLocalContacts persists the new list and resets
 * all state through clean. Static helpers keep three contact version numbers in shared
 * preferences.
 */
package com.zalralix.telephony.uc.ucapi.contactsv2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.fasterxml.jackson.module.jsonorg.JsonOrgModule;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.contacts.EmailAddress;
import com.zalralix.telephony.uc.contacts.LocalContact;
import com.zalralix.telephony.uc.contacts.PhoneNumber;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.images.ImageUploadService;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.StringUtilities;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get pertinent contact data.
 *
 */
public class ContactSync {
	public static final String LOG_TAG = "ContactSync";

	/**
	 * Name of the file in app-private storage that holds the previous snapshot, read by
	 * getOldLocalContactData and written by saveLocalContacts.
	 */
	public static final String LOCAL_CONTACT_FILE = "localcontacts.dat";
	/**
	 * JSON key whose array holds the serialized contacts inside the saved file.
	 */
	public static final String KEY_LOCAL_CONTACT_FILE = "localcontacts";
	public static final String KEY_UCAPI_AUTH = "access_token";
	public static final String KEY_UCAPI_CONTACT_VERSION = "baseVer";
	/**
	 * Keys into the "shared_preferences" file, read and written by the static version accessors at
	 * the end of the class.
	 */
	public static final String KEY_UPLOAD_VERSION = "ucapi_upversion";
	public static final String KEY_DOWNLOAD_VERSION = "ucapi_downversion";
	public static final String KEY_UNRECOGNISED_DOWNLOAD_VERSION = "ucapi_unrecognised_downversion";

	/**
	 * Returned by the version getters when no value has been stored yet.
	 */
	public static final int VERSION_UNKNOWN = -1;

	/**
	 * Set only after a load succeeds; compareLocalContacts refuses to run unless both flags are
	 * true.
	 */
	private boolean mHasOldContacts;
	private boolean mHasNewContacts;

	/**
	 * Contacts from the previous run, parsed from the saved file.
	 */
	private ArrayList<LocalContact> mOldContacts = new ArrayList<LocalContact>();
	/**
	 * Contacts read from the device on this run; this list is what saveLocalContacts writes out.
	 */
	private ArrayList<LocalContact> mNewContacts = new ArrayList<LocalContact>();
	/**
	 * New contacts that are absent from the old list or differ from their old entry.
	 */
	private ArrayList<LocalContact> mDiffContacts = new ArrayList<LocalContact>();
	/**
	 * Old contacts whose id no longer appears among the new contacts.
	 */
	private ArrayList<LocalContact> mDelContacts = new ArrayList<LocalContact>();
	/**
	 * Image uploads gathered from every contact placed in mDiffContacts.
	 */
	private ArrayList<ImageUploadService.ImageUploadData> mDiffContactsWithPhotos = new ArrayList<ImageUploadService.ImageUploadData>();
	/**
	 * Progress counters: the current value is the cursor position being read, and the total is the
	 * cursor's row count. clean resets them to 0 and 1.
	 */
	public int mCurrentContactNumber;
	public int mTotalContactNumber;
	/**
	 * Used to build photo upload paths; if either is null, contacts are still collected but get no
	 * images.
	 */
	private String mUserId;
	private String mDeviceId;

	ContactSync(String userId, String deviceId) {
		mUserId = userId;
		mDeviceId = deviceId;
	}

	/**
	 * Empties every list and clears both loaded flags, so the next compare needs both snapshots
	 * loaded again; saveLocalContacts calls this only after serializing mNewContacts.
	 */
	void clean() {
		mOldContacts.clear();
		mNewContacts.clear();
		mDiffContacts.clear();
		mDelContacts.clear();
		mDiffContactsWithPhotos.clear();

		mHasNewContacts = false;
		mHasOldContacts = false;

		mCurrentContactNumber = 0;
		mTotalContactNumber = 1;
	}

	/**
	 * Per-contact collection of structured name, phone numbers and emails, keyed by contact id.
	 * Names default to empty strings rather than null, so callers test them with isEmpty.
	 */
	private class ContactSnapshot {
		public String mFamilyName;
		public String mGivenName;
		public List<PhoneNumber> mPhoneNumbers;
		public List<EmailAddress> mEmails;

		ContactSnapshot() {
			mFamilyName = "";
			mGivenName = "";
			mPhoneNumbers = new ArrayList<>();
			mEmails = new ArrayList<>();
		}

		boolean hasPhoneNumbers() {
			return !mPhoneNumbers.isEmpty();
		}

		boolean hasEmails() {
			return !mEmails.isEmpty();
		}

		void add(PhoneNumber phonenumber) {
			mPhoneNumbers.add(phonenumber);
		}

		void add(EmailAddress emailAddress) {
			mEmails.add(emailAddress);
		}
	}

	/**
	 * Runs three queries (name rows, phone rows, email rows) and merges them into one map by
	 * CONTACT_ID, creating a snapshot the first time an id appears. A contact with no name row and
	 * no non-empty phone or email has no entry, and enumerateLocalContacts then skips it.
	 */
	Map<String, ContactSnapshot> getContactsBookSnapshot(Context context,
			ContentResolver cr) {
		// Fallback label used when a row has no custom LABEL; getTypeLabel uses the label only for
		// the custom type and otherwise returns the standard type name.
		String LABEL_OTHER = context.getString(R.string.contact_edit_location_other);
		HashMap<String, ContactSnapshot> dict = new HashMap<>();
		// Get all names themselves.  Names are stored across a number of individual fields.
		Cursor namesCur = cr.query(ContactsContract.Data.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
						ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
						ContactsContract.Data.CONTACT_ID},
				ContactsContract.Data.MIMETYPE + " = ?",
				new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
				null);
		if (namesCur != null) {
			while (namesCur.moveToNext()) {
				String familyName = namesCur.getString(namesCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
				String givenName = namesCur.getString(namesCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
				String contactId = namesCur.getString(namesCur.getColumnIndex(ContactsContract.Data.CONTACT_ID));

				ContactSnapshot snapshot = dict.get(contactId);
				if (snapshot == null) {
					snapshot = new ContactSnapshot();
					dict.put(contactId, snapshot);
				}

				// A contact can have several name rows, and a later non-null value overwrites an
				// earlier one, so the last row read wins for each field.
				if (familyName != null) {
					snapshot.mFamilyName = familyName;
				}

				if (givenName != null) {
					snapshot.mGivenName = givenName;
				}
			}
			namesCur.close();
		}
		// Get all phone numbers.
		Cursor phonesCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.LABEL,
						ContactsContract.Data.CONTACT_ID}, null, null, null);
		if (phonesCur != null) {
			while (phonesCur.moveToNext()) {
				String phone = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				// Empty numbers are dropped before a snapshot is looked up, so they never create
				// an entry on their own.
				if (!TextUtils.isEmpty(phone)) {
					int type = phonesCur.getInt(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					String label = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
					String contactId = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
					ContactSnapshot snapshot = dict.get(contactId);
					if (snapshot == null) {
						snapshot = new ContactSnapshot();
						dict.put(contactId, snapshot);
					}
					PhoneNumber tel = new PhoneNumber(phone);
					CharSequence typeStr = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, (label == null ? LABEL_OTHER : label));
					if (typeStr != null) {
						tel.setType(typeStr.toString());
					}
					snapshot.add(tel);
				}
			}
			phonesCur.close();
		}

		// Then the emails.
		Cursor emailsCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS,
						ContactsContract.CommonDataKinds.Email.TYPE,
						ContactsContract.CommonDataKinds.Email.LABEL,
						ContactsContract.Data.CONTACT_ID}, null, null, null);
		if (emailsCur != null) {
			while (emailsCur.moveToNext()) {
				String email = emailsCur.getString(emailsCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
				// Empty addresses are dropped in the same way as empty phone numbers.
				if (!TextUtils.isEmpty(email)) {
					String contactId = emailsCur.getString(emailsCur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
					int type = emailsCur.getInt(emailsCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
					String label = emailsCur.getString(emailsCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
					EmailAddress emailAddr = new EmailAddress(email);
					CharSequence typeStr = ContactsContract.CommonDataKinds.Email.getTypeLabel(context
							.getResources(), type, (label == null ? LABEL_OTHER : label));
					if (typeStr != null) {
						emailAddr.setType(typeStr.toString());
					}
					ContactSnapshot snapshot = dict.get(contactId);
					if (snapshot == null) {
						snapshot = new ContactSnapshot();
						dict.put(contactId, snapshot);
					}
					snapshot.add(emailAddr);
				}
			}
			emailsCur.close();
		}
		return dict;
	}

	/**
	 * Collects current device contacts into mNewContacts. It first tries the default contact
	 * directory with invisible contacts included, and otherwise falls back to the plain contacts
	 * query. The flag is set at the end even if every query returned nothing.
	 */
	void getCurrentLocalContactData(Context context) {
		ContentResolver cr = context.getContentResolver();
		boolean shouldPerformFallback = true;

		ArrayList<String> projectionList = new ArrayList<String>();
		projectionList.add(ContactsContract.Contacts._ID);
		projectionList.add(ContactsContract.Contacts.LOOKUP_KEY);
		projectionList.add(ContactsContract.Contacts.DISPLAY_NAME);
		projectionList.add(ContactsContract.Contacts.IN_VISIBLE_GROUP);
		projectionList.add(ContactsContract.Contacts.HAS_PHONE_NUMBER);
		projectionList.add(ContactsContract.CommonDataKinds.Photo.PHOTO_ID);

		// Photo columns exist only on newer SDKs; when they are absent, enumerateLocalContacts
		// sees column index -1 and skips them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			projectionList.add(ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			projectionList.add(ContactsContract.Contacts.PHOTO_FILE_ID);
		}
		// NOTE! need to ensure this stays in sync with enumerateLocalContacts()
		String[] projection = new String[projectionList.size()];
		projection = projectionList.toArray(projection);

		// The snapshot is taken once and shared by every enumeration pass below.
		Map<String, ContactSnapshot> contactbookSnapshoot = getContactsBookSnapshot(context, cr);

		// Get a list of contacts using a Contact Directory.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			Uri uri = ContactsContract.Contacts.CONTENT_URI;
			Uri.Builder builder = uri.buildUpon();
			// Limits the query to the default directory.
			builder.appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(ContactsContract.Directory.DEFAULT));
			uri = builder.build();

			Cursor cur = cr.query(uri, projection, null, null, null);
			// An empty cursor counts as failure here, just like a null one, and leads to the
			// fallback.
			if (cur != null && cur.getCount() > 0) {
				Log.i(LOG_TAG, "Directory matching success.");
				int[] results = enumerateLocalContacts(cr, cur, context, true, contactbookSnapshoot);
				Log.i(LOG_TAG, "Dir Local Visible:" + results[0] + " Invisible:" + results[1]);
				shouldPerformFallback = false;
				cur.close();
			} else {
				Log.e(LOG_TAG, "Directory matching failed. Performing fallback.");
				if (cur != null) {
					cur.close();
				}
			}
		}
		// Fallback method of getting contacts. There is no upload of invisible contacts
		// unless the device would otherwise have no contacts.
		if (shouldPerformFallback) {
			// Stays {0, 0} if the fallback query returns null or no rows.
			int[] visibleContacts = new int[]{0, 0};
			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);
			if (cur != null && cur.getCount() > 0) {
				visibleContacts = enumerateLocalContacts(cr, cur, context, false, contactbookSnapshoot);
				cur.close();
			}
			// Only when the first pass found no visible contacts but some invisible ones is the
			// query repeated with invisible contacts included. For example, a result of {0, 5}
			// triggers a second pass that adds those 5. Since the first pass added nothing, no
			// contact is added twice.
			if (visibleContacts[0] == 0 && visibleContacts[1] > 0) {
				Log.i(LOG_TAG, "Found no visible users so using invisible ones.");

				cur = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);
				if (cur != null && cur.getCount() > 0) {
					enumerateLocalContacts(cr, cur, context, true, contactbookSnapshoot);
					cur.close();
				}
			}


			// Logs the counts from the first fallback pass, not the second one.
			Log.i(LOG_TAG, "Local Visible:" + visibleContacts[0] + " Invisible:" + visibleContacts[1]);
		}
		mHasNewContacts = true;
	}

	/**
	 * Grab a list of contacts from the contacts list.
	 *
	 * @param cr                The ContentResolver
	 * @param cur               The cursor
	 * @param includeInvisble   Whether to include invisible contacts
	 * @param contactsbookSnapshot
	 * @return An integer array of found [visible:invisible] contacts
	 */
	private int[] enumerateLocalContacts(ContentResolver cr, Cursor cur, Context context,
	                                     boolean includeInvisble, Map<String, ContactSnapshot> contactsbookSnapshot) {
		// Missing ids only disable photo uploads; contact data is still collected.
		boolean hasValidLoginInfo = (mUserId != null) && (mDeviceId != null);
		if (!hasValidLoginInfo) {
			Log.e(LOG_TAG, "UNABLE TO UPLOAD LOCAL CONTACT PHOTOS, NO USERID/DEVICEID!");
		}
		MessageDigest md = null;

		int numVisible = 0, numInvisile = 0;
		// Sets the progress total to this cursor's row count; mCurrentContactNumber then tracks
		// the position.
		mTotalContactNumber = cur.getCount();

		try {
			// If MD5 is unavailable the exception is ignored and md stays null when passed to
			// md5Sum.
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException nsae) {
		}

		int idCol = cur.getColumnIndex(ContactsContract.Contacts._ID);
		int lookupKeyCol = cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
		int displayCol = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		int inVisCol = cur.getColumnIndex(ContactsContract.Contacts.IN_VISIBLE_GROUP);
		int photoCol = cur.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_ID);
		// These two columns may be missing from the projection on older SDKs, giving index -1,
		// hence the checks before reading them.
		int photoThumbCol = cur.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI);
		int photoFileCol = cur.getColumnIndex(ContactsContract.Contacts.PHOTO_FILE_ID);

		while (cur.moveToNext()) {

			boolean bHasSomething = false;
			String contactId = cur.getString(idCol);
			String lookupKey = cur.getString(lookupKeyCol);
			String contactName = cur.getString(displayCol);
			int inVisibleGroup = cur.getInt(inVisCol);
			// Rows with no snapshot entry are skipped entirely and counted as neither visible nor
			// invisible.
			ContactSnapshot contactSnapshot = contactsbookSnapshot.get(contactId);
			if (contactSnapshot != null) {


				int photoId = cur.getInt(photoCol);

				String photoThumbUri = null;
				if (photoThumbCol != -1) {
					photoThumbUri = cur.getString(photoThumbCol);
				}

				int photoFileId = 0;
				if (photoFileCol != -1) {
					photoFileId = cur.getInt(photoFileCol);
				}

				String photoHash = null;
				// Combines the three photo identifiers so that a change in any of them changes the
				// upload path. For example, photoId 12, no file id and no thumbnail give
				// "photo12/0/null".
				if ((photoId != 0) || (photoFileId != 0) || !TextUtils.isEmpty(photoThumbUri)) {
					photoHash = "photo" + photoId + "/" + photoFileId + "/" + photoThumbUri;
				}

				// This returns a path relative to the API base URL.
				String relativePhotoUrl = GlowPathUtils.getContactPhotoUploadLocation(mUserId, mDeviceId, contactId, String.valueOf(photoHash == null ? -1 : photoHash.hashCode()), false);
				String remotePhotoUrl = GlowPathUtils.absoluteUrl(relativePhotoUrl);
				List<ImageUploadService.ImageUploadData> images = new ArrayList<>();
				if (hasValidLoginInfo) {
					// A photo file id adds the full-size upload, and a thumbnail URI or photo id
					// adds a thumbnail upload. Both read from the same local contact photo URI;
					// the last argument is true only for the thumbnail.
					if (photoFileId != 0) {
						images.add(new ImageUploadService.ImageUploadData(ImageLoader.createLocalContactPhotoUri(contactId)
								, remotePhotoUrl, false));
					}
					if ((photoThumbUri != null) || (photoId != 0)) {
						String remoteThumbUrl = GlowPathUtils.absoluteUrl(GlowPathUtils.getContactPhotoUploadLocation(mUserId, mDeviceId, contactId, String.valueOf(photoHash.hashCode()), true));
						ImageUploadService.ImageUploadData cip = new ImageUploadService.ImageUploadData(ImageLoader.createLocalContactPhotoUri(contactId)
								, remoteThumbUrl, true);
						images.add(cip);
					}
				}

				mCurrentContactNumber = cur.getPosition();
				// Skip if we are not setup to handle invisible contacts.
				if (!includeInvisble && (inVisibleGroup == 0)) {
					++numInvisile;
					continue;
				}

				if (lookupKey == null || lookupKey.length() == 0) {
					Log.w(LOG_TAG, "Contact " + contactName + " has no lookup key! Generating a lookup key.");

					lookupKey = StringUtilities.getDeviceUniqueIdentifier(context) + contactName;
				}

				// convert the ids to an md5 suffix for use by ucapi
				LocalContact lc = new LocalContact(StringUtilities.md5Sum(contactId, md).substring(16), contactName);
				// The full-size URL becomes the photo URL even when only a thumbnail upload
				// exists.
				if (images.size() > 0) {
					lc.setPhotoUrl(remotePhotoUrl);
					lc.addAllImages(images);
				}

				if (contactSnapshot.hasPhoneNumbers()) {
					for (PhoneNumber tel : contactSnapshot.mPhoneNumbers) {
						bHasSomething = true;
						lc.addPhoneNumber(tel);
					}
				}

				if (contactSnapshot.hasEmails()) {
					for (EmailAddress emailAddr : contactSnapshot.mEmails) {
						bHasSomething = true;
						lc.addEmailAddress(emailAddr);
					}
				}

				if (!TextUtils.isEmpty(contactSnapshot.mGivenName)) {
					lc.setGivenName(contactSnapshot.mGivenName);
					bHasSomething = true;
				}

				if (!TextUtils.isEmpty(contactSnapshot.mFamilyName)) {
					lc.setLastName(contactSnapshot.mFamilyName);
					bHasSomething = true;
				}

				// A contact with no phone, email or name parts is left out of mNewContacts but
				// still counts as visible.
				if (bHasSomething) {
					mNewContacts.add(lc);
				}

				++numVisible;
			}
		}

		return new int[]{numVisible, numInvisile};
	}

	/**
	 * Reads the whole saved file, parses it with Jackson into an org.json object, and converts
	 * each array element with LocalContact.fromJSONObject, skipping nulls. A missing file still
	 * sets the flag with an empty list, so every current contact later becomes a diff. Any other
	 * error returns before the flag is set, so compareLocalContacts then fails.
	 */
	void getOldLocalContactData(Context context) {
		BufferedReader reader = null;
		try {

			FileInputStream fis = context.openFileInput(LOCAL_CONTACT_FILE);
			reader = new BufferedReader(new InputStreamReader(fis));
			StringBuffer fileContent = new StringBuffer(2000);

			char[] contents = new char[2048];
			int numread;
			// Reads in 2048-character chunks until end of stream and appends only the characters
			// actually read.
			while ((numread = reader.read(contents)) != -1) {
				fileContent.append(contents, 0, numread);
			}
			reader.close();

			String allContentsString = fileContent.toString();

			ObjectMapper mapper = new ObjectMapper();
			mapper.registerModule(new JsonOrgModule());
			JSONObject contactObj = mapper.readValue(allContentsString, JSONObject.class);
			JSONArray arr = contactObj.getJSONArray(KEY_LOCAL_CONTACT_FILE);

			for (int i = 0; i < arr.length(); ++i) {
				JSONObject json = arr.getJSONObject(i);

				LocalContact user = LocalContact.fromJSONObject(json);
				if (user != null) {
					mOldContacts.add(user);
				}
			}

		} catch (FileNotFoundException e) {
			Log.i(LOG_TAG, "localcontacts.dat does not exist.");
		} catch (Exception e) {
			Log.w(LOG_TAG, "Error when loading old contacts: " + e);
			return;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e2) {
				}
			}
		}

		mHasOldContacts = true;
	}

	/**
	 * Indexes new contacts by id, then walks the old list: a match that compares unequal goes into
	 * the diff list, and a missing id goes into the deleted list. Matched ids are removed from the
	 * index, and whatever is left is new and also goes into the diff list. For example, old {A, B}
	 * and new {B', C} with B' changed give diff [B', C] and deleted [A]. Returns false and leaves
	 * the lists alone if either snapshot was not loaded.
	 */
	boolean compareLocalContacts() {
		boolean bResult;

		if (mHasNewContacts && mHasOldContacts) {
			mDiffContacts.clear();
			mDelContacts.clear();

			Log.i(LOG_TAG, "START New:" + mNewContacts.size() + " Old:"
					+ mOldContacts.size() + " Diff:" + mDiffContacts.size()
					+ " Del:" + mDelContacts.size());

			mDiffContacts.clear();
			mDelContacts.clear();

			HashMap<String, LocalContact> newContactsHash = new HashMap<String, LocalContact>();
			// If two new contacts share an id, the later one replaces the earlier in the map.
			for (LocalContact LocalContact : mNewContacts) {
				newContactsHash.put(LocalContact.getContactId(), LocalContact);
			}

			for (int i = 0; i < mOldContacts.size(); ++i) {
				LocalContact oldContact = mOldContacts.get(i);
				LocalContact newEquivilant = newContactsHash.get(oldContact.getContactId());
				if (newEquivilant != null) {
					if (oldContact.compareTo(newEquivilant) != 0) {
						mDiffContacts.add(newEquivilant);
						// Photos are queued only for changed or added contacts, so unchanged
						// contacts upload nothing.
						for (ImageUploadService.ImageUploadData image : newEquivilant.getImageUploads()) {
							mDiffContactsWithPhotos.add(image);
						}
					}

					// Removing the match leaves only contacts missing from the old list for the
					// loop below.
					newContactsHash.remove(oldContact.getContactId());
				} else {
					mDelContacts.add(oldContact);
				}
			}

			for (LocalContact LocalContact : newContactsHash.values()) {
				mDiffContacts.add(LocalContact);
				for (ImageUploadService.ImageUploadData image : LocalContact.getImageUploads()) {
					mDiffContactsWithPhotos.add(image);
				}
			}

			Log.i(LOG_TAG, "END New:" + mNewContacts.size() + " Old:"
					+ mOldContacts.size() + " Diff:" + mDiffContacts.size()
					+ " Del:" + mDelContacts.size());

			bResult = true;
		} else {
			Log.w(LOG_TAG,
					"Cannot compare contacts as the lists have not been loaded! New:" + mHasNewContacts + " Old:" + mHasOldContacts);

			bResult = false;
		}

		return bResult;
	}

	/**
	 * These getters return the live lists, which clean empties, so read them before calling
	 * saveLocalContacts.
	 */
	ArrayList<LocalContact> getDeltaContacts() {
		return mDiffContacts;
	}

	ArrayList<LocalContact> getDeletedContacts() {
		return mDelContacts;
	}

	int getNumberOfContactsOnDevice() {
		return mNewContacts.size();
	}

	ArrayList<ImageUploadService.ImageUploadData> getContactIdsPhotos() {
		return mDiffContactsWithPhotos;
	}

	/**
	 * With the file gone, the next getOldLocalContactData sees no old contacts and every current
	 * contact becomes a diff.
	 */
	public static void deleteLocalContacts(Context context) {
		if (context.deleteFile(LOCAL_CONTACT_FILE)) {
			Log.d(LOG_TAG, "Deleted local contact file.");
		} else {
			Log.e(LOG_TAG, "Failed to delete local contact file.");
		}
	}

	/**
	 * Writes mNewContacts as {"localcontacts": [...]} and then calls clean, which must come after
	 * serializing because it empties mNewContacts. Returns true only if the write did not throw; a
	 * JSONException while building skips the write and returns false.
	 */
	boolean saveLocalContacts(Context context) {
		JSONObject restObj = new JSONObject();
		JSONArray arr = new JSONArray();
		boolean bResult = false;

		try {
			for (LocalContact localContact : mNewContacts) {
				arr.put(localContact.getJSONObjectRepresentation());
			}

			restObj.put(KEY_LOCAL_CONTACT_FILE, arr);

			clean();

			FileOutputStream fos = null;
			try {
				// MODE_PRIVATE replaces any existing file instead of appending to it.
				fos = context.openFileOutput(LOCAL_CONTACT_FILE, Context.MODE_PRIVATE);
			} catch (FileNotFoundException e1) {
				Log.i(LOG_TAG, "Creating " + "LOCAL_CONTACT_FILE" + ".");
			}

			OutputStreamWriter writer = null;
			try {
				writer = new OutputStreamWriter(fos);
				writer.write(restObj.toString());
				bResult = true;
			} catch (Exception dos) {
				Log.e(LOG_TAG, "" + dos);
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
					}
				}
			}
		} catch (JSONException f) {
			Log.e(LOG_TAG, "" + f);
		}

		return bResult;
	}

	/**
	 * Each of the three versions is an int in the "shared_preferences" file, read with
	 * VERSION_UNKNOWN as the default.
	 */
	public static int getUploadVersion(final Context c) {
		return c.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE)
				.getInt(KEY_UPLOAD_VERSION, VERSION_UNKNOWN);
	}

	/**
	 * commit writes synchronously, so the value is stored by the time this returns.
	 */
	public static void setUploadVersion(final Context c, int ver) {
		SharedPreferences settings = c.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(KEY_UPLOAD_VERSION, ver);
		editor.commit();
	}

	public static int getDownloadVersion(final Context c) {
		return c.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE)
				.getInt(KEY_DOWNLOAD_VERSION, VERSION_UNKNOWN);
	}

	public static void setDownloadVersion(final Context c, int ver) {
		SharedPreferences settings = c.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(KEY_DOWNLOAD_VERSION, ver);
		editor.commit();
	}

	public static int getUnrecognisedDownloadVersion(final Context c) {
		return c.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE)
				.getInt(KEY_UNRECOGNISED_DOWNLOAD_VERSION, VERSION_UNKNOWN);
	}

	public static void setUnrecognisedDownloadVersion(final Context c, int ver) {
		SharedPreferences settings = c.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(KEY_UNRECOGNISED_DOWNLOAD_VERSION, ver);
		editor.commit();
	}
}
