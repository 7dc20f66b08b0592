package com.zalralix.telephony.uc.glow.im.responses;

import android.content.Context;

import com.zalralix.telephony.uc.core.UCContext;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.logging.Log;

/**
 * Processes notifications about new earliest message versions for a room.
 *
 * This response is for paging support and simply stores the new earliest version to the database.
 */
public class IMRoomPaginationVersion extends IMResponse {
    private static final String LOG_TAG = "IMRoomPaginationVersion";

    private String mRoomId;

    /**
     * Create a new IMRoomPaginationVersion response
     *
     * @param response the glow response from which to build this response.
     * @param glowPath a pre-parsed glow path. @see GlowPathUtils.analyseGlowPath
     * @throws IllegalArgumentException if the response is not an internal one.
     */
    public IMRoomPaginationVersion(GlowResponse response, GlowPathUtils.GlowPath glowPath) {
        super(response);
        // Only internal responses, which carry no request, are accepted. Any response with a
        // request attached throws IllegalArgumentException.
        if (getResponse().getRequest() != null) {
            throw new IllegalArgumentException("Not an internal response");
        }
        // Path field 0 is the room id.
        mRoomId = glowPath.mFields.get(0);
    }

    @Override
    public boolean process(UCContext ucContext, Context context) {
        // PERSIST the new earliest version to the database.
        Log.d(LOG_TAG, "Room " + mRoomId + " has a new earliest version: " + getResponse().getResponse().getVersion());
        // The response's version becomes the room's earliest message version, which paging back
        // through older messages relies on.
        ucContext.getGlowMessageStore().setEarliestMessageVersion(mRoomId, getResponse().getResponse().getVersion());
        return false;
    }
}
