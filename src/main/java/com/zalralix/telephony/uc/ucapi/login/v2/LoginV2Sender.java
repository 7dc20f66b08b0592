/*
 * Builds and posts one login2 request, then hands the reply back as a LoginV2Response. sendLogin
 * turns each non-null argument into a form pair, adds apiUser and deviceId, logs a summary and
 * calls asyncSend. asyncSend stores the listener and starts a POST to the UC API endpoint plus
 * "/login2". The request calls back into this object's onResponse or onException, and both forward
 * to that single stored listener.
 */
package com.zalralix.telephony.uc.ucapi.login.v2;

import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.ucapi.BasicUCApiRequest;
import com.zalralix.telephony.uc.ucapi.UCApiException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginV2Sender implements BasicUCApiRequest.BasicUCApiRequestListener {
    public static final String LOG_TAG = "LoginV2Sender";

    private static final String KEY_PHONE_NUMBER = "phoneNumber";
    private static final String KEY_COUNTRY_CODE = "countryCode";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_FORCE = "force";
    private static final String KEY_EMAIL_TOKEN = "emailToken";
    private static final String KEY_MSISDN_TOKEN = "msisdnToken";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_LOGIN_SECRET = "clientLoginSecret";
    private static final String KEY_ROUTE_MSISDN = "requestRouteMsisdn";
    private static final String KEY_NO_TOKEN_SEND = "suppressTokenSending";
    private static final String KEY_FB_TOKEN = "fbToken";

    private static final String KEY_API_USER = "apiUser";
    private static final String KEY_DEVICE = "deviceId";

    public interface LoginV2Listener {
        public void onResponse(LoginV2Response response);

        public void onException(UCApiException exception);
    }

    /**
     * Both callbacks share this field, and every asyncSend replaces it, so a second sendLogin on
     * the same instance before the first reply arrives routes the first reply to the second
     * listener.
     */
    private LoginV2Listener mListener;

    /**
     * Sent as deviceId with every request.
     */
    private String mDeviceId;

    public LoginV2Sender(String deviceId) {
        mDeviceId = deviceId;
    }

    /**
     * Null arguments are left out of the request rather than sent empty; the parameter names on
     * the wire come from the KEY_ constants, not from the argument names.
     */
    public void sendLogin(String phoneNumber, String countryCode, String email, boolean force,
 String emailToken,
            String msisdnToken, String accessToken, String loginSecret, String[] noTokens,
            String routeMsisdn, String fbToken, LoginV2Listener listener) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (phoneNumber != null) {
            BasicNameValuePair pair = new BasicNameValuePair(KEY_PHONE_NUMBER, phoneNumber);
            pairs.add(pair);
        }
        if (countryCode != null) {
            BasicNameValuePair pair = new BasicNameValuePair(KEY_COUNTRY_CODE, countryCode);
            pairs.add(pair);
        }
        if (email != null) {
            BasicNameValuePair pair = new BasicNameValuePair(KEY_EMAIL, email);
            pairs.add(pair);
        }
        // force only ever adds force=true; false sends no pair, so the request looks the same as
        // one that leaves force out.
        if (force) {
            BasicNameValuePair pair = new BasicNameValuePair(KEY_FORCE, "true");
            pairs.add(pair);
        }
        if (emailToken != null) {
            BasicNameValuePair pair = new BasicNameValuePair(KEY_EMAIL_TOKEN, emailToken);
            pairs.add(pair);
        }
        if (msisdnToken != null) {
            BasicNameValuePair pair = new BasicNameValuePair(KEY_MSISDN_TOKEN, msisdnToken);
            pairs.add(pair);
        }
        if (accessToken != null) {
            BasicNameValuePair pair = new BasicNameValuePair(KEY_ACCESS_TOKEN, accessToken);
            pairs.add(pair);
        }
        if (loginSecret != null) {
            BasicNameValuePair pair = new BasicNameValuePair(KEY_LOGIN_SECRET, loginSecret);
            pairs.add(pair);
        }
        if (routeMsisdn != null) {
            BasicNameValuePair pair = new BasicNameValuePair(KEY_ROUTE_MSISDN, routeMsisdn);
            pairs.add(pair);
        }
        if (fbToken != null) {
            BasicNameValuePair pair = new BasicNameValuePair(KEY_FB_TOKEN, fbToken);
            pairs.add(pair);
        }
        // Stays empty for a null or zero-length noTokens; then no suppressTokenSending pair is
        // sent and the log shows nothing after its label.
        String unwantedTokens = "";
        if (noTokens != null && noTokens.length > 0) {
            StringBuffer buf = new StringBuffer();
            // Joins the entries with commas in array order, so {"email","msisdn"} gives
            // "email,msisdn"; entries are not checked, and a null entry appends "null".
            for (String noToken : noTokens) {
                if (buf.length() > 0) {
                    buf.append(",");
                }
                buf.append(noToken);
            }
            BasicNameValuePair pair = new BasicNameValuePair(KEY_NO_TOKEN_SEND, buf.toString());
            pairs.add(pair);
            unwantedTokens = buf.toString();
        }

        // These two pairs are added unconditionally, after all the optional ones.
        pairs.add(new BasicNameValuePair(KEY_API_USER, LoginManager.getInstance().getApiUser()));
        pairs.add(new BasicNameValuePair(KEY_DEVICE, mDeviceId));

        // Secrets and verification codes are only logged as present or absent
        Log.d(LOG_TAG, "sendLogin ph:" + phoneNumber + " cc:" + countryCode + " em:" + email

                + " force:" + force + " emcode:" + (emailToken != null) + " mscode:" + (msisdnToken != null) +

                " secret:" + (loginSecret != null) + " route:" + routeMsisdn
                + " fbtoken:" + (fbToken != null) + " suppressTokens: "
                + unwantedTokens);

        asyncSend(pairs, listener);
    }

    private void asyncSend(List<NameValuePair> pairs, LoginV2Listener listener) {
        mListener = listener;
        // The URL is built at send time from LoginManager's current endpoint, so a changed
        // endpoint applies from the next request on.
        BasicUCApiRequest request = new BasicUCApiRequest(LoginManager
                .getInstance().getUcapiEndpoint()
                + "/login2", BasicUCApiRequest.UCApiRequestType.POST, this);
        request.setPairs(pairs);
        request.runAsync("LoginV2");
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // Parsing happens here, so a reply that is valid JSON but, for example, has a
            // non-array "sent" is reported through onException with code -2 instead of onResponse.
            mListener.onResponse(new LoginV2Response(response));
        } catch (JSONException e) {
            mListener.onException(new UCApiException(-2,
                    "Cannot parse server response. " + e));
        }
    }

    @Override
    public void onException(UCApiException exception) {
        // Errors from the request pass through unchanged.
        mListener.onException(exception);
    }
}
