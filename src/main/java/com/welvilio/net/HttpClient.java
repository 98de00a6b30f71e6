/*
 * Sends one POST per call through HttpURLConnection and returns the status and body only for 2xx
 * replies. Each call opens its own connection and closes it in finally. No state is kept between
 * calls, apart from the shared logger. The request is marked as gzip when the body itself starts
 * with the gzip magic bytes. The reply is gunzipped only when both its header and its bytes say
 * gzip.
 */
package com.welvilio.net;

import com.welvilio.agent.android.util.GzipUtils;
import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts SDK requests. Like CrashUploader: HttpURLConnection POST, 10 s timeouts, "ProtoType: json",
 * "Br-Content-Encoding: gzip" when the body is gzip, reply gunzipped when the reply says so.
 */
public class HttpClient {
    /** Header carrying the upload id (UploadPayload.getHeaderValue()) when there is one. */
    public static final String HEADER_UPLOAD_ID = "Br-Upload-Id";

    /**
     * One shared instance, and it keeps no per-request state.
     */
    private static final HttpClient INSTANCE = new HttpClient();
    private static final int TIMEOUT_MS = 10000;

    private final Logger logger = LoggerFactory.getLogger();

    public static class HttpResponse {
        public int code;
        public byte[] body;
    }

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the response for a 2xx reply, null on any other reply or failure.
     */
    public HttpResponse post(byte[] body, String url, String headerValue) {
        // Returns null without opening a connection.
        if (body == null || url == null) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setRequestProperty("ProtoType", "json");
            conn.setRequestProperty("Br-Accept-Encoding", "gzip");
            // The check looks at the bytes themselves: a body starting 0x1f 0x8b gets the header,
            // and any other body, including one shorter than two bytes, does not.
            if (isGzip(body)) {
                conn.setRequestProperty("Br-Content-Encoding", "gzip");
            }
            if (headerValue != null) {
                conn.setRequestProperty(HEADER_UPLOAD_ID, headerValue);
            }
            // Sends a fixed Content-Length so the body is not buffered again. It has to be set
            // before getOutputStream.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                logger.warn("post " + url + " answered " + code);
                return null;
            }
            byte[] data = GzipUtils.readAll(conn.getInputStream());
            // A reply whose header says gzip but whose data lacks the magic bytes is returned
            // unchanged.
            if ("gzip".equalsIgnoreCase(conn.getHeaderField("Br-Content-Encoding")) && isGzip(data)) {
                data = GzipUtils.decompress(data);
            }
            HttpResponse response = new HttpResponse();
            response.code = code;
            response.body = data;
            return response;
        } catch (Throwable e) {
            logger.warn("post " + url + " failed: " + e);
            return null;
        } finally {
            // Runs on every path, including the early null return for a non-2xx code.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Needs at least two bytes. The & 0xff turns each signed byte into 0 to 255 so it can be
     * compared with 0x1f and 0x8b.
     */
    private static boolean isGzip(byte[] data) {
        return data != null && data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b;
    }
}
