/*
 * Holds one phone number with its type, uri, network, ucid and active flag. It is filled from
 * constructors, from name/value pairs via fromField, or from rows of a phone cursor, and offered
 * as JSON whose key is "tel". The getters for number and type clean the stored values by dropping
 * "tel:" and bracket or quote characters, while getJsonRepresentation and toString use the raw
 * fields.
 */
package com.zalralix.telephony.uc.contacts;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.StringUtilities;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * The PhoneNumber is a class to represent a user's phone number. It can be constructed from name/value fields and 
 * serialised to JSON. It can also be constructed from a cursor pointing to a database of phone numbers.  
 */
public class PhoneNumber extends UcapiField implements Serializable, JsonField {
	private static final long serialVersionUID = 1L;
	protected String mTelephoneNumber, mTelephoneType, mTelephoneUri, mTelephoneNetwork, mUcid;
	protected boolean mUcUserActive;
	public static final String KEY_TEL = "tel", KEY_TEL_TEXT = "text", KEY_TEL_TYPE = "type", KEY_TEL_NETWORK = "network", 
			KEY_TEL_URI = "uri", KEY_TEL_UCID = "ucUser", KEY_TEL_UCID_ACTIVE = "ucUserActive";
	
	public PhoneNumber(List<BasicNameValuePair> fieldList){
		fromField(fieldList);
	}
	
	/**
	 * A plain number starts with no ucid and inactive; the two-argument form below marks it active
	 * with the given ucid.
	 */
	public PhoneNumber(String phone){
		mTelephoneNumber = phone;
		mTelephoneType = "";
		mTelephoneUri = "";
		mTelephoneNetwork = "";
		mUcid = null;
		mUcUserActive = false;
	}
	
	public PhoneNumber(String phone, String ucid){
		mTelephoneNumber = phone;
		mTelephoneType = "";
		mTelephoneUri = "";
		mTelephoneNetwork = "";
		mUcid = ucid;
		mUcUserActive = true;
	}
	
	/**
	 * Only a null type is turned into an empty string; a null uri or network is stored as is.
	 */
	public PhoneNumber(String telNum, String ucid, String telType, String telUri, String telNetwork, boolean isUcUserActive){
		mTelephoneNumber = telNum;
		mTelephoneType = telType == null ? "" : telType;
		mTelephoneUri = telUri;
		mTelephoneNetwork = telNetwork;
		mUcid = ucid;
		mUcUserActive = isUcUserActive;
	}
	
	public String getUcid(){
		return mUcid;
	}
	
	public void setUcid(String ucid){
		mUcid = ucid;
	}
	
	public boolean isUcUserActive(){
		return mUcUserActive;
	}
	
	public void setUcUserActive(boolean active){
		mUcUserActive = active;
	}
	
	public void setTextualNumber(String num){
		mTelephoneNumber = num;
	}
	
	/**
	 * A null number is logged and returned as ""; otherwise every "tel:" is removed, e.g.
	 * "tel:+15551234" gives "+15551234".
	 */
	public String getTextualNumber(){
		if( mTelephoneNumber == null )
			Log.e("UcapiField", "Textual number is null! "+this);
		return mTelephoneNumber == null ? "" : mTelephoneNumber.replace("tel:", "");
	}
	
	public String getType(){
		// Strips brackets and double quotes, so a stored ["mobile"] reads as mobile.
		return mTelephoneType == null ? "" : mTelephoneType.replace("[","").replace("]","").replace("\"","");
	}
	
	public String getUri(){
		return mTelephoneUri;
	}
	
	public String getNetwork(){
		return mTelephoneNetwork;
	}
	
	public void setNetwork(String networkName){
		mTelephoneNetwork = networkName == null ? "" : networkName;
	}
	
	public void setType(String type){
		mTelephoneType = type == null ? "" : type;
	}
	
	public void setUri(String uri){
		mTelephoneUri = uri == null ? "" : uri;
	}
	
	public String toString(){
		// Uses the raw fields, so nulls print as "null".
		return mTelephoneType+" : "+mTelephoneNumber+" : "+mTelephoneNetwork;
	}

