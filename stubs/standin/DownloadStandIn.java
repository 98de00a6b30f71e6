/*
 * Stand-in for the app's update download server: GET /download/<name>.apk serves a file of
 * 2.5 MB (bytes 0..255 repeated) with its Content-Length, as DownloadApiRequest expects.
 * Not the real service.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

public class DownloadStandIn {

    public static final int SIZE = 2621440;

    public static void register(HttpServer server) {
        server.createContext("/download/", ex -> {
            byte[] body = new byte[SIZE];
            for (int i = 0; i < body.length; i++) body[i] = (byte) i;
            StandIn.read(ex);
            StandIn.send(ex, 200, "application/vnd.android.package-archive", body);
        });
    }
}
