package com.zalralix.telephony.uc.contacts;

import com.zalralix.telephony.uc.logging.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * UcapiField is an abstract class that encompases information that is common to entities,
 * e.g., contacts and phones.  Maintain information on whether the connected entity was deleted
 * and the origins of the connected identity.
 */
public abstract class UcapiField implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String LOG_TAG = "UcapiField";
	public static final String KEY_ORIGIN = "origin";
	public static final String KEY_DELETED_BY = "deletedBy";
	private boolean mDeleted = false;
	private String [] mOrigins = new String[0];

	public static boolean isUcOrigin(String origin) {
		// Matching is by prefix, and null is never a UC origin. For example, "uc-x" and "uced-y"
		// match, but "ucx" does not.
		return origin != null && (origin.startsWith("uc-") || origin.startsWith("uced-"));
	}

	public void setOrigins(String [] o) {
		// A null argument leaves the current origins in place, so the field never becomes null.
		if(o != null) {
			mOrigins = o;
		}
	}

	public String[] getOrigins() {
		// This is the internal array, not a copy; changes made by callers change this field.
		return mOrigins;
	}
	
	public void setDeleted(boolean del) {
		mDeleted = del;
	}

	public boolean isDeleted() {
		return mDeleted;
	}

	/** Set deleted and origin fields from UCAPI name-value pairs. */
	public void fromField(List<BasicNameValuePair> fieldAttrs) {
		List<String> origins = new ArrayList<String>();
		boolean deleted = false;
		for(BasicNameValuePair pair : fieldAttrs) {
			if(KEY_ORIGIN.equals(pair.getName())) {
				// If origin appears more than once, the last pair wins.
				origins = parseOrigins(pair.getValue());
			} else if (KEY_DELETED_BY.equals(pair.getName())) {
				// The presence of the key alone marks the field deleted; its value is ignored.
				deleted = true;
			}
		}
		// Both fields are overwritten on every call. Without an origin pair the origins become
		// empty; without a deletedBy pair the field becomes not deleted.
		setDeleted(deleted);
		setOrigins(origins.toArray(new String[origins.size()]));
	}

	private List<String> parseOrigins(String jsonarray) {
		List<String> origins = new ArrayList<String>();
		try {
			JSONArray jsa = new JSONArray(jsonarray);
			for(int i = 0; i < jsa.length(); i++) {
				origins.add(jsa.getString(i));
			}
		} catch (JSONException e) {
			// Strings added before the failure are kept; if the array itself cannot be parsed, the
			// result is empty.
			Log.e(LOG_TAG, "Cannot get origins from " + 
					jsonarray + " because " + e);
		}
		return origins;
	}
}
