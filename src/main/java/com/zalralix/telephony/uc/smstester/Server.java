/*
 * Registers this device with the SMS tester endpoint of the UC API. register reads the push
 * registration id stored by Settings and adds the token and number held by LoginManager and a
 * device id. It then posts them asynchronously. The id must already have been stored with
 * Settings.setGcmRegistrationId, or nothing is sent. The outcome is only logged and the caller
 * gets no result.
 */
package com.zalralix.telephony.uc.smstester;

import android.content.Context;

import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.ucapi.BasicUCApiRequest;
import com.zalralix.telephony.uc.ucapi.UCApiException;
import com.zalralix.telephony.uc.util.StringUtilities;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The SMS tester server: this device registers its push id there so that the tester can send it
 * test requests.
 */
public class Server {

    private static final String LOG_TAG = "SmsTesterServer";
    /**
     * Appended to the UC API endpoint taken from LoginManager.
     */
    private static final String PATH_REGISTER = "/smstester/register";

    /**
     * Sends the stored push id, with the user's number and device id, to the SMS tester endpoint
     * of the UC API, in the background.
     */
    public void register(Context context) {
        // Read fresh on each call, so a newly stored id is used the next time register runs.
        String registrationId = new Settings(context).getGcmRegistrationId();
        if (registrationId == null) {
            Log.w(LOG_TAG, "Cannot register with the SMS tester: no push registration id.");
            return;
        }
        LoginManager loginManager = LoginManager.getInstance();
        String url = loginManager.getUcapiEndpoint() + PATH_REGISTER;
        // Both listener methods only log, so a failed registration is not retried here.
        BasicUCApiRequest request = new BasicUCApiRequest(url, BasicUCApiRequest.UCApiRequestType.POST,
                new BasicUCApiRequest.BasicUCApiRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(LOG_TAG, "Registered with the SMS tester: " + response);
                    }

                    @Override
                    public void onException(UCApiException exception) {
                        Log.e(LOG_TAG, "Failed to register with the SMS tester: " + exception);
                    }
                });
        // Form fields, named as the endpoint receives them; the push id goes last, under gcm_id.
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("access_token", loginManager.getUcapiToken()));
        postData.add(new BasicNameValuePair("msisdn", loginManager.getMsisdn(context)));
        postData.add(new BasicNameValuePair("deviceid", StringUtilities.getDeviceUniqueIdentifier(context)));
        postData.add(new BasicNameValuePair("gcm_id", registrationId));
        request.setPairs(postData);
        // Returns at once; the listener runs when the request finishes.
        request.runAsync();
    }
}
