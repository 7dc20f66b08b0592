package com.zalralix.telephony.uc.glow.im.responses;

import android.content.Context;

import com.zalralix.telephony.uc.core.UCContext;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;

import java.util.Date;

import org.json.JSONException;

/**
 * Stores typing notifications for a room. The constructor reads the first two path fields, so a
 * path with fewer than two fields fails with an index error.
 */
public class IMTypingNotificationResponse extends IMResponse {

    private String mRoomId;
    private String mPersonTyping;
    private String mUserId;
    private String mUserMsisdn;

    /**
     * Creates typing notification response
     * @param response the glow response
     * @param gPath path whose first field is the room id and second the person typing
     * @param userId
     * @param userMsisdn
     * @throws IllegalArgumentException
     * @throws JSONException
     */
    public IMTypingNotificationResponse(final GlowResponse response,
            final GlowPathUtils.GlowPath gPath,
            final String userId,
            final String userMsisdn)
            throws IllegalArgumentException, JSONException {
        super(response);
        
        mUserId = userId;
        mUserMsisdn = userMsisdn;

        mRoomId = 	gPath.mFields.get(0);
        mPersonTyping = gPath.mFields.get(1);

    }

    /**
     * The timestamp is the only thing that tells a finished-typing notification apart from an
     * active one.
     */
    @Override
    public boolean process(final UCContext context, final Context androidContext) {

        long timestamp;

        // An empty payload stores a zero timestamp, anything else stores the current time.
        if (getResponse().getResponse().getData().equals("{}")){
            timestamp = 0;
        } else {
            timestamp = new Date().getTime();
        }
        
        context.getGlowMessageStore().storeTypingNotification(mRoomId, mPersonTyping, mUserId, mUserMsisdn, timestamp);

        // Always reports the response as handled, whatever the store did.
        return true;
    }
}
