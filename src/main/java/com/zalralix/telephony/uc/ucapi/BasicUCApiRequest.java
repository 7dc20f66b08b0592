/*
 * Sends one HTTP request to the UC API and turns its reply into either a JSON object or a
 * UCApiException, delivered to a single listener. A caller builds the request with a URL, a method
 * and a listener. It may then set query or form pairs or a PUT body, and finally calls run
 * directly or runAsync. With runAsync the listener is called on the new thread. run picks the
 * NetworkUtilities call by method, then checks in order for a missing response, a non-2xx status,
 * a missing body, unreadable JSON and an error object in the JSON. It reports the first that
 * applies through onException and otherwise passes the parsed object to onResponse.
 */
package com.zalralix.telephony.uc.ucapi;

import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.NetworkUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * From the raw API spec, most of the requests are made by populating a simple
 * set of parameters and then making a call to a URL with those parameters.
 * `BasicUCApiRequests` are typically instantiated with a request type, URL,
 * and callback.
 */
public class BasicUCApiRequest implements Runnable {
    
    public static final String LOG_TAG = "BasicUCApiRequest";
    /**
     * Keys read from the error object of a failed reply, shaped like
     * {"error":{"code":...,"message":...}}.
     */
    public static final String KEY_ERROR = "error";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_CODE = "code";
    private BasicUCApiRequestListener mBasicUCApiRequestListener;
    private String mUrl;
    /**
     * GET and DELETE send these as a query string and POST sends them as the body; PUT ignores
     * them.
     */
    private List<NameValuePair> mPairs;
    /**
     * Only PUT sends this; the other methods ignore it.
     */
    private String mData;
    private UCApiRequestType mType;

    /**
     * Represents the types of request this superclass can make.
     */
    public static enum UCApiRequestType {
        POST, PUT, GET, DELETE
    };

    /**
     * Provides template for synchronous or asynchronous receiving of server
     * reponses.
     */
    public static interface BasicUCApiRequestListener {

        void onResponse(JSONObject response);

        void onException(UCApiException exception);
    }

    public BasicUCApiRequest(String url, UCApiRequestType type,
            BasicUCApiRequestListener ucapiLister) {
        mType = type;
        mUrl = url;
        mBasicUCApiRequestListener = ucapiLister;
    }

    /**
     * The list is stored by reference and read only when run starts, so it must be set before run
     * or runAsync is called.
     */
    public void setPairs(List<NameValuePair> pairs) {
        mPairs = pairs;
    }

    public void setData(String data) {
        mData = data;
    }

    /**
     * Each call starts a fresh thread running run, so calling it twice sends the request twice.
     */
    public void runAsync() {
        new Thread(this).start();
    }

    public void runAsync(String threadname) {
        new Thread(this, threadname).start();
    }

    @Override
    public void run() {
        HttpResponse response = null;
        switch (mType) {
        case GET:
            // The query is added only when pairs exist: a=1 gives mUrl + "?" + the form from
            // encodeUrl, while null or empty pairs leave the URL unchanged.
            response = NetworkUtilities.get(mUrl
                    + ((mPairs != null && mPairs.size() > 0) ? ("?" + NetworkUtilities
                            .encodeUrl(mPairs)) : ""));
            break;
        case POST:
            response = NetworkUtilities.post(mUrl, mPairs);
            break;
        case PUT:
            response = NetworkUtilities.put(mUrl, mData);
            break;
        case DELETE:
            response = NetworkUtilities.delete(mUrl
                    + ((mPairs != null && mPairs.size() > 0) ? ("?" + NetworkUtilities
                            .encodeUrl(mPairs)) : ""));
            break;
        }
        // A null response is reported with the local network-error code, not an HTTP status.
        if (response == null) {
            mBasicUCApiRequestListener
                    .onException(new UCApiException(
                            UCApiException.CODE_NETWORK_ERROR,
                            "No response from the server."));
            return;
        }
        int httpCode = response.getStatusLine().getStatusCode();
        // Any status outside 200-299, such as 404, becomes an exception whose code is that HTTP
        // status, so callers see HTTP codes and the negative local codes in the same field.
        if (httpCode < 200 || httpCode >= 300) {
            mBasicUCApiRequestListener.onException(new UCApiException(httpCode,
                    "Server error"));
            return;
        }
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            mBasicUCApiRequestListener.onException(new UCApiException(
                    UCApiException.CODE_NETWORK_ERROR,
                    "No response content from the server."));
            return;
        }
        // The body is read as UTF-8 in 1024-char chunks. If reading fails, the error is only
        // logged and whatever was read so far, possibly nothing, still goes to JSON parsing. Empty
        // text raises JSONException there and is reported as an invalid response.
        StringBuilder out = new StringBuilder();
        Reader in = null;
        try {
            InputStream instream = entity.getContent();
            in = new InputStreamReader(instream, "UTF-8");
            char buffer[] = new char[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.append(buffer, 0, len);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "" + ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        try {
            JSONObject jsonObject = new JSONObject(out.toString());
            try {
                // Replies carrying an access_token are kept out of the debug log. OutOfMemoryError
                // is caught so that building the log string for a very large reply does not
                // prevent the listener call.
                if (!jsonObject.has("access_token"))
                    Log.d(LOG_TAG, jsonObject.toString());
            } catch (OutOfMemoryError e) {
                Log.w(LOG_TAG, "Failed to log json response for " + mUrl
                        + " : " + e);
            }
            if (jsonObject.has(KEY_ERROR)) {
                // A reply holding both error and invalid_fields goes to onResponse, so the
                // listener must inspect the field errors itself.
                if (jsonObject.has("invalid_fields")) {
                    mBasicUCApiRequestListener.onResponse(jsonObject);
                    return;
                }
                // The code falls back to the parse-error code and the message to generic text when
                // they are missing. If error is not an object, getJSONObject throws and the reply
                // is reported as invalid instead. The true flag marks the exception as built from
                // the reply body.
                JSONObject jsonError = jsonObject.getJSONObject(KEY_ERROR);
                int code = UCApiException.CODE_JSON_PARSE_ERROR;
                if (jsonError.has(KEY_CODE)) {
                    code = jsonError.getInt(KEY_CODE);
                }
                String message = "An unexpected error occurred.";
                if (jsonError.has(KEY_MESSAGE)) {
                    message = jsonError.getString(KEY_MESSAGE);
                }
                mBasicUCApiRequestListener.onException(new UCApiException(code,
                        message, true));
                return;
            }
            mBasicUCApiRequestListener.onResponse(jsonObject);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot convert response to JSON: " + e);
            mBasicUCApiRequestListener.onException(new UCApiException(
                    UCApiException.CODE_JSON_PARSE_ERROR,
                    "The server returned an invalid response."));
            return;
        }
    }

}
