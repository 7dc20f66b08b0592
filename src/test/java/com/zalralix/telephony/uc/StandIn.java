package com.zalralix.telephony.uc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: runs the stand-in server (stubs/server/standin) as its own process, once per JVM, on
 * a free port, and points the app at it through the system property "uc.server" that BrandingInfo
 * reads. Its console is kept so tests can read the codes it "sends" by SMS and e-mail.
 */
public final class StandIn {
    public static final String PROPERTY = "uc.server";
    // JVM-wide keys: Robolectric loads this class once per sandbox, the process must stay one.
    private static final String KEY_CONSOLE = "standin.console";
    private static final String KEY_RELEASES = "standin.releases";
    /**
     * Sixty seconds, shared by waitFor and match.
     */
    private static final long WAIT_MS = 60000;

    private StandIn() {
    }

    /** Runs the main looper until the condition holds: the app's threads and the stand-in work meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each pass sleeps 20 ms, then idles the main looper so posted callbacks run; a condition
        // that is already true returns at once without idling.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the server unless it runs already; returns its port. */
    public static synchronized int start() {
        // The synchronized method only excludes callers of this copy of the class; System.class is
        // shared by every sandbox.
        synchronized (System.class) {
            String server = System.getProperty(PROPERTY);
            if (server == null) {
                // Only the first caller launches the server; later callers parse the port from the
                // stored value, so "localhost:41234" gives 41234.
                server = "localhost:" + launch();
                System.setProperty(PROPERTY, server);
                // The app fetches Glow downloads over https: trust the stand-in's certificate (before any https use).
                System.setProperty("javax.net.ssl.trustStore", lastMatch("trust store (\\S+)"));
                System.setProperty("javax.net.ssl.trustStorePassword", "standin");
            }
            return Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
        }
    }

    /** Waits for the code last sent by SMS to this number (E.164 digits, with or without '+'). */
    public static String smsCode(String msisdn) {
        // SMS and CALL lines both match, so a code delivered by voice call counts too; any '+' is
        // stripped and one is put back, so "+4477..." and "4477..." build the same pattern.
        return lastMatch("(?:SMS|CALL) to \\+" + Pattern.quote(msisdn.replace("+", "")) + ": your code is (\\d+)");
    }

    public static String emailCode(String email) {
        return lastMatch("EMAIL to " + Pattern.quote(email) + ": your code is (\\d+)");
    }

    /**
     * Registers a user the way the app does (POST /login2, then the SMS code), for tests that need
     * a second user; returns the server's "authorized" reply (JSON text with sdk_username = ucid,
     * sdk_password, access_token, msisdn, im_username). country is ISO alpha-2, number national or +E.164.
     */
    public static String signUp(String country, String number) {
        return signUp(country, number, null);
    }

    /** As signUp(country, number), with an e-mail address confirmed by its code too. */
    public static String signUp(String country, String number, String email) {
        // nanoTime in hex gives each sign-up its own device id and secret, so repeated sign-ups in
        // one run stay distinct.
        String session = Long.toHexString(System.nanoTime());
        // Spaces are removed and '+' is encoded as %2B, because a raw '+' in a form body decodes
        // as a space.
        String form = "countryCode=" + country + "&phoneNumber=" + number.replace("+", "%2B").replace(" ", "")
                + "&apiUser=uc-local&deviceId=standin" + session + "&clientLoginSecret=" + session
                + (email == null ? "" : "&email=" + email);
        // The console size before the request marks where the search starts, so an older code sent
        // to the same number is not picked up.
        int mark = console().size();
        String sent = post("/login2", form);
        // Takes the number the server formatted and keeps only its digits, since the console line
        // prints it as '+' followed by digits.
        String msisdn = sent.replaceAll(".*\"prettyMsisdn\":\"([^\"]*)\".*", "$1").replaceAll("\\D", "");
        String code = match(mark, "SMS to \\+" + msisdn + ": your code is (\\d+)");
        mark = console().size();
        // form keeps the SMS token, so the e-mail step sends it again together with emailToken.
        String reply = post("/login2", form += "&msisdnToken=" + code);
        if (email != null) {
            reply = post("/login2", form + "&emailToken=" + match(mark, "EMAIL to " + Pattern.quote(email) + ": your code is (\\d+)"));
        }
        // Any reply without the authorized marker fails the test here, with the reply in the
        // message.
        if (!reply.contains("\"authorized\"")) {
            throw new AssertionError("sign-up refused: " + reply);
        }
        return reply;
    }

