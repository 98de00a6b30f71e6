/*
 * Stand-in for the app's API server (ask-politics lists, departments, sign-in). Not the real service:
 * it answers from its own state, seeded from api-data.json next to this file (or -Dstandin.apiData=FILE),
 * in the reply shape the app's Biz classes parse: {"code":200,"message":...,"data":...}.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {

    /** Server state; other stand-in parts may read and change it (synchronize on ApiServer.class). */
    public static final List<JsonObject> users = new ArrayList<>();
    public static final List<JsonObject> departments = new ArrayList<>();
    public static final List<JsonObject> questions = new ArrayList<>();
    private static final Gson gson = new Gson();

    public static void register(HttpServer server) {
        load();
        server.createContext("/api/politics/questions", wrap(ApiServer::questionList));
        server.createContext("/api/politics/departments", wrap(ApiServer::departmentList));
        server.createContext("/api/politics/department", wrap(ApiServer::department));
        server.createContext("/api/user/login", wrap(ApiServer::login));
        server.createContext("/api/qiniu/token", wrap(ApiServer::qiniuToken));
        server.createContext("/api/politics/question/submit", wrap(ApiServer::submitQuestion));
    }

    public static synchronized void load() {
        users.clear();
        departments.clear();
        questions.clear();
        try (Reader reader = open()) {
            JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement e : data.getAsJsonArray("users")) users.add(e.getAsJsonObject());
            for (JsonElement e : data.getAsJsonArray("departments")) departments.add(e.getAsJsonObject());
            for (JsonElement e : data.getAsJsonArray("questions")) questions.add(e.getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("stand-in API data not readable", e);
        }
    }

    static Reader open() throws IOException {
        String path = System.getProperty("standin.apiData");
        File file = path != null ? new File(path) : new File("stubs/standin/api-data.json");
        if (!file.exists()) {
            // also found when run from another directory of the project
            InputStream in = ApiServer.class.getResourceAsStream("api-data.json");
            if (in == null) file = new File(System.getProperty("user.dir"), "../stubs/standin/api-data.json");
            else return new InputStreamReader(in, StandardCharsets.UTF_8);
        }
        return Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
    }

    interface Handler {
        Object handle(HttpExchange ex, Map<String, String> query) throws Exception;
    }

    /** Runs h; its result is the reply's data, a String result is an error message (code 400). */
    static HttpHandler wrap(Handler h) {
        return ex -> {
            JsonObject reply = new JsonObject();
            try {
                Object data;
                synchronized (ApiServer.class) {
                    if (AuthServer.refuse(ex)) return;
                    data = h.handle(ex, query(ex));
                }
                if (data instanceof String) {
                    reply.addProperty("code", 400);
                    reply.addProperty("message", (String) data);
                } else {
                    reply.addProperty("code", 200);
                    reply.addProperty("message", "ok");
                    reply.add("data", gson.toJsonTree(data));
                }
            } catch (Exception e) {
                reply.addProperty("code", 500);
                reply.addProperty("message", String.valueOf(e));
            }
            StandIn.json(ex, 200, reply.toString());
        };
    }

    public static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return map;
    }

    /** The signed-in user of the request's "Authorization: Bearer <token>", or null. */
    public static JsonObject user(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        String token = auth.substring(7).trim();
        for (JsonObject u : users) {
            if (u.has("token") && u.get("token").getAsString().equals(token)) return u;
        }
        return null;
    }

    /** A question as a list row: globalId, title, articleFrom (department), publishTime, status, thumbnails. */
    static JsonObject row(JsonObject q) {
        JsonObject row = new JsonObject();
        row.add("globalId", q.get("globalId"));
        row.add("title", q.get("title"));
        row.add("articleFrom", q.get("departmentName"));
        row.add("publishTime", q.get("publishTime"));
        row.add("status", q.get("status"));
        JsonArray thumbs = new JsonArray();
        if (q.has("photos")) {
            for (JsonElement p : q.getAsJsonArray("photos")) {
                thumbs.add(p.isJsonObject() ? p.getAsJsonObject().get("url") : p);
            }
        }
        row.add("thumbnailsJson", thumbs);
        return row;
    }

    /** Questions newest first, published before orderIndex (0 = from the newest), at most pageSize. */
    static JsonArray page(List<JsonObject> list, Map<String, String> query) {
        long orderIndex = Long.parseLong(query.getOrDefault("orderIndex", "0"));
        int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "10"));
        List<JsonObject> sorted = new ArrayList<>(list);
        sorted.sort((a, b) -> Long.compare(b.get("publishTime").getAsLong(), a.get("publishTime").getAsLong()));
        JsonArray out = new JsonArray();
        for (JsonObject q : sorted) {
            if (out.size() >= pageSize) break;
            if (orderIndex == 0 || q.get("publishTime").getAsLong() < orderIndex) out.add(row(q));
        }
        return out;
    }

    static boolean reviewed(JsonObject q) {
        int status = q.get("status").getAsInt();
        return status != 0 && status != 2 && (!q.has("isShow") || q.get("isShow").getAsInt() == 1);
    }

    /** type 0 latest reviewed public questions, 1 finished ones, 2 the signed-in user's own (any state). */
    static Object questionList(HttpExchange ex, Map<String, String> query) {
        int type = Integer.parseInt(query.getOrDefault("type", "0"));
        List<JsonObject> list = new ArrayList<>();
        JsonObject user = type == 2 ? user(ex) : null;
        if (type == 2 && user == null) return "please sign in";
        for (JsonObject q : questions) {
            if (type == 2 ? q.get("phone").getAsString().equals(user.get("phone").getAsString())
                    : reviewed(q) && (type != 1 || q.get("status").getAsInt() == 6)) {
                list.add(q);
            }
        }
        return page(list, query);
    }

    static JsonObject counts(JsonObject d) {
        JsonObject out = new JsonObject();
        out.add("id", d.get("id"));
        out.add("name", d.get("name"));
        out.add("score", d.get("score"));
        int received = 0, handling = 0, handled = 0;
        for (JsonObject q : questions) {
            if (!q.get("departmentId").getAsString().equals(d.get("id").getAsString())) continue;
            int status = q.get("status").getAsInt();
            received++;
            if (status == 6) handled++;
            else if (status != 0 && status != 2) handling++;
        }
        out.addProperty("received", received);
        out.addProperty("handling", handling);
        out.addProperty("handled", handled);
        return out;
    }

    static Object departmentList(HttpExchange ex, Map<String, String> query) {
        JsonArray out = new JsonArray();
        for (JsonObject d : departments) out.add(counts(d));
        return out;
    }

    static Object department(HttpExchange ex, Map<String, String> query) {
        String id = query.get("id");
        for (JsonObject d : departments) {
            if (d.get("id").getAsString().equals(id)) {
                JsonObject out = counts(d);
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject q : questions) {
                    if (q.get("departmentId").getAsString().equals(id) && reviewed(q)) list.add(q);
                }
                out.add("questionList", page(list, query));
                return out;
            }
        }
        return "no such department";
    }

    /** Body {"phone","password"}; answers the token and the user's info. */
    static Object login(HttpExchange ex, Map<String, String> query) throws IOException {
        JsonObject body = JsonParser.parseString(new String(StandIn.read(ex), StandardCharsets.UTF_8)).getAsJsonObject();
        String phone = body.has("phone") ? body.get("phone").getAsString() : "";
        String password = body.has("password") ? body.get("password").getAsString() : "";
        for (JsonObject u : users) {
            if (u.get("phone").getAsString().equals(phone) && u.get("password").getAsString().equals(password)) {
                if (!u.has("token")) u.addProperty("token", "tk-" + phone + "-" + Long.toHexString(System.nanoTime()));
                AuthServer.issue(u);
                JsonObject out = new JsonObject();
                out.add("token", u.get("token"));
                out.addProperty("expiresIn", AuthServer.tokenLifetime);
                out.add("userName", u.get("userName"));
                out.add("nickName", u.get("nickName"));
                out.add("phone", u.get("phone"));
                out.add("userPhoto", u.get("userPhoto"));
                return out;
            }
        }
        return "wrong phone or password";
    }

    /** A cloud storage upload token and the domain its files are served from, for a signed-in user. */
    static Object qiniuToken(HttpExchange ex, Map<String, String> query) {
        if (user(ex) == null) return "please sign in";
        JsonObject out = new JsonObject();
        out.addProperty("token", QiniuServer.uploadToken());
        out.addProperty("domainName", QiniuServer.domain(ex));
        return out;
    }

    /**
     * Body {"title","content","imageUrls","userName","phone","isShow"}: keeps a new question of the signed-in user,
     * pending review (status 0), newest of all, its images as photos with their sizes; answers its globalId.
     */
    static Object submitQuestion(HttpExchange ex, Map<String, String> query) throws IOException {
        JsonObject user = user(ex);
        if (user == null) return "please sign in";
        JsonObject body = JsonParser.parseString(new String(StandIn.read(ex), StandardCharsets.UTF_8)).getAsJsonObject();
        String title = body.has("title") ? body.get("title").getAsString().trim() : "";
        String content = body.has("content") ? body.get("content").getAsString().trim() : "";
        if (title.isEmpty() || content.isEmpty()) return "title and content are required";
        long globalId = 0, publishTime = System.currentTimeMillis();
        for (JsonObject q : questions) {
            globalId = Math.max(globalId, q.get("globalId").getAsLong());
            publishTime = Math.max(publishTime, q.get("publishTime").getAsLong() + 1);
        }
        JsonArray photos = new JsonArray();
        if (body.has("imageUrls")) {
            for (JsonElement url : body.getAsJsonArray("imageUrls")) {
                int[] size = QiniuServer.size(url.getAsString());
                JsonObject photo = new JsonObject();
                photo.add("url", url);
                photo.addProperty("width", size[0]);
                photo.addProperty("height", size[1]);
                photos.add(photo);
            }
        }
        JsonObject q = new JsonObject();
        q.addProperty("globalId", globalId + 1);
        q.addProperty("title", title);
        q.addProperty("content", content);
        q.add("nickName", user.get("nickName"));
        q.add("userName", body.has("userName") ? body.get("userName") : user.get("userName"));
        q.add("phone", user.get("phone"));
        q.addProperty("departmentId", "");
        q.addProperty("departmentName", "");
        q.addProperty("publishTime", publishTime);
        q.addProperty("status", 0);
        q.addProperty("isShow", body.has("isShow") ? body.get("isShow").getAsInt() : 1);
        q.addProperty("category", 0);
        q.addProperty("categoryName", "");
        q.addProperty("type", 0);
        q.addProperty("typeName", "");
        q.add("photos", photos);
        questions.add(q);
        JsonObject out = new JsonObject();
        out.add("globalId", q.get("globalId"));
        return out;
    }
}
