package com.welvilio.agent.android.util;

/**
 * Protocol type codes of NetResultBean.mProtocolType: 1 http, 2 https, 3 h2c, 4 h2, 5 ws, 6 wss
 * (7, "other", is set by the callers). A null url takes the first of each pair except for
 * HTTP/2, which is taken as h2.
 */
public class ProtocolUtil {
    public static int httpType(String url) {
        return url != null && url.startsWith("https://") ? 2 : 1;
    }

    public static int http2Type(String url) {
        return url != null && url.startsWith("http://") ? 3 : 4;
    }

    public static int webSocketType(String url) {
        return url != null && url.startsWith("wss://") ? 6 : 5;
    }
}
