package com.zalralix.telephony.uc.network;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalralix.telephony.uc.core.Debug;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.EasyTrackerUtils;
import com.zalralix.telephony.uc.util.NetworkUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

// Service which sends HTTP PUT, POST and GET requests described by intents.
// Unless sent as one shot, requests are stored in the database and kept
// there until they succeed or fail with a response code outside 2xx.
// The outcome of a request is sent as a local broadcast.
public class HttpUploadService extends IntentService {

    public static final String LOG_TAG = "HttpUploadService";

    // Action which instructs the service to look for requests in the database
    // and attempt to send any which it finds.
    public static final String ACTION_CHECK_REQUESTS = 
            "com.zalralix.telephony.uc.core.HttpUploadService.ACTION_CHECK_REQUESTS";

    // Default action of the local broadcast sent with the result of a request.
    public static final String BROADCAST_ACTION_UPLOAD = 
            "com.zalralix.telephony.uc.core.HttpUploadService.BROADCAST_ACTION_UPLOAD";

    // Boolean extra of the result broadcast: was the request successful?
    // Success means a 2xx response with a body, and no UCAPI error
    // if CONFIG_PARSE_UCAPI_TYPE_ERRORS is set.
    public static final String BROADCAST_EXTRA_OUTCOME_SUCCESS = 
            "com.zalralix.telephony.uc.core.HttpUploadService.BROADCAST_EXTRA_OUTCOME_SUCCESS";

    // String extra of the result broadcast: the server's response body,
    // or null if none was read.
    public static final String BROADCAST_EXTRA_DATA = 
            "com.zalralix.telephony.uc.core.HttpUploadService.BROADCAST_EXTRA_DATA";

    // Int extra of the result broadcast: the response code of the
    // http request, or the UCAPI error code. This is 0 if no response was obtained.
    public static final String BROADCAST_EXTRA_CODE = 
            "com.zalralix.telephony.uc.core.HttpUploadService.BROADCAST_EXTRA_CODE";

    // (Optional) String: action of the result broadcast. Defaults to BROADCAST_ACTION_UPLOAD.
    public static final String EXTRA_BROADCAST_ACTION = 
            "com.zalralix.telephony.uc.core.HttpUploadService.BROADCAST_ACTION";

    // String: the target URL to which the data should be sent.
    public static final String EXTRA_REMOTE_URL = 
            "com.zalralix.telephony.uc.core.HttpUploadService.REMOTE_URL";

    // String: lets the server know how to interpret its contents
    public static final String EXTRA_DATA_MIMETYPE = 
            "com.zalralix.telephony.uc.core.HttpUploadService.DATA_MIMETYPE";

    // String: the data to post to the url
    public static final String EXTRA_DATA_STRING = 
            "com.zalralix.telephony.uc.core.HttpUploadService.DATA_STRING";

    // Bundle: HTTP headers to add to the request.
    public static final String EXTRA_HTTP_HEADERS = 
            "com.zalralix.telephony.uc.core.HttpUploadService.HTTP_HEADERS";

    // int: the ordinal of the HttpMethod to use.
    public static final String EXTRA_HTTP_METHOD = 
            "com.zalralix.telephony.uc.core.HttpUploadService.HTTP_METHOD";

    // The following are optional flags to be set in EXTRA_CONFIG, a bitfield:

    // int (optional): other values which define the service's behaviour.
    // Can be a bitfield from the CONFIG_ flags.
    public static final String EXTRA_CONFIG = 
            "com.zalralix.telephony.uc.core.HttpUploadService.CONFIG";

    // Whether the response parsing should look for errors as documented by
    // our UCAPI. If a JSON error is discovered, the request is treated as
    // failed and BROADCAST_EXTRA_CODE is set to the error code from the
    // UCAPI error. BROADCAST_EXTRA_DATA will still contain the full JSON response.
    // Use this for UC endpoints and if you are sure no endpoint will 
    // return "error":"someJson" style responses which confuse this parser.
    public static final int CONFIG_PARSE_UCAPI_TYPE_ERRORS = 1;

    // Whether to send failure broadcasts. Will be sent in cases when a 
    // response wasn't obtained, or was obtained but determined to be a failure. 
    // Failure is determined by a non-2xx response code, or a 2xx response
    // without a body.
    // Note that if CONFIG_PARSE_UCAPI_TYPE_ERRORS is set, failure may also occur if 
    // the response contains JSON parseable as an error.
    public static final int CONFIG_BROADCAST_FAILURES = 2;

