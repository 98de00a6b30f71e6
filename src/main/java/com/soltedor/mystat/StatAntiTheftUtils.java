package com.soltedor.mystat;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

/**
 * Signs the stats requests: the app id, the request time (device seconds plus timeStampExtra), a nonce and
 * sign = md5(appID + timestamp + nonce + body + appSecret) are added to the URL's query.
 */
class StatAntiTheftUtils {

    public static String appID;
    public static String appSecret;

    private static final Random RANDOM = new Random();

    static String transform(String url, JSONObject params, int timeStampExtra) {
        long timestamp = System.currentTimeMillis() / 1000 + timeStampExtra;
        String nonce = Integer.toHexString(RANDOM.nextInt(0x7fffffff));
        String body = params == null ? "" : params.toString();
        String sign = md5(appID + timestamp + nonce + body + appSecret);
        return url + (url.contains("?") ? "&" : "?") + "appId=" + appID + "&timestamp=" + timestamp
                + "&nonce=" + nonce + "&sign=" + sign;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
