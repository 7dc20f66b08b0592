/*
 * Uploads a PutRequest's body with HTTP PUT on an executor thread and reports the parsed JSON
 * reply to the request's listener. run() turns away a request with no body, prefers the string
 * data over the byte array and passes the chosen bytes to putData. putData streams from the
 * InputStream when both are absent, writes the body with optional progress updates, and reads the
 * reply as UTF-8. It calls onComplete only if the reply has both an "id" and a "ver" key. Status,
 * JSON and I/O failures each become a GlowError, and with a listener set onFinish is called once
 * per run().
 */
package com.dorranor.glowclient.request;

import com.dorranor.glowclient.GlowConfig;
import com.dorranor.glowclient.GlowError;
import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.response.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DoPutRequest implements Runnable {
	
	private static final String GLOW_RESP_PATH = "id"; // Key of the path in the JSON response
	
	private static final String GLOW_RESP_VERSION = "ver"; // Key of the version in the JSON response

	private final PutRequest request;
	private final GlowConfig config;
	private final GlowListener listener;

	public DoPutRequest(PutRequest request, GlowConfig config) {
		this.request = request;
		this.config = config;
		listener = request.getCallback();
	}

	@Override
	public void run() {
		if(request.getByteData() == null && request.getData() == null && request.getInputStream() == null) {
			System.err.println("Unable to PUT to " + request.getFullPath() + " as there is no data to send.");
			if(listener != null) {
				listener.onGlowDataError(request, new GlowError(GlowError.GENERAL_ERROR, "No data to send"));
				// This early return never reaches putData's finally block, so onFinish has to be
				// called here.
				listener.onFinish();
			}
			return;
		}
				
		byte[] dataToSend;
		
		if(request.getData() != null) {
			// A string body wins when both are set, and getBytes() uses the platform default
			// charset. If both are null, dataToSend stays null and putData streams instead.
			dataToSend = request.getData().getBytes();
		} else {
			dataToSend = request.getByteData();
		}
		
		putData(request.getFullPath(), dataToSend);
	}
	
	private void putData(String fullPath, byte[] data) {
		System.out.println("PUT to " + fullPath);
		
		HttpURLConnection c = null;
		
		try {
			c = (HttpURLConnection) new URL(fullPath).openConnection();
			c.setRequestMethod("PUT");
			if (config.getUserAgentString()!=null) c.setRequestProperty("User-Agent", config.getUserAgentString());
			c.setRequestProperty("Content-Type", request.getContentType());
			for (NameValuePair s  : config.getHttpHeaders()){
				c.setRequestProperty(s.getName(), s.getValue());
			}
			for(NameValuePair s  : request.getRequestProperties()) {
				c.setRequestProperty(s.getName(), s.getValue());
			}
			c.setDoInput(true);
			c.setDoOutput(true);
			c.setReadTimeout(config.getKeepAlive());
			c.setConnectTimeout(config.getConnectTimeout());
			
			// data is null only when the string and byte data are both absent, and run() lets that
			// through only if an InputStream is set.
			if(data != null) {
				// This is the standard case where we have all the data available
				c.connect();
				OutputStream osPut = c.getOutputStream();
				
				// First let's see if there is a listener
				if(request.getProgressListener() != null) {
					// We are watching how much data we are sending
					int chunkSize = 1024;
					
					int counter = 0;
					// Lets take 1024 bytes at a time until we're done
					while((counter + chunkSize) < data.length) {
						osPut.write(data, counter, chunkSize);
						counter += chunkSize;
						
						request.getProgressListener().onProgressUpdate(request, counter);
					}
					
					// Now we send the whatever is left
					if(counter < data.length) {
						int lastChunkSize = data.length - counter;
						osPut.write(data, counter, lastChunkSize);
						
						request.getProgressListener().onProgressUpdate(request, counter);
					}
				} else {
					osPut.write(data);
				}
			} else if(request.getInputStream() != null) {
				// Stream the data with a fixed length taken from the input stream
				c.setFixedLengthStreamingMode(request.getInputStream().available());
				c.connect();
				OutputStream osPut = c.getOutputStream();
				
				InputStream putInput = request.getInputStream();
				
				byte[] buffer = new byte[1024];
				int l;
				int counter = 0;
				
				while((l = putInput.read(buffer)) != -1) {
					osPut.write(buffer, 0, l);
					counter += l;
					
					if(request.getProgressListener() != null) {
						request.getProgressListener().onProgressUpdate(request, counter);
					}
				}
			}
			int errCode = c.getResponseCode();
			String errMsg = c.getResponseMessage();
			
			if (errCode < 300 && errCode >= 200){
				InputStream response = c.getInputStream();
				
				// The reply is decoded as UTF-8 in 1024-char reads. A read error is only printed,
				// so whatever was already buffered is still parsed.
				Reader jsonResp = new InputStreamReader(response, "UTF-8");
				StringBuilder sb = new StringBuilder();

				try {
					char[] bER = new char[1024];
					int l = 0;
					while((l = jsonResp.read(bER)) != -1) {
						sb.append(bER, 0, l);
					}
				} catch(Exception e) {
					System.err.println("Cannot buffer put response: " + e);
				} finally {
					jsonResp.close();
				}

				String res = sb.toString();
				
				
				JSONObject jObj = new JSONObject(res);
				// A reply that parses but lacks either key is reported as INVALID_RESPONSE_JSON
				// along with the object's text. Text that does not parse throws JSONException,
				// which is caught below with the same code.
				if (jObj.has(GLOW_RESP_PATH) && jObj.has(GLOW_RESP_VERSION)){
					String version = jObj.getString(GLOW_RESP_VERSION);
					String path = jObj.getString(GLOW_RESP_PATH);
					if (listener != null){
						// The Response gets its path from "id", its version from "ver" and the raw
						// reply text; the header fields are added afterwards.
						Response r = new Response(path,null,version,res);
						r.setResponseProperties(c.getHeaderFields());
						listener.onComplete(request, r);
					}
				}
				else{
					if (listener != null) listener.onGlowDataError(request, new GlowError(GlowError.INVALID_RESPONSE_JSON,"The server returned an invalid response. "+jObj.toString()));
				}				
			}
			else{
				if (listener != null) listener.onGlowDataError(request, new GlowError(errCode, errMsg));
			}
		} catch(JSONException je) {
			if (listener != null) listener.onGlowDataError(request, new GlowError(GlowError.INVALID_RESPONSE_JSON,
					"The server returned an invalid response. " + je));
		} catch(IOException ioe) {
			if (listener != null) listener.onNetworkError(request, new GlowError(GlowError.GENERAL_ERROR,
					"Unable to write to server: " + ioe));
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