    // Do not remove the request from persistence if the request results in 
    // a failure. The request will remain in persistence and will be resent
    // until receiving a success, so only use this when you are confident
    // your endpoint will always eventually provide a successful response.
    public static final int CONFIG_DO_NOT_REMOVE_REQUEST_ON_FAILURE = 4;

    // (Optional) boolean: if true, the request is sent once without being
    // stored in the database first.
    public static final String EXTRA_FIRE_ONE_SHOT = 
            "com.zalralix.telephony.uc.core.HttpUploadService.FIRE_ONE_SHOT";

    // Internal use only: the row ID of the stored request.
    // API users should not use this extra directly.
    private static final String EXTRA_DATABASE_ID = 
            "com.zalralix.telephony.uc.core.HttpUploadService.DATABASE_ID";

    /**
     * The ordinal of these values is stored in the http_method column and in EXTRA_HTTP_METHOD.
     * Reordering or inserting values changes what stored requests mean, so only append new ones.
     */
    public enum HttpMethod {
        PUT,POST,GET
    }

    /**
     * IntentService uses this name for its worker thread and handles one intent at a time.
     */
    public HttpUploadService() {
        super(LOG_TAG);
    }

    // Any application which is primarily a client of this service may call this
    // static method to ensure all pending requests are sent.
    public static void checkForRequests(Context context) {
        // Safe to call repeatedly. Each call queues one more pass over the stored requests.
        Intent myIntent = new Intent(context, HttpUploadService.class);
        myIntent.setAction(ACTION_CHECK_REQUESTS);
        context.startService(myIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // If asked to queue up any pending requests, do so.
        if (ACTION_CHECK_REQUESTS.equals(intent.getAction())) {
            Log.i(LOG_TAG, "Received ACTION_CHECK_REQUESTS: checking database for upload requests...");
            // Requests kept after a failure are retried only when this action arrives again.
            // Nothing in this class schedules that.
            List<Intent> storedIntents = getRequestsAsIntents();

            // Make a note of the fact that the intents which we're about to 
            // process have been pulled from the database.
            for (Intent storedIntent : storedIntents) {
                // isFromDatabase keeps these from being stored a second time. Rows added while
                // this loop runs wait for the next check.
                processIntent(storedIntent, true);
            }
        } else {
            processIntent(intent, false);
        }
    }

    private void processIntent(Intent intent, boolean isFromDatabase) {
        // If we're running in silent mode, no requests should ever be sent.
        if (Debug.SILENT_MODE) {
            Log.d(LOG_TAG, "Silent mode on, skipping intent. " + intent);
            // Stored rows are deleted so they are not resent later. A new intent has no row ID
            // yet, so this only logs, and it is never stored.
            removeRequest(intent);
            return;
        }

        if (this.isValidIntent(intent)) {
            // One shot requests must not be stored in the database.
            // For other requests, if the intent is not from the database
            // we must store it and save the row ID to the intent
            if (!intent.getBooleanExtra(EXTRA_FIRE_ONE_SHOT, false) && 
                    !isFromDatabase) {
                // This is -1 if the insert failed. The request is still sent once, but
                // removeRequest can then only log, and it is never retried.
                int storedRequestId = storeRequest(intent);
                intent.putExtra(EXTRA_DATABASE_ID, storedRequestId);
            }

            // Send the request now
            sendRequest(intent);
        } else {
            // An invalid new intent is dropped without being stored or broadcast.
            Log.e(LOG_TAG, "Received invalid intent: " + intent);

            // If this request was from the database, it can never happen 
            // that it will be valid later. Remove it from the database 
            // before we forget about it.
            if (isFromDatabase) {
                // A stored row that fails validation would fail again on every check, so it is
                // deleted.
                removeRequest(intent);
            }
        }
    }

    private void sendRequest(Intent intent) {

        // Get all the parameters out of the persisted/incoming intent
        boolean parseUCAPIErrors = 
                (intent.getIntExtra(EXTRA_CONFIG, 0) & CONFIG_PARSE_UCAPI_TYPE_ERRORS) == 
                CONFIG_PARSE_UCAPI_TYPE_ERRORS;

        boolean broadcastFailures = 
                (intent.getIntExtra(EXTRA_CONFIG, 0) & CONFIG_BROADCAST_FAILURES) == CONFIG_BROADCAST_FAILURES;

        boolean doNotRemoveRequestOnFailure = 
                (intent.getIntExtra(EXTRA_CONFIG, 0) & CONFIG_DO_NOT_REMOVE_REQUEST_ON_FAILURE) == 
                CONFIG_DO_NOT_REMOVE_REQUEST_ON_FAILURE;

        String remoteURLStr = intent.getStringExtra(EXTRA_REMOTE_URL);
        String dataStr = intent.getStringExtra(EXTRA_DATA_STRING);
        String mimetypeStr = intent.getStringExtra(EXTRA_DATA_MIMETYPE);
        Bundle credentials = intent.getBundleExtra(EXTRA_HTTP_HEADERS);
        // No bounds check here: this relies on isValidIntent having kept the ordinal in range. The
        // default of -1 would throw ArrayIndexOutOfBoundsException.
        HttpMethod httpMethodType = HttpMethod.values()[intent.getIntExtra(EXTRA_HTTP_METHOD, -1)];

        Log.v(LOG_TAG, "sendRequest ucapi:" + parseUCAPIErrors + " bcastFail:" + broadcastFailures + " notRemoveFail:" + doNotRemoveRequestOnFailure + " headers:" + credentials);
        Log.v(LOG_TAG, "sendRequest data:" + dataStr + " mimetype:" + mimetypeStr + " method:" + httpMethodType);
        if (credentials != null) {
            Log.v(LOG_TAG, "sendRequest headers " + getBundleAsString(credentials));
        }

        // Attempt to send the request synchronously to whatever server details we have
        ResponseInfo result = getResponse(httpMethodType, remoteURLStr, dataStr, mimetypeStr, credentials);

        // If the request succeeded, then we might want to parse it for UCAPI errors.
        if (result.success && parseUCAPIErrors) {
            try {
                JSONObject responseJSON = new JSONObject(result.data);
                if (responseJSON.has("error")) {
                    // If "error" holds a string rather than an object, this throws and the catch
                    // below treats the response as a success.
                    JSONObject error = responseJSON.getJSONObject("error");

                    // -2 stands in when the error has no code. Being non-positive, it keeps the
                    // request stored for retry under the removal rule below. An error code of 400,
                    // say, gets the request removed.
                    int errorCode = -2;
                    if (error.has("code")) {
                        errorCode = error.getInt("code");
                    }

                    String errorMessages = "";
                    if (error.has("message")) {
                        errorMessages = error.getString("message");
                    }

                    Log.e(LOG_TAG, "Received UCAPI error: " + 
                            errorCode + " / " + errorMessages);

                    EasyTrackerUtils.sendEvent(
                            this.getApplicationContext(),
                            "UCAPI", 
                            "JSON Error code " + errorCode, 
                            LoginManager.getInstance().getSipUsername(), 
                            null);

                    // If a UCAPI error was parsed, we want to declare ourselves unsuccessful
                    result.code = errorCode;
                    result.success = false;
                }
            } catch (Exception e) {

                // If we were unable to parse the result as JSON, there was 
                // no error. Not all requests are expected to send JSON responses.
                Log.w(LOG_TAG, remoteURLStr + 
                        " encountered an exception when trying to parse " + 
                        "response for UCAPI style errors: " + e);
            }
        } 

        if (result.success) {

            // A successful request gets a broadcast and gets removed from the queue.
            // We never broadcast failure unless broadcasting failures is configured.
            sendBroadcast(intent, result);
            // A one-shot request has no row ID, so this only logs an error.
            removeRequest(intent);

        } else {
            Log.e(LOG_TAG, "Failed to get a response to request to " + remoteURLStr);
            if (broadcastFailures) {
                sendBroadcast(intent, result);
            }

            // Unless configured otherwise, remove the request if its code is
            // positive and outside 2xx. Requests with no response (code 0),
            // a 2xx code or a non-positive code are kept to be retried.
            if (!doNotRemoveRequestOnFailure && 
                    (result.code > 0 && result.code < 200  ||
                    result.code >= 300)) {
                Log.d(LOG_TAG, "Removing request because response was " + result.code);
                removeRequest(intent);
            }
        }
    }

    private ResponseInfo getResponse(HttpMethod httpMethodType, 
            String remoteURLStr, String dataStr, String mimetypeStr, Bundle credentials) {

        HttpResponse response = null;

        // This is null when there are no headers.
        ArrayList<NameValuePair> listHeaders = getHttpHeaders(credentials);

        switch (httpMethodType) {
            case POST:
                // The mimetype is not passed for POST.
                response = NetworkUtilities.post(
                        remoteURLStr, dataStr, listHeaders, -1, -1);
                break;
            case PUT:
                response = NetworkUtilities.put(
                        remoteURLStr, dataStr, mimetypeStr, listHeaders);
                break;
            case GET:
                // No data/mimetype with GETs
                response = NetworkUtilities.get(remoteURLStr, listHeaders);
                break;
            default:
                // Every HttpMethod value is handled above. Reaching here leaves response null and
                // yields code 0.
                break;
        }

        // If a response could not be obtained, so we can't trust there was a success
        if (response == null) {

            Log.e(LOG_TAG, "No response returned: " + remoteURLStr + " data:" + dataStr + " mimetype:" + mimetypeStr + " method:" + httpMethodType);
            // Code 0 marks "no response". The removal rule keeps such requests for retry.
            return new ResponseInfo(null, 0, false);
        }

        // If the server doesn't give us a successful (2xx) response then we can't trust the request 
        int resultCode = response.getStatusLine().getStatusCode();
        if (resultCode < 200 || resultCode >= 300) {
            Log.e(LOG_TAG, "Response gave code " + resultCode + ": " + remoteURLStr + " data:" + dataStr + " mimetype:" + mimetypeStr);
            // Non-2xx responses carry no body, so a failure broadcast has null data.
            return new ResponseInfo(null, resultCode, false);
        }

        // For a response to be considered successful, it must include an entity
        HttpEntity entity = response.getEntity(); 
        if (entity == null) {
            Log.e(LOG_TAG, "Response had no entity: " + remoteURLStr + " data:" + dataStr + " mimetype:" + mimetypeStr);
            // A 2xx without an entity fails with a 2xx code, so the removal rule keeps it stored
            // and it is resent on every check.
            return new ResponseInfo(null, resultCode, false);
        }

        // First get the response as a string; a read error makes the request fail
        Reader reader = null;
        StringBuilder dataBuilder = new StringBuilder();
        String returnedData;
        try {
            InputStream instream = entity.getContent();
            // The body is always decoded as UTF-8, whatever charset the response declares.
            reader = new InputStreamReader(instream, "UTF-8");

            char[] tmp = new char[1024];
            int l;
            // The body is read in chunks of up to 1024 chars.
            while((l = reader.read(tmp))!=-1) {
                dataBuilder.append(tmp, 0, l);
            }
        } catch(Exception ex) {
            Log.e(LOG_TAG, "Address: " + remoteURLStr + " : " + ex);
            return new ResponseInfo(null, resultCode, false);
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException e) {}
            }
        }
        // Only a body read in full reaches this point.
        returnedData = dataBuilder.toString();

