/*
 * Stand-in for the stats server of the mystat SDK (com.soltedor.mystat.JStatService posts to https://stats.example),
 * an outside service. It answers GetCollectSetting from its own settings below and keeps what 1.gif (behaviours) and
 * 2.gif (competitor report) receive. Not the real service.
 *
 * The SDK's address stays as written; a run points it at this machine:
 *  - name: the JVM's hosts file, -Djdk.net.hosts.file=src/test/resources/standin-hosts ("127.1.0.1 stats.example");
 *  - port: an HTTPS server on 127.1.0.1:443 (needs root, as on this project's machines);
 *  - trust: its certificate (CN and SAN stats.example) is in keyStore(); trust it with
 *    -Djavax.net.ssl.trustStore=<keyStore()> -Djavax.net.ssl.trustStorePassword=changeit (surefire's argLine), or in a
 *    test with HttpsURLConnection.setDefaultSSLSocketFactory(StatServer.clientContext().getSocketFactory()).
 * The same paths are served under /stats/ on the plain stand-in server too; GET /stats/received lists what came in.
 * StandIn.main starts the HTTPS front; tests start it with startHttps() after StandIn.start.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StatServer {

    public static final String HOST_NAME = "stats.example";
    public static final int HTTPS_PORT = 443;
    public static final String STORE_PASSWORD = "changeit";

    /** The settings GetCollectSetting hands out (scoreBehaviour codes are posted by the SDK at once). */
    public static final String COMPETITORS = "[{\"globalId\":\"rival-news\",\"appUrl\":\"com.example.rivalnews\"},"
            + "{\"globalId\":\"rival-tv\",\"appUrl\":\"com.example.rivaltv\"}]";
    public static final String SCORE_BEHAVIOURS = "[5,6]";

    /** Bodies received, newest last. */
    public static final List<String> settingsRequests = new CopyOnWriteArrayList<>();
    public static final List<String> behaviours = new CopyOnWriteArrayList<>();
    public static final List<String> competitorReports = new CopyOnWriteArrayList<>();

    private static final AtomicInteger sessions = new AtomicInteger();
    private static HttpsServer https;

    /** Registers the paths on the plain stand-in server. */
    public static void register(HttpServer server) {
        server.createContext("/stats/", StatServer::handle);
    }

    /**
     * Starts the HTTPS front for stats.example (the stand-in program does; a test that wants the SDK's traffic does).
     * Not part of every start: the app's start in other tests would then talk TLS to it for nothing.
     */
    public static synchronized void startHttps() {
        if (https != null) {
            return;
        }
        try {
            HttpsServer s = HttpsServer.create(new InetSocketAddress(StandIn.HOST, HTTPS_PORT), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
            s.setExecutor(Executors.newFixedThreadPool(2));
            s.createContext("/", StatServer::handle);
            s.start();
            https = s;
        } catch (Exception e) {
            System.err.println("stats stand-in: no HTTPS on " + StandIn.HOST + ":" + HTTPS_PORT + " (" + e + ")");
        }
    }

    public static synchronized void stop() {
        if (https != null) {
            https.stop(0);
            https = null;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/stats/")) {
            path = path.substring("/stats".length());
        }
        String body = new String(StandIn.read(ex), StandardCharsets.UTF_8);
        if ("GET".equals(ex.getRequestMethod()) && path.equals("/received")) {
            StandIn.json(ex, 200, "{\"settings\":" + settingsRequests.size() + ",\"behaviours\":" + asArray(behaviours)
                    + ",\"competitors\":" + asArray(competitorReports) + "}");
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            StandIn.json(ex, 405, "{\"message\":\"POST only\"}");
            return;
        }
        switch (path) {
            case "/api/Collect/GetCollectSetting":
                settingsRequests.add(body);
                System.out.println("[stats] settings request: " + body);
                // one line: the SDK reads the reply with readLine()
                StandIn.json(ex, 200, "{\"code\":200,\"data\":{\"timestamp\":" + System.currentTimeMillis() / 1000
                        + ",\"collectSessionId\":\"standin-session-" + sessions.incrementAndGet()
                        + "\",\"competitors\":" + COMPETITORS + ",\"scoreBehaviour\":" + SCORE_BEHAVIOURS + "}}");
                return;
            case "/1.gif":
                behaviours.add(body);
                StandIn.json(ex, 200, "{\"code\":200}");
                return;
            case "/2.gif":
                competitorReports.add(body);
                System.out.println("[stats] competitor report: " + body);
                StandIn.json(ex, 200, "{\"code\":200}");
                return;
            default:
                StandIn.json(ex, 404, "{\"message\":\"no such path\"}");
        }
    }

    private static String asArray(List<String> bodies) {
        StringBuilder sb = new StringBuilder("[");
        for (String b : bodies) {
            if (sb.length() > 1) sb.append(',');
            sb.append(b.isEmpty() ? "null" : b);
        }
        return sb.append(']').toString();
    }

    /**
     * The PKCS12 file with the server's key and certificate for stats.example (made with the JDK's keytool, CN and SAN
     * stats.example); runs are started in the project's directory.
     */
    public static File keyStore() {
        return new File("stubs/standin/standin-stats.p12");
    }

    private static KeyStore load() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore())) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        return ks;
    }

    /* TLS of the JVM's first provider: under Robolectric that is Conscrypt, and the JDK's own TLS would then fail to
     * set up its EC groups (for the whole JVM) */
    private static SSLContext serverContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(), STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** A client context that trusts this stand-in's certificate. */
    public static SSLContext clientContext() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }
}
