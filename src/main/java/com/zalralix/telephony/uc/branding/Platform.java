package com.zalralix.telephony.uc.branding;

/**
 * One server platform; Branding.PLATFORMS holds the set returned by getPlatforms.
 */
public interface Platform {
    public String getUcapiEndpoint();
    public String getGlowEndpoint();
    public String getPlatformName();
    public String getApiUser();
    public String getPushApiUrl();

    /**
     * Has this been set up as the default platform.
     *
     * @return  True This is the default platform.
     */
    public boolean isDefault();
}
