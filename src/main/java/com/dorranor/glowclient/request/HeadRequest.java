/*
 * Describes a HEAD request and runs it asynchronously. send() wraps the request in a
 * DoHeadRequest, submits it to the config's executor and keeps the reference so cancel() can stop
 * it.
 */
package com.dorranor.glowclient.request;

import com.dorranor.glowclient.GlowConfig;
import com.dorranor.glowclient.GlowError;
import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.headers.Headers;

import java.util.concurrent.RejectedExecutionException;

/**
 * Extends Request to request the headers of a programmer-specified resource in an asynchronous fashion
 *
 */
public class HeadRequest extends Request {
	private DoHeadRequest doRequest;

	public HeadRequest(String baseUrl, String path, GlowListener callback) {
		super(baseUrl, path, callback);
	}
	
	public HeadRequest(String baseUrl, String path, Headers headers, GlowListener callback) {
		super(baseUrl, path, headers, null, callback);
	}

	/**
	 * Cancels the request and stops the underlying thread
	 */
	public void cancel() {
		if(doRequest != null) {
			doRequest.stop();
			// Clearing the reference makes a repeated cancel() do nothing, and a later send()
			// stores a fresh runner.
			doRequest = null;
		}
	}

	@Override
	public void send(GlowConfig config) {
		doRequest = new DoHeadRequest(this, config);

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