	/**
	 * Writes the raw network, type and number, skipping empty ones; uri, ucid and active flag are
	 * not included, and any "tel:" prefix or brackets stay in.
	 */
	@Override
	public JSONObject getJsonRepresentation() throws JSONException {
		JSONObject json = new JSONObject();

		if( !TextUtils.isEmpty( mTelephoneNetwork ))
			json.put(KEY_TEL_NETWORK, mTelephoneNetwork);
		
		if( !TextUtils.isEmpty( mTelephoneType ))
			json.put(KEY_TEL_TYPE, mTelephoneType);
		
		if( !TextUtils.isEmpty( mTelephoneNumber))
			json.put(KEY_TEL_TEXT, mTelephoneNumber);
		return json;
	}

	@Override
	public String getJsonKey() {
		return KEY_TEL;
	}
	
	/**
	 * Each recognised name overwrites its field, so a repeated name keeps the last value;
	 * unmatched names are ignored and fields not named in the list keep their prior value.
	 */
	@Override
	public void fromField(List<BasicNameValuePair> fieldList) {
		super.fromField(fieldList);

		for (BasicNameValuePair param : fieldList) {
			if (KEY_TEL_NETWORK.equals(param.getName())) {
				mTelephoneNetwork = param.getValue();
			} else if (KEY_TEL_TEXT.equals(param.getName())) {
				mTelephoneNumber = param.getValue();
			} else if (KEY_TEL_TYPE.equals(param.getName())) {
				mTelephoneType = param.getValue();
			} else if (KEY_TEL_URI.equals(param.getName())) {
				// The uri is URL-decoded and then passed through
				// StringUtilities.getSanitisedNumber before being stored.
				mTelephoneUri = StringUtilities.getSanitisedNumber(Uri.decode(param.getValue()));
			} else if (KEY_TEL_UCID.equals(param.getName())) {
				mUcid = param.getValue();
			} else if (KEY_TEL_UCID_ACTIVE.equals(param.getName())){
				// Any value other than "true" in any letter case, such as "1" or "yes", gives
				// false.
				boolean boolActive = param.getValue().toLowerCase(Locale.US).equals("true");
				mUcUserActive = boolActive;
			}
		}
	}
	
	/**
	 * A null or empty cursor adds nothing; otherwise all six columns must exist, or
	 * getColumnIndexOrThrow throws IllegalArgumentException before any row is read. Rows are read
	 * from the cursor's current position via moveToNext, so a fresh cursor yields every row in
	 * order.
	 */
	public static void fromCursorToContact( Cursor phonesCursor, UnifiedContact uc ) {
		if ( phonesCursor != null && phonesCursor.getCount() > 0){
			int dbTelNumberColIdx = phonesCursor.getColumnIndexOrThrow("text");
			int dbTelTypeColIdx = phonesCursor.getColumnIndexOrThrow("type");
			int dbTelUriColIdx = phonesCursor.getColumnIndexOrThrow("uri");
			int dbTelNetworkColIdx = phonesCursor.getColumnIndexOrThrow("network");
			int dbTelUcidColIdx = phonesCursor.getColumnIndexOrThrow("tel_ucid");
			int dbTelUcidAtiveColIdx = phonesCursor.getColumnIndexOrThrow("tel_user_active");
			while( phonesCursor.moveToNext() ){
				PhoneNumber num = new PhoneNumber(phonesCursor.getString(dbTelNumberColIdx));
				num.setNetwork(phonesCursor.getString(dbTelNetworkColIdx));
				num.setType(phonesCursor.getString(dbTelTypeColIdx));
				num.setUri(phonesCursor.getString(dbTelUriColIdx));
				num.setUcid(phonesCursor.getString(dbTelUcidColIdx));
				// Only a stored 1 marks the ucid active; 0 or any other value gives false.
				num.setUcUserActive(phonesCursor.getInt(dbTelUcidAtiveColIdx)==1);
				uc.addPhoneNumber(num);
			}
		}
	}

}
