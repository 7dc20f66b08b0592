/*
 * Sends HTTP requests for the app and builds or parses the URLs and bodies those requests use. The
 * post, put, get and delete overloads each create their own Apache HttpClient, add the app user
 * agent, an Accept-Language header and any extra headers, and return the raw response, or null
 * when the request throws. openUrl sends a multipart POST or a gzip-aware GET and parses the reply
 * into a JSONObject, using encodeUrl and encodePostBody to build the request. hmac rebuilds a glow
 * URL with device, user and mac query parameters, reading query names through a local parser on
 * API levels below 11.
 */
package com.zalralix.telephony.uc.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.fasterxml.jackson.module.jsonorg.JsonOrgModule;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.GlowCredentials;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.logging.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * Helpers for doing networking
 *
 */
public final class NetworkUtilities {

    /**
     * Character buffer size for the BufferedReader that openUrl uses to read response bodies.
     */
    private static int BUFFER_SIZE = 4096;
    /** The logging tag string. */
    public static String LOG_TAG = "NetworkUtils";

    /**
     * Private so the class, which holds only static helpers, cannot be instantiated.
     */
    private NetworkUtilities() {

    }

    /**
     * Executes an HTTP Post
     *
     * @param uri The address to post to
     * @param params URL key/value pairs
     * @return The server's response
     */
    public static HttpResponse post(String uri, List<NameValuePair> params) {
    	// Passes null extra headers and -1 for both timeouts, so the full overload falls back to a
    	// 60 second connect timeout and a 5 minute socket timeout.
    	return post(uri,params,null,-1,-1);
    }
    
    public static HttpResponse post(String uri, String postBody, List<NameValuePair> extraHeaders, int ctimeout, int stimeout) {
        // Logs the full address and raw body, unlike put and get, which pass the address through
        // StringUtilities.cleanUriForLogs first.
        Log.con("Network","POST Addr: " + uri + " with extra headers "+((extraHeaders == null?"null":Arrays.toString(extraHeaders.toArray(new NameValuePair[extraHeaders.size()]))))+ " data: "+postBody);
        HttpClient client = new DefaultHttpClient();
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, UCApplication.USER_AGENT);
        // A negative timeout selects the default, so -1 gives 60000 ms for connecting; zero or a
        // positive value is passed through unchanged.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), ctimeout<0?60 * 1000:ctimeout);
        // The read timeout uses the same rule, with a default of 5 * 60 * 1000 = 300000 ms.
        HttpConnectionParams.setSoTimeout(client.getParams(), stimeout<0?5 * 60 * 1000:stimeout);
        HttpPost post = new HttpPost(uri);

        // Converts the Java locale form into a header tag, so a default locale of en_US is sent as
        // "en-US".
        post.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            
        // Extra headers are added after Accept-Language, and addHeader appends rather than
        // replaces, so a caller's Accept-Language is sent as a second header.
        if( extraHeaders != null) {
            for(NameValuePair o : extraHeaders) {
                post.addHeader(o.getName(), o.getValue());
            }
        }
        
        
        
