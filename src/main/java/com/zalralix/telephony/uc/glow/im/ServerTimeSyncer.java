package com.zalralix.telephony.uc.glow.im;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorranor.glowclient.response.Response;

import java.util.Date;

/**
 * Class for calculating the difference between server time and
 * local device time.  The SharedPreferences private data file
 * glow_preferences contains the stored offset in local time
 * as a long integer with the key KEY_SERVER_OFFSET_MS in
 * milliseconds. The offset is calculated like this:
 *
 * offset = localTime - (serverTime + serverTimeDelta)
 */
public class ServerTimeSyncer {
    private boolean mSynced = false;
    private Context mContext;
    public static final String KEY_SERVER_OFFSET_MS = "server_offset_ms";

    public ServerTimeSyncer(Context context) {
        mContext = context;
    }

    public boolean isSynced() {
        return mSynced;
    }

    public void setSynced(boolean synced) {
        mSynced = synced;
    }

    public void sync(Response response) {
        // Only the first response carrying both timestamps is stored. Later ones are ignored until
        // setSynced(false).
        if (!mSynced) {
            // Only sync from responses that carry the server timestamps
            if (response != null && response.getTimestamp() != null
                    && response.getDeltaTimestamp() != null) {

                long serverTime = response.getTimestamp()
                        + response.getDeltaTimestamp();
                long localTime = new Date().getTime();
                // For example, a timestamp of 1000 plus a delta of 50 gives 1050. With a local
                // time of 1300 the offset is 250 ms, and a positive value means the device clock
                // is ahead.
                long offsetInMs = localTime - serverTime;

                SharedPreferences preferences = mContext.getSharedPreferences("glow_preferences",
                        Context.MODE_PRIVATE);

                // commit() writes synchronously, before mSynced is set.
                preferences.edit().putLong(KEY_SERVER_OFFSET_MS, offsetInMs).commit();

                mSynced = true;
            }
        }
    }
}
