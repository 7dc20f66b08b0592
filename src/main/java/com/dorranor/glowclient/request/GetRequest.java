package com.dorranor.glowclient.request;

import com.dorranor.glowclient.GlowConfig;
import com.dorranor.glowclient.GlowError;
import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.headers.Headers;

import java.util.concurrent.RejectedExecutionException;

/**
 * Extends Request to retrieve a programmer-specified resource in an asynchronous fashion
 *
 */
public class GetRequest extends Request {
	
	/**
	 * Set by send and cleared by cancel; null means there is nothing to stop.
	 */
	private DoGetRequest doRequest = null;

	public GetRequest(String baseUrl, String path, GlowListener callback) {
		super(baseUrl, path, callback);		
	}
	
	public GetRequest(String baseUrl, String path, Headers headers, GlowListener callback) {
		super(baseUrl, path, headers, null, callback);
	}
	
	/**
	 * Cancels the request and stops the underlying thread
	 */
	public void cancel() {
		// Does nothing before send or after an earlier cancel.
		if(doRequest != null) {
			doRequest.stop();
			doRequest = null;
		}
	}

	@Override
	public void send(GlowConfig config) {
		doRequest = new DoGetRequest(this, config);

		// Send off our request to be executed asynchronously
		try {
			// If the executor refuses the task, the listener gets onNetworkError with code 4.
			// onFinish is not called, because the worker never runs.
			config.getRequestExecutorService().execute(doRequest);
		} catch(RejectedExecutionException ree) {
			if(getCallback() != null) {
				getCallback().onNetworkError(this, new GlowError(GlowError.REJECTED_EXECUTION,
						"Rejected execution: " + ree));
			}
		}
	}
	
}
