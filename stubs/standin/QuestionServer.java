/*
 * Stand-in for the app's API server, question pages: a question's detail, questions of a category or type, the owner's
 * rating, likes, and comments with replies, deletion and reports. Not the real service: it answers from ApiServer's
 * questions and users and from the comments seeded from api-data.json ("comments"), and keeps what it is sent.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class QuestionServer {

    /** Comments and replies (a reply's parentId is its comment's id); synchronize on ApiServer.class. */
    public static final List<JsonObject> comments = new ArrayList<>();
    public static final List<JsonObject> reports = new ArrayList<>();
    static final int PAGE_SIZE = 10;
    private static int lastId;

    public static void register(HttpServer server) {
        load();
        server.createContext("/api/politics/detail", ApiServer.wrap(QuestionServer::detail));
        server.createContext("/api/politics/classified", ApiServer.wrap(QuestionServer::classified));
        server.createContext("/api/politics/score", ApiServer.wrap(QuestionServer::score));
        server.createContext("/api/politics/prise", ApiServer.wrap(QuestionServer::prise));
        server.createContext("/api/politics/comments", ApiServer.wrap(QuestionServer::commentList));
        server.createContext("/api/politics/comment", ApiServer.wrap(QuestionServer::commentDetail));
        server.createContext("/api/politics/comment/add", ApiServer.wrap(QuestionServer::add));
        server.createContext("/api/politics/comment/delete", ApiServer.wrap(QuestionServer::delete));
        server.createContext("/api/politics/comment/report", ApiServer.wrap(QuestionServer::report));
    }

    public static synchronized void load() {
        comments.clear();
        reports.clear();
        lastId = 0;
        try (Reader reader = ApiServer.open()) {
            JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
            if (data.has("comments")) {
                for (JsonElement e : data.getAsJsonArray("comments")) comments.add(e.getAsJsonObject());
            }
        } catch (IOException e) {
            throw new IllegalStateException("stand-in API data not readable", e);
        }
    }

    static String time(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return format.format(new Date(ms));
    }

    static JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(StandIn.read(ex), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static int num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    static boolean isOwner(JsonObject item, JsonObject user) {
        return user != null && str(item, "phone").equals(str(user, "phone"));
    }

    /** Question globalId as the user may see it: others see only reviewed public ones. */
    static JsonObject question(String globalId, JsonObject user) {
        for (JsonObject q : ApiServer.questions) {
            if (str(q, "globalId").equals(globalId)) return ApiServer.reviewed(q) || isOwner(q, user) ? q : null;
        }
        return null;
    }

    static JsonObject comment(String commentId) {
        for (JsonObject c : comments) {
            if (str(c, "commentId").equals(commentId)) return c;
        }
        return null;
    }

    static boolean liked(JsonObject item, JsonObject user) {
        return user != null && item.has("likedBy") && item.getAsJsonArray("likedBy").contains(user.get("phone"));
    }

    static JsonObject step(String title, String time, String content) {
        JsonObject step = new JsonObject();
        step.addProperty("title", title);
        step.addProperty("time", time);
        step.addProperty("content", content);
        return step;
    }

    /** The question's handling so far, from its state: submitted, then rejected or accepted, then answered. */
    static JsonArray progress(JsonObject q) {
        JsonArray steps = new JsonArray();
        int status = num(q, "status");
        steps.add(step("Submitted", time(q.get("publishTime").getAsLong()), ""));
        if (status == 2) {
            steps.add(step("Rejected", "", str(q, "rejectReason")));
        } else if (status != 0) {
            steps.add(step("Accepted by " + str(q, "departmentName"), "", ""));
            if (status == 6) {
                steps.add(step("Answered", q.has("answerTime") ? time(q.get("answerTime").getAsLong()) : "", str(q, "reply")));
            }
        }
        return steps;
    }

    static Object detail(HttpExchange ex, Map<String, String> query) {
        JsonObject user = ApiServer.user(ex);
        JsonObject q = question(query.get("globalId"), user);
        if (q == null) return "no such question";
        int open = ApiServer.reviewed(q) ? 1 : 0;
        int commentCount = 0;
        for (JsonObject c : comments) {
            if (str(c, "globalId").equals(str(q, "globalId")) && str(c, "parentId").isEmpty()) commentCount++;
        }
        JsonArray photos = new JsonArray();
        if (q.has("photos")) {
            for (JsonElement p : q.getAsJsonArray("photos")) {
                if (p.isJsonObject()) {
                    photos.add(p);
                } else {
                    JsonObject photo = new JsonObject();
                    photo.add("url", p);
                    photos.add(photo);
                }
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("globalId", str(q, "globalId"));
        for (String key : new String[]{"title", "nickName", "content", "category", "categoryName", "type", "typeName", "status"}) {
            out.add(key, q.get(key));
        }
        out.addProperty("createTime", time(q.get("publishTime").getAsLong()));
        out.addProperty("allowComment", open);
        out.addProperty("allowLike", open);
        out.addProperty("isLiked", liked(q, user) ? 1 : 0);
        out.addProperty("isOwn", isOwner(q, user) ? 1 : 0);
        out.addProperty("likeCount", num(q, "likeCount"));
        out.addProperty("commentCount", commentCount);
        out.addProperty("score", num(q, "score"));
        out.add("photos", photos);
        out.add("progressList", progress(q));
        return out;
    }

    /** Reviewed public questions of category and type (-1 = any), paged as the lists are. */
    static Object classified(HttpExchange ex, Map<String, String> query) {
        int category = Integer.parseInt(query.getOrDefault("category", "-1"));
        int type = Integer.parseInt(query.getOrDefault("type", "-1"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject q : ApiServer.questions) {
            if (ApiServer.reviewed(q) && (category == -1 || num(q, "category") == category) && (type == -1 || num(q, "type") == type)) {
                list.add(q);
            }
        }
        return ApiServer.page(list, query);
    }

    /** Body {"globalId","score"}: the asker rates a finished question once, 1 to 5. */
    static Object score(HttpExchange ex, Map<String, String> query) throws IOException {
        JsonObject user = ApiServer.user(ex);
        if (user == null) return "please sign in";
        JsonObject body = body(ex);
        JsonObject q = question(str(body, "globalId"), user);
        int score = num(body, "score");
        if (q == null) return "no such question";
        if (!isOwner(q, user)) return "only the asker can rate";
        if (num(q, "status") != 6) return "not answered yet";
        if (num(q, "score") != 0) return "already rated";
        if (score < 1 || score > 5) return "score must be 1 to 5";
        q.addProperty("score", score);
        return new JsonObject();
    }

    /** Body {"globalId","commentId","type"}: one more like of the question (commentId "") or of a comment; once per signed-in user. */
    static Object prise(HttpExchange ex, Map<String, String> query) throws IOException {
        JsonObject user = ApiServer.user(ex);
        JsonObject body = body(ex);
        if (num(body, "type") != 0) return "unknown type";
        String commentId = str(body, "commentId");
        JsonObject item = commentId.isEmpty() ? question(str(body, "globalId"), user) : comment(commentId);
        if (item == null) return commentId.isEmpty() ? "no such question" : "no such comment";
        if (liked(item, user)) return "already liked";
        if (user != null) {
            if (!item.has("likedBy")) item.add("likedBy", new JsonArray());
            item.getAsJsonArray("likedBy").add(user.get("phone"));
        }
        item.addProperty("likeCount", num(item, "likeCount") + 1);
        JsonObject out = new JsonObject();
        out.add("likeCount", item.get("likeCount"));
        return out;
    }

    static JsonObject view(JsonObject c, JsonObject user, boolean withReplies) {
        JsonObject out = new JsonObject();
        out.add("commentId", c.get("commentId"));
        out.add("userName", c.get("userName"));
        out.addProperty("userAvatar", str(c, "userAvatar"));
        out.add("createTime", c.get("createTime"));
        out.add("commentContent", c.get("commentContent"));
        out.addProperty("likeCount", num(c, "likeCount"));
        out.addProperty("isLiked", liked(c, user));
        out.addProperty("canDelete", isOwner(c, user));
        if (withReplies) {
            JsonArray replies = new JsonArray();
            for (JsonObject r : comments) {
                if (str(r, "parentId").equals(str(c, "commentId"))) replies.add(view(r, user, false));
            }
            out.add("replyList", replies);
        }
        return out;
    }

    /** Page pageNo (from 1) of a question's comments, newest first. */
    static Object commentList(HttpExchange ex, Map<String, String> query) {
        JsonObject user = ApiServer.user(ex);
        String globalId = query.getOrDefault("globalId", "");
        if (question(globalId, user) == null) return "no such question";
        int pageNo = Math.max(1, Integer.parseInt(query.getOrDefault("pageNo", "1")));
        int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "0"));
        if (pageSize <= 0) pageSize = PAGE_SIZE;
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : comments) {
            if (str(c, "globalId").equals(globalId) && str(c, "parentId").isEmpty()) list.add(c);
        }
        list.sort((a, b) -> Long.compare(b.get("createTime").getAsLong(), a.get("createTime").getAsLong()));
        JsonArray out = new JsonArray();
        for (int i = (pageNo - 1) * pageSize; i < list.size() && i < pageNo * pageSize; i++) out.add(view(list.get(i), user, false));
        return out;
    }

    static Object commentDetail(HttpExchange ex, Map<String, String> query) {
        JsonObject c = comment(query.getOrDefault("commentId", ""));
        return c == null ? "no such comment" : view(c, ApiServer.user(ex), true);
    }

    /** Body {"globalId","commentId","content"}: the signed-in user's comment on the question, or reply to commentId. */
    static Object add(HttpExchange ex, Map<String, String> query) throws IOException {
        JsonObject user = ApiServer.user(ex);
        if (user == null) return "please sign in";
        JsonObject body = body(ex);
        String content = str(body, "content").trim();
        String parentId = str(body, "commentId");
        JsonObject parent = parentId.isEmpty() ? null : comment(parentId);
        if (!parentId.isEmpty() && parent == null) return "no such comment";
        String globalId = parent != null ? str(parent, "globalId") : str(body, "globalId");
        JsonObject q = question(globalId, user);
        if (q == null || !ApiServer.reviewed(q)) return "comments are closed";
        if (content.isEmpty()) return "content is required";
        long createTime = System.currentTimeMillis();
        for (JsonObject c : comments) createTime = Math.max(createTime, c.get("createTime").getAsLong() + 1);
        JsonObject c = new JsonObject();
        c.addProperty("commentId", "n" + (++lastId));
        c.addProperty("globalId", globalId);
        c.addProperty("parentId", parentId);
        c.add("phone", user.get("phone"));
        c.add("userName", user.get("nickName"));
        c.add("userAvatar", user.get("userPhoto"));
        c.addProperty("commentContent", content);
        c.addProperty("createTime", createTime);
        comments.add(c);
        return view(c, user, false);
    }

    /** Body {"commentId"}: the author deletes the comment and its replies. */
    static Object delete(HttpExchange ex, Map<String, String> query) throws IOException {
        JsonObject user = ApiServer.user(ex);
        if (user == null) return "please sign in";
        JsonObject c = comment(str(body(ex), "commentId"));
        if (c == null) return "no such comment";
        if (!isOwner(c, user)) return "only the author can delete it";
        String id = str(c, "commentId");
        comments.removeIf(r -> r == c || str(r, "parentId").equals(id));
        return new JsonObject();
    }

    /** Body {"commentId","reason"}: kept for review. */
    static Object report(HttpExchange ex, Map<String, String> query) throws IOException {
        JsonObject body = body(ex);
        JsonObject c = comment(str(body, "commentId"));
        if (c == null) return "no such comment";
        if (str(body, "reason").isEmpty()) return "reason is required";
        JsonObject user = ApiServer.user(ex);
        JsonObject report = new JsonObject();
        report.add("commentId", c.get("commentId"));
        report.add("reason", body.get("reason"));
        report.addProperty("phone", user == null ? "" : str(user, "phone"));
        reports.add(report);
        return new JsonObject();
    }
}
