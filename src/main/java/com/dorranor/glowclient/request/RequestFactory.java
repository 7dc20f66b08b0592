package com.dorranor.glowclient.request;

import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.headers.Header;
import com.dorranor.glowclient.headers.Headers;

import java.io.InputStream;

/**
 * Used as a convenience to generate GetRequest and PutRequests
 * @see GetRequest
 * @see PutRequest
 */
public class RequestFactory {

	// The base API url
	private String baseUrl;
	
	// Default headers for requests created with the RequestFactory
	private Headers defaultHeaders;
	
	/**
	 * Used only by the createGetRequest overloads that take no listener; other overloads use the
	 * listener they are given, even null.
	 */
	private GlowListener defaultCallback;
	
	/**
	 * Creates a RequestFactory with the specified baseUrl
	 * 
	 * @param baseUrl The base API url
	 */
	public RequestFactory(String baseUrl) {
		this.baseUrl = baseUrl;
		defaultHeaders = null;
	}
	
	public RequestFactory(String baseUrl, Headers defaultHeaders) {
		this.baseUrl = baseUrl;
		this.defaultHeaders = defaultHeaders;
	}
	
	public RequestFactory(String baseUrl, Headers defaultHeaders, GlowListener defaultListener) {
		this.baseUrl = baseUrl;
		this.defaultHeaders = defaultHeaders;
		defaultCallback = defaultListener;
	}
	
	/**
	 * Returns the base API server's URL
	 * @return the base API server's URL
	 */
	public String getBaseUrl() {
		return baseUrl;
	}
	
	/**
	 * Sets the base API server's URL
	 * @param baseUrl The base API server's URL
	 */
	public void setBaseUrl(String baseUrl) {
		// Rejects null, because every created request concatenates baseUrl into its URL.
		if(baseUrl == null) {
			throw new NullPointerException("baseUrl cannot be null");
		}
		
		this.baseUrl = baseUrl;
	}
	
	/**
	 * A convenience method for using a listener
	 * @param thingKey Thing's key to look up
	 */
	public HeadRequest createHeadRequest(String thingKey, GlowListener listener) {
		return createHeadRequest(thingKey, null, listener);
	}
	
	/**
	 * Creates a HeadRequest with the specified thingKey and headers.
	 * If the headers are null, the default headers will be used if they exist
	 * @param thingKey The thing's key
	 * @param headers The Headers to be used
	 * @return Returns the HeadRequest
	 */
	public HeadRequest createHeadRequest(String thingKey, Headers headers, GlowListener listener) {
		// With no headers given, a new Headers built from the defaults is used, never
		// defaultHeaders itself, or an empty one when there are no defaults.
		if(headers == null) {
			if(defaultHeaders != null) {
				headers = new Headers(defaultHeaders);				
			} else {
				headers = new Headers();
			}
		} else if(defaultHeaders != null) {
			// Add the default headers unless they exist in the new headers
			for(Header h : defaultHeaders.getHeaders()) {
				if(!headers.contains(h.getKey())) {
					headers.addHeader(h);
				}
			}
		}
		
		// thingKey becomes the request path and is appended directly to baseUrl.
		return new HeadRequest(baseUrl, thingKey, headers, listener);
	}
	
	/**
	 * A convenience method for using a listener
	 * @param thingKey Thing's key to look up
	 */
	public GetRequest createGetRequest(String thingKey, GlowListener listener) {
		return createGetRequest(thingKey, null, listener);
	}
	
	/**
	 * Creates a GetRequest with the specified thingKey and headers.
	 * If the headers are null, the default headers will be used if they exist
	 * @param thingKey The thing's key
	 * @param headers The Headers to be used
	 * @return Returns the GetRequest
	 */
	public GetRequest createGetRequest(String thingKey, Headers headers, GlowListener listener) {
		// Same default-header merge as createHeadRequest: caller keys win, and the caller's object
		// gains the missing defaults.
		if(headers == null) {
			if(defaultHeaders != null) {
				headers = new Headers(defaultHeaders);				
			} else {
				headers = new Headers();
			}
		} else if(defaultHeaders != null) {
			// Add the default headers unless they exist in the new headers
			for(Header h : defaultHeaders.getHeaders()) {
				if(!headers.contains(h.getKey())) {
					headers.addHeader(h);
				}
			}
		}
		
		return new GetRequest(baseUrl, thingKey, headers, listener);
	}
	
