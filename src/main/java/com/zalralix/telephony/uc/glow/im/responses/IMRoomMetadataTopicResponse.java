/*
 * Stores a room's new topic, taken verbatim from the response data without JSON parsing, against
 * the room id in path field 0. Afterwards it refreshes that room's chat summary, and process
 * returns true in every case.
 */
package com.zalralix.telephony.uc.glow.im.responses;

import android.content.Context;

import com.zalralix.telephony.uc.core.UCContext;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.logging.Log;

import org.json.JSONException;

public class IMRoomMetadataTopicResponse extends IMResponse {
    private static final String LOG_TAG = "IMRoomMetadataTopicResponse";

    private String mRoomId;
    private String mNewTopicName;

    public IMRoomMetadataTopicResponse(GlowResponse response, GlowPathUtils.GlowPath glowPath) throws IllegalArgumentException, JSONException {
        super(response);
        mRoomId = glowPath.mFields.get(0);
        // The raw data string is kept as is, including a null value, and passed on to
        // storeRoomTopic.
        mNewTopicName = response.getResponse().getData();
    }

    @Override
    public boolean process(UCContext ucContext, Context context) {
        Log.d(LOG_TAG, "ROOM_METADATA_TOPIC "+mRoomId+" topic:"+mNewTopicName);
        ucContext.getGlowMessageStore().storeRoomTopic(mRoomId, mNewTopicName, true);
        ucContext.getGlowMessageStore().refreshChatSummaryFor(mRoomId);

        return true;
    }
}
