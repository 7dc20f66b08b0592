package com.dorranor.glowclient;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.message.BasicNameValuePair;

/**
 * Holds the client settings in a Properties object, along with the executor that runs requests,
 * the custom HTTP headers and the logger.
 */
public class GlowConfig {
	private static final int CONNECT_TIMEOUT_MS_DEFAULT = 40000;
	private static final int GLOW_KEEP_ALIVE_MS_DEFAULT = 40000;
	
	/**
	 * Only the Properties constructor checks these keys. The string constructors store whatever
	 * they are given.
	 */
	private String[] requiredProps = { PROP_BASE_URL };
	
	private List<BasicNameValuePair> httpHeaders = new ArrayList<BasicNameValuePair>();
	
	
	public static interface Logger {
		static final int DEBUG = 0;
		static final int INFO = 1;
		static final int WARN = 2;
		static final int ERROR = 3;
		
		public void onLog(int severity, String msg, Throwable cause);
	}
	
	
	private static final String PROP_BASE_URL = "glow.baseUrl";
	private static final String PROP_KEEP_ALIVE_MS = "glow.keepAliveMs";
	private static final String PROP_CONNECT_TIMEOUT = "glow.connectTimeout";
	private static final String PROP_USER_AGENT = "glow.userAgent";
	
	private Properties props;
	private Logger logger;
	
	private final ExecutorService requestExecutorService;
	
	
	/**
	 * Constructs GlowConfig based on singular config properties. They
	 * will be internally mapped to a Properties object.
	 * @param baseUrl
	 * @param userAgentString
	 * @param requestExecutorService
	 */
	public GlowConfig(String baseUrl, String userAgentString, ExecutorService requestExecutorService) {
		// Properties rejects null values, so a null baseUrl or userAgentString throws
		// NullPointerException here.
		props = new Properties();
		props.put(PROP_BASE_URL, baseUrl);
		props.put(PROP_USER_AGENT, userAgentString);
		this.requestExecutorService = requestExecutorService;
		makeLogger();
	}
	
	/**
	 * Constructs GlowConfig based on properties.
	 * @param props
	 * @param requestExecutorService
	 * @throws Exception
	 */
	public GlowConfig(Properties props, ExecutorService requestExecutorService) throws Exception {
		this.props = props;
		List<String> missing = new LinkedList<String>();
		// All missing keys are collected before throwing, so one message lists every one of them,
		// e.g. "[glow.baseUrl]".
		for (String r : requiredProps) {
			if (props.getProperty(r) == null) {
				missing.add(r);
			}
		}
		if (!missing.isEmpty()) {
			throw new Exception("Missing required properties in properties file: " + missing.toString());
		}
		this.requestExecutorService = requestExecutorService;
		makeLogger();
	}
	
	/**
	 * Constructs GlowConfig based on singular config properties. They
	 * will be internally mapped to a Properties object.
	 * Uses a cached thread pool Executor service for request processing.
	 * @param baseUrl
	 * @param userAgentString
	 */
	public GlowConfig(String baseUrl, String userAgentString) {
		// Each config built this way gets its own new cached thread pool.
		this(baseUrl, userAgentString, Executors.newCachedThreadPool());
	}
	
	/**
	 * Constructs GlowConfig based on properties.
	 * Uses a cached thread pool Executor service for request processing.
	 * @param props
	 * @throws Exception
	 */
	public GlowConfig(Properties props) throws Exception {
		this(props, Executors.newCachedThreadPool());
	}
	
	/**
	 * DEBUG and INFO go to stdout. WARN, ERROR and any unknown severity go to stderr.
	 */
	private void makeLogger() {
		logger = new Logger() {
			
			@Override
			public void onLog(int severity, String msg, Throwable e) {
				// The separator stays even when the cause is null, e.g. "timeout : ".
				String text = msg + " : " + (e == null ? "" : e);
				switch (severity) {
				case DEBUG:
				case INFO:
					System.out.println(text);
					break;
				case WARN:
				case ERROR:
				default:
					System.err.println(text);
					break;
				}
			}
		};

	}
	
	
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	public Logger getLogger() {
		return this.logger;
	}
	
	/**
	 *  Gets the keep alive in ms, falling back to the default if necessary
	 */
	public int getKeepAlive() {
		// Integer.parseInt(null) throws NumberFormatException, so a missing key also falls back to
		// 40000. A value of zero or below is returned unchanged.
		int i = GLOW_KEEP_ALIVE_MS_DEFAULT;
		try {
			i = Integer.parseInt(props.getProperty(PROP_KEEP_ALIVE_MS));
		} catch(NumberFormatException nfe) {
			//fall back to default
		}
		return i;
	}
	
	/**
	 * Gets the connect timeout in ms, falling back to the default if necessary
	 */
	public int getConnectTimeout() {
		int i = CONNECT_TIMEOUT_MS_DEFAULT;
		try {
			i = Integer.parseInt(props.getProperty(PROP_CONNECT_TIMEOUT));
		} catch(NumberFormatException nfe) {
			//fall back to default
		}
		return i;
	}
	
	
	/**
	 * Set custom headers to be used in every HTTP request
	 */
	public void setHttpHeaders(List<BasicNameValuePair> headers) {
		// The caller's list is stored by reference, so later addHttpHeader calls add to that same
		// list.
		this.httpHeaders = headers;
	}
	
	
	/**
	 * Adds a header to the current list of custom headers
	 * to be used in every HTTP request
	 */
	public void addHttpHeader(String name, String value) {
		this.httpHeaders.add(new BasicNameValuePair(name, value));
	}
	
	
	/**
	 * Gets the current header list of custom headers applied
	 * in every HTTP request
	 */
	public List<BasicNameValuePair> getHttpHeaders() {
		// Returns the live list. Changes made through it apply to every later request.
		return this.httpHeaders;
	}
	
	
	/**
	 * Get the User-Agent string to be used when making requests
	 */
	public String getUserAgentString() {
		return props.getProperty(PROP_USER_AGENT);
	}
	
	
	/**
	 * Get the base URL used when sending requests
	 */
	public String getBaseUrl() {
		return props.getProperty(PROP_BASE_URL);
	}
	
	
	/**
	 * Gets the Executor Service used to run Request Runnables
	 */
	public ExecutorService getRequestExecutorService() {
		return this.requestExecutorService;
	}
}
