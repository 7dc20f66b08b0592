/*
 * Holds one email address and its type label, built from name/value pairs or from strings, and
 * offered as a JSON object whose key is "email". The pair-list constructor routes through
 * fromField, while the string constructors set the fields directly and turn a missing type into an
 * empty string.
 */
package com.zalralix.telephony.uc.contacts;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Class to represent a users email address. This class can be created then
 * serialised to JSON or the inverse.
 */
public class EmailAddress extends UcapiField implements Serializable, JsonField {
	private static final long serialVersionUID = 1L;
	private String mAddress, mType;
	public static final String KEY_EMAIL = "email", KEY_EMAIL_TEXT = "text", KEY_EMAIL_TYPE = "type";
	
	public EmailAddress (List<BasicNameValuePair> fieldList){
		fromField(fieldList);
	}
	
	public EmailAddress(String email){
		mAddress = email;
		mType = "";
	}
	
	public EmailAddress(String email, String type){
		mAddress = email;
		mType = type == null ? "" : type;
	}
	
	public String getAddress(){
		return mAddress;
	}
	
	public String getType(){
		return mType;
	}
	
	public void setType(String type){
		mType = type;
	}
	
	public void setAddress(String address){
		mAddress = address;
	}
	
	public String toString(){
		if( mType == null || mType.length() == 0 )
			return mAddress;
		return mType+" : "+mAddress;
	}
	
	/**
	 * An empty address or type is left out, so an instance with both empty yields {}.
	 */
	@Override
	public JSONObject getJsonRepresentation() throws JSONException {
		JSONObject json = new JSONObject();
		if( !TextUtils.isEmpty( getAddress() ))
			json.put(KEY_EMAIL_TEXT, getAddress());
		if( !TextUtils.isEmpty( getType() ))
			json.put(KEY_EMAIL_TYPE, getType());
		return json;
	}

	@Override
	public String getJsonKey() {
		return KEY_EMAIL;
	}
	
	/**
	 * Only the "text" and "type" names are read. A repeated name keeps the last value, and a field
	 * absent from the list keeps its prior value, which is null when called from the list
	 * constructor.
	 */
	@Override
	public void fromField(List<BasicNameValuePair> fieldList) {
		super.fromField(fieldList);
		for (BasicNameValuePair param : fieldList) {
			if (KEY_EMAIL_TEXT.equals(param.getName())) {
				mAddress = param.getValue();
			} else if (KEY_EMAIL_TYPE.equals(param.getName())) {
				mType = param.getValue();
			}
		}
	}
}
