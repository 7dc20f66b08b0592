/*
 * Holds one GlowConfig and a RequestFactory built for the same base URL, and sends a request by
 * handing it that config, from which the runners take executor, timeouts, user agent and global
 * headers.
 */
package com.dorranor.glowclient;

import com.dorranor.glowclient.headers.Headers;
import com.dorranor.glowclient.request.Request;
import com.dorranor.glowclient.request.RequestFactory;

public class GlowServer {
	private String baseUrl;
	private RequestFactory requestFactory;
	
	private final GlowConfig config;
	
	
	/**
	 * Create the server instance
	 * @param baseUrl URL of the glow server
	 */
	public GlowServer(String baseUrl, String userAgentString) {
		// This config gets a new cached thread pool, and its keep-alive and connect timeout fall
		// back to 40000 ms since neither property is set.
		this.config = new GlowConfig(baseUrl, userAgentString);
		this.baseUrl = baseUrl;
		requestFactory = new RequestFactory(this.baseUrl);
	}
	
	
	public GlowServer(GlowConfig config) {
		this.baseUrl = config.getBaseUrl();
		this.config = config;
		requestFactory = new RequestFactory(this.baseUrl);
	}
	
	
	public GlowServer(GlowConfig config, Headers defaultHeaders) {
		this.baseUrl = config.getBaseUrl();
		this.config = config;
		requestFactory = new RequestFactory(this.baseUrl, defaultHeaders);
	}
	
	
	public RequestFactory getRequestFactory() {
		return this.requestFactory;
	}
	
	
	public String getBaseUrl() {
		return this.baseUrl;
	}
	
	
	public GlowConfig getConfig() {
		return this.config;
	}
	
	
	public void send(Request request) {
		request.send(config);
	}
}
