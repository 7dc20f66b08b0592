/*
 * Applies the signed-in user's own presence setting to local preferences. process first requires
 * path field 0 to match the SIP user name. It then reads the payload's enabled flag and stores its
 * inverse under the last-seen preference key. Each early exit returns true without changing
 * preferences.
 */
package com.zalralix.telephony.uc.glow.im.responses;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCContext;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IMPresenceSettingsResponse extends IMResponse {

    private static final String LOG_TAG = "IMPresenceSettingsResponse";
    private GlowPathUtils.GlowPath gPath;

    public IMPresenceSettingsResponse(GlowResponse response, GlowPathUtils.GlowPath gPath)
            throws IllegalArgumentException, JSONException {
        super(response);
        this.gPath = gPath;
    }

    @Override
    public boolean process(UCContext ucContext, Context appContext) {
        String ucid = gPath.mFields.get(0);
        if (ucid == null || !ucid.equals(LoginManager.getInstance().getSipUsername())) {
            Log.w(LOG_TAG, "Got a presence settings object not for us: " + ucid);
            return true;
        }

        String data = getResponse().getResponse().getData();
        String contentType = getResponse().getResponse().getContentType();
        boolean active = true;
        // A missing payload or the text null counts as enabled. So does a JSON object without an
        // enabled key, through the default given to optBoolean.
        if (data != null && !JSONObject.NULL.equals(data) && !"null".equals(data)) {
            // there *may* be some data actually..
            if (contentType != null && !"application/json".equals(getResponse().getResponse().getContentType())) {
                Log.w(LOG_TAG, "Got a non json presence settings object");
                return true;
            }
            try {
                JSONObject json = new JSONObject(data);
                active = json.optBoolean("enabled", true);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Failed to parse presence settings object", e);
                return true;
            }
        } // else enabled

        Log.d(LOG_TAG, "User's presence settings changed to 'enabled':" + active);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // commit writes synchronously. With enabled true the stored value is false, and with
        // enabled false it is true.
        prefs.edit().putBoolean(appContext.getString(R.string.settings_key_chat_time_last_seen), !active).commit();
        return true;
    }

}
