/*
 * Runs one GET on an executor thread and turns the body into listener callbacks. With the feed
 * header set to "continuous" it streams: it reads until the server closes the stream or stop() is
 * called, cutting the buffer at each blank-line delimiter and parsing each piece as it completes.
 * Otherwise it reads the whole body, then returns it unparsed if the raw header is present, parses
 * it as a JSON array if format is "array", or splits it on the delimiter. finishWithJson turns
 * each JSON object into a Response, a MetadataResponse or a data error. stop(), called while run()
 * is reading, shares running, connection and suppressCloseLogging with it.
 */
package com.dorranor.glowclient.request;

import com.dorranor.glowclient.GlowConfig;
import com.dorranor.glowclient.GlowError;
import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.GlowMetadataListener;
import com.dorranor.glowclient.headers.FeedHeader;
import com.dorranor.glowclient.headers.FormatHeader;
import com.dorranor.glowclient.headers.Header;
import com.dorranor.glowclient.headers.RawHeader;
import com.dorranor.glowclient.response.MetadataResponse;
import com.dorranor.glowclient.response.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoGetRequest implements Runnable {
	/**
	 * Field names finishWithJson looks up; id, ver and data or binData must all be present for a
	 * Response.
	 */
	public static final String GLOW_RESP_PATH = "id";
	public static final String GLOW_RESP_VERSION = "ver";
	public static final String GLOW_RESP_TIMESTAMP = "ts";
	public static final String GLOW_RESP_TYPE = "type";
	public static final String GLOW_RESP_DATA = "data";
	public static final String GLOW_RESP_BIN_DATA = "binData";
	public static final String GLOW_RESP_OWNER = "owner";
	public static final String GLOW_RESP_DELTA_TIMESTAMP = "deltats";
	/**
	 * Blank line between objects; e.g. X, delimiter, Y, delimiter yields the pieces X and Y.
	 */
	public static final String GLOW_OBJECT_DELIMITER = "\r\n\r\n";
	
	
	private final GetRequest request;
	private final GlowConfig config;
	private final GlowListener listener;
	private final boolean streaming;
	private final boolean raw;
	private boolean running;
	
	private HttpURLConnection connection;
	private InputStream inputStream;
	/**
	 * Set by stop() before it closes the stream, so the read failure that follows is logged at
	 * INFO rather than reported as a network error.
	 */
	private boolean suppressCloseLogging = false;
	
	public DoGetRequest(GetRequest request, GlowConfig config) {
		this.request = request;
		this.config = config;
		this.listener = request.getCallback();
		
		// if the Feed header equals "continuous", then go into streaming mode
		Header feedHeader = request.getHeaders().getHeader(FeedHeader.key);
		this.streaming = (feedHeader == null) ? false :
					(FeedHeader.Value.CONTINUOUS.val()).equals(request.getHeaders().getHeader("feed").getValue());
		this.raw = request.getHeaders().contains(RawHeader.key);
		this.running = true;
		this.connection = null;
	}
	
	
	/**
	 * Stop a streaming request's thread
	 */
	public void stop() {
		// Clearing running ends the loop at its next chunk; if a read then fails on the closed
		// stream, the flag set first makes it a forced close.
		running = false;
		// connection is set only after connect(), so a stop before then only clears running.
		if(this.connection != null) {
			try {
				this.suppressCloseLogging = true;
				InputStream input = connection.getInputStream();
				if(input != null) {
					input.close();
				}
			}
			catch(IOException ioe) {
				// closing failed; nothing more to do
			}
		}
	}
	
	
	@Override
	public void run() {
		String fullPath = request.getFullPath();
		HttpURLConnection urlConnection = null;
	    try {
	    	URL url = new URL(fullPath);
	    	urlConnection = (HttpURLConnection)url.openConnection();
	        urlConnection.setRequestMethod("GET");		// get this resource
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
	        
	        urlConnection.setDoInput(true);						// need to get data back
	        // keepAlive is the read timeout: a stream silent longer than that (default 40000 ms)
	        // fails the read, reported as a network error.
	        urlConnection.setReadTimeout(config.getKeepAlive());		// read timeout from the keep-alive setting
	        urlConnection.setConnectTimeout(config.getConnectTimeout());	// fail if no connection within the connect timeout
	        urlConnection.connect();
	        
	        this.connection = urlConnection;

	        int errCode = urlConnection.getResponseCode();
	        String errMsg = urlConnection.getResponseMessage();
            // Statuses outside 200–299 go to onGlowDataError with the HTTP status as code, and no
            // body is read.
            if ((errCode >= 300) || (errCode < 200)) {
                if (listener != null) {
                    listener.onGlowDataError(request, new GlowError(errCode, errMsg));
                }
            }
            else {
                
				request.onConnected();
	            // Get Response
	            inputStream = urlConnection.getInputStream();
	            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
	           
	            StringBuilder buffer = new StringBuilder();
	            try {
	            	char[] tmp = new char[1024];
	            	int len;
	            	while((len = inputStreamReader.read(tmp)) != -1) {
	            		// Checked after each read returns, so a stop discards the chunk just read.
	            		if(!running) {
	            			break;
	            		}
	            		buffer.append(tmp, 0, len);
	            		if(streaming) {
	                		// Searching the whole buffer finds a delimiter even when its four
	                		// characters arrived split across two reads.
	                		int delimiterPos = buffer.indexOf(GLOW_OBJECT_DELIMITER);
		            		while(delimiterPos != -1) {
		                		String glow_object = buffer.substring(0, delimiterPos);
		                		// we got glow_object
		                		if(glow_object.length() != 0) {
		                			finishWithJson(glow_object);
		                		}
		                		// E.g. a buffer of 10 object characters, the 4-character delimiter
		                		// and 3 more keeps only those 3, which wait for the next read.
		                		buffer.delete(0, glow_object.length() + GLOW_OBJECT_DELIMITER.length());
		                		// we've extracted the current object. Is there another?
		                		delimiterPos = buffer.indexOf(GLOW_OBJECT_DELIMITER);
		            		}
	            		}
	            	}
	            } catch(Exception e) {
	            	// A read error ends the loop and is reported as a network error; nothing
	            	// buffered is parsed. A stream closed by stop() is only logged.
	            	if(!this.suppressCloseLogging) {
	            		this.config.getLogger().onLog(GlowConfig.Logger.ERROR, "Cannot buffer get response: ", e);
	            		if(listener != null) {
	            			listener.onNetworkError(request, new GlowError(GlowError.GENERAL_ERROR, "Unable to read from server: " + e));
	            		}
	            		// The return still runs both finally blocks: the reader is closed, the
	            		// connection dropped and onFinish called.
	            		return;
	            	}
	            	else {
	            		// After a forced close the method carries on: streaming returns below,
	            		// while a non-streaming read parses whatever was buffered.
	            		this.config.getLogger().onLog(GlowConfig.Logger.INFO, "Force closed input stream: ", e);
	            	}
	            } finally {
	            	try {
	            		inputStreamReader.close();
	            	} catch(Exception ise) {
	            		this.config.getLogger().onLog(GlowConfig.Logger.ERROR, "Problem when closing the input stream reader: ", ise);
	            	}
	            }
	            
	            // Streamed objects were delivered in the loop; trailing text with no delimiter
	            // after it is dropped.
	            if(streaming) {
	            	return;
	            }
	            
	            String response = buffer.toString();
	            if(raw) {
		            // Return the single response
		            if(listener != null) {
		            	// Raw mode passes the request path and the whole body as both remaining
		            	// constructor arguments.
		            	listener.onComplete(request, new Response(request.getPath(), response, response));
		            }
	            }
	            else {
	            	boolean isFormatArray;
	            	Header formatHeader = request.getHeaders().getHeader(FormatHeader.key);
	            	
	            	// A missing header, a null value from NONE, or any value other than "array"
	            	// takes the delimiter split.
	            	if (formatHeader != null && FormatHeader.Value.ARRAY.val().equals(formatHeader.getValue())) {
	            		isFormatArray = true;
	            	}
	            	else {
	            		isFormatArray = false;
	            	}
	            	
	            	if (isFormatArray) {
	            		// parse the list of entities
	            		JSONArray arr;
	            		try {
		            		// Non-object elements are skipped one by one. If the whole array fails
		            		// to parse, the failure is printed and the listener gets an
		            		// INVALID_RESPONSE_JSON error.
		            		arr = new JSONArray (response);
		            		for (int i = 0; i < arr.length (); ++i) {
		            		    if (arr.get(i) instanceof JSONObject) {
		            		    	finishWithJson(arr.get(i).toString());
		            		    }
		            		    else {
		            		    	System.err.println("Cannot parse element " + i + " in format=array for " + request.getFullPath()
		            		    			+ " because it isn't a JSON object. Content: " + arr.get(i));
		            		    }
		            		}
	            		}
	            		catch (Exception e) {
		            		System.err.println("Cannot parse format=array for " + request.getFullPath() + " because " + e);
		            		if (listener != null) {
		            			listener.onGlowDataError(request, new GlowError(GlowError.INVALID_RESPONSE_JSON, "Unable to parse read data as json array: " + response));
		            		}
		            	}

	            	}
	            	else {
		            	// return each delimited entity
			            String[] entities = response.split(GLOW_OBJECT_DELIMITER);
			            for(String entity : entities) {
			            	// split drops trailing empty strings, and this check skips the rest,
			            	// e.g. the empty first piece of a body that starts with the delimiter.
			            	if(entity.length() > 0) {
			            		finishWithJson(entity);
			            	}
			            }
	            	}
	            }
	        }
	    }
	    catch (Exception e) {
	    	this.config.getLogger().onLog(GlowConfig.Logger.ERROR, "GET: ", e);
	    	if(listener != null) {
	    		listener.onNetworkError(request, new GlowError(GlowError.GENERAL_ERROR, "Unable to read from server: " + e));
	    	}
	    }
	    finally {
	        // Runs on every path, including the early returns, so each run ends with one onFinish
	        // call.
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	        if (listener != null) {
	            listener.onFinish();
	        }
	    }
	}
	
	
	/**
	 * id, ver and data or binData make a Response; no id but a type makes a MetadataResponse;
	 * anything else, or unparsable text, becomes an INVALID_RESPONSE_JSON data error.
	 */
	private void finishWithJson(String jsonstr) {
		try {
			JSONObject json = new JSONObject(jsonstr);
            if (json.has(GLOW_RESP_PATH) && json.has(GLOW_RESP_VERSION)
            			&& (json.has(GLOW_RESP_DATA) || json.has(GLOW_RESP_BIN_DATA))) {
            	Long longTs;
            	// ts and deltats are optional and stay null when absent; a non-numeric value makes
            	// getLong throw JSONException, handled as a parse error.
            	if(json.has(GLOW_RESP_TIMESTAMP)) {
            		longTs = json.getLong(GLOW_RESP_TIMESTAMP);
            	}
            	else {
            		longTs = null;
            	}
            	String mimetype = null;
            	if(json.has(GLOW_RESP_TYPE)) {
            		mimetype = json.getString(GLOW_RESP_TYPE);
            	}
            	String owner = null;
            	if(json.has(GLOW_RESP_OWNER)) {
            		owner = json.getString(GLOW_RESP_OWNER);
            	}
            	String data;
            	// When both data and binData exist, data wins.
            	if(json.has(GLOW_RESP_DATA)) {
            		data = json.getString(GLOW_RESP_DATA);
            	}
            	else {
            		data = json.getString(GLOW_RESP_BIN_DATA);
            	}
            	Long deltaTs = null;
            	if(json.has(GLOW_RESP_DELTA_TIMESTAMP)) {
            		deltaTs = json.getLong(GLOW_RESP_DELTA_TIMESTAMP);
            	}
            	Response response = new Response(
            				// path
            				json.getString(GLOW_RESP_PATH),
    						// data
            				data,
    						// version
            				json.getString(GLOW_RESP_VERSION),
							// mimetype
            				mimetype,
            				// longTs
            				longTs,
							// raw JSON
							jsonstr,
							// owner
							owner,
							// deltaTs
							deltaTs
					);
            	
    			if(listener != null) {
   					listener.onComplete(request, response);
    			}
	        }
            else if (!json.has(GLOW_RESP_PATH) && json.has(GLOW_RESP_TYPE)) {
				MetadataResponse response = new MetadataResponse(json.getString(GLOW_RESP_TYPE), jsonstr);

				// instanceof is false for a null listener, so metadata is then printed and
				// dropped, just as for a plain GlowListener.
				if(listener instanceof GlowMetadataListener) {
					((GlowMetadataListener)listener).onMetadataReceived(response);
				}
				else {
					System.out.println("Got metadata " + jsonstr + " but dropping since there is no listener.");
				}
			}
	        else {
	        	// Reached, e.g., when id is present but ver is missing, or when neither id nor
	        	// type exists.
	        	if(listener != null) {
	        		listener.onGlowDataError(request, new GlowError(GlowError.INVALID_RESPONSE_JSON, 
                			"The server returned an invalid json response. " + json.toString()));
	         	}
	        }
		}
		catch (JSONException e) {
        	System.err.println("Unable to convert string to json: " + jsonstr + " " + e);
        	if (listener != null) {
        		listener.onGlowDataError(request, new GlowError(GlowError.INVALID_RESPONSE_JSON, "Unable to parse read data as json: " + jsonstr));
        	}
		}
	}
}
