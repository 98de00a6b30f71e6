package com.welvilio.websocket;

/** WebSocket close status codes (RFC 6455 section 7.4). */
public final class CloseCodes {

    private CloseCodes() {
    }

    /** True for codes an endpoint may send in a Close frame. */
    public static boolean isValid(int code) {
        return (code >= 1000 && code <= 1003) || (code >= 1007 && code <= 1014)
                || (code >= 3000 && code <= 4999);
    }
}
