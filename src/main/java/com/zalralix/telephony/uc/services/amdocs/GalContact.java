/*
 * Models one entry of the global address list (GAL) returned by the UC API and runs the search
 * that produces such entries. loadGalSearchResults sends a query through a single shared
 * UCApiRequest slot, cancelling any earlier search still held there. Each JSON result goes through
 * fromJsonObject, and the contacts that parse are sorted by name before they reach the caller's
 * GalContactListener. wrapGalResult turns one entry into a UnifiedContact that uses the
 * "gal"-prefixed employee id as its identifier and picture URL.
 */
package com.zalralix.telephony.uc.services.amdocs;

import android.content.Context;
import android.os.Bundle;

import com.zalralix.telephony.uc.cache.CacheableContext;
import com.zalralix.telephony.uc.contacts.Contact;
import com.zalralix.telephony.uc.contacts.UCListable;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.ucapi.UCApiException;
import com.zalralix.telephony.uc.ucapi.UCApiRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalContact extends Contact implements UCListable, Comparable<GalContact>, Serializable  {
    private static final long serialVersionUID = 1L;

    public static final String LOG_TAG = "GalContact";

    /**
     * Shared by every caller, so at most one search is referenced at a time; it is set just before
     * start and cleared to null by either callback once that search is done.
     */
    private static UCApiRequest sCurrentRequest = null;

    public static final String KEY_GIVEN_NAME = "givenname";
    public static final String KEY_SURNAME = "sn";
    public static final String KEY_DISPLAYNAME = "displayname";
    public static final String KEY_MAIL = "mail";
    public static final String KEY_EMPID = "employeeid";
    public static final String KEY_JOB = "amdocs-job";
    public static final String KEY_DIVISION = "amdocs-division";
    public static final String KEY_TEL = "telephonenumber";

    private String mMail;

    private String mTelephoneNumber;
    private String mEmployeeId;
    private String mAmdocsJob;
    private String mAmdocsDivision;
    /**
     * Only set through setAmdocsSiteName; fromJsonObject reads no key for it, so parsed contacts
     * keep it null.
     */
    private String mAmdocsSiteName;
    /**
     * Filled by the search callback with the same "gal" plus employee id string that
     * getFakeUnifiedContactId returns, not with a web address.
     */
    private String mUrl;


    /**
     * Passes the id to Contact with a "gal" prefix, so employee id 42 becomes "gal42"; mEmployeeId
     * is not set here, so callers must also call setEmployeeId for getFakeUnifiedContactId to give
     * the same value.
     */
    public GalContact(String id, String fullname) {
        super("gal"+id, fullname);
    }

    /**
     * Returns null unless the object yields both a full name and an employee id; for example
     * {"givenname":"Ann","sn":"Lee","employeeid":"42"} gives a contact named "Ann Lee" with id
     * "gal42", while the same object without "employeeid" is logged and dropped.
     */
    public static GalContact fromJsonObject(JSONObject obj) {
        GalContact gal = null;

        //Some GAL contact can have just a name and no corresponding email address.
        if(obj.has(KEY_DISPLAYNAME) || obj.has(KEY_SURNAME) || obj.has(KEY_GIVEN_NAME)) {
            try {
                String full_name = null;
                /**
                 * We use employee ID as the identifier. It should be relatively unique.
                 */
                String employee_id = null;

                // displayname takes priority; given name and surname are joined with a space only
                // when both exist, so an object holding just "sn" ends with no full name and is
                // rejected below.
                if(obj.has(KEY_DISPLAYNAME)) {
                    full_name = obj.getString(KEY_DISPLAYNAME);
                } else {
                    if(obj.has(KEY_GIVEN_NAME) && obj.has(KEY_SURNAME)) {
                        full_name = obj.getString(KEY_GIVEN_NAME) + " " + obj.getString(KEY_SURNAME);
                    }
                }

                if(obj.has(KEY_EMPID)) {
                    employee_id = obj.getString(KEY_EMPID);
                }

                if(full_name != null && employee_id != null) {
                    gal = new GalContact(employee_id, full_name);
                    // Optional fields are copied only when their key is present, so absent ones
                    // stay null rather than becoming empty strings.
                    if(obj.has(KEY_GIVEN_NAME)) {
                        gal.setGivenName(obj.getString(KEY_GIVEN_NAME));
                    }
                    if(obj.has(KEY_SURNAME)) {
                        gal.setLastName(obj.getString(KEY_SURNAME));
                    }
                    if(obj.has(KEY_EMPID)) {
                        gal.setEmployeeId(obj.getString(KEY_EMPID));
                    }
                    if(obj.has(KEY_MAIL)) {
                        gal.setMail(obj.getString(KEY_MAIL));
                    }
                    if(obj.has(KEY_JOB)) {
                        gal.setAmdocsJob(obj.getString(KEY_JOB));
                    }
                    if(obj.has(KEY_TEL)) {
                        gal.setTelephoneNumber(obj.getString(KEY_TEL));
                    }
                    if(obj.has(KEY_DIVISION)) {
                        gal.setAmdocsDivision(obj.getString(KEY_DIVISION));
                    }
                } else {
                    Log.e(LOG_TAG, "Unable to create GAL - NAME:"+full_name+" ID:"+employee_id);
                }
            } catch (JSONException e) {
                // If the exception is thrown after the contact was built, gal stays set and the
                // contact is returned without the fields that follow the failing key.
                Log.e(LOG_TAG, ""+e);
            }
        } else {
            Log.e(LOG_TAG, "Unable to create gal result for object, no display name or first/last name. Obj: "+obj.toString());
        }

        return gal;
    }


    public interface GalContactListener {
        void onGalContactsDownloaded(List<GalContact> results);
        void onGalContactsError(String reason);
    }


    /**
     * Delivers results asynchronously through the listener: onGalContactsDownloaded gets the
     * parsed, name-sorted list, which may be empty, and onGalContactsError gets the message of a
     * parse or API failure.
     */
    public static void loadGalSearchResults(Context context, String searchQuery, String mxsig, final GalContactListener listener) {

        Bundle bundle = new Bundle();

        bundle.putString("q", searchQuery);
        bundle.putString("access_token",mxsig);
        // Every value goes into the bundle as a string, including the result count.
        bundle.putString("count", "20");

        // Cancelling the earlier search before replacing it means a fast series of queries leaves
        // only the newest one referenced.
        if(sCurrentRequest != null) {
            sCurrentRequest.cancel();
            sCurrentRequest = null;
        }

        sCurrentRequest = new UCApiRequest(UCApiRequest.ApiRequestType.BATFONE_GAL_SEARCH,
                context,
                bundle,
                new UCApiRequest.RequestListener() {
                    @Override
                    public void onComplete(JSONObject response) {
                        Log.d(LOG_TAG, "Gal search query onComplete");
                        List<GalContact> results = new ArrayList<GalContact>();
                        try {
                            // A response without a "results" array throws here and is reported
                            // through onGalContactsError instead of as an empty list.
                            JSONArray jsonData = response.getJSONArray("results");
                            Log.d(LOG_TAG, "Gal search query onComplete with "+jsonData.length()+" results.");
                            for(int i=0; i<jsonData.length(); i++) {
                                JSONObject jsonObj = jsonData.getJSONObject(i);
                                GalContact gal = GalContact.fromJsonObject(jsonObj);
                                if(gal != null) {
                                    // The picture key is the fake unified id, matching what
                                    // wrapGalResult sets, so both forms of a contact share the
                                    // same picture entry.
                                    gal.setPictureUrl(gal.getFakeUnifiedContactId());
                                    results.add(gal);
                                }
                            }
                            // Sorting uses compareTo, so names are ordered ignoring case.
                            Collections.sort(results);
                            listener.onGalContactsDownloaded(results);
                        } catch (JSONException e) {
                            Log.e(LOG_TAG,""+e);
                            listener.onGalContactsError(e.getMessage());
                        }
                        // Cleared only after the listener returns, so a search started from inside
                        // onGalContactsDownloaded is overwritten to null here.
                        sCurrentRequest = null;
                    }

                    //UCAPI exception occured - handle it (display message or post to a callback)
                    @Override
                    public void onUCApiException(UCApiException exception) {
                        Log.e(LOG_TAG,"Gal Search: "+exception);
                        sCurrentRequest = null;
                        listener.onGalContactsError(exception.getMessage());
                    }
                });
        sCurrentRequest.start();
    }


    @Override
    public int compareTo(GalContact another) {
        // Case-insensitive, so "alice" sorts before "Bob"; a null full name on either side throws.
        return this.getFullName().compareToIgnoreCase(another.getFullName());
    }

    public String getPictureURL() {
        return mUrl;
    }


    //
    // GETTERS AND SETTERS
    //

    public String getMail() {
        return mMail;
    }

    public void setMail(String mail) {
        this.mMail = mail;
    }



    public String getTelephoneNumber() {
        return mTelephoneNumber;
    }

    public void setTelephoneNumber(String mTelephoneNumber) {
        this.mTelephoneNumber = mTelephoneNumber;
    }

    public void setPictureUrl(String url) {
        mUrl = url;
    }

    public String getEmployeeId() {
        return mEmployeeId;
    }

    public void setEmployeeId(String mEmployeeId) {
        this.mEmployeeId = mEmployeeId;
    }

    public String getAmdocsJob() {
        return mAmdocsJob;
    }

    public void setAmdocsJob(String mAmdocsJob) {
        this.mAmdocsJob = mAmdocsJob;
    }

    public String getAmdocsDivision() {
        return mAmdocsDivision;
    }

    public void setAmdocsDivision(String mAmdocsDivision) {
        this.mAmdocsDivision = mAmdocsDivision;
    }

    public String getAmdocsSiteName() {
        return mAmdocsSiteName;
    }

    public void setAmdocsSiteName(String mAmdocsSiteName) {
        this.mAmdocsSiteName = mAmdocsSiteName;
    }

    /**
     * Since we do not retrieve or save the contact ID from the UC API, we have to fake it with a prefix.
     * @return "gal" + employeeID
     */
    public String getFakeUnifiedContactId() {
        // Reads mEmployeeId, not the id given to the constructor, so a contact whose employee id
        // was never set yields "galnull".
        return "gal"+mEmployeeId;
    }

    /**
     * Builds a UnifiedContact keyed by the fake id, copying only the name plus whichever phone and
     * email pass the checks below.
     */
    public static UnifiedContact wrapGalResult(GalContact galContact) {
        UnifiedContact uc = new UnifiedContact(galContact.getFakeUnifiedContactId());
        uc.setFullName(galContact.getFullName());
        // A number such as "Unknown" or "UNKNOWN ext" is skipped, because the check lowercases it
        // first and looks for "unknown" anywhere in the text.
        if(galContact.getTelephoneNumber() != null &&  !galContact.getTelephoneNumber().toLowerCase().contains("unknown")) {
            uc.addPhoneNumber(galContact.getTelephoneNumber());
        }
        if(galContact.getMail() != null && galContact.getMail().length() > 0) {
            uc.addEmailAddress(galContact.getMail());
        }
        uc.setPictureURL(galContact.getFakeUnifiedContactId());
        return uc;
    }



    public String toString() {
        return getFullName() +" Mail:"+mMail+" Tel:"+mTelephoneNumber;
    }

    @Override
    public CacheableContext.Loadable.ResourceType getResourceType() {
        return CacheableContext.Loadable.ResourceType.GAL;
    }

    @Override
    public boolean isResourceEncrypted() {
        // GAL entries are reported to the cache as encrypted, unlike FacebookPlace, which returns
        // false.
        return true;
    }

}
