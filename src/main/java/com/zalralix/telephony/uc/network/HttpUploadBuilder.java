package com.zalralix.telephony.uc.network;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Gathers request settings as extras on one Intent aimed at HttpUploadService. build() returns
 * that same Intent, so setters called after build still change it.
 */
public class HttpUploadBuilder {

    /**
     * Bit flags combined with OR: 1 parse UCAPI errors, 2 broadcast failures, 4 keep the request
     * on failure. Setting all three gives 7. Flags can only be added, never cleared.
     */
    private int mConfigMask = 0;
    private Intent mIntent = null;
    private Bundle mHttpHeaders = null;

    public HttpUploadBuilder(Context c) {
        mIntent = new Intent(c, HttpUploadService.class);
    }

    /**
     * Set this flag to have UCAPI errors parsed from the response.
     */
    public HttpUploadBuilder parseUcapiErrors() {
        mConfigMask |= 1;
        return this;
    }

    /**
     * This flag can be set to make sure that Broadcasts are made of Failure, not just success.
     */
    public HttpUploadBuilder broadcastFailures() {
        mConfigMask |= 2;
        return this;
    }

    /**
     * The flag means that requests set on the {@link HttpUploadService} will not be removed,
     * even on failure.
     */
    public HttpUploadBuilder doNotRemoveRequestOnFailure() {
        mConfigMask |= 4;
        return this;
    }

    /**
     * Specify the remote URL to send the request to.
     */
    public HttpUploadBuilder setRemoteUrl(String url) {
        mIntent.putExtra("com.zalralix.telephony.uc.core.HttpUploadService.REMOTE_URL", url);
        return this;
    }

    /**
     * If this flag is used, then only one attempt will be made.
     */
    public HttpUploadBuilder fireOneShot() {
        mIntent.putExtra("com.zalralix.telephony.uc.core.HttpUploadService.FIRE_ONE_SHOT", true);
        return this;
    }

    /**
     * Set the method that you want invoked. Currently it is restricted to what is supported by
     * {@link HttpUploadService.HttpMethod}
     */
    public HttpUploadBuilder setHttpMethod(HttpUploadService.HttpMethod method) {
        // The method is sent as its ordinal, so reordering the HttpMethod constants changes the
        // number sent for a given method.
        mIntent.putExtra("com.zalralix.telephony.uc.core.HttpUploadService.HTTP_METHOD", method.ordinal());
        return this;
    }

    /**
     * Specifies the Data to send to the remote server, in {@link String} format.
     */
    public HttpUploadBuilder setData(String data) {
        mIntent.putExtra("com.zalralix.telephony.uc.core.HttpUploadService.DATA_STRING", data);
        return this;
    }

    /**
     * Specifies the mime type of the data being sent.
     */
    public HttpUploadBuilder setDataMimetype(String mimetype) {
        mIntent.putExtra("com.zalralix.telephony.uc.core.HttpUploadService.DATA_MIMETYPE", mimetype);
        return this;
    }

    /**
     * Sets the action on which the outcome of the request is broadcast.
     *
     * @param action The action you want the service to broadcast, return to the sender
     */
    public HttpUploadBuilder setBroadcastAction(String action) {
        mIntent.putExtra("com.zalralix.telephony.uc.core.HttpUploadService.BROADCAST_ACTION", action);
        return this;
    }

    /**
     * Adds an HTTP request header.
     *
     * @param key String representation of the HTTP request key
     * @param value String representation of the HTTP request value
     */
    public HttpUploadBuilder addHttpHeader(String key, String value) {
        // The bundle is created only on the first header, so no headers extra is sent when none
        // were added. Repeating a key replaces its earlier value.
        if (mHttpHeaders == null) {
            mHttpHeaders = new Bundle();
        }
        mHttpHeaders.putString(key, value);
        return this;
    }

    public Intent build() {
        // CONFIG is always written and is 0 when no flag was set. Calling build again rewrites it
        // with the current mask.
        mIntent.putExtra("com.zalralix.telephony.uc.core.HttpUploadService.CONFIG", mConfigMask);
        if (mHttpHeaders != null) {
            mIntent.putExtra("com.zalralix.telephony.uc.core.HttpUploadService.HTTP_HEADERS", mHttpHeaders);
        }
        return mIntent;
    }

}
