/*
 * Stand-in for the monitoring SDK's collection server (config server + data server of com.welvilio), an outside
 * service. Not the real service. The app finds it through config.json ("BorneeApmConfigAddress":
 * "http://127.1.0.1:18080/config").
 *  - POST /config, body the SDK's config request (JSON, gzip allowed): answers a config built from the settings
 *    below: every module on except those named in -Dstandin.collect.off=Net,Lag (or setModulesOff), the data server
 *    address pointing at this server (/upload), upload cycle -Dstandin.collect.cycle seconds (default 30).
 *  - POST /config with "ProtoType: json" and a body holding "cr": a crash post of CrashUploader; kept, answered {}.
 *  - POST /upload/?key=..: body = gzip( PayloadEncoder.encode(json) ), PayloadEncoder being Base64 of the UTF-8 text;
 *    it is gunzipped, Base64-decoded and parsed, kept, and one line per upload is printed with what it holds;
 *    answered {"mUploadDataResponse":{"mNeedTrace":true,"mResponseCode":19}}.
 *  - GET /collect/received lists what came in (counts and the last upload).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class CollectServer {

    /** The modules the SDK's config knows (ConfigResponse.applyModuleSwitches). */
    public static final List<String> MODULES = Arrays.asList(
            "Net", "Crash", "Webview", "Interact", "ANR", "Lag", "Activity", "ActionActivity", "Session");

    private static final Set<String> modulesOff = new LinkedHashSet<String>();
    private static volatile int uploadCycleSec = Integer.getInteger("standin.collect.cycle", 30);

    private static final List<JsonObject> uploads = new CopyOnWriteArrayList<JsonObject>();
    private static final List<JsonObject> crashes = new CopyOnWriteArrayList<JsonObject>();
    private static final List<JsonObject> configRequests = new CopyOnWriteArrayList<JsonObject>();

    static {
        String off = System.getProperty("standin.collect.off", "");
        for (String m : off.split(",")) {
            if (m.trim().length() > 0) {
                modulesOff.add(m.trim());
            }
        }
    }

    public static void register(HttpServer server) {
        server.createContext("/config", CollectServer::handleConfig);
        server.createContext("/upload", CollectServer::handleUpload);
        server.createContext("/collect/received", CollectServer::handleReceived);
    }

    /** The modules the next config leaves off (replaces the -Dstandin.collect.off list). */
    public static synchronized void setModulesOff(String... modules) {
        modulesOff.clear();
        modulesOff.addAll(Arrays.asList(modules));
    }

    public static void setUploadCycleSec(int seconds) {
        uploadCycleSec = seconds;
    }

    /** Every decoded upload (the SDK's request JSON), oldest first. */
    public static List<JsonObject> uploads() {
        return uploads;
    }

    public static List<JsonObject> crashes() {
        return crashes;
    }

    public static List<JsonObject> configRequests() {
        return configRequests;
    }

    public static void clear() {
        uploads.clear();
        crashes.clear();
        configRequests.clear();
    }

    private static void handleConfig(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                StandIn.json(ex, 405, "{}");
                return;
            }
            JsonObject body = parse(gunzipIfNeeded(StandIn.read(ex)));
            if (body != null && body.has("cr")) {
                crashes.add(body);
                System.out.println("[collect] crash post: " + body.getAsJsonObject("cr").getAsJsonArray("ci").size()
                        + " crash log(s)");
                StandIn.json(ex, 200, "{}");
                return;
            }
            if (body != null) {
                configRequests.add(body);
            }
            int port = ex.getLocalAddress().getPort();
            String self = StandIn.HOST + ":" + port;
            JsonObject config = buildConfig(self);
            JsonObject reply = new JsonObject();
            reply.add("mConfigResponse", config);
            System.out.println("[collect] config request from " + appKey(body) + ", modules " + config.get("mModulesControl"));
            StandIn.json(ex, 200, reply.toString());
        } catch (RuntimeException e) {
            StandIn.json(ex, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    static synchronized JsonObject buildConfig(String selfHostPort) {
        JsonObject c = new JsonObject();
        c.addProperty("mNeedTrace", true);
        c.addProperty("mResponseCode", 0);
        c.addProperty("mGrayID", "");
        c.addProperty("mOpenDataMerge", false);
        c.addProperty("mSystemLogcat", false);
        JsonArray modules = new JsonArray();
        for (String m : MODULES) {
            if (!modulesOff.contains(m)) {
                modules.add(m);
            }
        }
        c.add("mModulesControl", modules);
        c.addProperty("mGetIpAddress", StandIn.HOST);
        c.addProperty("mDeviceKey", "standin-device");
        c.addProperty("mPingAddress", selfHostPort);
        c.addProperty("mDeviceIp", 0);
        c.addProperty("mMonitorTime", System.currentTimeMillis());
        JsonArray cycle = new JsonArray();
        cycle.add(uploadCycleSec);
        c.add("mDataBackCycleSec", cycle);
        c.addProperty("mDataServerAddress", "http://" + selfHostPort + "/upload");
        c.addProperty("mStatmainId", "standin-statmain");
        c.addProperty("mCrashTrailThreshold", 0);
        c.addProperty("mOpenCrashThread", false);
        c.addProperty("mDataSaveThresholdMb", 1);
        c.addProperty("mInteractThresholdTimeMs", 1);
        c.addProperty("mLagThreshold", 10);
        c.addProperty("mH5LoadTime", 0);
        c.addProperty("mH5FirstPaintTime", 0);
        c.addProperty("mRateOfLaunch", 1);
        c.addProperty("mRateOfLaunchValidTime", 0);
        c.addProperty("mNextConfigCycle", 600);
        c.addProperty("mCrashSaveTimeoutHour", 24);
        return c;
    }

    private static void handleUpload(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                StandIn.json(ex, 405, "{}");
                return;
            }
            byte[] raw = gunzipIfNeeded(StandIn.read(ex));
            String encoded = new String(raw, StandardCharsets.UTF_8).trim();
            String json = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
            JsonObject upload = JsonParser.parseString(json).getAsJsonObject();
            uploads.add(upload);
            System.out.println("[collect] upload " + ex.getRequestURI().getQuery() + ": " + describe(upload));
            StandIn.json(ex, 200, "{\"mUploadDataResponse\":{\"mNeedTrace\":true,\"mResponseCode\":19}}");
        } catch (RuntimeException e) {
            System.out.println("[collect] upload not decodable: " + e);
            StandIn.json(ex, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private static void handleReceived(HttpExchange ex) throws IOException {
        JsonObject r = new JsonObject();
        r.addProperty("uploads", uploads.size());
        r.addProperty("crashes", crashes.size());
        r.addProperty("configRequests", configRequests.size());
        if (!uploads.isEmpty()) {
            r.add("lastUpload", uploads.get(uploads.size() - 1));
        }
        StandIn.json(ex, 200, r.toString());
    }

    /** One line: app key, device, snapshots and what kinds of data they hold. */
    static String describe(JsonObject upload) {
        StringBuilder sb = new StringBuilder();
        JsonObject header = obj(upload, "mSdkProtoHeader");
        sb.append("app=").append(header == null ? null : str(header, "ai"));
        JsonObject device = header == null ? null : obj(header, "di");
        if (device != null) {
            sb.append(" device=").append(str(device, "bn")).append('/').append(str(device, "m"))
                    .append(" os=").append(str(device, "ov"));
        } else {
            sb.append(" device=none");
        }
        JsonObject request = obj(upload, "mUploadDataRequest");
        JsonArray datas = request != null && request.has("mUploadDatas") && request.get("mUploadDatas").isJsonArray()
                ? request.getAsJsonArray("mUploadDatas") : new JsonArray();
        sb.append(" snapshots=").append(datas.size());
        Set<String> kinds = new LinkedHashSet<String>();
        List<String> activities = new ArrayList<String>();
        for (JsonElement e : datas) {
            if (!e.isJsonObject()) {
                continue;
            }
            for (String k : e.getAsJsonObject().keySet()) {
                JsonElement v = e.getAsJsonObject().get(k);
                if (!v.isJsonNull() && !(v.isJsonArray() && v.getAsJsonArray().size() == 0)) {
                    kinds.add(k);
                }
            }
            JsonObject activity = obj(e.getAsJsonObject(), "mActivityResult");
            if (activity != null) {
                activities.add(str(activity, "mActivityName"));
            }
        }
        sb.append(" data=").append(kinds);
        if (!activities.isEmpty()) {
            sb.append(" activities=").append(activities);
        }
        return sb.toString();
    }

    private static String appKey(JsonObject request) {
        JsonObject header = request == null ? null : obj(request, "mSdkProtoHeader");
        return header == null ? null : str(header, "ai");
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private static JsonObject parse(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] gunzipIfNeeded(byte[] data) throws IOException {
        if (data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b) {
            return data;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
