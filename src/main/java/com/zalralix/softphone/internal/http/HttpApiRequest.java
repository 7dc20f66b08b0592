/*
 * Runs one HTTP call on a background thread and hands the response text, or a wrapped error, to a
 * listener. The constructor only stores the path, the query bundle, the string and file post
 * bundles, and the listener. start() passes them to NetworkUtilities.openUrl on a new thread, and
 * cancel() only sets a flag that later callbacks check. Listener methods run on that worker
 * thread, not on the thread that called start().
 */
package com.zalralix.softphone.internal.http;

import android.os.Bundle;
import android.util.Log;

import com.zalralix.softphone.util.NetworkUtilities;

import java.net.MalformedURLException;

/**
 * Any http request that will be sent.
 *
 */
public class HttpApiRequest {

	private static final String LOG_TAG = "HttpApiRequest";
	
	private String mApiPath;
    private Bundle mGetParams;
    private Bundle mStringPostParams;
    private Bundle mFilePostParams;
    private RequestListener mListener;
    /**
     * Checked only after openUrl returns, so cancelling never stops the network call itself; it
     * only keeps the listener from being told the outcome.
     */
    private boolean mCancelled;

    /**
     * The HTTPApi error response data member key.
     */
    public static final String KEY_ERROR = "error";
    /**
     * The HTTPApi JSON error response code key.
     */
    public static final String KEY_ERROR_CODE = "code";
    /**
     * The HTTPApi JSON error response message key.
     */
    public static final String KEY_ERROR_MESSAGE = "message";
    
    /**
     * Constructor for creating a new HttpApiRequest.
     * 
     * @param resourceUri Resource Uri
     * @param getParams URL Query String params
     * @param stringPostParams String post params
     * @param filePostParams File post params
     * @param listener Request listener
     */
    public HttpApiRequest(String resourceUri, Bundle getParams, Bundle stringPostParams,  Bundle filePostParams, RequestListener listener) {
        mApiPath =  resourceUri;
        mGetParams = getParams;
        mStringPostParams = stringPostParams;
        mFilePostParams = filePostParams;
        mListener = listener;
        mCancelled = false;
    }
    
    /**
     * Starts request.
     */
    public void start() {
        // Each call to start() creates a new thread, so calling it twice sends the request twice.
        new Thread() {
            @Override
            public void run() {
                try {
                    String response = NetworkUtilities.openUrl(mApiPath, mGetParams, mStringPostParams, mFilePostParams);
                    if (response == null) {
                    	// A null response is reported as code 500.
                    	mListener.onHttpApiException(new HttpApiException(500, "No data returned!"));
                    } else {
                        if (!mCancelled) {
                            mListener.onComplete(response);
                        }
                    }
                } catch (MalformedURLException e) {
                    // A bad URL also becomes code 500, with the exception's message appended.
                    Log.e(LOG_TAG, "Malformed URL!", e);
                    if (!mCancelled) {
                        mListener.onHttpApiException(new HttpApiException(500, "Malformed URL: " + e.getMessage()));
                    }
                } catch (Exception e) {
                    // Every other failure, including runtime exceptions, is mapped to code 500
                    // with its message, so listeners never see an exception escape the thread.
                    Log.e(LOG_TAG, "IO Error!", e);
                    if (!mCancelled) {
                        mListener.onHttpApiException(new HttpApiException(500, "IO error: " + e.getMessage()));
                    }
                }
            }
        }.start();
    }
    
    /**
     * Cancels request.
     */
    public void cancel() {
    	// Only raises the flag; a request already in flight keeps running to completion.
    	mCancelled = true;
    }
    
    /**
     * Listener interface for http request.
     *
     */
    public interface RequestListener {
        /**
         * Http request completed.
         * 
         * @param response Http response
         */
        public void onComplete(String response);
        
        /**
         * Exception thrown during http request.
         * Examples: IO issues
         * Http500, http405 etc.
         * 
         * @param e Http API Exception
         */
        public void onHttpApiException(HttpApiException e);
        
    }

}
