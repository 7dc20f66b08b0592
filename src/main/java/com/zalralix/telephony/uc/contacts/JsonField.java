/*
 * Lets a field name its JSON key and supply its JSON object.
 */
package com.zalralix.telephony.uc.contacts;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonField {

	String getJsonKey();
	
	JSONObject getJsonRepresentation() throws JSONException;
}
