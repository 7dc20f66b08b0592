/*
 * Sends the user's presence privacy-mode setting to the server as an HTTP PUT through the upload
 * service, then turns the broadcast result back into calls on listeners. sendNotificationConfig
 * builds the request through GlowPathUtils, adds the access token as a header and tags the intent
 * with a fixed action. newInstance returns a response handler with the same action. That handler
 * checks the path type, reads "enabled" from a JSON request body and passes it to every registered
 * listener with the success flag. The listener list is static, so it is shared by all instances
 * and by the response handler.
 */
package com.zalralix.telephony.uc.glow.im;

import android.content.Context;
import android.content.Intent;

import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.network.HttpUploadBuilder;
import com.zalralix.telephony.uc.network.HttpUploadLifecycleRequest;
import com.zalralix.telephony.uc.network.HttpUploadService;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class PresencePrivateModeSender extends
		HttpUploadLifecycleRequest {
    private static final String LOG_TAG = "PresencePrivateModeSender";
    private static final String ACTION = "com.zalralix.telephony.uc.glow.im.PresencePrivateModeSender.ACTION";
    private String mUserId;
    private String mAccessToken;
    /**
     * A listener stays registered until removeListener is called with the same object; adding it
     * twice makes it notified twice.
     */
    private static ArrayList<OnPresenceNotificationListener> sListeners = new ArrayList<OnPresenceNotificationListener>();

    public interface OnPresenceNotificationListener {
        /**
         * Called on completion.
         * @param enabled whether mobile presence notifications should be
         *      enabled or not
         * @param success whether sending the settings to the server was
         *      successful or not
         */
        public void onPresenceNotification(boolean enabled, boolean success);
    }

    public static void addListener(OnPresenceNotificationListener listener) {
        sListeners.add(listener);
    }

    public static void removeListener(OnPresenceNotificationListener listener) {
        sListeners.remove(listener);
    }

    /**
     * Iterates over a copy, so a listener can add or remove listeners during its callback without
     * a ConcurrentModificationException.
     */
    public static void notifyListeners(boolean enabled, boolean success) {
        ArrayList<OnPresenceNotificationListener> listeners =
                new ArrayList<OnPresenceNotificationListener>(sListeners);
        for (OnPresenceNotificationListener listener : listeners) {
            listener.onPresenceNotification(enabled, success);
        }
    }

    public PresencePrivateModeSender(Context context, String userId, String accessToken) {
        super(context);
        mUserId = userId;
        mAccessToken = accessToken;
    }

    public void sendNotificationConfig(boolean enabled) {
        Log.d(LOG_TAG, "Storing presence notification setting enabled="+enabled);
        GlowRequest req = GlowPathUtils.createRequestForPresencePrivacyMode(
                mUserId, enabled);
        // The request's relative path is turned into the absolute URL that the upload service
        // targets.
        String uri = GlowPathUtils.absoluteUrl(req.getRelativePath());
        HttpUploadBuilder builder = new HttpUploadBuilder(getContext());
        NameValuePair tokenHeader = GlowPathUtils.getAccessTokenAsHeader(mAccessToken);
        builder.addHttpHeader(tokenHeader.getName(), tokenHeader.getValue());
        // This action matches the one returned by the newInstance handler, which ties the upload
        // result to that handler.
        builder.setBroadcastAction(getRequestAction())
                .setData(req.getData())
                .setDataMimetype(req.getMimeType());
        builder.setHttpMethod(HttpUploadService.HttpMethod.PUT).setRemoteUrl(uri);
        Intent intent = builder.broadcastFailures().build();
        // The intent is handed to the lifecycle base class together with this instance.
        sendRequest(this, intent);
    }

    @Override
    public String getRequestAction() {
        return ACTION;
    }

    /**
     * The returned handler keeps no state of its own; it reports only through the static listener
     * list.
     */
    public static HttpUploadLifecycleResponse newInstance() {
        return new HttpUploadLifecycleResponse() {
            @Override
            public String getRequestAction() {
                return ACTION;
            }

            @Override
            public void onReceive(Context context, Intent intent, HttpUploadResponseInfo info) {
                // Stays true unless the request body is JSON, so a request with another mime type
                // reports enabled=true.
                boolean enabled = true;
                final String relPath = GlowPathUtils.getRelativePath(info.requestUrl);
                try {
                    GlowPathUtils.GlowPath p = GlowPathUtils.analyseGlowPath(relPath);
                    // A response for any other path type is logged, and no listener is called.
                    if (p.mType == GlowPathUtils.GlowPath.GlowPathType.PRESENCE_PRIVACY_MODE_SETTING) {
                        if ("application/json".equals(info.requestMimetype)) {
                                // A body that is not valid JSON, or one without an "enabled"
                                // boolean, throws a JSONException; the catch below then logs it
                                // and no listener is called.
                                JSONObject json = new JSONObject(info.requestData);
                                enabled = json.getBoolean("enabled");

                        }
                        if (!info.success) {
                            Log.e(LOG_TAG, "Unable to store presence settings");
                        }
                        // Listeners are notified on failure too, with success false and the
                        // enabled value that was requested.
                        notifyListeners(enabled, info.success);
                    } else {
                        Log.e(LOG_TAG, "Cannot parse response, wrong type: " + p.mType);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Cannot parse response " + info.requestUrl + " : " + e);
                }
            }
        };
    }
}