        Log.d(LOG_TAG, "Returning code: " + resultCode + 
                " Data:" + returnedData + " \n Request:" + remoteURLStr + " data:" + dataStr + " mimetype:" + mimetypeStr);
        return new ResponseInfo(returnedData, resultCode, true);
    }

    private void removeRequest(Intent storedIntent) {
        Log.d(LOG_TAG, "removeRequest " + storedIntent);
        // -1 marks intents with no stored row: one-shot requests, new intents in silent mode, and
        // failed inserts.
        int storedRequestId = storedIntent.getIntExtra(EXTRA_DATABASE_ID, -1);
        if (storedRequestId == -1) {
            Log.e(LOG_TAG, "Unable to remove request for intent " + storedIntent + 
                    " : No row ID.");
        } else {
            int rowsDeleted = 
                    this.getContentResolver().delete(
                            UCContentProvider.CONTENT_URI_HTTP_UPLOADS, 
                            BaseColumns._ID + "=?", 
                            new String[]{String.valueOf(storedRequestId)});

            Log.d(LOG_TAG, "Deleted " + rowsDeleted + " rows for request.");
        }
    }

    /**
     * Mutable so sendRequest can turn a 2xx into a failure when it finds a UCAPI error.
     */
    private class ResponseInfo {

        public String data;
        public int code;
        public boolean success;

        public ResponseInfo(String dataArg, int codeArg, boolean successArg) {
            data = dataArg;
            code = codeArg;
            success = successArg;
        }
    }

    /**
     * Returns every stored request in the provider's default order. An empty list means there are
     * none or the query returned no cursor.
     */
    private List<Intent> getRequestsAsIntents() {
        List<Intent> intentList = new ArrayList<Intent>();

        Cursor cursor = this.getContentResolver().query(
                UCContentProvider.CONTENT_URI_HTTP_UPLOADS, 
                null, 
                null, null, null);

        if (cursor == null) {
            Log.w(LOG_TAG, "getRequestsAsIntents returned a null cursor.");
        } else {
            int remoteUrlColumnNum = cursor.getColumnIndexOrThrow("remote_url");
            int httpMethodColumnNum = cursor.getColumnIndexOrThrow("http_method");
            int dataStrColumnNum = cursor.getColumnIndexOrThrow("data_str");
            int mimetypeColumnNum = cursor.getColumnIndexOrThrow("data_mimetype");
            int configMaskColumnNum = cursor.getColumnIndexOrThrow("config_mask");
            int broadcastActionColumnNum = cursor.getColumnIndexOrThrow("broadcast_action");
            int requestRowIDColumnNum = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            int headersColumnNum = cursor.getColumnIndexOrThrow("http_headers");

            while (cursor.moveToNext()) {
                Intent intent = new Intent();
                // Each extra set here mirrors a column written by storeRequest. Keep both in step.
                intent.putExtra(EXTRA_BROADCAST_ACTION, cursor.getString(broadcastActionColumnNum));
                intent.putExtra(EXTRA_CONFIG, cursor.getInt(configMaskColumnNum));
                // Restoring the row ID is what lets removeRequest delete this row after the send.
                intent.putExtra(EXTRA_DATABASE_ID, cursor.getInt(requestRowIDColumnNum));
                intent.putExtra(EXTRA_DATA_MIMETYPE, cursor.getString(mimetypeColumnNum));
                intent.putExtra(EXTRA_DATA_STRING, cursor.getString(dataStrColumnNum));
                intent.putExtra(EXTRA_HTTP_METHOD, cursor.getInt(httpMethodColumnNum));
                intent.putExtra(EXTRA_REMOTE_URL, cursor.getString(remoteUrlColumnNum));
                intent.putExtra(EXTRA_HTTP_HEADERS, getStringAsBundle(cursor.getString(headersColumnNum)));
                intentList.add(intent);
            }

            cursor.close();

            Log.d(LOG_TAG, "Returning " + intentList.size() + " intents from the database.");
        }

        return intentList;
    }

    private void sendBroadcast(Intent originalIntent, ResponseInfo result) {
        Intent responseBroadcastIntent = new Intent();
        String action = originalIntent.getStringExtra(EXTRA_BROADCAST_ACTION);
        // A null action, from the intent or a stored row, falls back to the default.
        if (action == null) {
            action = BROADCAST_ACTION_UPLOAD;
        }
        responseBroadcastIntent.setAction(action);
        responseBroadcastIntent.putExtra(BROADCAST_EXTRA_OUTCOME_SUCCESS, result.success);
        // This is null unless a 2xx body was read. On a UCAPI error it is the full JSON.
        responseBroadcastIntent.putExtra(BROADCAST_EXTRA_DATA, result.data);
        responseBroadcastIntent.putExtra(BROADCAST_EXTRA_CODE, result.code);
        // These request details are echoed so receivers can match a broadcast to its request.
        // Headers are not echoed.
        responseBroadcastIntent.putExtra(EXTRA_REMOTE_URL, originalIntent.getStringExtra(EXTRA_REMOTE_URL));
        responseBroadcastIntent.putExtra(EXTRA_DATA_STRING, originalIntent.getStringExtra(EXTRA_DATA_STRING));
        responseBroadcastIntent.putExtra(EXTRA_DATA_MIMETYPE, originalIntent.getStringExtra(EXTRA_DATA_MIMETYPE));

        Log.v(LOG_TAG, "sendBroadcast " + action + " outcome:" + result.success + " data:" + result.data + " code:" + result.code);

        // Delivered only to receivers registered with LocalBroadcastManager in this process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(responseBroadcastIntent);
    }

    // A request is only valid if it has a URL, a method type, and some data to send
    // The data requirement isn't present for GET requests
    private boolean isValidIntent(Intent intent) {
        String dataStr = intent.getStringExtra(EXTRA_DATA_STRING);
        String remoteURLStr = intent.getStringExtra(EXTRA_REMOTE_URL);
        int httpMethodType = intent.getIntExtra(EXTRA_HTTP_METHOD, -1);

        // For example, a method of 3, a null URL, or a null body on POST or PUT is invalid. A GET
        // may have null data.
        return remoteURLStr != null 
                && httpMethodType >= 0 
                && httpMethodType < HttpMethod.values().length
                && (dataStr != null || httpMethodType == HttpMethod.GET.ordinal());
    }

    /**
     * Serialises headers as encoded "key=value;" pairs. For example, {"a": "b;c"} becomes
     * "a=b%3Bc;". Encoding ";" and "=" lets getStringAsBundle split safely. This returns null for
     * a null or empty bundle.
     */
    private String getBundleAsString(Bundle bundle) {
        StringBuilder bundleStrBuilder = new StringBuilder();
        String bundleStr = null;
        if (bundle != null && !bundle.isEmpty()) {
            for (String key : bundle.keySet()) {
                bundleStrBuilder.append(Uri.encode(key)).append("=").append(Uri.encode(bundle.getString(key))).append(";");
            }
            bundleStr = bundleStrBuilder.toString();
        }
        return bundleStr;
    }

    /**
     * Inverse of getBundleAsString. Returns null for a null or empty string.
     */
    private Bundle getStringAsBundle(String bundleStr) {
        Bundle b = null;
        Log.v(LOG_TAG, "str->bundle " + bundleStr);
        if (!TextUtils.isEmpty(bundleStr)) {
            b = new Bundle();
            // split drops trailing empty strings, so the ";" after the last pair adds no entry.
            String[] keyvalues = bundleStr.split(";");
            for (String keyval : keyvalues) {
                // Keep a trailing empty value so "key=" still yields two parts
                String[] kvarray = keyval.split("=", -1);
                // kvarray[1] exists because encoded keys and values contain no "=", so each pair
                // splits into exactly two parts.
                b.putString(Uri.decode(kvarray[0]), Uri.decode(kvarray[1]));
            }
        }
        return b;
    }

    private ArrayList<NameValuePair> getHttpHeaders(Bundle credentials) {
        ArrayList<NameValuePair> listHeaders = null;
        if (credentials != null && !credentials.isEmpty()) {
            listHeaders = new ArrayList<NameValuePair>();
            for (String key : credentials.keySet()) {
                BasicNameValuePair h = new BasicNameValuePair(key, credentials.getString(key));
                listHeaders.add(h);
            }
        }
        return listHeaders;
    }

    /**
     * Returns the new row ID, or -1 if the insert returned no URI or its last segment is not an
     * int.
     */
    private int storeRequest(Intent intent) {
        int resultingRowID = -1;
        ContentValues values = new ContentValues();
        // These column names must match those read in getRequestsAsIntents.
        values.put("remote_url", intent.getStringExtra(EXTRA_REMOTE_URL));
        values.put("broadcast_action", 
                intent.getStringExtra(EXTRA_BROADCAST_ACTION));
        values.put("config_mask", 
                intent.getIntExtra(EXTRA_CONFIG, 0));
        values.put("data_mimetype", 
                intent.getStringExtra(EXTRA_DATA_MIMETYPE));
        values.put("data_str", 
                intent.getStringExtra(EXTRA_DATA_STRING));
        values.put("http_method", 
                intent.getIntExtra(EXTRA_HTTP_METHOD, -1));
        values.put("http_headers", 
                getBundleAsString(intent.getBundleExtra(EXTRA_HTTP_HEADERS)));
        Log.i(LOG_TAG, "Storing request " + values);
        Uri insertedUri = 
                this.getContentResolver().insert(
                        UCContentProvider.CONTENT_URI_HTTP_UPLOADS, 
                        values);
        if (insertedUri != null) {
            try {
                // A row ID beyond the int range throws NumberFormatException and leaves -1.
                resultingRowID = Integer.valueOf(insertedUri.getLastPathSegment());
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "Unable to get row ID for inserted request: " + insertedUri);
            }
        }

        return resultingRowID;
    }
}
