/*
 * Builds ServerTimeSyncer and GlowReceiver objects by passing its arguments straight to their
 * constructors, and keeps no state of its own.
 */
package com.zalralix.telephony.uc.glow.im;

import android.content.Context;

import com.dorranor.glowclient.GlowServer;

public class GlowFactory {

    public GlowFactory() {

    }

    public ServerTimeSyncer newServerTimeSyncer(Context context) {
        return new ServerTimeSyncer(context);
    }

    /**
     * Each call returns a new GlowReceiver, with the arguments passed through unchanged.
     */
    public GlowReceiver newGlowReceiver(GlowServer server, Context context,
            String userId, String token, String msisdn) {
        return new GlowReceiver(server, context, userId, token, msisdn);
    }
}
