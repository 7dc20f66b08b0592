/*
 * Locally stored contact that round-trips through JSON and through Android Parcels, and carries a
 * list of pending image uploads. getJSONObjectRepresentation writes names, phone type and text,
 * email type and text, and photo URL, and fromJSONObject reads all of these back except the email
 * type, also taking a phone uri. The Parcel path, writeToParcel paired with the private
 * constructor reached via CREATOR, carries only id, names and the two string lists. compareTo
 * serves as an equality test over names, sorted emails, sorted numbers and photo URL.
 */
package com.zalralix.telephony.uc.contacts;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalralix.telephony.uc.images.ImageUploadService;
import com.zalralix.telephony.uc.logging.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * The LocalContact class extends the contact class and allows for it to be serialised to JSON or the 
 * inverse. For parcelable mechanics the constructor LocalContact(Parcel) and the static 
 * Parcelable.Creator<LocalContact> CREATOR must be used to construct a LocalContact entity.
 */
public class LocalContact extends Contact implements Comparable<LocalContact>, Parcelable {
    private static final long serialVersionUID = 1L;

    /** The user's photo URL/Path keys */
    public static final String KEY_PHOTO_URL = "photo";

    /** Parcelable.Creator for the LocalContact class */
    public static final Parcelable.Creator<LocalContact> CREATOR = new Parcelable.Creator<LocalContact>() {

        @Override
        public LocalContact createFromParcel(Parcel source) {
            // Delegates to the private Parcel constructor, which reads values in the order
            // writeToParcel wrote them.
            return new LocalContact(source);
        }

        @Override
        public LocalContact[] newArray(int size) {
            return new LocalContact[size];
        }
    };

    /** The user's photo path */
    private String mPhotoUrl = null;

    private List<ImageUploadService.ImageUploadData> mImageUploads = new ArrayList<ImageUploadService.ImageUploadData>();

    /**
     * Reads id, given name, last name, full name, then the email list and phone list, matching
     * writeToParcel's order; changing one order without the other mismatches the fields. Numbers
     * are rebuilt from text alone, so type, uri and network come back empty.
     */
    private LocalContact(Parcel in) {
        super(null, null, null);
        setContactId(in.readString());
        setGivenName(in.readString());
        setLastName(in.readString());
        setFullName(in.readString());
        for (String email : in.createStringArrayList()) {
            addEmailAddress(email);
        }
        for (String phone : in.createStringArrayList()) {
            addPhoneNumber(new PhoneNumber(phone));
        }
    }

    public LocalContact(String contactId, String fullname) {
        super(contactId, fullname);
    }

    public LocalContact(String contactid, String firstname, String surname) {
        super(contactid, firstname, surname);
    }

    public void addImage(final ImageUploadService.ImageUploadData data) {
        mImageUploads.add(data);
    }

    /**
     * Appends each entry in order; a null list throws NullPointerException from the for-each.
     */
    public void addAllImages(final List<ImageUploadService.ImageUploadData> datas) {
        for (ImageUploadService.ImageUploadData d : datas) {
            mImageUploads.add(d);
        }
    }

    /**
     * Returns the live list, so changes by the caller affect this contact.
     */
    public List<ImageUploadService.ImageUploadData> getImageUploads() {
        return mImageUploads;
    }

    /**
     * Exact, case-sensitive match on the address string; a null email list yields false.
     */
    public boolean hasEmailAddress(String address) {
        boolean exists = false;

        if (mEmailAddresses != null) {
            for (EmailAddress e : mEmailAddresses) {
                if (e.getAddress().equals(address)) {
                    exists = true;
                    break;
                }
            }
        }

        return exists;
    }

