/*
 * Wraps the device-management calls of the UC API: listing the account's devices, deleting a
 * device's contacts, logging a device out and renaming a device. Each public call builds its URL
 * from LoginManager's endpoint and sends the access token given to the constructor. It then
 * creates a BasicUCApiRequest with an inner listener and runs it on a new thread, so every
 * callback arrives on that thread. The inner listeners turn raw JSON or a UCApiException into the
 * narrower callbacks of the three listener interfaces. Download and delete listeners are kept in
 * fields read when the reply arrives, while rename keeps its listener per call.
 */
package com.zalralix.telephony.uc.ucapi;

import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.ucapi.BasicUCApiRequest.BasicUCApiRequestListener;
import com.zalralix.telephony.uc.ucapi.BasicUCApiRequest.UCApiRequestType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoRequest {

    public final static String LOG_TAG = "DeviceInfoRequest";
    public final static String URL_DOWNLOAD_DEVICES = "/contacts2/devices";
    /**
     * Ends in a slash because removeDeviceContacts appends the device ID directly after it.
     */
    public final static String URL_DELETE_DEVICE_CONTACTS = "/contacts2/device/";
    public final static String URL_DELETE_DEVICE_LOGINS = "/logoutDevice";
    public final static String URL_RENAME_DEVICE = "/contacts2/renameDevice";
    /**
     * In the download reply, devices maps each device ID to an object holding the fields named by
     * the keys below.
     */
    public static final String KEY_DOWNLOAD_DEVICES = "devices";
    public static final String KEY_DOWNLOAD_DEVICE_MODEL = "deviceModel";
    public static final String KEY_DOWNLOAD_DEVICE_NAME = "deviceName";
    public static final String KEY_DOWNLOAD_LOGGED_IN = "loggedIn";
    public static final String KEY_DOWNLOAD_CONTACTS_COUNT = "contactsCount";

    /**
     * One entry of the download result; getDeviceInfo fills the public fields directly.
     */
    public static class DeviceInfo {

        public DeviceInfo() {
            this.contactCount = 0;
            this.isThisDevice = false;
        }

        /**
         * The Device ID is important to send along with some requests so that
         * the server knows which device to remove from the downloaded list.
         */
        public String deviceId;

        /**
         * The Device Name is the name that the user defined.
         */
        public String name;

        /**
         * Raw model identifier from the server, or an empty string when the reply omits it;
         * commercialName turns it into a display name.
         */
        public String deviceModel;

        /**
         * Stays 0 when the server omits the count.
         */
        public int contactCount;
        public boolean isLoggedIn;
        /**
         * True only for the entry whose ID equals the ID given to the DeviceInfoRequest
         * constructor.
         */
        public boolean isThisDevice;

        /**
         * Tests prefixes in order and returns the display name of the first match, or the input
         * unchanged when none matches. Order matters: specific prefixes such as "iPhone5,3" must
         * come before the catch-all "iPhone", which turns "iPhone8,1" into plain "iPhone". A
         * string such as "X200" comes back as is. deviceModel must not be null.
         */
        public static String commercialName(String deviceModel) {

            // No comma here, so every "iPhone3,n" identifier maps to the same name.
            if (deviceModel.startsWith("iPhone3")) {
                deviceModel = "iPhone 4";
            }

            else if (deviceModel.startsWith("iPhone4,1")) {
                deviceModel = "iPhone 4s";
            }

            else if (deviceModel.startsWith("iPhone5,1")
                    || deviceModel.startsWith("iPhone5,2")) {
                deviceModel = "iPhone 5";
            }

            else if (deviceModel.startsWith("iPhone5,3")
                    || deviceModel.startsWith("iPhone5,4")) {
                deviceModel = "iPhone 5c";
            }

            else if (deviceModel.startsWith("iPhone6,1")
                    || deviceModel.startsWith("iPhone6,2")) {
                deviceModel = "iPhone 5s";
            }

            else if (deviceModel.startsWith("iPhone7,1")) {
                deviceModel = "iPhone 6 Plus";
            }

            else if (deviceModel.startsWith("iPhone7,2")) {
                deviceModel = "iPhone 6";
            }

            else if (deviceModel.startsWith("iPhone2,1")) {
                deviceModel = "iPhone 3Gs";
            }

            else if (deviceModel.startsWith("iPhone1,2")) {
                deviceModel = "iPhone 3G";
            }

            else if (deviceModel.startsWith("iPhone")) {
                deviceModel = "iPhone";
            }

            else if (deviceModel.startsWith("iPad2")) {
                deviceModel = "iPad 2";
            }

            else if (deviceModel.startsWith("iPad3,1")
                    || deviceModel.startsWith("iPad3,2")
                    || deviceModel.startsWith("iPad3,3")) {
                deviceModel = "iPad 3";
            }

            else if (deviceModel.startsWith("iPad3,4")
                    || deviceModel.startsWith("iPad3,5")
                    || deviceModel.startsWith("iPad3,6")) {
                deviceModel = "iPad 4";
            }

            else if (deviceModel.startsWith("iPad4,1")
                    || deviceModel.startsWith("iPad4,2")
                    || deviceModel.startsWith("iPad4,3")) {
                deviceModel = "iPad Air";
            }

            else if (deviceModel.startsWith("iPad4,4")
                    || deviceModel.startsWith("iPad4,5")) {
                deviceModel = "iPad Mini";
            }

            else if (deviceModel.startsWith("iPad")) {
                deviceModel = "iPad";
            }

            return deviceModel;
        }

        /**
         * Builds the label shown for a device. Model "iPad2,1" with name "Kitchen" gives "iPad 2 -
         * Kitchen". A model alone gives "iPad 2", a name alone gives the name, and both null or
         * empty give "unknown". Null inputs are allowed here, unlike in commercialName.
         */
        public static String description(String deviceModel, String deviceName) {
            String description = "unknown";
            Boolean isEmptyDeviceModel = (deviceModel == null || deviceModel
                    .length() == 0);
            Boolean isEmptyDeviceName = (deviceName == null || deviceName
                    .length() == 0);
            if (!isEmptyDeviceModel || !isEmptyDeviceName) {
                if (!isEmptyDeviceModel) {
                    description = commercialName(deviceModel);
                    if (!isEmptyDeviceName) {
                        // The raw model is compared, not the commercial name, so name "iPad 2"
                        // with model "iPad2,1" still gives "iPad 2 - iPad 2".
                        if (!deviceModel.equals(deviceName)) {
                            description += " - " + deviceName;
                        }
                    }
                } else {
                    description = deviceName;
                }

            }
            return description;
        }

    }

    /**
     * The deleteLogins argument tells which call produced the result: false from
     * removeDeviceContacts, true from removeDeviceLogins. onOobValidationRequired replaces
     * onDeleted when the server reports failure together with a "sent" array.
     */
    public static interface OnDeleteDeviceListener {
        void onDeleted(boolean success, boolean deleteLogins, String errorMsg);

        void onOobValidationRequired();
    }

    /**
     * Each reply to getDeviceInfo leads to one of these two calls, made on the request's worker
     * thread.
     */
    public static interface OnDeviceInfoDownloadListener {
        void onDeviceInfoDownloaded(List<DeviceInfo> deviceList);

        void onDeviceInfoDownloadFailed(UCApiException exception);
    }

    public static interface OnDeviceRenameListener {
        void onRenameSuccess();

        void onRenameFailure(UCApiException exception);
    }

    /**
     * Sent as access_token with every request built here.
     */
    private String mToken;
    /**
     * Both remove calls share this field and read it when the reply arrives. If a second remove
     * starts before the first replies, both results go to the newer listener.
     */
    private OnDeleteDeviceListener mOnDeleteDeviceListener;
    private OnDeviceInfoDownloadListener mOnDeviceInfoDownloadListener;
    /**
     * The list from the most recently completed download. Every download builds a new list, and
     * listeners receive that list.
     */
    private List<DeviceInfo> mResults = new ArrayList<DeviceInfo>();
    /**
     * Compared with each downloaded device ID to set isThisDevice; the download callback calls
     * equals on it, so it must be non-null.
     */
    private String mThisDeviceId;

    /**
     * When true, the remove requests ask the server not to send the token via
     * email.
     */
    private boolean suppressTokenSending = false;

    /**
     * Base version sent with DeviceInfoRequest.getDeviceInfo().
     */
    private int mDownloadBaseVer;

    /**
     * The token and base version stay fixed for the life of the instance; a new token needs a new
     * instance.
     */
    public DeviceInfoRequest(String thisDeviceId, String token,
            int downloadBaseVer) {
        mThisDeviceId = thisDeviceId;
        mToken = token;
        mDownloadBaseVer = downloadBaseVer;
    }

    /**
     * Read when a remove request is built, so it affects only later remove calls, not ones already
     * started.
     */
    public void setSuppressTokenSending(boolean val) {
        suppressTokenSending = val;
    }

    /**
     * Call a "download device info" API method. Download the list of devices,
     * along with the device ID, name, model, contacts count and login state.
     *
     * @param listener
     *            Callback receives notifications of success or failure of the
     *            command, as defined in the interface
     *            OnDeviceInfoDownloadListener.
     *
     * @see OnDeviceInfoDownloadListener
     */
    public void getDeviceInfo(OnDeviceInfoDownloadListener listener) {
        // Kept in a field that the inner listener reads when the reply arrives. A second
        // getDeviceInfo before the first replies sends both results to the newer listener.
        mOnDeviceInfoDownloadListener = listener;
        String url = LoginManager.getInstance().getUcapiEndpoint()
                + URL_DOWNLOAD_DEVICES;
        // The token and base version go straight into the URL, so this GET sets no pairs.
        url = addQueryParameters(url);
        BasicUCApiRequest mRequest = new BasicUCApiRequest(url,
                UCApiRequestType.GET,
                new BasicUCApiRequestListener() {

                    @Override
                    public void onResponse(JSONObject jsonResponse) {
                        // A reply without the devices key is reported as a parse error rather than
                        // an empty list; an empty devices object does give an empty list.
                        if (jsonResponse.has(KEY_DOWNLOAD_DEVICES)) {
                            try {
                                List<DeviceInfo> results = new ArrayList<DeviceInfo>();
                                JSONObject devicesJson = jsonResponse
                                        .getJSONObject(KEY_DOWNLOAD_DEVICES);
                                // Each key of the devices object is a device ID, so the list order
                                // is whatever order keys() yields.
                                @SuppressWarnings("rawtypes")
                                Iterator it = devicesJson.keys();
                                while (it.hasNext()) {
                                    String key = (String) it.next();
                                    JSONObject deviceJson = devicesJson
                                            .getJSONObject(key);
                                    // Missing fields fall back to name "Unknown", model "", count
                                    // 0 and, through optBoolean, loggedIn false.
                                    String deviceName = deviceJson.optString(
                                            KEY_DOWNLOAD_DEVICE_NAME, "Unknown");
                                    String deviceModel = deviceJson.optString(
                                            KEY_DOWNLOAD_DEVICE_MODEL, "");
                                    int contactCount = deviceJson.optInt(
                                            KEY_DOWNLOAD_CONTACTS_COUNT, 0);
                                    boolean isLoggedIn = deviceJson
                                            .optBoolean(KEY_DOWNLOAD_LOGGED_IN);
                                    DeviceInfo info = new DeviceInfo();
                                    info.deviceId = key;
                                    info.name = deviceName;
                                    info.deviceModel = deviceModel;
                                    info.contactCount = contactCount;
                                    info.isLoggedIn = isLoggedIn;
                                    if (mThisDeviceId.equals(info.deviceId)) {
                                        info.isThisDevice = true;
                                    }
                                    results.add(info);
                                }
                                // Replaced only after every entry parsed. If any entry fails, the
                                // previous list stays and the failure callback fires instead.
                                mResults = results;
                                mOnDeviceInfoDownloadListener
                                        .onDeviceInfoDownloaded(results);
                            } catch (JSONException e) {
                                // Reached when an entry under devices is not a JSON object,
                                // because getJSONObject then throws.
                                Log.e(LOG_TAG,
                                        "Cannot download device information: "
                                                + e);
                                mOnDeviceInfoDownloadListener
                                        .onDeviceInfoDownloadFailed(new UCApiException(
                                                UCApiException.CODE_JSON_PARSE_ERROR,
                                                "Unable to parse json."));
                            }
                        } else {
                            Log.e(LOG_TAG, "Missing devices key in json: "
                                    + jsonResponse);
                            mOnDeviceInfoDownloadListener
                                    .onDeviceInfoDownloadFailed(new UCApiException(
                                            UCApiException.CODE_JSON_PARSE_ERROR,
                                            "Unable to parse json."));
                        }

                    }

                    // Network, HTTP-status and server error-object failures from BasicUCApiRequest
                    // are passed through unchanged.
                    @Override
                    public void onException(UCApiException exception) {
                        Log.e(LOG_TAG,
                                "Cannot request device information: "
                                        + exception);
                        mOnDeviceInfoDownloadListener
                                .onDeviceInfoDownloadFailed(exception);
                    }

                });
        mRequest.runAsync();
    }

    /**
     * Deletes the contacts of the given device on the server.
     *
     * @param deviceId
     *            The device's unique ID, as provided by the server to identify
     *            it in the masterlist.
     *
     * @param clientSecret
     *            The client secret sent along with the request.
     *
     * @param listener
     *            Callback receives notifications of success or failure of the
     *            command, as defined in the interface OnDeleteDeviceListener.
     *
     * @see OnDeleteDeviceListener
     */

    public void removeDeviceContacts(String deviceId, String clientSecret,
            OnDeleteDeviceListener listener) {
        mOnDeleteDeviceListener = listener;
        // The device ID goes into the path, as endpoint + "/contacts2/device/" + "abc", and is
        // sent again as device_id below.
        String url = LoginManager.getInstance().getUcapiEndpoint()
                + URL_DELETE_DEVICE_CONTACTS + deviceId;
        Log.i(LOG_TAG, "DELETE " + url);
        BasicUCApiRequest deleteRequest = new BasicUCApiRequest(url,
                UCApiRequestType.DELETE,
                new BasicUCApiRequestListener() {

                    @Override
                    public void onResponse(JSONObject jsonresponse) {
                        // A missing "success" key means failure with "Server Error". false with a
                        // "sent" array means out-of-band validation is needed, so
                        // {"success":false,"sent":["email"]} calls onOobValidationRequired. true
                        // means success, and false without "sent" means failure.
                        if (!jsonresponse.has("success")) {
                            mOnDeleteDeviceListener.onDeleted(false, false,
                                    "Server Error");
                            return;
                        }
                        try {
                            // getBoolean throws JSONException when "success" is not a boolean or a
                            // boolean string; the exception message is then passed to the
                            // listener.
                            boolean success = jsonresponse
                                    .getBoolean("success");
                            JSONArray sent = jsonresponse
                                    .optJSONArray("sent");
                            if (!success && sent != null) {
                                mOnDeleteDeviceListener
                                        .onOobValidationRequired();
                            } else if (success) {
                                mOnDeleteDeviceListener.onDeleted(true, false,
                                        null);
                            } else if (!success) {
                                Log.e(LOG_TAG,
                                        "Response returned success: false");
                                mOnDeleteDeviceListener.onDeleted(false, false,
                                        "Server Error");
                            }
                        } catch (JSONException je) {
                            Log.e(LOG_TAG, "Exception reading server response",
                                    je);
                            mOnDeleteDeviceListener.onDeleted(false, false,
                                    je.getMessage());
                        }

                    }

                    @Override
                    public void onException(UCApiException exception) {
                        Log.e(LOG_TAG, "Cannot delete device: " + exception);
                        mOnDeleteDeviceListener.onDeleted(false, false,
                                exception.getErrorMessage());
                    }
                });
        // Because this is a DELETE, BasicUCApiRequest puts all these pairs, token and client
        // secret included, into the query string.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("access_token", mToken));
        pairs.add(new BasicNameValuePair("device_id", deviceId));
        pairs.add(new BasicNameValuePair("clientSecret", clientSecret));
        // Added only when setSuppressTokenSending(true) ran before this call.
        if (this.suppressTokenSending) {
            pairs.add(new BasicNameValuePair("suppressTokenSending",
                    "email"));
        }
        deleteRequest.setPairs(pairs);
        deleteRequest.runAsync();
    }

    /**
     * Logs a device out with a POST to the logout endpoint, using the same reply handling as
     * removeDeviceContacts but reporting deleteLogins as true. When removeContacts is true,
     * deleteContacts=true asks the server to delete the device's contacts in the same request.
     */
    public void removeDeviceLogins(String deviceId, boolean removeContacts,
            String clientSecret, OnDeleteDeviceListener listener) {
        mOnDeleteDeviceListener = listener;
        String url = LoginManager.getInstance().getUcapiEndpoint()
                + URL_DELETE_DEVICE_LOGINS;
        Log.i(LOG_TAG, "POST " + url);
        BasicUCApiRequest deleteRequest = new BasicUCApiRequest(url,
                UCApiRequestType.POST,
                new BasicUCApiRequestListener() {

                    @Override
                    public void onResponse(JSONObject jsonresponse) {
                        if (!jsonresponse.has("success")) {
                            mOnDeleteDeviceListener.onDeleted(false, true,
                                    "Server Error");
                            return;
                        }
                        try {
                            boolean success = jsonresponse
                                    .getBoolean("success");
                            JSONArray sent = jsonresponse
                                    .optJSONArray("sent");
                            if (!success && sent != null) {
                                mOnDeleteDeviceListener
                                        .onOobValidationRequired();
                            } else if (success) {
                                mOnDeleteDeviceListener.onDeleted(true, true,
                                        null);
                            } else if (!success) {
                                Log.e(LOG_TAG,
                                        "Response returned success: false");
                                mOnDeleteDeviceListener.onDeleted(false, true,
                                        "Server Error");
                            }
                        } catch (JSONException je) {
                            Log.e(LOG_TAG, "Exception reading server response",
                                    je);
                            mOnDeleteDeviceListener.onDeleted(false, true,
                                    je.getMessage());
                        }

                    }

                    @Override
                    public void onException(UCApiException exception) {
                        Log.e(LOG_TAG, "Cannot delete device: " + exception);
                        mOnDeleteDeviceListener.onDeleted(false, true,
                                exception.getErrorMessage());
                    }
                });
        // As a POST, these pairs travel in the body through NetworkUtilities.post rather than in
        // the URL.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("access_token", mToken));
        pairs.add(new BasicNameValuePair("device_id", deviceId));
        pairs.add(new BasicNameValuePair("clientSecret", clientSecret));
        if (removeContacts) {
            pairs.add(new BasicNameValuePair("deleteContacts",
                    "true"));
        }
        if (this.suppressTokenSending) {
            pairs.add(new BasicNameValuePair("suppressTokenSending",
                    "email"));
        }
        deleteRequest.setPairs(pairs);
        deleteRequest.runAsync();
    }

    /**
     * The listener is captured per call, so concurrent renames keep their own callbacks. Any reply
     * that BasicUCApiRequest passes to onResponse counts as success, since the body is not
     * inspected. That includes a reply carrying both error and invalid_fields.
     */
    public void renameDevice(String deviceId, String newDeviceName,
            final OnDeviceRenameListener listener) {
        String url = LoginManager.getInstance().getUcapiEndpoint()
                + URL_RENAME_DEVICE;
        Log.i(LOG_TAG, "RENAME " + url);
        BasicUCApiRequest renameRequest = new BasicUCApiRequest(url,
                UCApiRequestType.POST,
                new BasicUCApiRequestListener() {

                    @Override
                    public void onResponse(JSONObject jsonresponse) {
                        listener.onRenameSuccess();
                    }

                    @Override
                    public void onException(UCApiException exception) {
                        Log.e(LOG_TAG, "Cannot rename device: " + exception);
                        listener.onRenameFailure(exception);
                    }
                });
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("access_token", mToken));
        pairs.add(new BasicNameValuePair("device_id", deviceId));
        pairs.add(new BasicNameValuePair("device_name", newDeviceName));
        renameRequest.setPairs(pairs);
        renameRequest.runAsync();
    }

    /**
     * Token "T1" and base version 3 turn ".../contacts2/devices" into
     * ".../contacts2/devices?access_token=T1&baseVer=3". The URL must not already have a query
     * string, since this always appends "?".
     */
    private String addQueryParameters(String url) {
        return url + "?access_token=" + mToken + "&baseVer=" + mDownloadBaseVer;
    }

}
