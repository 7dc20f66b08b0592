package com.dorranor.glowclient.request;

import com.dorranor.glowclient.GlowConfig;
import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.headers.Header;
import com.dorranor.glowclient.headers.Headers;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Base for all requests. The URL is baseUrl + path, plus the Headers as a query string. Subclasses
 * implement send to hand work to the config's executor.
 */
public abstract class Request {
	private static final String DEFAULT_CONTENT_TYPE = "text/plain";
	
	private GlowListener callback;
	
	private Headers headers;
	
	private final String baseUrl;
	
	private String path;
	
	private String contentType;
	
	/**
	 * Per-request HTTP properties. The workers apply them after the config's headers, so a
	 * same-named property here replaces the config value.
	 */
	private List<NameValuePair> mRequestProperties = new ArrayList<NameValuePair>();
	
	private ProgressListener progressListener;
	
	private OnConnectedListener connectionListener = null;
	
	/**
	 * Interface for when the connection has been established and we're ready for IO
	 */
	public interface OnConnectedListener {
		public void onConnected();
	}
	
	/**
	 * Interface for receiving progress updates
	 */
	public interface ProgressListener {
		public void onProgressUpdate(Request req, int progress);
	}
	
	/** 
	 * Constructs a request
	 * @param baseUrl the API server
	 * @param path the path of the resource
	 * @param callback a callback, may be null
	 */
	public Request(String baseUrl, String path, GlowListener callback) {
		this.baseUrl = baseUrl;
		this.path = path;
		// This constructor always creates Headers, so addHeader works. The other constructor
		// accepts null headers; getFullPath handles null, while addHeader needs a non-null
		// instance.
		headers = new Headers();
		this.callback = callback;
		contentType = null;
	}
	
	public Request(String baseUrl, String path, Headers headers, String contentType, GlowListener callback) {
		this.baseUrl = baseUrl;
		this.path = path;
		this.headers = headers;
		this.contentType = contentType;
		this.callback = callback;
	}
	
	/**
	 * Returns the path for this request, not including any headers
	 * @return the path
	 */
	public String getPath() {
		return path;
	}
	
	/**
	 * Set the progress listener, which is notified of how much data
	 * has been sent.
	 * 
	 * @param listener The listener that will be notified of progress
	 */
	public void setProgressListener(ProgressListener listener) {
		progressListener = listener;
	}
	
	public ProgressListener getProgressListener() {
		return progressListener;
	}
	
	/**
	 * Sets the path for this request
	 * @param path The new path to use
	 */
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * Returns the content type for this request
	 * @return the content type
	 */
	public String getContentType() {
		// A null content type falls back to text/plain.
		return contentType != null ? contentType : DEFAULT_CONTENT_TYPE;
	}
	
	/**
	 * Returns the HTTP request properties associated with this request.
	 * Not to be confused with headers, these are for actual HTTP calls
	 * 
	 * @return the HTTP request properties, empty if there aren't any
	 */
	public List<NameValuePair> getRequestProperties() {
		// Returns the internal list itself, so changes made by callers affect this request.
		return mRequestProperties;
	}
	
	/**
	 * Clears the HTTP request properties for this request
	 */
	public void clearRequestProperties() {
		mRequestProperties.clear();
	}
	
	/**
	 * Adds an HTTP request property for this request
	 * 
	 * @param headerName Name of the HTTP request property
	 * @param value Value of the property
	 */
	public void addRequestProperty(String headerName, String value) {
		NameValuePair header = new BasicNameValuePair(headerName, value);
		
		// Pairs are equal only when both name and value match, so this removes only an identical
		// pair and moves it to the end. A same-named pair with a different value stays, and the
		// later one wins when applied.
		if(mRequestProperties.contains(header)) {
			mRequestProperties.remove(header);
		}
		
		mRequestProperties.add(header);
	}
	
	/**
	 * Returns the full path for this request. This includes any headers
	 * present for this request
	 * @return The full path
	 */
	public String getFullPath() {
		// No separator is added between baseUrl and path. Non-empty headers follow a "?" in
		// whatever form Headers.toString() produces.
		if(headers == null || headers.isEmpty()) {
			return baseUrl + path;			
		}
		
		return baseUrl + path + "?" + headers.toString();
	}
	
	public void setConnectionListener(OnConnectedListener listener) {
		this.connectionListener = listener;
	}
	
	/**
	 * DoHeadRequest calls this after a 2xx response; it does nothing without a listener.
	 */
	public void onConnected() {
		if(connectionListener != null) {
			connectionListener.onConnected();
		}
	}
	
	/**
	 * Returns the base URL that was set for this request
	 * @return the base URL
	 */
	public String getBaseUrl() {
		return baseUrl;
	}
	
	/**
	 * Returns the headers associated with this request
	 * @return the Headers object, null if there isn't one
	 */
	public Headers getHeaders() {
		return headers;
	}
	
	/**
	 * Returns the callback associated with this request
	 * @return the callback, null if there isn't one
	 */
	public GlowListener getCallback() {
		return callback;
	}
	
	/**
	 * Sets the callback associated with this request
	 * @param callback The callback
	 */
	public void setCallback(GlowListener callback) {
		this.callback = callback;
	}
	
	/**
	 * Adds a Header with the specified value associated with this request
	 * @param header The Header to add
	 */
	public void addHeader(Header header) {
		headers.addHeader(header);
	}
	
	/**
	 * Adds a Header with the specified key and val associated with this request
	 * @param key The key
	 * @param val The Value
	 */
	public void addHeader(String key, String val) {
		headers.addHeader(key, val);
	}
	
	/**
	 * Returns a human readable version of Request
	 * @return the human readable version
	 */
	@Override
	public String toString() {
		return "Request Path: " + getPath();
	}
	
	public abstract void send(GlowConfig glowConfig);
}
