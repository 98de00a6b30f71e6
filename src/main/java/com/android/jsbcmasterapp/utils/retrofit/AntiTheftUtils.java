package com.android.jsbcmasterapp.utils.retrofit;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Signs a public request: the request time (seconds, shifted by the server's offset) and an MD5 of the path, that
 * time and the body go into the URL as timestamp and sign.
 */
public class AntiTheftUtils {

    public static String transform(String url, int timeStampExtra) {
        return transform(url, null, timeStampExtra);
    }

    public static String transform(String url, JSONObject params, int timeStampExtra) {
        return transformBody(url, params == null ? "" : params.toString(), timeStampExtra);
    }

    /** Signs url (relative to the API's base) for a request that sends body (the text; "" for none). */
    public static String transformBody(String url, String body, int timeStampExtra) {
        long timestamp = System.currentTimeMillis() / 1000 + timeStampExtra;
        String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        String sign = md5(path + timestamp + body);
        return url + (url.contains("?") ? "&" : "?") + "timestamp=" + timestamp + "&sign=" + sign;
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
