/*
 * Builds Platform values whose API user, name and default flag come from the caller, while the two
 * endpoints are fixed strings and the push URL is always null.
 */
package com.zalralix.telephony.uc.branding;

public class PlatformBuilder {
    /**
     * Each call returns a new anonymous Platform that captures its three arguments, so platforms
     * built here differ only in those values.
     */
    public static Platform createEdcPlatform(final String apiUser, final String platformName, final boolean isDefault) {
        return new Platform() {
            @Override
            public String getApiUser() {
                return apiUser;
            }

            @Override
            public String getPlatformName() {
                return platformName;
            }

            @Override
            public String getUcapiEndpoint() {
                return "https://ucapi.platform.example";
            }

            @Override
            public String getGlowEndpoint() {
                return "http://ucglow.platform.example";
            }

            @Override
            public String getPushApiUrl() {
                return null;
            }

            @Override
            public boolean isDefault() {
                return isDefault;
            }
        };
    }
}
