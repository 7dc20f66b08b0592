package com.zalralix.telephony.uc.glow.im;

import android.net.Uri;
import android.os.Build;

import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.NetworkUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class encapsulates all the credentials that are required for a glow
 * session, namely the endpoint url of the glow client and the access token. The
 * access token shouldn't be sent in plain text over the wire. Therefore, we
 * either send it as a header over https or, if the device doesn't support https,
 * we sign the url with an HMAC and use plain http.
 */
public class GlowCredentials {

    private static final String LOG_TAG = "GlowCredentials";

    public enum HttpAccessMethod {
        PUT, POST, GET, DELETE, HEAD
    }

    private enum AuthType {
        HEADERS_AND_HTTPS, HMAC_AND_HTTP
    }

    private Uri mUrl;
    private HttpAccessMethod mMethod;
    private String mAccessToken;
    private String mDeviceId;
    private String mUserId;
    private AuthType mAuthType;
    private boolean mIsHttpsUri = false;  // whether we were given an https uri

    private boolean mDeviceSupportsHttps = false;
    // Map of HTTP headers for this request that contain the access token
    private Map<String, String> mHeaders = new HashMap<String, String>();

    public GlowCredentials(Uri glowUrl, String accessToken, String deviceId,
            String userId, HttpAccessMethod method) {

        mUrl = glowUrl;
        mAccessToken = accessToken;
        mDeviceId = deviceId;
        mUserId = userId;
        mMethod = method;
        init();
    }

    public GlowCredentials(String glowUrl, String accessToken, String deviceId,
            String userId, HttpAccessMethod method) {

        mUrl = Uri.parse(glowUrl);
        mAccessToken = accessToken;
        mDeviceId = deviceId;
        mUserId = userId;
        mMethod = method;
        init();
    }

    private void init() {

        // Rejecting a non-glow URL first means no scheme rewrite, header or signature is ever
        // built for it; both constructors end up here.
        if (!GlowPathUtils.isGlowUrl(mUrl)) {
            throw new IllegalArgumentException("Not a glow url: " + mUrl);
        }
        // as a first order of business, check to see if we've been handed an https uri
        mIsHttpsUri = "https".equals(mUrl.getScheme());
        // From API level 14 the https path is taken; below it the token must travel as an HMAC
        // signature over plain http.
        if (Build.VERSION.SDK_INT >= 14) { // ICE_CREAM_SANDWICH
            mDeviceSupportsHttps = true;
        }
        // The scheme is forced to match the chosen auth type, so https is never paired with HMAC
        // and http never carries the token header.
        if (mDeviceSupportsHttps && !mIsHttpsUri) {
            Log.i(LOG_TAG, "Promoting http uri to https: " + mUrl);
            mUrl = Uri.parse(mUrl.toString().replace("http://", "https://"));
        }
        if (!mDeviceSupportsHttps && mIsHttpsUri) {
            Log.i(LOG_TAG, "Demoting to http uri: " + mUrl);
            mUrl = Uri.parse(mUrl.toString().replace("https://", "http://"));
        }
        // Exactly one mode applies: headers stay empty under HMAC, and the URL is left unsigned
        // under https.
        mAuthType = (mDeviceSupportsHttps) ? AuthType.HEADERS_AND_HTTPS : AuthType.HMAC_AND_HTTP;
        switch (mAuthType) {
            case HEADERS_AND_HTTPS: {
                // add the access token as a header
                NameValuePair nv = GlowPathUtils.getAccessTokenAsHeader(mAccessToken);
                mHeaders.put(nv.getName(), nv.getValue());
                break;
            }
            // Signing runs after the scheme rewrite, so the signature covers the exact URL that is
            // sent.
            case HMAC_AND_HTTP: {
                // replace the url with its HMAC-signed form
                String signedUrl = NetworkUtilities.hmac(mUrl, mMethod,
                        mAccessToken, mDeviceId, mUserId);
                mUrl = Uri.parse(signedUrl);
                break;
            }
        }
        Log.i(LOG_TAG, "Auth type: " + mAuthType + " Url:" + mUrl);
    }

    /**
     * Use this to access method headers.
     */
    public Map<String, String> getHeaders() {
        // This is the live map, not a copy; changes by callers alter this request's headers.
        return mHeaders;
    }

    /**
     * Use this to access headers as name value pairs.
     */
    public List<NameValuePair> getHeadersAsPairs() {
        // Order follows HashMap iteration and is not fixed; the list is empty in HMAC mode.
        List<NameValuePair> l = new ArrayList<NameValuePair>();
        for (String key : mHeaders.keySet()) {
            l.add(new BasicNameValuePair(key, mHeaders.get(key)));
        }
        return l;
    }

    public Uri getUri() {
        return mUrl;
    }

    public String getUriStr() {
        return mUrl.toString();
    }

}
