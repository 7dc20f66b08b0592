/*
 * Records a contact's online state in the UC store, keyed by the id in path field 0.
 */
package com.zalralix.telephony.uc.glow.im.responses;

import android.content.Context;

import com.zalralix.telephony.uc.core.UCContext;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;

import org.json.JSONException;

public class IMPresenceResponse extends IMResponse {

    private String mPresenceUcid;

    public IMPresenceResponse(GlowResponse response, GlowPathUtils.GlowPath gPath)
            throws IllegalArgumentException, JSONException {
        super(response);
        mPresenceUcid = gPath.mFields.get(0);
    }

    @Override
    public boolean process(UCContext ucContext, Context appContext) {
        String data = getResponse().getResponse().getData();
        boolean online;
        long when;
        // Only the exact strings ONLINE and OFFLINE are recognised, and only they keep the
        // response timestamp. For example, the data "online" in lower case falls to the last
        // branch and is stored as offline with time 0.
        if ("ONLINE".equals(data)) {
            online = true;
            when = getResponse().getResponse().getTimestamp();
        } else if ("OFFLINE".equals(data)) {
            online = false;
            when = getResponse().getResponse().getTimestamp();
        } else {
            // We have either no data or data of an unknown type, so assume offline
            // and a last presence of unknown (0)
            online = false;
            when = 0;
        }
        ucContext.getUCStore().setPresenceForUser(mPresenceUcid, online, when);
        return true;
    }

}
