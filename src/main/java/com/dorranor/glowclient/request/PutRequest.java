package com.dorranor.glowclient.request;

import com.dorranor.glowclient.GlowConfig;
import com.dorranor.glowclient.GlowError;
import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.headers.Headers;

import java.io.InputStream;
import java.util.concurrent.RejectedExecutionException;

/**
 * Extends Request to be able to PUT data to the API server asynchronously.
 */
public class PutRequest extends Request {
	
	/**
	 * Body sources. DoPutRequest uses data first, then byteData, then stream; if all three are
	 * null the PUT ends with a "No data to send" error.
	 */
	private String data;
	
	private byte[] byteData;
	
	private InputStream stream;
	
	/**
	 * Constructs a new PutRequest
	 * @param baseUrl the API server
	 * @param path the path of the resource
	 * @param data the data to put
	 * @param callback the listener for the response
	 */
	public PutRequest(String baseUrl, String path, String data, GlowListener callback) {
		super(baseUrl, path, callback);
		this.data = data;
		// This constructor leaves the stream null and the content type unset, so getContentType
		// returns text/plain.
		this.byteData = null;
	}
	
	public PutRequest(String baseUrl, String path, String data, String contentType,  Headers headers, GlowListener callback,
			byte[] byteData, InputStream stream) {
		super(baseUrl, path, headers, contentType, callback);
		this.data = data;
		this.byteData = byteData;
		this.stream = stream;
	}
	
	public String getData() {
		return data;
	}
	
	public void setData(String data) {
		this.data = data;
	}
	
	public byte[] getByteData() {
		return byteData;
	}
	
	public void setByteData(byte[] data) {
		byteData = data;
	}
	
	public InputStream getInputStream() {
		return stream;
	}
	
	public void setInputStream(InputStream stream) {
		this.stream = stream;
	}
	
	@Override
	public void send(GlowConfig config) {
		// No reference to the worker is kept, so this request has no cancel.
		DoPutRequest doRequest = new DoPutRequest(this, config);

		try {
			config.getRequestExecutorService().execute(doRequest);
		} catch(RejectedExecutionException ree) {
			if(getCallback() != null) {
				getCallback().onNetworkError(this, new GlowError(GlowError.REJECTED_EXECUTION,
						"Rejected execution: " + ree));
			}
		}		
	}
}
