/*
 * Stand-in for the app's H5 server (Urls.serverMap "javascript"): the two pages that the consent
 * dialog links to, /h5/info/agreement/index.html and /h5/info/privacy/index.html, and an article's page,
 * /h5/article/index.html?globalId=N (title and source of that article in the topic data), as plain HTML.
 * Not the real service.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
        server.createContext("/h5/article/index.html", ex -> {
            String query = ex.getRequestURI().getQuery();
            String id = query != null && query.startsWith("globalId=") ? query.substring(9) : "";
            JsonObject article = findArticle(id);
            if (article == null) {
                StandIn.send(ex, 404, "text/plain; charset=utf-8", new byte[0]);
                return;
            }
            String title = article.get("title").getAsString();
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                    + "<body><h1>" + title + "</h1><p>" + article.get("articleFrom").getAsString() + "</p></body></html>";
            StandIn.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The article with this globalId in any channel of the stand-in's topics. */
    static JsonObject findArticle(String globalId) {
        for (JsonObject topic : TopicServer.topics) {
            for (JsonElement channel : topic.getAsJsonArray("channels")) {
                for (JsonElement article : channel.getAsJsonObject().getAsJsonArray("articles")) {
                    if (article.getAsJsonObject().get("globalId").getAsString().equals(globalId)) {
                        return article.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }
}
