/*
 * Holds one Facebook place parsed from a JSON object: its id, name, picture URL, coordinates and a
 * single phone number. fromJSONObject creates an instance only when the object has an "id", then
 * fills it through setValuesFromJSONObject, which can also be called again to update fields. The
 * Parcelable support writes and reads the same seven values in a fixed order, so an instance can
 * be passed between Android components. loadFacebookPlace only assembles search parameters around
 * a fixed center point.
 */
package com.zalralix.telephony.uc.services.facebook;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalralix.telephony.uc.cache.CacheableContext;
import com.zalralix.telephony.uc.contacts.UCListable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stuct class to hold information about a facebook place
 */
public class FacebookPlace implements UCListable, Comparable<FacebookPlace>, Parcelable, CacheableContext.Loadable {

    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_LOCATION_LATITUDE = "latitude";
    public static final String KEY_LOCATION_LONGITUDE = "longitude";
    public static final String KEY_PICTURE_URL = "picture";


    private String mFbUid = null;
    private String mName = null;

    /**
     * Nothing in this class fills this list from JSON, so a parsed place keeps it null; only the
     * parcel constructor gives it a list.
     */
    private List<String> mEmails = null;
    /**
     * Stays null until the JSON has a "phone" key, and then it holds exactly one number.
     */
    private List<String> mPhones = null; 
    /**
     * Zero is the default for both coordinates, so a place with no location reads as 0,0 rather
     * than as missing.
     */
    private double mLatitude = 0;
    private double mLongitude = 0;
    private String mPictureURL = null; 



    /** Private constructor */
    private FacebookPlace() {
    }

    /** Parcelable constructor */
    private FacebookPlace(Parcel in) {
        // The read order must match writeToParcel exactly: two strings, two string lists, two
        // doubles and then the picture string. Reordering either side would shift every later
        // value.
        mFbUid = in.readString();
        mName = in.readString();
        mEmails = new ArrayList<String>();
        in.readStringList(mEmails);
        mPhones = new ArrayList<String>();
        in.readStringList(mPhones);
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mPictureURL = in.readString();
    }



    /**
     * Returns null when the object has no "id", so callers must check the result before using it.
     */
    public static FacebookPlace fromJSONObject(JSONObject jsonData) {
        FacebookPlace place = null;
        if (jsonData.has(KEY_ID)) {
            place = new FacebookPlace();
            place.setValuesFromJSONObject(jsonData);
        }
        return place;
    }
    
    
    public static void loadFacebookPlace(Context context, String searchQuery, String mxsig) {
        String latitude = "1.322362";
        String longitude = "103.842773";

        // Search parameters are built around a fixed center point; no request is sent.
        Bundle getParams = new Bundle();
        getParams.putString("access_token", mxsig);
        getParams.putString("type", "place");
        getParams.putString("q", searchQuery);
        getParams.putString("distance", "10000");
        // The center is sent as one "latitude,longitude" string built from the two fixed values
        // above.
        getParams.putString("center", latitude + "," + longitude);
    }

    
    /**
     * Updates the current facebook place
     */
    public void setValuesFromJSONObject(JSONObject jsonData) {
        // Only keys present in the JSON overwrite fields, so calling this again on an existing
        // place keeps earlier values for absent keys. A JSONException, such as a non-numeric
        // latitude, ends parsing at that point and is swallowed, which leaves the fields assigned
        // before it in place.
        try {
            if (jsonData.has(KEY_ID)) {
                mFbUid = jsonData.getString(KEY_ID);
            }
            if (jsonData.has(KEY_NAME)) {
                mName = jsonData.getString(KEY_NAME);
            }
            
            if (jsonData.has(KEY_PICTURE_URL)) {
                mPictureURL = jsonData.getString(KEY_PICTURE_URL);
            }
            
            if (jsonData.has(KEY_LOCATION)) {
                JSONObject locationObject = jsonData.getJSONObject(KEY_LOCATION);

                if (locationObject.has(KEY_LOCATION_LATITUDE)) {
                    mLatitude = locationObject.getDouble(KEY_LOCATION_LATITUDE);
                }
                if (locationObject.has(KEY_LOCATION_LONGITUDE)) {
                    mLongitude = locationObject.getDouble(KEY_LOCATION_LONGITUDE);
                }                
            }

            if (jsonData.has(KEY_PHONE)) {
                // A new list replaces any earlier phones instead of adding to them.
                mPhones = new ArrayList<String>();
                mPhones.add(jsonData.getString(KEY_PHONE));
            }

        } catch (JSONException e) {
        }
    }

    
    public String getFbUid() {
        return mFbUid;
    }

    @Override
    public String getFullName() {
        return mName;
    }

    public List<String> getEmails() {
        return mEmails;
    }

    public List<String> getPhones() {
        return mPhones;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
    
    public String getPictureURL() {
        return mPictureURL;
    }
    
    @Override
    public int compareTo(FacebookPlace another) {
        // Case-insensitive on the name; a place parsed without a "name" key has mName null and
        // throws here when it is the left side.
        return this.mName.compareToIgnoreCase(another.getFullName());
    }

    
    public String getDescription() {
        // For example, id "123" and name "Cafe" give "<FacebookPlace: Cafe (123)>".
        return ("<FacebookPlace: " + getFullName() + " (" + mFbUid + ")>");
    }
    
    
    //
    // PARCELABLE METHODS
    //

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must stay in step with the parcel constructor's read order.
        out.writeString(mFbUid);
        out.writeString(mName);
        out.writeStringList(mEmails);
        out.writeStringList(mPhones);
        out.writeDouble(mLatitude);
        out.writeDouble(mLongitude);
        out.writeString(mPictureURL);
    }

    /**
     * Required by Parcelable; it rebuilds instances through the private parcel constructor.
     */
    public static final Parcelable.Creator<FacebookPlace> CREATOR
        = new Parcelable.Creator<FacebookPlace>() {
        public FacebookPlace createFromParcel(Parcel in) {
            return new FacebookPlace(in);
        }

        public FacebookPlace[] newArray(int size) {
            return new FacebookPlace[size];
        }
    };

    
    public CacheableContext.Loadable.ResourceType getResourceType() {
        return null;
    }

    @Override
    public boolean isResourceEncrypted() {
        return false;
    }
}
