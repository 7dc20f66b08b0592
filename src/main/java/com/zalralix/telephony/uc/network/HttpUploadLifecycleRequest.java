/*
 * Starts upload requests as service intents and hands the lifecycle broadcasts that come back to a
 * fixed list of response handlers. The class initializer fills the static list with two senders,
 * and init then registers a local receiver whose filter holds the general action plus each
 * handler's own action. When a broadcast arrives, the receiver picks the first handler whose
 * action equals the intent's action, unpacks the request and outcome extras into an
 * HttpUploadResponseInfo, and calls that handler. Subclasses supply their action through
 * getRequestAction.
 */
package com.zalralix.telephony.uc.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zalralix.telephony.uc.glow.im.PresencePrivateModeSender;
import com.zalralix.telephony.uc.glow.im.RoomNotificationSender;
import com.zalralix.telephony.uc.logging.Log;

import java.util.ArrayList;

/**
 * Base for upload requests sent to the {@link HttpUploadService}, and the
 * dispatcher of their lifecycle broadcasts to the registered responses.
 *
 * @see HttpUploadBuilder
 */
public abstract class HttpUploadLifecycleRequest {

    private static final String LOG_TAG = "HttpUploadLifecycleRequest";

    public static final String ACTION_HTTP_UPLOAD_LIFECYCLE_REQUEST = "com.zalralix.telephony.uc.core.HttpUploadLifecycleRequest.ACTION";

    /**
     * List order matters: dispatch stops at the first handler whose action matches, so a later
     * handler that shares an action is never called.
     */
    private static ArrayList<HttpUploadLifecycleResponse> sLifecycleClasses = new ArrayList<HttpUploadLifecycleResponse>();
    static {
        sLifecycleClasses.add(RoomNotificationSender.newInstance());
        sLifecycleClasses.add(PresencePrivateModeSender.newInstance());
    }

    /**
     * Plain holder that parse fills from the broadcast extras for a single onReceive call.
     */
    public static class HttpUploadResponseInfo {
        public String requestData;
        public String requestMimetype;
        public String requestUrl;
        public String response;
        public int responseCode;
        public boolean success;
    }

    /**
     * getRequestAction is read both when init builds the filter and on every dispatch, so it
     * should return the same action each time.
     */
    public static abstract class HttpUploadLifecycleResponse {
        protected HttpUploadLifecycleResponse() {}
        public abstract void onReceive(Context c, Intent i, HttpUploadResponseInfo info);
        public abstract String getRequestAction();
    }

    private Context mContext;

    public HttpUploadLifecycleRequest(Context c) {
        mContext = c;
    }

    /**
     * Starts the service described by the given {@link Intent}.
     */
    public void sendRequest(HttpUploadLifecycleRequest req, Intent i) {
        mContext.startService(i);
    }

    /**
     * @return a {@link Context} instance supplied during construction
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Registers a local receiver that dispatches lifecycle broadcasts to the
     * matching registered response.
     *
     * @param appContext the application context from the Application instance
     */
    public static void init(Context appContext) {
        // A broadcast that carries only the general action reaches the receiver but is handed to a
        // handler only if one returns that same action; otherwise nothing is done.
        IntentFilter intentFilter = new IntentFilter(ACTION_HTTP_UPLOAD_LIFECYCLE_REQUEST);
        for (HttpUploadLifecycleResponse res : sLifecycleClasses) {
            intentFilter.addAction(res.getRequestAction());
        }
        // Each call to init registers another receiver, so calling it twice would dispatch every
        // broadcast twice; LocalBroadcastManager delivers only broadcasts sent within this
        // process.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {

                    // hand the broadcast to the first response registered for this action
                    for (HttpUploadLifecycleResponse res : sLifecycleClasses) {
                        if (action.equals(res.getRequestAction())) {
                            res.onReceive(context, intent, parse(intent));
                            return;
                        }
                    }

                } else {
                    Log.e(LOG_TAG, "Cannot find a class to create to handle this lifecycle request, no action!");
                }
            }

            // The request keys are the ones HttpUploadBuilder writes; a missing code becomes 0 and
            // a missing outcome becomes false.
            private HttpUploadResponseInfo parse(Intent intent) {
                HttpUploadResponseInfo h = new HttpUploadResponseInfo();
                h.requestData = intent.getStringExtra("com.zalralix.telephony.uc.core.HttpUploadService.DATA_STRING");
                h.requestMimetype = intent.getStringExtra("com.zalralix.telephony.uc.core.HttpUploadService.DATA_MIMETYPE");
                h.requestUrl = intent.getStringExtra("com.zalralix.telephony.uc.core.HttpUploadService.REMOTE_URL");
                h.response = intent.getStringExtra("com.zalralix.telephony.uc.core.HttpUploadService.BROADCAST_EXTRA_DATA");
                h.responseCode = intent.getIntExtra("com.zalralix.telephony.uc.core.HttpUploadService.BROADCAST_EXTRA_CODE", 0);
                h.success = intent.getBooleanExtra("com.zalralix.telephony.uc.core.HttpUploadService.BROADCAST_EXTRA_OUTCOME_SUCCESS", false);
                return h;
            }
        }, intentFilter);
    }

    public abstract String getRequestAction();

}
