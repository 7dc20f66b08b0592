/*
 * Signs a second user up through StandIn and talks to the Glow server over plain HTTP, sending
 * that user's access token as a cookie, so tests can write, delete, poll and read the resources
 * the app under test sees. Every request goes through call, which asserts a 2xx answer, except
 * that a GET answered 404 returns null; get turns that null into an empty list. await repeats get
 * under StandIn.waitFor until a matching object carries data. The constructor fills the token and
 * the Glow base URL that every instance call depends on.
 */
package com.zalralix.telephony.uc.glow.im;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertTrue;


import com.zalralix.telephony.uc.StandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test helper: a user of the stand-in servers driven over HTTP, as another client would: it signs
 * in at the UC API with the SMS code and reads and writes Glow resources.
 */
public final class GlowPeer {
    public final String number;
    /**
     * The JSON answer of the sign-up, from which ucid and token are read.
     */
    final JSONObject login;
    public final String ucid;
    final String token;
    final String glow;

    /** Signs a UK number up with the stand-in from its own device. */
    public GlowPeer(String number) throws Exception {
        this.number = number;
        login = new JSONObject(StandIn.signUp("GB", number));
        ucid = login.getString("sdk_username");
        token = login.getString("access_token");
        glow = "http://127.0.0.1:" + StandIn.start();
    }

    /** PUTs a Glow resource and returns its new version. */
    public String put(String path, String type, String body) throws Exception {
        // The answer body is parsed as a JSON object and its "ver" string is returned; an answer
        // without "ver" throws JSONException.
        return new JSONObject(new String(call("PUT", glow + path, type, body.getBytes("UTF-8"), token), "UTF-8")).getString("ver");
    }

    void delete(String path) throws Exception {
        call("DELETE", glow + path, null, null, token);
    }

    /** Starts one long poll of the user's feed, as its client does when connected. */
    void poll() {
        // The URL is fixed before the thread starts, and the thread stays blocked in call for as
        // long as the server keeps the feed open.
        final String url = glow + "/uc/users/" + ucid + "/subs/?feed=longpoll&follow=streaming&baseVer=-1&format=array";
        Thread t = new Thread("peer-poll") {
            @Override
            public void run() {
                try {
                    call("GET", url, null, null, token);
                } catch (Exception ignored) {
                }
            }
        };
        // As a daemon thread, a feed still open at the end does not keep the JVM alive; any
        // failure inside it, including a failed assertion in call, is dropped.
        t.setDaemon(true);
        t.start();
    }

    /** Fetches an absolute Glow url over https, as the app's downloads do. */
    public byte[] download(String url) throws Exception {
        // The url's scheme is switched to https and "?raw=true" is appended; the token goes in the
        // same Cookie form that call uses.
        HttpsURLConnection c = (HttpsURLConnection) new URL(url.replace("http://", "https://") + "?raw=true").openConnection();
        c.setRequestProperty("Cookie", "access_token=" + token);
        return readAll(c.getInputStream());
    }

    /** The objects a Glow GET returns (path with its query). */
    public List<JSONObject> get(String pathAndQuery) throws Exception {
        return get(token, pathAndQuery);
    }

    /** The objects a Glow GET returns to the user with this access token. */
    public static List<JSONObject> get(String token, String pathAndQuery) throws Exception {
        // The separator lets format=array join any existing query: "/a?x=1" becomes
        // "/a?x=1&format=array" and "/a" becomes "/a?format=array".
        String sep = pathAndQuery.contains("?") ? "&" : "?";
        byte[] body = call("GET", "http://127.0.0.1:" + StandIn.start() + pathAndQuery + sep + "format=array", null, null, token);
        // A 404, which call reports as null, is read as an empty array, so a folder that does not
        // exist yields an empty list.
        JSONArray arr = new JSONArray(body == null ? "[]" : new String(body, "UTF-8"));
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < arr.length(); i++) {
            out.add(arr.getJSONObject(i));
        }
        return out;
    }

    /** The first object under the folder whose id matches the regular expression, waiting for it. */
    public JSONObject await(final String folder, final String idRegex) throws Exception {
        // The one-element array lets the anonymous Callable hand its match back, because captured
        // locals must be final.
        final JSONObject[] found = new JSONObject[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (JSONObject o : get(folder)) {
                    // Entries whose data is JSON null are skipped, so the wait goes on until the
                    // matching resource has content.
                    if (o.getString("id").matches(idRegex) && !o.isNull("data")) {
                        found[0] = o;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /**
     * The cookie is sent only when a token is given, and a body with its Content-Type only when a
     * body is given.
     */
    static byte[] call(String method, String url, String type, byte[] body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Cookie", "access_token=" + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
        }
        // getResponseCode sends the request and waits for the status before anything is read.
        int code = c.getResponseCode();
        // Only a GET maps 404 to null; the same status on PUT or DELETE fails the assertion below.
        if (code == 404 && "GET".equals(method)) {
            return null;
        }
        // Integer division keeps the statuses 200 to 299; for example, 204 / 100 is 2 but 301 /
        // 100 is 3.
        assertTrue(method + " " + url + " answered " + code, code / 100 == 2);
        return readAll(c.getInputStream());
    }

    static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The loop stops when read returns -1 at end of stream; an IOException becomes an
            // AssertionError so callers need not handle a checked exception.
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
