/*
 * A Request whose send wraps itself and the config in a DoDeleteRequest and queues it on the
 * config's executor, so send returns before any network call.
 */
package com.dorranor.glowclient.request;

import com.dorranor.glowclient.GlowConfig;
import com.dorranor.glowclient.GlowError;
import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.headers.Headers;

import java.util.concurrent.RejectedExecutionException;

public class DeleteRequest extends Request {
    
    public DeleteRequest(String baseUrl, String pathUrl, GlowListener callback) {
        super(baseUrl, pathUrl, callback);
    }
    
    public DeleteRequest(String baseUrl, String pathUrl, Headers headers, GlowListener callback) {
        super(baseUrl, pathUrl, headers, null, callback);
    }
     
    @Override
    public void send(GlowConfig config) {
    	DoDeleteRequest doRequest = new DoDeleteRequest(this, config);
    	try {
    		config.getRequestExecutorService().execute(doRequest);
    	}
    	catch(RejectedExecutionException ree) {
    		if (getCallback() != null) {
    			getCallback().onNetworkError(this,
    					new GlowError(GlowError.REJECTED_EXECUTION, "Rejected execution: " + ree));
    		}
    	}
    }
}
