// Stand-in server's https side: a certificate made with keytool at start, and one port that takes both http and https.
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The app promotes Glow download urls from http to https on the same host and port, so the public
 * port looks at the first byte of each connection: a TLS handshake (0x16) is passed to an https
 * listener, anything else to the plain one. The trust store path is printed as
 * "standin: trust store PATH (password standin)".
 */
public final class GlowTls {
    static final String PASSWORD = "standin";
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    private GlowTls() {
    }

    /** Opens the public port (0 = any free one) in front of the plain listener; returns the public port. */
    public static int share(int port, int plainPort, HttpHandler handler) throws Exception {
        final InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpsServer tls = HttpsServer.create(new InetSocketAddress(loopback, 0), 50);
        tls.setHttpsConfigurator(new HttpsConfigurator(context()));
        tls.createContext("/", handler);
        tls.setExecutor(pool);
        tls.start();
        final int tlsPort = tls.getAddress().getPort();
        final int httpPort = plainPort;
        final ServerSocket front = new ServerSocket(port, 50, loopback);
        Thread acceptor = new Thread("standin-front") {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket client = front.accept();
                        pool.execute(new Runnable() {
                            public void run() {
                                route(client, loopback, httpPort, tlsPort);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        acceptor.start();
        return front.getLocalPort();
    }

    private static SSLContext context() throws Exception {
        File dir = Files.createTempDirectory("standin-tls").toFile();
        File keys = new File(dir, "standin-key.p12");
        File cert = new File(dir, "standin.cer");
        File trust = new File(dir, "standin-trust.jks");
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "standin", "-keystore", keys.getPath(), "-storepass", PASSWORD,
                "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(),
                "-storetype", "JKS", "-keystore", trust.getPath(), "-storepass", PASSWORD);
        for (File f : new File[] {dir, keys, cert, trust}) {
            f.deleteOnExit();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        StandInServer.console("standin: trust store " + trust.getPath() + " (password " + PASSWORD + ")");
        return ctx;
    }

    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = readAll(p.getInputStream());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(out, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void route(Socket client, InetAddress loopback, int httpPort, int tlsPort) {
        Socket back = null;
        try {
            InputStream in = client.getInputStream();
            int first = in.read();
            if (first < 0) {
                client.close();
                return;
            }
            back = new Socket(loopback, first == 0x16 ? tlsPort : httpPort);
            back.getOutputStream().write(first);
            final Socket a = client;
            final Socket b = back;
            pool.execute(new Runnable() {
                public void run() {
                    pump(a, b);
                }
            });
            pump(b, a);
        } catch (IOException e) {
            close(client);
            close(back);
        }
    }

    /** Copies one direction; its end closes both sockets. */
    private static void pump(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // the connection is gone
        } finally {
            // HTTP clients do not half-close: an end of input means the connection is gone.
            close(from);
            close(to);
        }
    }

    private static void close(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ignored) {
        }
    }
}