    /** A form POST to the UC API stand-in; returns the body. */
    public static String post(String path, String form) {
        try {
            // The property already holds host:port, so start must have been called first.
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + System.getProperty(PROPERTY) + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            // The \A delimiter makes the whole body one token, and an empty body yields an empty
            // string; an error status makes getInputStream throw, which is rethrown unchecked.
            Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
            return in.hasNext() ? in.next() : "";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The folder whose "<version>-<build>.apk" files the server offers as releases through
     * /latestversion/android (empty at start).
     */
    public static File releasesDir() {
        // start comes first because launch is what creates the folder and sets the property.
        start();
        return new File(System.getProperty(KEY_RELEASES));
    }

    /** Waits for a console line matching the regular expression and returns its first group (or the line). */
    public static String lastMatch(String regex) {
        return match(0, regex);
    }

    private static String match(int from, String regex) {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + WAIT_MS;
        List<String> console = console();
        while (System.currentTimeMillis() < end) {
            synchronized (console) {
                // Scans from the newest line down to from, so the latest matching line wins; the
                // lock stops the reader thread from adding lines during the scan.
                for (int i = console.size() - 1; i >= from; i--) {
                    Matcher m = p.matcher(console.get(i));
                    if (m.find()) {
                        // With a capture group, the first group is returned, for example the
                        // digits of a code; without one, the whole match is returned.
                        return m.groupCount() > 0 ? m.group(1) : m.group();
                    }
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and falls through to the failure below.
                break;
            }
        }
        throw new AssertionError("stand-in printed no line matching " + regex);
    }

    /** Forgets the console so far, so a later lastMatch sees only new lines. */
    public static void clearConsole() {
        List<String> console = console();
        synchronized (console) {
            console.clear();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> console() {
        synchronized (System.class) {
            // Stored as a raw object in the Properties map rather than as a string property, so
            // all sandboxes share one list instance.
            List<String> console = (List<String>) System.getProperties().get(KEY_CONSOLE);
            if (console == null) {
                console = new ArrayList<String>();
                System.getProperties().put(KEY_CONSOLE, console);
            }
            return console;
        }
    }

    private static int launch() {
        try {
            // Locates the server's compiled class; the parent of its standin package folder is the
            // classes root, which goes first on the child's classpath.
            URL url = ClassLoader.getSystemClassLoader().getResource("standin/StandInServer.class");
            String cp = System.getProperty("java.class.path");
            if (url != null && "file".equals(url.getProtocol())) {
                cp = new File(url.toURI()).getParentFile().getParent() + File.pathSeparator + cp;
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            File releases = Files.createTempDirectory("standin-releases").toFile();
            releases.deleteOnExit();
            System.setProperty(KEY_RELEASES, releases.getPath());
            // Port 0 lets the server pick a free port, which it announces on its output;
            // standin.beta is passed on, empty when unset.
            ProcessBuilder pb = new ProcessBuilder(java, "-Dfile.encoding=UTF-8", "-Dstandin.beta=" + System.getProperty("standin.beta", ""), "-cp", cp,
                    "standin.StandInServer", "--port", "0", "--releases", releases.getPath(), "--watch-stdin");
            // stderr is merged into stdout, so one reader sees everything and the child cannot
            // block on a full error pipe.
            pb.redirectErrorStream(true);
            final Process process = pb.start();
            // Kills the child when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    process.destroy();
                }
            });
            final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            final List<String> console = console();
            String line;
            // Lines before the port announcement go into the console, so the error below shows
            // them if the server exits first.
            while ((line = in.readLine()) != null) {
                Matcher m = Pattern.compile("listening on port (\\d+)").matcher(line);
                if (m.find()) {
                    // Once the port is known, a daemon thread keeps draining output into the
                    // console, where tests wait for codes; as a daemon it does not keep the JVM
                    // alive.
                    Thread reader = new Thread("standin-console") {
                        @Override
                        public void run() {
                            try {
                                String l;
                                while ((l = in.readLine()) != null) {
                                    synchronized (console) {
                                        console.add(l);
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    };
                    reader.setDaemon(true);
                    reader.start();
                    return Integer.parseInt(m.group(1));
                }
                console.add(line);
            }
            throw new IllegalStateException("stand-in server exited: " + console);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