    /**
     * Checks if the contact has the provided phone number. 
     * @param number - textual number
     * @return true if the contact has the phone number
     */
    public boolean hasPhoneNumber(String number) {
        // Compares against getTextualNumber, which strips "tel:", so a stored "tel:+15551234"
        // matches "+15551234" but a query still carrying "tel:" does not.
        boolean exists = false;
        for (PhoneNumber pn : mPhoneNumbers) {
            if (pn.getTextualNumber().equals(number)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Checks if the contact has the provided phone number with the same type. 
     * @param phoneNum - the phone number
     * @return true if the contact has the phone number
     */
    public boolean hasPhoneNumber(PhoneNumber phoneNum) {
        // Both number and type must match; getType strips brackets and quotes on both sides, so a
        // stored ["home"] matches a type of home.
        boolean exists = false;
        for (PhoneNumber pn : mPhoneNumbers) {
            if (pn.getTextualNumber().equals(phoneNum.getTextualNumber())
                    && pn.getType().equals(phoneNum.getType())) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /*
     * Takes the LocalContact JSON representation and constructs its parcelable instance
     */
    public static LocalContact fromJSONObject(JSONObject contactJsonObj) {
        // Requires "id", a "tel" array with a "text" in each entry and an "email" array with a
        // "text" in each entry; any missing one throws JSONException, which is logged and makes
        // the result null. Name parts and full name default to empty strings and the photo to
        // null.
        LocalContact contact = null;
        try {
            String contactId = contactJsonObj.getString("id");
            String givenName = "";
            String familyName = "";
            if (contactJsonObj.has("n")) {
                JSONObject nameJsonObj = contactJsonObj.getJSONObject("n");
                if (nameJsonObj.has("given"))
                    givenName = nameJsonObj.getString("given");
                if (nameJsonObj.has("surname"))
                    familyName = nameJsonObj.getString("surname");
            }
            String fullName = "";
            if (contactJsonObj.has("fn"))
                fullName = contactJsonObj.getString("fn");
            contact = new LocalContact(contactId, givenName, familyName);
            contact.setFullName(fullName);
            JSONArray telArray = contactJsonObj.getJSONArray("tel");
            for (int i = 0; i < telArray.length(); i++) {
                JSONObject telObj = telArray.getJSONObject(i);
                PhoneNumber phone = new PhoneNumber(telObj.getString("text"));
                if (telObj.has("type"))
                    phone.setType(telObj.getString("type"));
                if (telObj.has("uri"))
                    phone.setUri(telObj.getString("uri"));
                contact.addPhoneNumber(phone);
            }

            JSONArray emailArray = contactJsonObj.getJSONArray("email");
            for (int i = 0; i < emailArray.length(); i++) {
                JSONObject emailObj = emailArray.getJSONObject(i);
                // Email types in the JSON are not read; only the address text is added.
                contact.addEmailAddress(emailObj.getString("text"));
            }

            // Photo URL if we have one
            contact.setPhotoUrl(contactJsonObj.optString(KEY_PHOTO_URL, null));

        } catch (JSONException e) {
            contact = null;
            Log.e("LocalContact", "fromJSONObject: " + e);
        }
        return contact;
    }

    public void setPhotoUrl(String photoUrl) {
        mPhotoUrl = photoUrl;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    /**
     * Writes the "tel" and "email" arrays even when empty, so fromJSONObject can read the output;
     * "n" appears only when a name part is non-empty. Phone uri and network are not written. On
     * JSONException the error is logged and the partly filled object is returned.
     */
    public JSONObject getJSONObjectRepresentation() {

        JSONObject retObject = new JSONObject();
        try {
            retObject.put("id", getContactId());
            retObject.put("fn", getFullName());
            if (!TextUtils.isEmpty(getPhotoUrl()))
                retObject.put(KEY_PHOTO_URL, getPhotoUrl());
            boolean hasFirstName = false;
            boolean hasSurname = false;

            if (getGivenName() != null && getGivenName().length() > 0)
                hasFirstName = true;

            if (getLastName() != null && getLastName().length() > 0)
                hasSurname = true;

            if (hasFirstName || hasSurname) {
                JSONObject nameObject = new JSONObject();
                if (hasFirstName)
                    nameObject.put("given", getGivenName());
                if (hasSurname)
                    nameObject.put("surname", getLastName());
                retObject.put("n", nameObject);
            }

            JSONArray telArray = new JSONArray();
            if (getPhoneNumbers() != null) {
                for (PhoneNumber tel : getPhoneNumbers()) {
                    JSONObject telObject = new JSONObject();
                    telObject.put("type", tel.getType());
                    telObject.put("text", tel.getTextualNumber());
                    telArray.put(telObject);
                }
            }

            retObject.put("tel", telArray);

            JSONArray emailArray = new JSONArray();
            if (getEmailAddresses() != null) {
                for (EmailAddress email : getEmailAddresses()) {
                    JSONObject emailObject = new JSONObject();
                    emailObject.put("type", email.getType());
                    emailObject.put("text", email.getAddress());
                    emailArray.put(emailObject);
                }
            }

            retObject.put("email", emailArray);

        } catch (JSONException e) {
            Log.e("Contact", "Failed to get JSON representation of contact: " + this);
        }
        return retObject;
    }

    @Override
    public int compareTo(LocalContact rhs) {
        // Returns only -1 or 0, so it acts as an equality check rather than an ordering; any name
        // mismatch or differing list size ends early.
        if (!getGivenName().equals(rhs.getGivenName()) || !getFullName().equals(rhs.getFullName())
                || !getLastName().equals(rhs.getLastName())
                || getPhoneNumbers().size() != rhs.getPhoneNumbers().size()
                || getEmailAddresses().size() != rhs.getEmailAddresses().size())
            return -1;

        // Sort so we can compare emails properly
        ArrayList<String> lhsemails = getSortedEmailAddressesAsStrings();
        ArrayList<String> rhsemails = rhs.getSortedEmailAddressesAsStrings();
        // Equal sizes were checked above, so the index stays within both lists.
        for (int i = 0; i < lhsemails.size(); i++)
            if (!lhsemails.get(i).equals(rhsemails.get(i)))
                return -1;

        // Sort so we can compare numbers properly
        ArrayList<PhoneNumber> lhstel = getSortedPhoneNumbers();
        ArrayList<PhoneNumber> rhstel = rhs.getSortedPhoneNumbers();
        // Numbers must match on text and type after sorting, so entry order does not matter: [A,
        // B] and [B, A] compare equal.
        for (int i = 0; i < lhstel.size(); i++)
            if (!lhstel.get(i).getTextualNumber().equals(rhstel.get(i).getTextualNumber())
                    || !lhstel.get(i).getType().equals(rhstel.get(i).getType()))
                return -1;

        // Together with the next check this requires the photo URLs to be equal or both null; e.g.
        // null against "x" gives -1, while null against null passes.
        if (getPhotoUrl() != null && !getPhotoUrl().equals(rhs.getPhotoUrl()))
            return -1;

        if (getPhotoUrl() == null && rhs.getPhotoUrl() != null)
            return -1;

        return 0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor; only these six values are written, so photo URL
        // and image uploads are not carried.
        dest.writeString(getContactId());
        dest.writeString(getGivenName());
        dest.writeString(getLastName());
        dest.writeString(getFullName());
        dest.writeStringList(getEmailAddressesAsStrings());
        dest.writeStringList(getPhoneNumbersAsStrings());
    }
}
