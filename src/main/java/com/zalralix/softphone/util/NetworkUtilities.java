/*
 * Sends one HTTP request and returns the reply body as a string. Query parameters are URL-encoded
 * and appended to the URL. If any string or byte-array POST parameters exist, the request becomes
 * a multipart/form-data POST, written part by part and closed with the final boundary. The body is
 * read for success and error statuses alike, and the connection is always disconnected.
 */
package com.zalralix.softphone.util;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP helpers for the SDK's web API requests.
 */
public class NetworkUtilities {
	private static final String HTTP_BOUNDARY = "softphone-sdk-boundary-3f9a7c";
	private static final String END_LINE = "\r\n";

	/**
	 * Requests the URL and returns the body of the reply, or null when it has none. The GET
	 * parameters form the query. When there are POST parameters, they are sent as a
	 * multipart/form-data POST: the strings as text parts, the byte arrays as file parts.
	 */
	public static String openUrl(String url, Bundle getParams, Bundle stringPostParams, Bundle filePostParams) throws IOException {
		// The first pair is prefixed with "?" and the rest with "&", so {a:"1", b:"x y"} appends
		// "?a=1&b=x+y". Parameters follow the Bundle's key-set order, and a null value is sent as
		// an empty string.
		if (getParams != null && getParams.size() > 0) {
			StringBuilder query = new StringBuilder();
			for (String key : getParams.keySet()) {
				String value = getParams.getString(key);
				query.append(query.length() == 0 ? "?" : "&");
				query.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
			}
			url += query;
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Connecting and reading each time out after 60 seconds, which reaches the caller as
			// an IOException.
			conn.setConnectTimeout(60 * 1000);
			conn.setReadTimeout(60 * 1000);
			boolean hasStrings = stringPostParams != null && stringPostParams.size() > 0;
			boolean hasFiles = filePostParams != null && filePostParams.size() > 0;
			if (hasStrings || hasFiles) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				// Each part starts with "--" and the boundary, and the body ends with the boundary
				// followed by "--", so the boundary text must not appear inside any value.
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + HTTP_BOUNDARY);
				DataOutputStream os = new DataOutputStream(conn.getOutputStream());
				if (hasStrings) {
					for (String key : stringPostParams.keySet()) {
						String value = stringPostParams.getString(key);
						os.writeBytes("--" + HTTP_BOUNDARY + END_LINE);
						os.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + END_LINE + END_LINE);
						os.write((value == null ? "" : value).getBytes("UTF-8"));
						os.writeBytes(END_LINE);
					}
				}
				if (hasFiles) {
					for (String key : filePostParams.keySet()) {
						os.writeBytes("--" + HTTP_BOUNDARY + END_LINE);
						os.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + "\"" + END_LINE);
						os.writeBytes("Content-Type: application/octet-stream" + END_LINE + END_LINE);
						// Each byte-array parameter becomes an octet-stream file part whose
						// filename is its key.
						os.write(filePostParams.getByteArray(key));
						os.writeBytes(END_LINE);
					}
				}
				os.writeBytes("--" + HTTP_BOUNDARY + "--" + END_LINE);
				os.flush();
				os.close();
			}

			int code = conn.getResponseCode();
			// For status 400 and above the error stream is read, so the server's error body is
			// still returned; a missing stream yields null.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			in.close();
			// An empty body also returns null, so a caller cannot tell it apart from a reply with
			// no body.
			return body.size() == 0 ? null : body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
