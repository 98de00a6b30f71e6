/*
 * Stand-in for a web page that the app's WebJSActivity shows (an outside H5 site): /h5/monitor/index.html with two
 * resources (style.css, app.js); app.js makes one XHR (data.json) and then throws one script error. Not a real site.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;

public class WebPageStandIn {

    public static final String PAGE = "/h5/monitor/index.html";

    public static void register(HttpServer server) {
        server.createContext("/h5/monitor/", ex -> {
            String path = ex.getRequestURI().getPath();
            String type = "text/html; charset=utf-8";
            String body;
            if (path.equals(PAGE)) {
                body = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Monitor</title>"
                        + "<link rel=\"stylesheet\" href=\"style.css\"></head>"
                        + "<body><h1>Monitor</h1><p id=\"n\"></p><script src=\"app.js\"></script></body></html>";
            } else if (path.equals("/h5/monitor/style.css")) {
                type = "text/css";
                body = "h1{color:#c00}";
            } else if (path.equals("/h5/monitor/app.js")) {
                type = "application/javascript";
                body = "var x=new XMLHttpRequest();x.open('GET','data.json');"
                        + "x.onload=function(){document.getElementById('n').textContent=x.responseText};x.send();"
                        + "missingFunction();";
            } else if (path.equals("/h5/monitor/data.json")) {
                type = "application/json";
                body = "{\"n\":2}";
            } else {
                StandIn.send(ex, 404, "text/plain; charset=utf-8", new byte[0]);
                return;
            }
            StandIn.send(ex, 200, type, body.getBytes(StandardCharsets.UTF_8));
        });
    }
}
