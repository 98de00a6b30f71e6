/*
 * Stand-in for the cloud storage service (Qiniu) the app uploads images to. Not the real service: it
 * keeps the files in memory. Upload tokens (given to the app by ApiServer's /api/qiniu/token) are
 * "<accessKey>:<sign>:<policy>" with policy the URL-safe Base64 of {"scope","deadline"} and sign the
 * URL-safe Base64 HMAC-SHA1 of the policy, as the storage client parses them. Form uploads
 * (POST /qiniu/up, multipart: token, optional key, file) are checked and kept under key (the file's
 * hash when none is given); the reply carries X-Reqid and {"key","hash"}, hash being the storage's
 * etag of the bytes. Kept files are served back at /qiniu/files/<key>, the domain's address. The photos that
 * the API data's questions name there are kept from the start as placeholders, one solid colour each.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

public class QiniuServer {

    static final String ACCESS_KEY = "standin-ak";
    static final byte[] SECRET = "standin-storage-secret".getBytes(StandardCharsets.UTF_8);
    static final String BUCKET = "jsbc-politics";
    static final int BLOCK = 4 * 1024 * 1024;

    /** A kept file. */
    public static class Stored {
        public String name;
        public String mimeType;
        public byte[] bytes;
    }

    /** Kept files by key. */
    public static final Map<String, Stored> files = new ConcurrentHashMap<>();
    private static final AtomicLong requests = new AtomicLong();

    public static void register(HttpServer server) {
        files.clear();
        seed();
        server.createContext("/qiniu/up", QiniuServer::upload);
        server.createContext("/qiniu/files/", QiniuServer::download);
    }

    /** A JPEG of one solid colour, at the size that the data gives (800x600 when none), for each seeded photo. */
    private static void seed() {
        int[] colours = {0x1565C0, 0xEF6C00, 0x2E7D32, 0x6A1B9A};
        int n = 0;
        for (JsonObject q : ApiServer.questions) {
            if (!q.has("photos")) continue;
            for (JsonElement p : q.getAsJsonArray("photos")) {
                JsonObject photo = p.isJsonObject() ? p.getAsJsonObject() : new JsonObject();
                String url = p.isJsonObject() ? photo.get("url").getAsString() : p.getAsString();
                String key = key(url);
                if (key == null) continue;
                BufferedImage image = new BufferedImage(photo.has("width") ? photo.get("width").getAsInt() : 800,
                        photo.has("height") ? photo.get("height").getAsInt() : 600, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = image.getGraphics();
                g.setColor(new java.awt.Color(colours[n++ % colours.length]));
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    ImageIO.write(image, "jpg", out);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                Stored stored = new Stored();
                stored.name = key;
                stored.mimeType = "image/jpeg";
                stored.bytes = out.toByteArray();
                files.put(key, stored);
            }
        }
    }

    /** A new upload token for the bucket, valid an hour. */
    public static String uploadToken() {
        String policy = "{\"scope\":\"" + BUCKET + "\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        String encoded = base64(policy.getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + base64(hmac(encoded)) + ":" + encoded;
    }

    /** Address the kept files are served under (the storage domain), on the port ex came in on. */
    public static String domain(HttpExchange ex) {
        return "http://" + StandIn.HOST + ":" + ex.getLocalAddress().getPort() + "/qiniu/files";
    }

    /** The key of a URL under the domain, or null. */
    static String key(String url) {
        int i = url == null ? -1 : url.indexOf("/qiniu/files/");
        return i < 0 ? null : url.substring(i + "/qiniu/files/".length());
    }

    /** The kept file of a URL under the domain, or null. */
    public static Stored file(String url) {
        String key = key(url);
        return key == null ? null : files.get(key);
    }

    /** {width, height} of a kept image of a URL, or {0, 0}. */
    public static int[] size(String url) {
        Stored f = file(url);
        try {
            BufferedImage image = f == null ? null : ImageIO.read(new ByteArrayInputStream(f.bytes));
            if (image != null) return new int[]{image.getWidth(), image.getHeight()};
        } catch (IOException ignored) {
        }
        return new int[]{0, 0};
    }

    static boolean valid(String token) {
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length != 3 || !ACCESS_KEY.equals(parts[0]) || !base64(hmac(parts[2])).equals(parts[1])) return false;
        String policy = new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"deadline\":(\\d+)").matcher(policy);
        return m.find() && Long.parseLong(m.group(1)) >= System.currentTimeMillis() / 1000;
    }

    private static void upload(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("X-Reqid", "standin-" + requests.incrementAndGet());
        if (!"POST".equals(ex.getRequestMethod())) {
            StandIn.json(ex, 405, "{\"error\":\"method not allowed\"}");
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            StandIn.json(ex, 400, "{\"error\":\"not multipart\"}");
            return;
        }
        Map<String, Part> parts = parse(StandIn.read(ex), type.substring(b + 9).replace("\"", "").trim());
        Part token = parts.get("token");
        Part file = parts.get("file");
        if (token == null || !valid(new String(token.body, StandardCharsets.UTF_8))) {
            StandIn.json(ex, 401, "{\"error\":\"bad token\"}");
            return;
        }
        if (file == null) {
            StandIn.json(ex, 400, "{\"error\":\"file is empty\"}");
            return;
        }
        String hash = etag(file.body);
        Part keyPart = parts.get("key");
        String key = keyPart == null ? hash : new String(keyPart.body, StandardCharsets.UTF_8);
        Stored stored = new Stored();
        stored.name = file.filename;
        stored.mimeType = file.contentType == null ? "application/octet-stream" : file.contentType;
        stored.bytes = file.body;
        files.put(key, stored);
        StandIn.json(ex, 200, "{\"key\":\"" + key.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"hash\":\"" + hash + "\"}");
    }

    private static void download(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().substring("/qiniu/files/".length());
        Stored f = files.get(key);
        if (f == null) {
            StandIn.json(ex, 404, "{\"error\":\"no such file\"}");
            return;
        }
        String mime = f.mimeType;
        if (mime.equals("application/octet-stream") && f.bytes.length > 2 && (f.bytes[0] & 0xff) == 0xff && (f.bytes[1] & 0xff) == 0xd8) {
            mime = "image/jpeg";
        }
        StandIn.send(ex, 200, mime, f.bytes);
    }

    /** The storage's etag: for up to 4 MB 0x16 + SHA-1 of the bytes, else 0x96 + SHA-1 of the blocks' SHA-1s. */
    static String etag(byte[] data) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (data.length <= BLOCK) {
                out.write(0x16);
                out.write(sha1.digest(data));
            } else {
                ByteArrayOutputStream blocks = new ByteArrayOutputStream();
                for (int off = 0; off < data.length; off += BLOCK) {
                    sha1.update(data, off, Math.min(BLOCK, data.length - off));
                    blocks.write(sha1.digest());
                }
                out.write(0x96);
                out.write(sha1.digest(blocks.toByteArray()));
            }
            return base64(out.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().encodeToString(bytes);
    }

    static class Part {
        String filename;
        String contentType;
        byte[] body;
    }

    /** Parts of a multipart/form-data body by field name. */
    static Map<String, Part> parse(byte[] body, String boundary) {
        Map<String, Part> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = AuthServer.indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int headersEnd = AuthServer.indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = AuthServer.indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            String name = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    part.filename = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring(13).trim();
                }
            }
            int bodyStart = headersEnd + 4;
            int bodyEnd = next - 2; // CRLF before the delimiter
            part.body = java.util.Arrays.copyOfRange(body, bodyStart, Math.max(bodyStart, bodyEnd));
            if (name != null) parts.put(name, part);
            pos = next;
        }
        return parts;
    }

    private static String attribute(String header, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|[;\\s])" + name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }
}
