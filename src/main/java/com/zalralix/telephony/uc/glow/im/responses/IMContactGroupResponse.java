/*
 * Applies a pushed contact group to the local UC store. The group id comes from path field 1.
 * process deletes the group when the payload is absent or is the literal text null. Otherwise it
 * parses the payload into a group, marks it synced with the response version, and stores it.
 */
package com.zalralix.telephony.uc.glow.im.responses;

import android.content.Context;

import com.zalralix.telephony.uc.contacts.ContactGroup;
import com.zalralix.telephony.uc.core.UCContext;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.logging.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class IMContactGroupResponse extends IMResponse {
	
	private final static String LOG_TAG = "IMContactGroupResponse";
	
	private String mGroupId;

	public IMContactGroupResponse(GlowResponse response, GlowPathUtils.GlowPath gPath)
			throws IllegalArgumentException, JSONException {
		super(response);
		
		mGroupId = gPath.mFields.get(1);
	}

	@Override
	public boolean process(UCContext ucContext, Context appContext) {
		
		String strJson = getResponse().getResponse().getData();
		
		// A null id is only logged, and so are parse failures and JSON that yields no group.
		// process returns true on every branch.
		if (mGroupId == null) {
			Log.w(LOG_TAG, "Received contact group with null group ID. Ignoring.");
		} else if (strJson == null || strJson.equals("null")) {
			ucContext.getUCStore().deleteContactGroup(mGroupId);
		} else {
			try {
				JSONObject json = new JSONObject(strJson);
				ContactGroup group = ContactGroup.fromJson(mGroupId, json);
				if (group != null) {
                    group.setSyncState(ContactGroup.GroupSyncState.SYNCED);
                    group.setVersion(getResponse().getResponse().getVersion());
                    ucContext.getUCStore().storeContactGroup(group, true);
				} else {
					Log.w(LOG_TAG, "Unable to form contact group from json " + strJson);
				}
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Unable to parse data: " + e);
			}
		}
		
		return true;
	}

}
