/*
 * Supplies one platform, at index 0 and marked default. Its endpoint strings are all built from
 * the uc.server property each time getPlatforms runs, so a changed property only affects platforms
 * built afterwards. init does nothing, and the constructor only switches on the two feature flags.
 */
package com.zalralix.telephony.ucclient;

import android.content.Context;
import android.util.SparseArray;

import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.branding.Platform;

/**
 * The branding Branding.loadBranding finds by package name: one default platform whose servers
 * are on this machine. The system property "uc.server" ("host:port", default "localhost:8081")
 * names the UC API server; the Glow server is reached on the same port under the name 127.0.0.1,
 * which GlowPathUtils tells apart from the UC API host.
 */
public class BrandingInfo extends Branding {
    public static final String SERVER_PROPERTY = "uc.server";

    public BrandingInfo(Context context) {
        // Callback calls and calls out to phone numbers are offered (the /conf and /parsePhoneNumber jobs).
        ENABLE_CALLBACK = true;
        ENABLE_VOIPOUT = true;
    }

    @Override
    public SparseArray<Platform> getPlatforms(Context context) {
        final String server = System.getProperty(SERVER_PROPERTY, "localhost:8081");
        final String port = server.substring(server.lastIndexOf(':'));
        SparseArray<Platform> platforms = new SparseArray<Platform>();
        platforms.put(0, new Platform() {
            @Override
            public String getUcapiEndpoint() {
                // Host and port are used exactly as given in the property, with plain http.
                return "http://" + server;
            }

            @Override
            public String getGlowEndpoint() {
                return "http://127.0.0.1" + port;
            }

            @Override
            public String getPlatformName() {
                return "Local";
            }

            @Override
            public String getApiUser() {
                return "uc-local";
            }

            @Override
            public String getPushApiUrl() {
                // Push registration goes to the same server as the UC API, under a fixed path.
                return "http://" + server + "/sdk/user/setpush";
            }

            @Override
            public boolean isDefault() {
                return true;
            }
        });
        return platforms;
    }

    @Override
    public void init(Context context) {
    }
}