	public GetRequest createGetRequest(String thingKey) {
		return createGetRequest(thingKey, defaultCallback);
	}
	
	public GetRequest createGetRequest(String thingKey, Headers headers) {
		return createGetRequest(thingKey, headers, defaultCallback);
	}
	
	/**
	 * Creates a simple PutRequest
	 * @param thingKey The thing key to send the data to.
	 * @param data The data to send
	 * @return the PutRequest
	 */
	public PutRequest createPutRequest(String thingKey, String data) {
		// No content type (so text/plain), no callback, and default headers only.
		return createPutRequest(thingKey, data, null, null, null, null, null);
	}
	
	public PutRequest createPutRequest(String thingKey, String data, GlowListener listener) {
		return createPutRequest(thingKey, data, null, null, listener, null, null);
	}
	
	/**
	 * Creates a simple PutRequest for the specified contentType
	 * @param thingKey The thing key to send the data to.
	 * @param data The data to send
	 * @param contentType 	The content type that will be sent to the server
	 * 						(e.g. text/plain, text/json)
	 * @return the PutRequest
	 */
	public PutRequest createPutRequest(String thingKey, String data, String contentType, GlowListener listener) {
		return createPutRequest(thingKey, data, contentType, null, listener, null, null);
	}
	
	/**
	 * Creates a PutRequest with the specified InputStream
	 * @param thingKey The thing key to send the data to.
	 * @param data The data to send
	 * @param contentType The content type that will be sent to the server
	 * 						(e.g. text/plain, text/json)
	 * @return the PutRequest
	 */
	public PutRequest createPutRequest(String thingKey, InputStream data, String contentType, GlowListener callback) {
		// A stream-only PUT. DoPutRequest sends it in fixed-length streaming mode.
		return createPutRequest(thingKey, null, contentType, null, callback, null, data);
	}
	
	public PutRequest createPutRequest(String thingKey, byte[] data, String contentType, GlowListener callback) {
		return createPutRequest(thingKey, null, contentType, null, callback, data, null);
	}
	
	/**
	 * Creates and returns a put request for the given thing key and data
	 * 
	 * @param thingKey The Thing's key to send a put to
	 * @param data The string data to put
	 * @param contentType The content type that will be sent to the server
	 * 						(e.g. text/plain, text/json)
	 * @param headers A list of headers passed to the server
	 * @param callback The callback to notify of responses/progress
	 * @param byteData An optional byte array to be sent in the request
	 * @param stream An optional InputStream to be sent in the request
	 * @return A new PutRequest
	 */
	public PutRequest createPutRequest(String thingKey, String data, String contentType, Headers headers, 
			GlowListener callback, byte[] byteData, InputStream stream) {
		// Same default-header merge as the other factories: caller keys win, and the caller's
		// object is modified.
		if(headers == null) {
			if(defaultHeaders != null) {
				headers = new Headers(defaultHeaders);				
			} else {
				headers = new Headers();
			}
		} else if(defaultHeaders != null) {
			// Add the default headers unless they exist in the new headers
			for(Header h : defaultHeaders.getHeaders()) {
				if(!headers.contains(h.getKey())) {
					headers.addHeader(h);
				}
			}
		}
		
		// All three body sources are passed through; if more than one is set, DoPutRequest uses
		// data, then byteData, then stream.
		return new PutRequest(baseUrl, thingKey, data, contentType, headers, callback, byteData, stream);
	}
	
	public DeleteRequest createDeleteRequest(String thingKey) {
		// Creates the request with no listener, so its outcome is not reported.
		return createDeleteRequest(thingKey, null);
	}
	
	public DeleteRequest createDeleteRequest(String thingKey, GlowListener listener) {
		return createDeleteRequest(thingKey, null, listener);
	}
	
	public DeleteRequest createDeleteRequest(String thingKey, Headers headers, GlowListener listener) {
		// Same default-header merge as the other factories: caller keys win, and the caller's
		// object gains the missing defaults.
		if(headers == null) {
			if(defaultHeaders != null) {
				headers = new Headers(defaultHeaders);				
			} else {
				headers = new Headers();
			}
		} else if(defaultHeaders != null) {
			// Add the default headers unless they exist in the new headers
			for(Header h : defaultHeaders.getHeaders()) {
				if(!headers.contains(h.getKey())) {
					headers.addHeader(h);
				}
			}
		}
		
		return new DeleteRequest(baseUrl, thingKey, headers, listener);
	}
}
