/*
 * Stand-in for the app's outside servers (app API, monitoring collection server, stats server, cloud storage).
 * One small HTTP server on this machine; each part registers its paths. Not the real services.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class StandIn {

    public static final String HOST = "127.1.0.1";
    public static final int PORT = 18080;

    private static HttpServer server;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        StatServer.startHttps();
        System.out.println("stand-in servers on http://" + HOST + ":" + server.getAddress().getPort() + "/");
    }

    public static synchronized HttpServer start(int port) throws IOException {
        if (server != null) return server;
        server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        // each part of the stand-in registers its paths here
        DownloadStandIn.register(server);
        PageStandIn.register(server);
        ApiServer.register(server);
        QuestionServer.register(server);
        AuthServer.register(server);
        TopicServer.register(server);
        StatServer.register(server);
        CollectServer.register(server);
        QiniuServer.register(server);
        WebPageStandIn.register(server);
        server.start();
        return server;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        StatServer.stop();
        server = null;
    }

    public static byte[] read(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void json(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
