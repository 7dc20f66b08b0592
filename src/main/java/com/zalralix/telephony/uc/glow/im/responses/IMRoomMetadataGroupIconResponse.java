/*
 * Reads a room's group icon URL from the JSON data of a metadata response, keyed by the room id in
 * path field 0. process stores the URL and then refreshes that room's chat summary. The
 * constructor throws JSONException when the data is not a JSON object. When icon_url is absent,
 * mUrl stays null, and process stores nothing and returns false.
 */
package com.zalralix.telephony.uc.glow.im.responses;

import android.content.Context;

import com.zalralix.telephony.uc.core.UCContext;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.logging.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class IMRoomMetadataGroupIconResponse extends IMResponse {
    private static final String LOG_TAG = "IMRoomMetadataGroupIconResponse";
    public static final String KEY_ICON_URL = "icon_url";


    private String mRoomId;
    private String mUrl;

    public IMRoomMetadataGroupIconResponse(GlowResponse response, GlowPathUtils.GlowPath glowPath) throws IllegalArgumentException, JSONException {
        super(response);
        mRoomId = glowPath.mFields.get(0);
        JSONObject json = new JSONObject(response.getResponse().getData());
        Log.d(LOG_TAG, "ROOM_METADATA_ICON "+mRoomId+" json:"+json.toString());
        mUrl = json.optString(KEY_ICON_URL, null);
    }

    @Override
    public boolean process(UCContext ucContext, Context context) {
        if (mUrl != null) {
            ucContext.getGlowMessageStore().storeRoomIcon(mRoomId, mUrl);
            ucContext.getGlowMessageStore().refreshChatSummaryFor(mRoomId);
            return true;
        } else {
            return false;
        }
    }
}
