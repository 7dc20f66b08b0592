// Stand-in for the UC API server and (through GlowService) the Glow server: one loopback process.
// Run: java [-Dstandin.beta=MSISDN,...] -cp <test classes> standin.StandInServer --port N [--releases DIR] [--max-users N]
// (N = 0 picks a free port; DIR holds "<version>-<build>.apk" files offered by /latestversion;
// standin.beta names the numbers, E.164 digits, whose login reply says isBetaUser).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer implements HttpHandler {
    private final HttpHandler glow;
    private final UcApi ucapi;

    public StandInServer(Accounts accounts, int maxUsers, File releases) {
        glow = new GlowService(accounts);
        ucapi = new UcApi(accounts, maxUsers, releases);
    }

    public static void main(String[] args) throws Exception {
        int port = 8081;
        int maxUsers = 100000;
        boolean watchStdin = false;
        File releases = null;
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            } else if ("--max-users".equals(args[i])) {
                maxUsers = Integer.parseInt(args[++i]);
            } else if ("--releases".equals(args[i])) {
                releases = new File(args[++i]).getAbsoluteFile();
            } else if ("--watch-stdin".equals(args[i])) {
                watchStdin = true;
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 50);
        StandInServer handler = new StandInServer(new Accounts(), maxUsers, releases);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The public port takes https too (GlowTls): the app fetches Glow downloads over https.
        port = GlowTls.share(port, server.getAddress().getPort(), handler);
        System.out.println("standin: listening on port " + port + " (UC API http://localhost:" + port
                + ", Glow http://127.0.0.1:" + port + ")");
        System.out.flush();
        if (watchStdin) {
            // The parent test JVM holds our stdin; its end means the parent is gone.
            while (System.in.read() >= 0) {
            }
            System.exit(0);
        }
    }

    /** Prints one line on the console, which stands for the SMS and e-mail gateways. */
    public static synchronized void console(String line) {
        System.out.println(line);
        System.out.flush();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host != null && host.startsWith("127.0.0.1")) {
                glow.handle(ex);
            } else {
                ucapi.handle(new Req(ex));
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            try {
                new Req(ex).reply(500, "text/plain", String.valueOf(e));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** One request: its method, path, parameters (query and url-encoded form) and body. */
    public static final class Req {
        public final HttpExchange ex;
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<String, String>();
        public final byte[] body;

        public Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            body = readAll(ex.getRequestBody());
            decode(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            // HTTP media types are case-insensitive, but this check is not, so a form body sent
            // with the type in other letter case is not decoded into params.
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                decode(text());
            }
        }

        public String text() {
            try {
                return new String(body, "UTF-8");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public String get(String name) {
            return params.get(name);
        }

        private void decode(String query) throws IOException {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        public void json(Object value) throws IOException {
            reply(200, "application/json; charset=utf-8", Json.write(value));
        }

        /** An error as the UC API client reads it: inside a 2xx reply. */
        public void error(int code, String message) throws IOException {
            json(Json.obj("error", Json.obj("code", code, "message", message)));
        }

        public void reply(int status, String type, String text) throws IOException {
            byte[] bytes = text.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