        HttpResponse result = null;
        try {
            // The body is sent as a UTF-8 string entity; any exception from building the entity or
            // executing the request is logged and turned into a null return.
            post.setEntity(new StringEntity(postBody, "UTF-8"));
            result = client.execute(post);
        } catch (Exception e) {
            Log.e(LOG_TAG, "POST failed to " + uri + " caused by " + e, e);
            return null;
        }
        return result;
    }
    
    /**
     * Same steps as the string-body overload, except that the key/value pairs are sent as a UTF-8
     * form-encoded body.
     */
    public static HttpResponse post(String uri, List<NameValuePair> params,List<NameValuePair> extraHeaders,int ctimeout, int stimeout) {
        Log.con("Network","POST Addr: " + uri + " with extra headers "+((extraHeaders == null?"null":Arrays.toString(extraHeaders.toArray(new NameValuePair[extraHeaders.size()]))))+" Pairs: "+(params == null?"null":Arrays.toString(params.toArray(new NameValuePair[params.size()]))));
        HttpClient client = new DefaultHttpClient();
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, UCApplication.USER_AGENT);
        HttpConnectionParams.setConnectionTimeout(client.getParams(), ctimeout<0?60 * 1000:ctimeout);
        HttpConnectionParams.setSoTimeout(client.getParams(), stimeout<0?5 * 60 * 1000:stimeout);
        HttpPost post = new HttpPost(uri);

        post.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            
        if( extraHeaders != null) {
            for(NameValuePair o : extraHeaders) {
                post.addHeader(o.getName(), o.getValue());
            }
        }
        
        
        
        HttpResponse result = null;
        try {
            // UrlEncodedFormEntity URL-encodes every pair and joins them with '&', so callers pass
            // unencoded names and values.
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            result = client.execute(post);
        } catch (Exception e) {
            Log.e(LOG_TAG, "POST failed to " + uri + " caused by " + e, e);
            return null;
        }
        return result;
    }

    /**
     * Executes HTTP Put using a default mime-type
     *
     * @param uri The URI to send data to
     * @param data Data to send
     * @return The server response
     */
    public static HttpResponse put(String uri, String data) {
        // Defaults the content type to application/json and sends no extra headers.
        return put(uri, data, "application/json", null);
    }

    /**
     * Executes HTTP Put
     *
     * @param uri The URI to send data to
     * @param data Data to send
     * @param mimeType the mime-type to send
     * @return The server response
     */
    public static HttpResponse put(String uri, String data, String mimeType) {
        return put(uri,data,mimeType,null);
    }

    /**
     * Executes HTTP Put
     *
     * @param uri The URI to send data to
     * @param data Data to send
     * @param mimeType the mime-type to send
     * @param extraHeaders Additional headers to send
     * @return The server response
     */
    public static HttpResponse put(String uri, String data, String mimeType, List<NameValuePair> extraHeaders) {
        Log.con("Network","PUT Addr: " + StringUtilities.cleanUriForLogs(uri) + " Data: "+data);
        try {
            // Parsing the address first means a malformed URI throws inside the try, so it is
            // logged and the method returns null.
            URI url = new URI(uri);
            HttpClient client = new DefaultHttpClient();
            HttpPut put = new HttpPut(url);
            put.setEntity(new StringEntity(data, "UTF-8"));
            // setHeader replaces any earlier value, so the single Content-type header always
            // carries the given mime type.
            put.setHeader("Content-type", mimeType);
            put.setHeader("charset", "utf-8");

            put.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            if( extraHeaders != null) {
                for(NameValuePair o : extraHeaders) {
                    put.addHeader(o.getName(), o.getValue());
                }
            }
            
            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, UCApplication.USER_AGENT);
            // Unlike post, put takes no timeout arguments and always uses 60 seconds to connect
            // and 5 minutes to read.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 60 * 1000);
            HttpConnectionParams.setSoTimeout(client.getParams(), 5 * 60 * 1000);
            
            return client.execute(put);

        } catch (Exception e) {
            Log.e(LOG_TAG, "PUT failed to " + uri + " caused by: " + e, e);
        }
        return null;
    }

    /**
     * Performs an HTTP get from the specified URI
     *
     * @param uri Address to retrieve data from
     * @return The server's response
     */
    public static HttpResponse get(String uri) {
        // Sends no extra headers, so only the user agent and Accept-Language are added.
        return get(uri,null);
    }

    /**
     * Performs an HTTP get from the specified URI
     *
     * @param uri Address to retrieve data from
     * @param extraHeaders Additional headers to send
     * @return The server's response
     */
    public static HttpResponse get(String uri,List<NameValuePair> extraHeaders ) {
        Log.con("Network","GET Addr: " + StringUtilities.cleanUriForLogs(uri));
        try {
            // A URI that cannot be parsed throws here and, like any failure to execute, ends in a
            // null return.
            URI url = new URI(uri);
            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 60 * 1000);
            HttpConnectionParams.setSoTimeout(client.getParams(), 5 * 60 * 1000);

            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, UCApplication.USER_AGENT);
            HttpGet get = new HttpGet(url);

            get.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));

            if( extraHeaders != null) {
                for(NameValuePair o : extraHeaders) {
                    get.addHeader(o.getName(), o.getValue());
                }
            }

            return client.execute(get);
        } catch (Exception e) {
            // Only the cleaned address and the exception text are logged, with no stack trace.
            String s = "GET failed to "+StringUtilities.cleanUriForLogs(uri)+" caused by: "+e;
            Log.e(LOG_TAG, s);
        }
        return null;
    }
    
    /**
     * Callbacks for downloadWithProgress: onProgress after each chunk is written, then exactly one
     * of onComplete or onFailed.
     */
    public static interface OnProgressListener {
        /**
         * current is the number of bytes read so far and max is the length the caller passed in,
         * not a length reported by the server.
         */
        void onProgress(int current, int max);
        void onComplete();
        void onFailed();
    }
    
    
    /**
     * Streams the resource at urlStr into the file at path on the calling thread, reporting
     * progress through the listener.
     */
    public static void downloadWithProgress(String urlStr, String path, int fileLength , OnProgressListener progress) {
    	try {
    		File f = new File(path); 
    		
    		
    		 // A malformed URL throws MalformedURLException, which the catch below turns into a
    		 // log entry and onFailed.
    		 URL url = new URL(urlStr);
             // The connection opened here is used only to connect; the bytes are read from a
             // separate stream opened with url.openStream.
             URLConnection conexion = url.openConnection();
             conexion.connect();
    		 // this will be useful so that you can show a tipical 0-100% progress bar
             int lenghtOfFile = fileLength;

             // download the file
             InputStream input = new BufferedInputStream(url.openStream());
             // FileOutputStream creates the file or truncates an existing one at path.
             OutputStream output = new FileOutputStream(f);

             // Copies in chunks of up to 1024 bytes, so a 3000-byte file gives progress calls at
             // 1024, 2048 and 3000.
             byte data[] = new byte[1024];
             long total = 0;
             int count;
             // read returns -1 only at end of stream, so the loop ends after the last partial
             // chunk has been written.
             while ((count = input.read(data)) != -1) {
                 // The running total is kept as a long and cast to int when reported, so values
                 // above Integer.MAX_VALUE wrap.
                 total += count;
                 // publishing the progress....
                 progress.onProgress((int)total, lenghtOfFile);
                 // Progress is reported just before each chunk is written, so onProgress can run
                 // slightly ahead of the bytes on disk.
                 output.write(data, 0, count);
             }

             // Both streams are closed before onComplete, so a listener that opens the file sees
             // all of its content.
             output.flush();
             output.close();
             input.close();
             progress.onComplete();
    		
    	}catch (Exception e) { 
    		// Any exception, including a failed write, ends here; the streams are not closed on
    		// this path and the partial file stays at path.
    		Log.e(LOG_TAG, "Cannot download file: " +e);
    		progress.onFailed();
    	}
    }

    
    
    
    /**
     * Performs an HTTP delete from the specified URI
     *
     * @param uri Address to delete data from
     * @return The server's response
     */
    public static HttpResponse delete(String uri) {
        // Sends no extra headers.
        return delete(uri,null);
    }

    /**
     * Performs an HTTP delete from the specified URI
     *
     * @param uri Address to delete data from
     * @param extraHeaders Additional headers to send
     * @return The server's response
     */
    public static HttpResponse delete(String uri, List<NameValuePair> extraHeaders) {
        // Unlike get, the address is logged without passing through cleanUriForLogs.
        Log.con("Network","DELETE Addr: " + uri);
        try {
            URI url = new URI(uri);
            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 60 * 1000);
            HttpConnectionParams.setSoTimeout(client.getParams(), 5 * 60 * 1000);

            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, UCApplication.USER_AGENT);
            HttpDelete method = new HttpDelete(url);

            method.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));

            if( extraHeaders != null) {
                for(NameValuePair o : extraHeaders) {
                    method.addHeader(o.getName(), o.getValue());
                }
            }

            // Execution failures and malformed URIs both return null after logging only the
            // exception text.
            return client.execute(method);
        } catch (Exception e) {
            Log.e(LOG_TAG, "DELETE: " + e);
        }
        return null;
    }

   

    /**
     * Multipart boundary shared by encodePostBody, the Content-Type header and the closing
     * delimiter written in openUrl; all three must use the same value.
     */
    private static final String HTTP_BOUNDARY = "a2de487430746598bcda2efe573e6e1834458f5ebbb9fd4f8152343aa47cab9a";
    /**
     * Multipart framing requires CRLF line breaks, so this constant is used instead of the
     * platform line separator.
     */
    private static final String END_LINE = "\r\n";

    /**
     * Encode the POST body
     *
     * @param parameters Content to post
     * @return String the encoded content
     */
    public static String encodePostBody(Bundle parameters) {
        // Returns an empty string for a null bundle, so openUrl then writes only the byte-array
        // parts and the closing boundary.
        if (parameters == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (String key : parameters.keySet()) {
            // byte array values are written separately as file parts
            if (parameters.getByteArray(key) != null) {
                continue;
            }
            // Each part starts with CRLF, "--" and the boundary, so the body begins with a CRLF
            // and has no closing boundary; openUrl writes that boundary after any file parts.
            sb.append(END_LINE + "--" + HTTP_BOUNDARY + END_LINE);
            // The value is written as given, with a blank line separating the part headers from
            // it; getString returns null for non-string values, which is then appended as "null".
            sb.append("Content-Disposition: form-data; name=\"" + key
                    + "\"" + END_LINE
                    + END_LINE + parameters.getString(key));
        }
        return sb.toString();
    }

    /**
     * Encode the URL
     *
     * @param parameters Content to encode
     * @return String the encoded content
     */
    public static String encodeUrl(Bundle parameters) {
        // Keys come out in the bundle's key iteration order; a null bundle gives an empty string.
        if (parameters == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String key : parameters.keySet()) {
            // A missing or non-string value becomes an empty value, so {a="x y", b=null} encodes
            // as "a=x+y&b=".
            String value = parameters.getString(key);
            if (value == null) {
                value = "";
            }
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }
            // The one-argument URLEncoder.encode uses the platform default charset and turns
            // spaces into '+'.
            sb.append(URLEncoder.encode(key) + "="
                    + URLEncoder.encode(value));
        }
        return sb.toString();
    }

    /**
     * Encode the URL
     *
     * @param parameters Content to encode
     * @return String containing the encoded content
     */
    public static String encodeUrl(List<NameValuePair> parameters) {
        // Same encoding as the Bundle overload, but keeps list order and repeated names, so
        // [(q,a),(q,b)] gives "q=a&q=b".
        if (parameters == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (NameValuePair pair : parameters) {
            String value = pair.getValue();
            if (value == null) {
                value = "";
            }
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(pair.getName()) + "="
                    + URLEncoder.encode(value));
        }
        return sb.toString();
    }

    /**
     * Decode a URL
     *
     * @param s String to decode
     * @return Bundle of decoded values
     */
    public static Bundle decodeUrl(String s) {
        // A null string yields an empty bundle, which lets parseUrl pass a URL that has no query
        // or fragment.
        Bundle params = new Bundle();
        if (s != null) {
            String[] array = s.split("&");
            for (String parameter : array) {
                // Only the first two pieces around '=' are used, so "a=1=2" stores a="1" and
                // "flag" with no '=' stores flag="".
                String[] v = parameter.split("=");
                // Bundle keys are unique, so a repeated name keeps the last value: "a=1&a=2"
                // stores a="2".
                params.putString(URLDecoder.decode(v[0]), v.length > 1 ? URLDecoder.decode(v[1]) : "");
            }
        }
        return params;
    }

    /**
     *
     * @param url URL to parse
     * @return Bundle of decoded values
     */
    public static Bundle parseUrl(String url) {
        try {
            URL u = new URL(url);
            Bundle b = decodeUrl(u.getQuery());
            b.putAll(decodeUrl(u.getRef()));
            return b;
        } catch (MalformedURLException e) {
            // A malformed URL yields an empty bundle rather than an exception.
            return new Bundle();
        }
    }

    /**
     *
     * @param fullUrl URL to send to server
     * @param getParams Values to pass as GET
     * @param postParams Values to pass as POST
     * @return JSON version of the response from the server
     * @throws JsonParseException if there is an error parsing the response from the server
     * @throws JsonMappingException if there is an error with mapping the response
     * @throws IOException If something terrible happens
     */
    public static JSONObject openUrl(String fullUrl, Bundle getParams, Bundle postParams) throws JsonParseException, JsonMappingException, IOException {
        // Stays null when the request fails with an IOException, which makes the method log and
        // return null instead of parsing.
        InputStream httpOutStream = null;

        if( getParams != null && getParams.size() > 0 ) {
            // Appends the query with "?" without checking whether fullUrl already contains one.
            fullUrl+="?"+encodeUrl(getParams);
        }

        // A non-empty post bundle selects a multipart POST through HttpURLConnection; otherwise a
        // GET is sent through DefaultHttpClient.
        if( postParams != null && postParams.size() > 0 ) {
            try {
                HttpURLConnection conn= (HttpURLConnection)(new URL(fullUrl).openConnection());
                // The user agent is the system http.agent property followed by the API user from
                // LoginManager and "/Android".
                conn.setRequestProperty("User-Agent", System.getProperties().getProperty("http.agent") + " " +
                        (LoginManager.getInstance().getApiUser())
                        +"/Android");
                
                Bundle dataparams = new Bundle();
                // Byte-array values are gathered here because encodePostBody skips them; they are
                // written below as file parts.
                for (String key : postParams.keySet()) {
                    if(postParams.getByteArray(key) != null) {
                        dataparams.putByteArray(key, (byte[])postParams.getByteArray(key));
                    } 
                }
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+HTTP_BOUNDARY);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Connection","Keep-Alive");
                conn.setConnectTimeout(60 * 1000);
                conn.setReadTimeout( 5 * 60 * 1000);
                conn.connect();
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                // The text parts go out first, encoded as UTF-8, then the file parts, then the
                // closing delimiter, which is the boundary followed by "--".
                os.write(encodePostBody(postParams).getBytes("UTF-8"));
                if(!dataparams.isEmpty()) {
                    for(String key : dataparams.keySet()) {
                        os.writeBytes(END_LINE + "--" + HTTP_BOUNDARY + END_LINE);
                        // Each byte array is sent as a file part whose filename equals its key.
                        os.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + "\"" + END_LINE);
                        // writeBytes keeps only the low byte of each char, which is fine for these
                        // ASCII-only part headers.
                        os.writeBytes("Content-Type: application/octet-stream; charset=utf-8" + END_LINE + END_LINE);
                        os.write(dataparams.getByteArray(key));
                    }
                }
                // The closing delimiter tells the server the multipart body has ended; without it
                // the body is incomplete.
                os.writeBytes(END_LINE + "--" + HTTP_BOUNDARY + "--" + END_LINE);
                os.flush();

                // getInputStream throws IOException for HTTP error statuses, which is caught below
                // and leaves the stream null.
                httpOutStream = conn.getInputStream();

            } catch (IOException e) {
                Log.e(LOG_TAG, "Cannot send bug report: " + e);
            }
        } else {
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet getMethod = new HttpGet(fullUrl);

                // Requests gzip, and the response is unwrapped only when the server declares
                // Content-Encoding: gzip.
                getMethod.setHeader("Accept-Encoding", "gzip");

                HttpResponse httpResponse = httpClient.execute(getMethod);

                Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    httpOutStream = new GZIPInputStream(httpResponse.getEntity().getContent());
                } else {
                    httpOutStream = httpResponse.getEntity().getContent();
                }
            } catch (IOException e) {
            }
        }
        String response = null;
        if (httpOutStream != null) {
            try {
                StringBuilder out = new StringBuilder();
                // Reads with the platform default charset; readLine strips line breaks, so a
                // multi-line reply is joined into one line, which still parses as JSON.
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpOutStream), BUFFER_SIZE);
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                }
                response = out.toString();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Cannot send bug report: " + e);
            } finally {
                // The stream is closed whether reading succeeds or not, and a failure to close is
                // ignored.
                try {
                    httpOutStream.close();
                } catch (IOException e) {
                }
            }
        }

        JSONObject jsonResults = null;
        if (response == null) {
            Log.e(LOG_TAG, "Bug report returned no response.");
        } else {
            ObjectMapper mapper = new ObjectMapper();
            mapper.registerModule(new JsonOrgModule());
            // Jackson with the JsonOrgModule builds an org.json JSONObject; a reply that is not a
            // JSON object throws JsonParseException or JsonMappingException to the caller.
            jsonResults = mapper.readValue(response, JSONObject.class);
        }
        return jsonResults;
    }


    /**
     * Clears out any currently set cookies
     *
     * @param ctx reference to the caller's context
     */
    public static void clearCookies(Context ctx) {
        try {
            // CookieSyncManager.createInstance is called before CookieManager.getInstance so that
            // the cookie store is set up for the given context.
            CookieSyncManager.createInstance(ctx);
            CookieManager cookieManager = CookieManager.getInstance();
            // Removes every cookie held by the WebView cookie store, not just those for one host.
            cookieManager.removeAllCookie();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "clearCookies: " + e);
        }
    }

    /**
     * Signs a glow URL with an HMAC of the method and path.
     *
     * @param uri Url to sign
     * @param method The method to sign for
     * @param privateKey Key used to compute the HMAC
     * @param deviceId Device id added as the "device" parameter
     * @param userId User id added as the "user" parameter
     * @return A sign url
     */
    public static String hmac(Uri uri, GlowCredentials.HttpAccessMethod method, String privateKey, String deviceId, String userId) {
        // first check to make sure the URI has enough stuff in it to compute a valid HMAC
        if (uri == null || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(userId)) {
            // Returns null when the URI is null or the device or user id is empty, so callers must
            // handle a null URL.
            Log.e(LOG_TAG, "Cannot hmac, missing parameters. " + uri + " dev:" + deviceId + " user:" + userId);
            return null;
        }
        // A URL that already has a mac query parameter is returned unchanged, so signing twice has
        // no effect.
        if(uri.getQueryParameter("mac") != null) {
            return uri.toString();
        }
        String hashThis = "";

        // Non-glow URLs are returned as they are, only logged, never signed.
        if (!GlowPathUtils.isGlowUrl(uri)) {
            Log.w(LOG_TAG, "Attempted to HMAC a non-glow URL " + uri);
            return uri.toString();
        }
        Bundle parameters = new Bundle();
        Set<String> queryParams;
        // Uri.getQueryParameterNames exists only from API level 11, so older devices use the local
        // parser below.
        if (Build.VERSION.SDK_INT >= 11) {
            queryParams = uri.getQueryParameterNames();
        } else {
            queryParams = getQueryParameterNames(uri);
        }
        for (String queryKey : queryParams) {
            parameters.putString(queryKey, uri.getQueryParameter(queryKey));
        }
        // device and user are added only when the query lacks them, so ids already in the URL win
        // over the arguments.
        if (!parameters.containsKey("device")) {
            parameters.putString("device",deviceId);
        }
        if (!parameters.containsKey("user")) {
            parameters.putString("user",userId);
        }
        if (!parameters.containsKey("mac")) {
            try {
                // The HMAC-SHA256 covers only the method name followed by the URI path; query
                // parameters, including device and user, are not part of the signed data.
                Mac mac = Mac.getInstance("HmacSHA256");
                SecretKeySpec secretKey = new SecretKeySpec(privateKey.getBytes("UTF-8"),"HmacSHA256");
                mac.init(secretKey);
                mac.update(method.name().getBytes("UTF-8"));
                mac.update(uri.getPath().getBytes("UTF-8"));
                byte[] outBytes = mac.doFinal();
                // BigInteger drops leading zero bytes, so the hex is left-padded to 64 digits: if
                // the first output byte is 0x0a, toString gives 63 digits and one "0" is
                // prepended.
                String macOutput = (new BigInteger(1,outBytes)).toString(16);
                while (macOutput.length() < 64) {
                    macOutput = "0"+macOutput;
                }
                hashThis += macOutput;
                Log.i(LOG_TAG, "Computed mac as " + hashThis);
                parameters.putString("mac",hashThis);
            } catch (Exception e) {
                // When the key or MAC setup throws, the error is logged and the URL is still
                // rebuilt, only without a mac parameter.
                Log.e(LOG_TAG,"Failed to generate HMAC: " + e);
            }
        }

        // The query is rebuilt from the bundle, so repeated names keep one value and parameter
        // order follows the bundle's key iteration order.
        String getParams = NetworkUtilities.encodeUrl(parameters);

        // Everything before the first '?' is kept as the base, and the old query is replaced by
        // the re-encoded parameters.
        String path = uri.toString().split("\\?")[0];
        String url = path + "?" + getParams;
        return url;
    }
    
    /**
     * Walks the encoded query one '&'-separated segment at a time and collects each decoded name
     * up to the segment's first '='.
     */
    private static Set<String> getQueryParameterNames(Uri uri) {
        String query = uri.getEncodedQuery();
        // A URI with no query yields an empty set, so hmac adds only device, user and mac.
        if (query == null) {
          return Collections.emptySet();
        }
        
        // A LinkedHashSet keeps first-seen order and drops repeats: "a=1&b&a=2" gives {a, b}.
        Set<String> names = new LinkedHashSet<String>();
        int start = 0;
        do {
            int next = query.indexOf('&', start);
            int end = (next == -1) ? query.length() : next;
            
            int separator = query.indexOf('=', start);
            // An '=' found past the end of this segment belongs to a later one, so a segment such
            // as "b" in "b&a=2" uses its whole text as the name.
            if (separator > end || separator == -1) {
                separator = end;
            }

            String name = query.substring(start, separator);
            names.add(Uri.decode(name));
            
            // Moves past the '&'; when the last segment ends at the query's length, start goes
            // past it and the loop stops.
            start = end + 1;
        } while (start < query.length());
        
        // Returned unmodifiable, matching the read-only set that Uri.getQueryParameterNames
        // returns on newer API levels.
        return Collections.unmodifiableSet(names);
      }

}
