/*
 * Represents a contact that extends Contact with picture, cover photo, components, presence,
 * nickname, social network and call-count data, built from server JSON or a database row. Contacts
 * come from the JSON constructor, from fromCursor, or from a plain constructor followed by
 * addFieldsFromJson, which merges the server's field lists and picks a primary phone number to set
 * the user flag and network code. getLabel adds the nickname for unrecognised contacts and feeds
 * both compareTo and the full-name step at the end of addFieldsFromJson. getSendContactJSON turns
 * the contact back into JSON, and equals and hashCode rest only on the contact id.
 */
package com.zalralix.telephony.uc.contacts;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.cache.CacheableContext;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.socialnetwork.FacebookNetwork;
import com.zalralix.telephony.uc.socialnetwork.SocialNetwork;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactsV2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnifiedContact extends Contact implements UCListable, Serializable, Comparable<UnifiedContact> {

    public static final String LOG_TAG = "UnifiedContact";
    private static final long serialVersionUID = 1L;
    /**
     * Used as the only key of the object that getSendContactJSON returns.
     */
    public static final String DUMMY_ID = "DUMMY_ID";
    /**
     * Field whose array fills mComponents; an entry starting with "fb" makes hasFacebook return
     * true.
     */
    public static final String KEY_COMPONENTS = "ct";
    /**
     * An entry that carries this attribute at all, whatever its value, is skipped for photos and
     * emails in addFieldsFromJson.
     */
    public static final String KEY_DELETED_BY = "deletedBy";
    public static final String KEY_PHOTO = "photo";
    public static final String KEY_PHOTO_TEXT = "text";
    public static final String KEY_COVER_PHOTO = "coverPhoto";
    public static final String KEY_BF3_USER = "bf3user";
    public static final String KEY_FB_ID = "fbid";
    public static final String KEY_NICKNAME = "nickName";
    private String mPictureURL = null;
    private Uri mCoverPhoto;
    /**
     * Stays null until setComponents runs, and hasFacebook checks for that.
     */
    private String[] mComponents = null;
    private boolean mBf3User = false;
    private String mNetworkCode;
    /**
     * Fallback that hasFacebook uses only when no component starts with "fb".
     */
    private boolean mHasFacebook = false;
    private Presence mPresence = Presence.OFFLINE;
    /**
     * Set by fromCursor from the presence_last_seen column; stays 0 otherwise.
     */
    private long mLastSeenServerTime = 0;
    private boolean mIsUcUser = false;
    private boolean mIsUnrecognised = false;
    private boolean mIsFavourited = false;
    private int mTimesCalled = 0;
    private String mComponentsJson;
    /**
     * addFieldsFromJson only appends to this list and nothing in this class clears it, so merging
     * the same fbid field twice adds duplicate entries.
     */
    private List<SocialNetwork> mSocialNetworks = new ArrayList<SocialNetwork>();
    private String mNickName;

    /**
     * Pairs a text name with a drawable resource; fromCursor maps a stored 1 to ONLINE and any
     * other value to OFFLINE.
     */
    public static enum Presence {

        OFFLINE("OFFLINE", R.drawable.user_offline),
        ONLINE("ONLINE", R.drawable.user_online);
        private String mText;
        private int mDrawableId;

        private Presence(String text, int drawableId) {
            mText = text;
            mDrawableId = drawableId;
        }

        public String getName() {
            return mText;
        }

        public int getDrawableId() {
            return mDrawableId;
        }
    };

    private UnifiedContact() {
        // Made private so do not use this constructor.
        super(null, null, null);
    }

    public UnifiedContact(String contactUId) {
        super(contactUId, null, null);
    }

    public UnifiedContact(String contactUId, String fullName) {
        super(contactUId, fullName);
    }

    public UnifiedContact(String contactUId, String firstName, String surname) {
        super(contactUId, firstName, surname);
    }

    /*
     * Constructs a new contact from its JSON representation.
     */
    public UnifiedContact(JSONObject jsonContact) {
        super(null, null, null);
        String fullName = jsonContact.optString("fn");
        // Here the names come from a plain object, while addFieldsFromJson reads "n" as a decoded
        // field list.
        JSONObject names = jsonContact.optJSONObject("n");
        if (names != null) {
            setGivenName(names.optString("given"));
            setLastName(names.optString("surname"));
        }
        if (jsonContact.has("tel")) {
            try {
                // A JSONException from decoding skips only the phone numbers; the emails and
                // photos below are still read.
                List<List<BasicNameValuePair>> telList = ContactsV2.decodeJsonField(jsonContact, "tel");
                for (List<BasicNameValuePair> number : telList) {
                    PhoneNumber phoneNumber = new PhoneNumber(number);
                    addPhoneNumber(phoneNumber);
                }

            } catch (JSONException ex) {
                Log.e(LOG_TAG, "Cannot get tels: " + ex);
            }
        }
        if (jsonContact.has("email")) {
            try {
                List<List<BasicNameValuePair>> emailList = ContactsV2.decodeJsonField(jsonContact, "email");
                for (List<BasicNameValuePair> email : emailList) {
                    EmailAddress emailAddress = new EmailAddress(email);
                    addEmailAddress(emailAddress);
                }

            } catch (JSONException ex) {
                Log.e(LOG_TAG, "Cannot get emails: " + ex);
            }
        }
        if (jsonContact.has("photo")) {
            try {
                List<List<BasicNameValuePair>> pictureList = ContactsV2.decodeJsonField(jsonContact, "photo");
                // Within the first entry, the last "text" attribute wins, and every later entry is
                // ignored.
                if (pictureList.size() > 0) {
                    // We are only interested in the first picture.
                    List<BasicNameValuePair> picture = pictureList.get(0);
                    for (BasicNameValuePair nameValue : picture) {
                        if ("text".equals(nameValue.getName())) {
                            setPictureURL(nameValue.getValue());
                        }
                    }
                }

            } catch (JSONException ex) {
                Log.e(LOG_TAG, "Cannot get picture: " + ex);
            }
        }
        // Goes through setCoverPhoto, which ignores empty text, so an empty value leaves the cover
        // photo unset.
        if (jsonContact.has(UnifiedContact.KEY_COVER_PHOTO)) {
            try {
                List<List<BasicNameValuePair>> pictureList = ContactsV2.decodeJsonField(jsonContact, UnifiedContact.KEY_COVER_PHOTO);
                if (pictureList.size() > 0) {
                    // We are only interested in the first picture.
                    List<BasicNameValuePair> picture = pictureList.get(0);
                    for (BasicNameValuePair nameValue : picture) {
                        if ("text".equals(nameValue.getName())) {
                            setCoverPhoto(nameValue.getValue());
                        }
                    }
                }

            } catch (JSONException ex) {
                Log.e(LOG_TAG, "Cannot get cover photo: " + ex);
            }
        }

        if (fullName != null) {
            setFullName(fullName);
        } else {
            setFullName(getLabel());
        }

    }

    /**
     * Replaces mComponents with an array of the same length; an element that getString rejects is
     * logged and left null. An empty JSON array gives a zero-length array, not null.
     */
    public void setComponents(JSONArray jsonArray) {
        mComponents = new String[jsonArray.length()];
        for (int i = 0; i < mComponents.length; i++) {
            try {
                mComponents[i] = jsonArray.getString(i);
            } catch (JSONException ex) {
                Log.e(LOG_TAG, "Cannot write " + i + " of JSONArray " + ex);
            }
        }
    }

    /**
     * Only an unrecognised contact with a non-empty nickname and a non-null full name gets the
     * combined form, e.g. full name "Cy" and nickname "Di" give "Cy (Di)"; every other contact
     * uses the parent label.
     */
    public String getLabel() {
        String label = "";
        if (this.mIsUnrecognised) {
            String fullName = super.getFullName();
            if ((mNickName != null) && (mNickName.length() > 0)
                    && (null != fullName)) {
                label = fullName + " (" + mNickName + ")";
            }
        }
        if (label.length() == 0) {
            label = super.getLabel();
        }

        return label;
    }

    public String[] getComponents() {
        return mComponents;
    }

    public void setFavourite(boolean isFavourite) {
        mIsFavourited = isFavourite;
    }

    public boolean isFavourite() {
        return mIsFavourited;
    }

    public Presence getPresence() {
        return mPresence;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    public void setPresence(Presence presence) {
        mPresence = presence;
    }

    public void setUnrecognised(boolean isUnrecognised) {
        mIsUnrecognised = isUnrecognised;
    }

    public boolean isUcUser() {
        return mIsUcUser;
    }

    public boolean isUnrecognised() {
        return mIsUnrecognised;
    }

    /**
     * A null or empty value keeps the previous Uri instead of clearing it.
     */
    public void setCoverPhoto(String coverPhoto) {
        if (!TextUtils.isEmpty(coverPhoto)) {
            mCoverPhoto = Uri.parse(coverPhoto);
        }
    }

    public Uri getCoverPhoto() {
        return mCoverPhoto;
    }

    public void setUcUser(boolean isUcUser) {
        mIsUcUser = isUcUser;
    }

    /**
     * Collects the ucid of each phone number that has one, in list order; a contact with no
     * numbers, or none with a ucid, yields an empty list rather than null.
     */
    public List<String> getUcids() {
        List<String> ucids = new ArrayList<String>();
        List<PhoneNumber> numbers = getPhoneNumbers();
        if ((numbers == null) || (numbers.size() == 0)) {
            return ucids;
        }
        for (PhoneNumber number : numbers) {
            if (number.getUcid() != null) {
                ucids.add(number.getUcid());
            }
        }
        return ucids;
    }

    public int getTimesCalled() {
        return mTimesCalled;
    }

    public void setTimesCalled(int timesCalled) {
        mTimesCalled = timesCalled;
    }

    public void setHasFacebook(boolean hasFacebook) {
        mHasFacebook = hasFacebook;
    }

    public void setLastSeenServerTime(long lastSeenServerTime) {
        mLastSeenServerTime = lastSeenServerTime;
    }

    public long getLastSeenServerTime() {
        return mLastSeenServerTime;
    }

    public String getNetworkCode() {
        return mNetworkCode;
    }

    public void setNetworkCode(String networkCode) {
        mNetworkCode = networkCode;
    }

    /*
     * Merges the fields found in the given JSON into this contact.
     */
    public void addFieldsFromJson(JSONObject jsonContact) {
        // One try covers the whole merge: a JSONException from decoding n, fn, photo, tel, email
        // or ct, or from reading bf3user, ends the merge there, keeping the fields already applied
        // and skipping the rest, including the full-name step at the end. The cover photo, fbid
        // and nickname sections have their own try, so their failures skip only themselves.
        try {
            // These two describe the number chosen as primary so far and decide whether a later
            // number may take over.
            boolean foundPrimaryUc = false;
            String primaryNetworkCode = null;
            if (jsonContact.has("n")) {
                List<List<BasicNameValuePair>> fieldList = ContactsV2.decodeJsonField(jsonContact, "n");
                for (List<BasicNameValuePair> fieldAttrs : fieldList) {
                    for (BasicNameValuePair attr : fieldAttrs) {
                        if ("given".equals(attr.getName())) {
                            String givenName = attr.getValue();
                            // Empty names are ignored so a merge never blanks an existing name;
                            // values that are set are trimmed.
                            if (!TextUtils.isEmpty(givenName)) {
                                setGivenName(givenName.trim());
                            }
                        } else if ("surname".equals(attr.getName())) {
                            String surname = attr.getValue();
                            if (!TextUtils.isEmpty(surname)) {
                                setLastName(surname.trim());
                            }
                        }
                    }

                }
            }
            if (jsonContact.has("fn")) {
                List<List<BasicNameValuePair>> fieldList = ContactsV2.decodeJsonField(jsonContact, "fn");
                for (List<BasicNameValuePair> fieldAttrs : fieldList) {
                    for (BasicNameValuePair attr : fieldAttrs) {
                        if ("text".equals(attr.getName())) {
                            String fullName = attr.getValue();
                            // Each non-empty text attribute replaces the full name, so the last
                            // one across the entries wins.
                            if (!TextUtils.isEmpty(fullName)) {
                                setFullName(fullName.trim());
                            }
                        }
                    }

                }
            }
            if (jsonContact.has(UnifiedContact.KEY_PHOTO)) {
                List<List<BasicNameValuePair>> fieldList = ContactsV2.decodeJsonField(jsonContact, UnifiedContact.KEY_PHOTO);
                for (List<BasicNameValuePair> fieldAttrs : fieldList) {
                    boolean isDeleted = false;
                    String photoUri = null;
                    for (BasicNameValuePair attr : fieldAttrs) {
                        // The loop stops at the first deletedBy attribute, so the entry is dropped
                        // even when its text came before it.
                        if (UnifiedContact.KEY_DELETED_BY.equals(attr.getName())) {
                            isDeleted = true;
                            break;
                        } else if (UnifiedContact.KEY_PHOTO_TEXT.equals(attr.getName())) {
                            photoUri = attr.getValue();
                        }
                    }
                    // Each surviving non-empty photo overwrites the previous one, so the last such
                    // entry decides the picture.
                    if (!isDeleted) {
                        if ((photoUri != null) && (photoUri.length() > 0)) {
                            setPictureURL(photoUri);
                        }
                    }

                }
            }

            // Every number that is neither deleted nor missing its text is added; the priority
            // chain below only picks which one sets the user flag and the network code.
            if (jsonContact.has("tel")) {
                List<List<BasicNameValuePair>> fieldList = ContactsV2.decodeJsonField(jsonContact, "tel");
                for (List<BasicNameValuePair> fieldAttrs : fieldList) {
                    PhoneNumber number = new PhoneNumber(fieldAttrs);
                    if (number.isDeleted()) {
                        // Don't add deleted numbers
                        continue;
                    }
                    if (number.getTextualNumber() == null) {
                        Log.w(LOG_TAG, "Cannot add telephone number, no text field.");
                        continue;
                    }
                    // Example: X on another network and inactive, then Y on Branding.NETWORK_CODE
                    // and inactive, then Z on another network and active. X is taken by the last
                    // branch because nothing is chosen yet; Y replaces it because the chosen
                    // network is not the branding one and no active number is chosen; Z replaces Y
                    // as the first active number. After Z, only an active number on the branding
                    // network can still take over.
                    boolean isPrimary = false;
                    if (Branding.NETWORK_CODE.equals(number.getNetwork()) && number.isUcUserActive()) {
                        // Highest priority Hybui Numbers on the primary network
                        isPrimary = true;
                    } else if (!Branding.NETWORK_CODE.equals(number.getNetwork()) && number.isUcUserActive()) {
                        if (!foundPrimaryUc) {
                            // Second priority Hybui Numbers on alternate networks
                            isPrimary = true;
                        }
                    } else if (Branding.NETWORK_CODE.equals(number.getNetwork()) && !number.isUcUserActive()) {
                        if (!Branding.NETWORK_CODE.equals(primaryNetworkCode) && !foundPrimaryUc) {
                            // Third priority non-Hybui Numbers on primary network
                            isPrimary = true;
                        }
                    } else if ((primaryNetworkCode == null) && !foundPrimaryUc) {
                        // Last priority all other numbers
                        isPrimary = true;
                    }
                    if (isPrimary) {
                        // Once an active number is chosen this stays true, because from then on
                        // only the first branch, which needs an active number, can choose again.
                        foundPrimaryUc = number.isUcUserActive();
                        primaryNetworkCode = number.getNetwork();
                    }
                    addPhoneNumber(number);
                }
                // These run whenever a tel field is present, so a list whose numbers are all
                // deleted or lack text sets the user flag to false and the network code to null.
                setUcUser(foundPrimaryUc);
                mNetworkCode = primaryNetworkCode;
            }
            if (jsonContact.has("email")) {
                List<List<BasicNameValuePair>> fieldList = ContactsV2.decodeJsonField(jsonContact, "email");
                for (List<BasicNameValuePair> fieldAttrs : fieldList) {
                    String email = null;
                    String emailType = null;
                    boolean isDeleted = false;
                    // The type stays null when the entry has none; only non-empty text leads to an
                    // added address.
                    for (BasicNameValuePair attr : fieldAttrs) {
                        if (UnifiedContact.KEY_DELETED_BY.equals(attr.getName())) {
                            isDeleted = true;
                            break;
                        } else if ("text".equals(attr.getName())) {
                            email = attr.getValue();
                        } else if ("type".equals(attr.getName())) {
                            emailType = attr.getValue();
                        }
                    }
                    if (!isDeleted) {
                        if ((email != null) && (email.length() > 0)) {
                            addEmailAddress(new EmailAddress(email, emailType));
                        }
                    }

                }
            }
            if (jsonContact.has(UnifiedContact.KEY_COMPONENTS)) {
                // Both the string form and the parsed array are kept; hasFacebook and
                // getResourceType read the array.
                setComponentsJson(jsonContact.getString(UnifiedContact.KEY_COMPONENTS));
                JSONArray comparr = jsonContact.getJSONArray(UnifiedContact.KEY_COMPONENTS);
                setComponents(comparr);
            }
            // A missing bf3user clears the flag rather than keeping its previous value.
            if (jsonContact.has(KEY_BF3_USER)) {
                setBf3User(jsonContact.getBoolean(KEY_BF3_USER));
            } else {
                setBf3User(false);
            }
            if (jsonContact.has(UnifiedContact.KEY_COVER_PHOTO)) {
                try {
                    List<List<BasicNameValuePair>> pictureList = ContactsV2.decodeJsonField(jsonContact, UnifiedContact.KEY_COVER_PHOTO);
                    if (pictureList.size() > 0) {
                        // We are only interested in the first picture.
                        List<BasicNameValuePair> picture = pictureList.get(0);
                        for (BasicNameValuePair nameValue : picture) {
                            if ("text".equals(nameValue.getName())) {
                                setCoverPhoto(nameValue.getValue());
                            }
                        }
                    }

                } catch (JSONException ex) {
                    Log.e(LOG_TAG, "Cannot get cover photo: " + ex);
                }
            }
            if (jsonContact.has(KEY_FB_ID)) {
                try {
                    List<List<BasicNameValuePair>> socialNetworkList = ContactsV2.decodeJsonField(jsonContact, KEY_FB_ID);
                    SocialNetwork tempNw = null;
                    if (socialNetworkList.size() > 0) {

                        // Each text attribute in any entry adds a new FacebookNetwork, so entries
                        // are appended instead of replacing earlier ones.
                        for (List<BasicNameValuePair> snList : socialNetworkList) {
                            for (BasicNameValuePair snItem : snList) {
                                if ("text".equals(snItem.getName())) {
                                    tempNw = new FacebookNetwork(snItem.getValue(), "fb_id");
                                    mSocialNetworks.add(tempNw);

                                }

                            }
                        }
                    }

                } catch (JSONException ex) {
                    Log.e(LOG_TAG, "Cannot get SNs: " + ex);
                }
            }
            if (jsonContact.has(KEY_NICKNAME)) {
                try {
                    List<List<BasicNameValuePair>> nicknameList = ContactsV2.decodeJsonField(jsonContact, KEY_NICKNAME);
                    if (nicknameList.size() > 0) {

                        for (List<BasicNameValuePair> nnList : nicknameList) {
                            for (BasicNameValuePair nicknameItem : nnList) {
                                if ("text".equals(nicknameItem.getName())) {
                                    // The last text attribute across all entries becomes the
                                    // nickname, and an empty one still replaces it.
                                    mNickName = nicknameItem.getValue();
                                }
                            }
                        }
                    }
                } catch (JSONException ex) {
                    Log.e(LOG_TAG, "Cannot get Nicknames: " + ex);
                }
            }
            // The full name is replaced by the label. For an unrecognised contact with full name
            // "Ann" and nickname "Bo" it becomes "Ann (Bo)", and stays so if it already ends that way.
            String currentFullName = getFullName();
            // The check is needed because getLabel builds from the stored full name, so without it
            // a second merge of the same contact would give "Ann (Bo) (Bo)".
            if (!mIsUnrecognised || TextUtils.isEmpty(mNickName) || (currentFullName == null)
                    || !currentFullName.endsWith(" (" + mNickName + ")")) {
                setFullName(getLabel());
            }
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "addFieldsFromJson: " + ex);
        }
    }

    public List<SocialNetwork> getSocialNetworks() {
        return mSocialNetworks;
    }

    public void setBf3User(boolean isBf3User) {
        mBf3User = isBf3User;
    }

    public boolean isBf3User() {
        return mBf3User;
    }

    /*
     * Construct a new SENDCONTACT entry with the fields of this contact.
     */
    public JSONObject getSendContactJSON() {
        // The result maps DUMMY_ID to one contact object. Keys are left out when their values are
        // empty, and any JSONException makes the whole result null.
        JSONObject control = new JSONObject();
        JSONObject uc = null;
        try {
            uc = new JSONObject();
            if (!TextUtils.isEmpty(getGivenName()) || !TextUtils.isEmpty(getLastName())) {

                JSONObject structured = new JSONObject();
                if (!TextUtils.isEmpty(getGivenName())) {
                    structured.put("given", getGivenName());
                }
                if (!TextUtils.isEmpty(getLastName())) {
                    structured.put("surname", getLastName());
                }
                uc.put("n", structured);
            }
            List<EmailAddress> emails = getEmailAddresses();
            if ((emails != null) && (emails.size() > 0)) {
                JSONArray emailArray = new JSONArray();
                for (EmailAddress email : emails) {
                    emailArray.put(email.getJsonRepresentation());
                }
                uc.put("email", emailArray);
            }
            List<PhoneNumber> telephones = getPhoneNumbers();
            if ((telephones != null) && (telephones.size() > 0)) {
                JSONArray phoneArray = new JSONArray();
                for (PhoneNumber phone : telephones) {
                    JSONObject phoneJSON = phone.getJsonRepresentation();
                    // A phone with a ucid also gets it under ucUser, next to its own JSON fields.
                    if (!TextUtils.isEmpty(phone.getUcid())) {
                        phoneJSON.put("ucUser", phone.getUcid());
                    }
                    phoneArray.put(phoneJSON);
                }
                uc.put("tel", phoneArray);
            }
            if (!TextUtils.isEmpty(getFullName())) {
                uc.put("fn", getFullName());
            }
            if (!TextUtils.isEmpty(getPictureURL())) {
                // getPictureURL is used, so a Glow content URL is sent with "/thumb" appended.
                uc.put("photo", getPictureURL());
            }
            control.put(DUMMY_ID, uc);
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "Cannot get send contact JSON: " + ex);
            control = null;
        }

        return control;
    }

    /**
     * Any component starting with "fb" returns true; otherwise the flag from setHasFacebook
     * decides, e.g. components ["fb", "x"] give true even when that flag is false.
     */
    public boolean hasFacebook() {
        if (mComponents != null) {
            for (int i = 0; i < mComponents.length; i++) {
                if (mComponents[i].startsWith("fb")) {
                    return true;
                }
            }
        }
        return mHasFacebook;
    }

    public void setComponentsJson(String components) {
        mComponentsJson = components;
    }

    public String getComponentsJson() {
        return mComponentsJson;
    }

    public String getPictureURL() {
        // Null or empty gives null. The "/thumb" suffix is added only when GlowPathUtils accepts
        // the value and "/content/" occurs after position 0, e.g. "h/content/7" becomes
        // "h/content/7/thumb"; other values come back unchanged.
        return (!TextUtils.isEmpty(mPictureURL) ? (GlowPathUtils.isGlowUrl(Uri.parse(mPictureURL)) && mPictureURL.indexOf("/content/") > 0 ? mPictureURL + "/thumb" : mPictureURL) : null);
    }

    /**
     * Stores the raw value; because the getter may add a suffix, the value read back can differ
     * from the one set.
     */
    public void setPictureURL(String pictureURL) {
        mPictureURL = pictureURL;
    }

    @Override
    public String toString() {
        return getContactId() + " - " + getFullName() + " - Emails:" + getEmailAddresses().size() + " Tels:" + getPhoneNumbers().size();
    }

    /**
     * Ordering uses labels while equals uses contact ids, so two different contacts with equal
     * labels compare as 0.
     */
    public int compareTo(UnifiedContact another) {
        // Labels starting with a code point up to 64 sort after the others.
        int lhs;
        int rhs;
        int compare = 0;
        int val = 0;

        compare = getLabel().compareToIgnoreCase(another.getLabel());
        val = compare;
        lhs = getLabel().codePointAt(0);
        rhs = another.getLabel().codePointAt(0);
        // Example: "#work" against "anna": '#' is 35 and 'a' is 97, so the result is 1 and "#work"
        // sorts after, although the case-insensitive compare alone would put it first. When both
        // first code points are at most 64, or both are above it, the case-insensitive result
        // stands.
        if ((lhs >= 0) && (lhs <= 64) && (rhs > 64)) {
            val = 1;
        } else if ((rhs >= 0) && (rhs <= 64) && (lhs > 64)) {
            val = -1;
        }
        return val;
    }

    /**
     * Returns the bytes of bos, so the result only holds this contact when out writes into bos; on
     * IOException the failure is logged and whatever bos already holds is returned.
     */
    public byte[] toByteArray(ByteArrayOutputStream bos, ObjectOutput out) {
        try {
            out.writeObject(this);
        } catch (IOException ex) {
            Log.e(LOG_TAG, ex + " : Cannot toByteArray UC=" + this.getFullName());
        }
        return bos.toByteArray();
    }

    @Override
    public CacheableContext.Loadable.ResourceType getResourceType() {
        // Contacts with a Facebook component or flag are typed FACEBOOK, all others DEVICE.
        return (hasFacebook() ? CacheableContext.Loadable.ResourceType.FACEBOOK
                : CacheableContext.Loadable.ResourceType.DEVICE);
    }

    @Override
    public boolean isResourceEncrypted() {
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals: contacts with equal ids share a hash, and a null id hashes to 0.
        return (getContactId() == null ? 0 : getContactId().hashCode());
    }

    @Override
    public boolean equals(Object another) {
        boolean ret = false;
        UnifiedContact anotherc;
        // Two contacts are equal only when both ids are non-null and equal; when either id is null
        // the result is false.
        if ((another != null) && (another instanceof UnifiedContact)) {
            anotherc = (UnifiedContact) another;
            if (anotherc.getContactId() != null && getContactId() != null) {
                ret = anotherc.getContactId().equals(getContactId());
            }
        }
        return ret;
    }

    /**
     * Builds a contact from the cursor's current row. The columns looked up with
     * getColumnIndexOrThrow are required, and a missing one throws IllegalArgumentException before
     * any value is read.
     */
    public static UnifiedContact fromCursor(Cursor cursor) {
        UnifiedContact myCon = null;
        String contactId;
        final int usersTimesCalledCol = cursor.getColumnIndexOrThrow("times_called");
        final int usersIsFavouriteCol = cursor.getColumnIndexOrThrow("is_favourite");
        final int usersIsUcUserCol = cursor.getColumnIndexOrThrow("is_uc_user");
        final int usersIsUnrecognisedContactCol = cursor
                .getColumnIndexOrThrow("is_unrecognised_contact");
        final int picUrlCol = cursor.getColumnIndexOrThrow("pic_url");
        final int coverUrlCol = cursor.getColumnIndexOrThrow("cover_url");
        final int lastNameCol = cursor.getColumnIndexOrThrow("surname");
        final int firstNameCol = cursor.getColumnIndexOrThrow("given_name");
        final int usersFullnameCol = cursor.getColumnIndexOrThrow("full_name");
        final int presenceCol = cursor.getColumnIndexOrThrow("presence");
        final int hasFacebookCol = cursor.getColumnIndexOrThrow("has_fb");
        final int networkCodeCol = cursor.getColumnIndexOrThrow("network_code");
        final int nicknameCol = cursor.getColumnIndexOrThrow("nickName");
        final int presenceLastSeenCol = cursor
                .getColumnIndexOrThrow("presence_last_seen");
        // A null or empty contact id makes the method return null instead of a contact.
        contactId = cursor.getString(cursor.getColumnIndexOrThrow("users_contact_id"));
        if (!TextUtils.isEmpty(contactId)) {
            myCon = new UnifiedContact(contactId,
                    cursor.getString(usersFullnameCol));
            myCon.setGivenName(cursor.getString(firstNameCol));
            myCon.setLastName(cursor.getString(lastNameCol));
            myCon.setPictureURL(cursor.getString(picUrlCol));
            myCon.setCoverPhoto(cursor.getString(coverUrlCol));
            myCon.setNickName(cursor.getString(nicknameCol));
            // Integer flags are true only when the stored value is exactly 1.
            myCon.setFavourite(cursor.getInt(usersIsFavouriteCol) == 1);
            myCon.setTimesCalled(cursor.getInt(usersTimesCalledCol));
            myCon.setPresence(cursor.getInt(presenceCol) == 1 ? Presence.ONLINE : Presence.OFFLINE);
            myCon.setHasFacebook(cursor.getInt(hasFacebookCol) == 1);
            myCon.setNetworkCode(cursor.getString(networkCodeCol));
            myCon.setLastSeenServerTime(cursor.getLong(presenceLastSeenCol));
            myCon.setUcUser(cursor.getInt(usersIsUcUserCol) == 1);
            myCon.setUnrecognised(cursor.getInt(usersIsUnrecognisedContactCol) == 1);

            // The phone columns are optional: getColumnIndex gives -1 for an absent column, and a
            // phone number is added only when all four exist, so each row yields at most one
            // number.
            final int telUcidCol = cursor.getColumnIndex("tel_ucid");
            final int textCol = cursor.getColumnIndex("text");
            final int uriCol = cursor.getColumnIndex("uri");
            final int userActiveCol = cursor.getColumnIndex("tel_user_active");
            if (telUcidCol != -1 && textCol != -1 && uriCol != -1 && userActiveCol != -1) {
                PhoneNumber phoneNumber = new PhoneNumber(cursor.getString(textCol));
                phoneNumber.setUcid(cursor.getString(telUcidCol));
                phoneNumber.setUcUserActive(cursor.getInt(userActiveCol) == 1 ? true : false);
                phoneNumber.setUri(cursor.getString(uriCol));
                myCon.addPhoneNumber(phoneNumber);
            }
        }
        return myCon;
    }
}
