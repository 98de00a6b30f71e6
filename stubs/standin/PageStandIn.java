/*
 * Stand-in for the app's H5 server (Urls.serverMap "javascript"): the two pages that the consent
 * dialog links to, /h5/info/agreement/index.html and /h5/info/privacy/index.html, as plain HTML.
 * Not the real service.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;

public class PageStandIn {

    public static void register(HttpServer server) {
        server.createContext("/h5/info/", ex -> {
            String path = ex.getRequestURI().getPath();
            String title = path.equals("/h5/info/agreement/index.html") ? "软件许可及用户服务协议"
                    : path.equals("/h5/info/privacy/index.html") ? "隐私政策" : null;
            if (title == null) {
                StandIn.send(ex, 404, "text/plain; charset=utf-8", new byte[0]);
                return;
            }
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                    + "<body><h1>" + title + "</h1><p>" + title + "（样稿）</p></body></html>";
            StandIn.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });
    }
}
