/*
 * Runs one DELETE on an executor thread: opens a connection to the request's full path, sets the
 * user agent, then the config's global headers, then the request's own headers, and reports the
 * status to the listener. Since setRequestProperty replaces a value, a request header overrides a
 * global one of the same name.
 */
package com.dorranor.glowclient.request;

import com.dorranor.glowclient.GlowConfig;
import com.dorranor.glowclient.GlowError;
import com.dorranor.glowclient.GlowListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.NameValuePair;

public class DoDeleteRequest implements Runnable {
	private final DeleteRequest request;
	private final GlowConfig config;
	private final GlowListener listener;
	
	public DoDeleteRequest(DeleteRequest request, GlowConfig config) {
		this.request = request;
		this.config = config;
		this.listener = request.getCallback();
	}
	
	
	@Override
	public void run() {
		String fullPath = request.getFullPath();
		this.deleteData( fullPath );
	}
	
	
	private void deleteData(String fullPath) {
		System.out.println( "Delete " + fullPath );
		HttpURLConnection urlConnection = null;
	    try {
	    	URL url = new URL(fullPath);
	    	urlConnection = (HttpURLConnection) url.openConnection();
	        urlConnection.setRequestMethod("DELETE");
	        if (config.getUserAgentString() != null) {
	            urlConnection.setRequestProperty("User-Agent", config.getUserAgentString());
	        }
	        
	        // apply custom global headers
	        for(NameValuePair pair : config.getHttpHeaders()) {
	        	urlConnection.setRequestProperty(pair.getName(), pair.getValue());
	        }
	        
	        // apply custom headers for this request
	        for(NameValuePair pair : request.getRequestProperties()) {
	        	urlConnection.setRequestProperty(pair.getName(), pair.getValue());
	        }
	        
	        // Only a connect timeout is set here; the keep-alive value the GET runner uses as a
	        // read timeout is not applied.
	        urlConnection.setConnectTimeout(config.getConnectTimeout());
	        urlConnection.connect();
	        int errCode = urlConnection.getResponseCode();
	        String errMsg = urlConnection.getResponseMessage();
	        
        	// Any status outside 200–299 goes to onGlowDataError with the HTTP status as code,
        	// e.g. 404 with the server's reason phrase.
        	if ((errCode >= 300) || (errCode < 200)) {
        		System.err.println( "Response code to DELETE: " + errCode );
	            if (listener != null) {
	            	listener.onGlowDataError(request, new GlowError(errCode, errMsg));
	            }
	        }
        	else if (listener != null) {
        		// Success passes a null Response because the body is never read.
        		listener.onComplete(request, null);
        	}
	    }
	    catch (IOException ioe) {
			if (listener != null) {
				listener.onNetworkError(request, new GlowError(GlowError.GENERAL_ERROR, "Unable to write to server: " + ioe));
			}
			System.err.println("IOException while deleting: " + ioe.getMessage());
	    }
	    finally {
	        // This runs after success, HTTP error or IOException alike, so onFinish follows
	        // whichever callback was made.
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	        if (listener != null) {
	            listener.onFinish();
	        }
	    }
	}
}
