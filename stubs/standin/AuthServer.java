/*
 * Stand-in for the app API server's sign-in tokens, request signatures and uploads. Not the real service: it keeps
 * its own state. Tokens (given by ApiServer's login) live tokenLifetime seconds; an expired one gets HTTP 401 and can
 * be traded for a new one at /api/user/token/refresh. A request signed by the app (timestamp + sign in the query,
 * sign = MD5 of path below /api/ + timestamp + body) must carry a time within signWindow seconds of the stand-in's
 * clock, else it gets the headers X-CheckSignTimestampExpired: 1 and X-CheckSignTimestamp (the stand-in's time).
 * Uploads (multipart, part "file") are kept whole and served back at /api/upload/<id>.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthServer {

    /** Settings (seconds): a token's lifetime, how far a signed request's time may be off, the stand-in clock's shift. */
    public static long tokenLifetime = Long.getLong("standin.tokenLifetime", 7200);
    public static long signWindow = Long.getLong("standin.signWindow", 300);
    public static long clockShift = Long.getLong("standin.clockShift", 0);

    private static final String PREFIX = "/api/";

    /** A kept upload. */
    public static class Upload {
        public String name;
        public byte[] bytes;
        public String user;
    }

    /** Kept uploads by id. */
    public static final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    public static void register(HttpServer server) {
        uploads.clear();
        server.createContext(PREFIX + "user/token/refresh", ex -> handle(ex, false));
        server.createContext(PREFIX + "upload", ex -> handle(ex, true));
    }

    /** The stand-in's clock, epoch seconds. */
    public static long now() {
        return System.currentTimeMillis() / 1000 + clockShift;
    }

    /** Gives user u (ApiServer.users) a token for tokenLifetime from now, a new one if it had none or it expired. */
    public static void issue(JsonObject u) {
        if (!u.has("token") || expired(u)) u.addProperty("token", newToken(u));
        u.addProperty("tokenExpire", now() + tokenLifetime);
    }

    static boolean expired(JsonObject u) {
        return u.has("tokenExpire") && u.get("tokenExpire").getAsLong() < now();
    }

    static String newToken(JsonObject u) {
        return "tk-" + u.get("phone").getAsString() + "-" + Long.toHexString(System.nanoTime());
    }

    /** The user whose token (expired or not) the request carries, or null. */
    static JsonObject holder(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        String token = auth.substring(7).trim();
        for (JsonObject u : ApiServer.users) {
            if (u.has("token") && u.get("token").getAsString().equals(token)) return u;
        }
        return null;
    }

    /**
     * Checks a request's signature and time (when it is signed) and its token: answers it (403 for a wrong sign or a
     * time too far off, 401 for an expired token) and returns true, or returns false and leaves the body readable.
     * Call while holding ApiServer.class.
     */
    public static boolean refuse(HttpExchange ex) throws IOException {
        return refuse(ex, true);
    }

    private static boolean refuse(HttpExchange ex, boolean checkToken) throws IOException {
        Map<String, String> query = ApiServer.query(ex);
        if (query.containsKey("sign")) {
            byte[] body = StandIn.read(ex);
            ex.setStreams(new ByteArrayInputStream(body), null);
            String path = ex.getRequestURI().getPath();
            path = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path.substring(1);
            long time;
            try {
                time = Long.parseLong(query.get("timestamp"));
            } catch (NumberFormatException e) {
                time = Long.MIN_VALUE / 2;
            }
            if (Math.abs(time - now()) > signWindow) {
                ex.getResponseHeaders().set("X-CheckSignTimestampExpired", "1");
                ex.getResponseHeaders().set("X-CheckSignTimestamp", String.valueOf(now()));
                StandIn.json(ex, 403, "{\"code\":403,\"message\":\"request time too far off\"}");
                return true;
            }
            if (!md5(path + query.get("timestamp") + new String(body, StandardCharsets.UTF_8)).equals(query.get("sign"))) {
                StandIn.json(ex, 403, "{\"code\":403,\"message\":\"wrong sign\"}");
                return true;
            }
        }
        JsonObject u = holder(ex);
        if (checkToken && u != null && expired(u)) {
            StandIn.json(ex, 401, "{\"code\":401,\"message\":\"token expired\"}");
            return true;
        }
        return false;
    }

    private static void handle(HttpExchange ex, boolean upload) throws IOException {
        try {
            synchronized (ApiServer.class) {
                if (upload && "GET".equals(ex.getRequestMethod())) {
                    String path = ex.getRequestURI().getPath();
                    Upload kept = uploads.get(path.substring(path.lastIndexOf('/') + 1));
                    if (kept == null) StandIn.json(ex, 404, "{\"code\":404,\"message\":\"no such upload\"}");
                    else StandIn.send(ex, 200, "application/octet-stream", kept.bytes);
                } else if (!refuse(ex, upload)) {
                    if (upload) upload(ex);
                    else refresh(ex);
                }
            }
        } catch (Exception e) {
            StandIn.json(ex, 500, "{\"code\":500,\"message\":\"" + String.valueOf(e).replace("\"", "'") + "\"}");
        }
    }

    /** Trades the request's token, even an expired one, for a new one. */
    private static void refresh(HttpExchange ex) throws IOException {
        JsonObject u = holder(ex);
        if (u == null) {
            StandIn.json(ex, 401, "{\"code\":401,\"message\":\"please sign in\"}");
            return;
        }
        u.addProperty("token", newToken(u));
        u.addProperty("tokenExpire", now() + tokenLifetime);
        JsonObject data = new JsonObject();
        data.add("token", u.get("token"));
        data.addProperty("expiresIn", tokenLifetime);
        StandIn.json(ex, 200, "{\"code\":200,\"message\":\"ok\",\"data\":" + data + "}");
    }

    /** Keeps the multipart part "file" whole; answers its id, name, size, MD5 and address. */
    private static void upload(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        byte[] body = StandIn.read(ex);
        if (!"POST".equals(ex.getRequestMethod()) || b < 0) {
            StandIn.json(ex, 400, "{\"code\":400,\"message\":\"multipart POST expected\"}");
            return;
        }
        byte[] delimiter = ("--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        for (int start = indexOf(body, delimiter, 0); start >= 0; ) {
            int next = indexOf(body, delimiter, start + delimiter.length);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, Math.max(0, headersEnd - start), StandardCharsets.UTF_8);
            if (headersEnd > 0 && headersEnd < next && headers.contains("name=\"file\"")) {
                Upload kept = new Upload();
                int f = headers.indexOf("filename=\"");
                kept.name = f < 0 ? "file" : headers.substring(f + 10, headers.indexOf('"', f + 10));
                kept.bytes = Arrays.copyOfRange(body, headersEnd + 4, next - 2); // the part ends with CRLF before the delimiter
                JsonObject user = ApiServer.user(ex);
                kept.user = user == null ? null : user.get("phone").getAsString();
                String id = Long.toHexString(System.nanoTime());
                uploads.put(id, kept);
                JsonObject data = new JsonObject();
                data.addProperty("id", id);
                data.addProperty("name", kept.name);
                data.addProperty("size", kept.bytes.length);
                data.addProperty("md5", md5(kept.bytes));
                data.addProperty("url", "http://" + ex.getRequestHeaders().getFirst("Host") + PREFIX + "upload/" + id);
                StandIn.json(ex, 200, "{\"code\":200,\"message\":\"ok\",\"data\":" + data + "}");
                return;
            }
            start = next;
        }
        StandIn.json(ex, 400, "{\"code\":400,\"message\":\"no part named file\"}");
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
