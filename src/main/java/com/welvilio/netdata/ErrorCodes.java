package com.welvilio.netdata;

/**
 * Maps raw codes of captured traffic to the error ids of a network result. HTTP statuses and the
 * SDK's own 6xx ids pass unchanged; the raw code always goes to the sub error id separately.
 */
final class ErrorCodes {

    private ErrorCodes() {
    }

    static boolean isHttpStatus(int code) {
        return code >= 100 && code < 600;
    }

    static boolean isSdkId(int code) {
        return code >= 600 && code < 700;
    }

    /**
     * 0 stays 0 (the HTTP status is derived later), HTTP statuses and SDK ids stay, any other
     * code (errno, resolver error) becomes fallback.
     */
    static int mapStatus(int status, int fallback) {
        if (status == 0 || isHttpStatus(status) || isSdkId(status)) {
            return status;
        }
        return fallback;
    }

    /**
     * HTTP/2 stream: its :status, or the RST_STREAM/GOAWAY error code (1..13, RFC 7540 section 7)
     * when the stream was reset. Statuses stay; error codes are kept as they are in the error id.
     */
    static int mapH2Code(int code) {
        return code;
    }

    /** WebSocket close code: no close or a normal close (1000) is success (0), others stay. */
    static int mapCloseCode(int closeCode) {
        if (closeCode == 0 || closeCode == 1000) {
            return 0;
        }
        return closeCode;
    }
}
