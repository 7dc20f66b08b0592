/*
 * Performs one HTTP HEAD for a HeadRequest on an executor thread and reports the outcome to the
 * request's listener. run() opens and configures the connection, then stores it in the connection
 * field after connect() so that stop() can close its input stream from another thread. The status
 * code then decides between onComplete and onGlowDataError, and I/O failures go to onNetworkError.
 * On every exit the finally block disconnects and, when a listener is set, calls onFinish.
 */
package com.dorranor.glowclient.request;

import com.dorranor.glowclient.GlowConfig;
import com.dorranor.glowclient.GlowError;
import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.response.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.NameValuePair;

public class DoHeadRequest implements Runnable {
	
	private final HeadRequest request;
	private final GlowConfig config;
	private final GlowListener listener;
	private boolean running;
	private HttpURLConnection connection;
	private InputStream inputStream;
	
	private boolean suppressCloseLogging = false;
	
	public DoHeadRequest(HeadRequest req, GlowConfig config) {		
		request = req;
		this.config = config;
		listener = req.getCallback();
		
		running = true;
		connection = null;
	}
	
	/**
	 * Attempts to stop the current request
	 */
	public void stop() {
		running = false;
		
		try {
			if(connection != null) {
				suppressCloseLogging = true;
				// Before run() has connected, the connection field is still null, so stop() closes
				// nothing.
				InputStream input = connection.getInputStream();
				if(input != null) 
					input.close();
			}
		} catch(IOException ioe) {
			// Ignored so the thread can stop
		}
	}

	@Override
	public void run() {
		URL url;
		HttpURLConnection c = null;
				
		try {
			url = new URL(request.getFullPath());
			c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("HEAD");
			if (config.getUserAgentString()!=null){
				c.setRequestProperty("User-Agent", config.getUserAgentString());
			}
			// setRequestProperty replaces any earlier value with the same name. Config headers
			// therefore override User-Agent, and request properties override both.
			for (NameValuePair s  : config.getHttpHeaders()){
				c.setRequestProperty(s.getName(), s.getValue());
			}
			for(NameValuePair requestProperty : request.getRequestProperties()) {
				c.setRequestProperty(requestProperty.getName(), requestProperty.getValue());
			}
			
			c.setDoInput(true);
			c.setReadTimeout(config.getKeepAlive());
			c.setConnectTimeout(config.getConnectTimeout());
			c.connect();
			connection = c;
			
			int errCode = c.getResponseCode();
			String errMsg = c.getResponseMessage();
			
			// Only 2xx counts as success: 204 reaches onComplete, while 304 goes to
			// onGlowDataError with that code and message.
			if (errCode < 300 && errCode >= 200){
				request.onConnected();
				if (listener != null) listener.onComplete(request, new Response(request.getPath(),c.getHeaderFields()));
			}
			else{
				if (listener != null) listener.onGlowDataError(request, new GlowError(errCode, errMsg));
			}
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
			if (listener!=null) listener.onNetworkError(request, new GlowError(GlowError.GENERAL_ERROR, "Unable to read from server: " + ioe));
		} finally {
			if(c != null) {
				c.disconnect();
			}
			
			if(listener != null) {
				listener.onFinish();
			}
		}

	}

}
