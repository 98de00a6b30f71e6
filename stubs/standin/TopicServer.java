/*
 * Stand-in for the topic (专题) part of the app's API server. Not the real service: it answers a topic from its own
 * data, topic-data.json next to this file (or -Dstandin.topicData=FILE), in the shape SpecialetailBiz.topicDetail
 * parses: {"code":200,"message":"ok","data":{header fields, "channelArticleData": JSON text of
 * {"childrenChannels": JSON text of [{"channelId","channelName","featureChannelArticleData": JSON text of articles}]}}}.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class TopicServer {

    /** The topics: header fields plus "channels" [{channelId, channelName, articles}]. */
    public static final List<JsonObject> topics = new ArrayList<>();

    public static void register(HttpServer server) {
        load();
        server.createContext("/api/topic/detail", TopicServer::detail);
    }

    public static synchronized void load() {
        topics.clear();
        try (Reader reader = open()) {
            for (JsonElement e : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("topics")) {
                topics.add(e.getAsJsonObject());
            }
        } catch (IOException e) {
            throw new IllegalStateException("stand-in topic data not readable", e);
        }
    }

    private static Reader open() throws IOException {
        String path = System.getProperty("standin.topicData");
        File file = path != null ? new File(path) : new File("stubs/standin/topic-data.json");
        if (!file.exists()) {
            InputStream in = TopicServer.class.getResourceAsStream("topic-data.json");
            if (in != null) return new InputStreamReader(in, StandardCharsets.UTF_8);
            file = new File(System.getProperty("user.dir"), "../stubs/standin/topic-data.json");
        }
        return Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
    }

    private static void detail(HttpExchange ex) throws IOException {
        synchronized (ApiServer.class) {
            if (AuthServer.refuse(ex)) return;
        }
        String id = ApiServer.query(ex).get("id");
        JsonObject topic = null;
        synchronized (TopicServer.class) {
            for (JsonObject t : topics) {
                if (t.get("id").getAsString().equals(id)) topic = t;
            }
        }
        JsonObject reply = new JsonObject();
        if (topic == null) {
            reply.addProperty("code", 404);
            reply.addProperty("message", "no topic " + id);
            StandIn.json(ex, 404, reply.toString());
            return;
        }
        JsonObject data = new JsonObject();
        for (String key : new String[]{"globalId", "title", "summary", "shareThumbnail", "href", "articleFrom", "articleCover"}) {
            if (topic.has(key)) data.add(key, topic.get(key));
        }
        JsonArray children = new JsonArray();
        for (JsonElement c : topic.getAsJsonArray("channels")) {
            JsonObject channel = c.getAsJsonObject();
            JsonObject child = new JsonObject();
            child.add("channelId", channel.get("channelId"));
            child.add("channelName", channel.get("channelName"));
            child.addProperty("featureChannelArticleData", channel.getAsJsonArray("articles").toString());
            children.add(child);
        }
        JsonObject channelArticleData = new JsonObject();
        channelArticleData.addProperty("childrenChannels", children.toString());
        data.addProperty("channelArticleData", channelArticleData.toString());
        reply.addProperty("code", 200);
        reply.addProperty("message", "ok");
        reply.add("data", data);
        StandIn.json(ex, 200, reply.toString());
    }
}
