package com.dorranor.glowclient;

import com.dorranor.glowclient.request.Request;
import com.dorranor.glowclient.response.Response;

/**
 * Callbacks run on the executor thread, not the caller's thread. onComplete may fire once per
 * parsed object, and onFinish always comes last.
 */
public interface GlowListener {
    /**
     * This is called when a response has been successfully returned from glow.
     * 
     * @param glow_data Response from Glow
     */
    public void onComplete(Request request, Response glow_data);
    
    /**
     * This is called when glow returns an error code
     */
    public void onGlowDataError(Request request, GlowError error);
    
    /**
     * This is called when there is a problem with reaching Glow
     */
    public void onNetworkError(Request request, GlowError error);
    
    /**
     * This is called when a request is complete
     * even when it results in an error.
     */
    public void onFinish();
}
