package com.welvilio.buffer;

import com.welvilio.http.HttpUtils;
import com.welvilio.http2.PrefaceMatcher;

/** Tells the protocol of a connection from its first buffered bytes. */
public final class ProtocolDetector {

    private static final byte[] HTTP1_STATUS = "HTTP/1.".getBytes();

    private ProtocolDetector() {
    }

    /** Starts (after blanks) with an HTTP method, or with an HTTP/1.x status line. */
    public static boolean isHttp1(ByteBuffer buf) {
        if (buf == null || buf.size() == 0) {
            return false;
        }
        byte[] data = buf.getData();
        if (HttpUtils.isHttpMethod(data)) {
            return true;
        }
        int pos = 0;
        while (pos < data.length && (data[pos] == ' ' || data[pos] == '\t')) {
            pos++;
        }
        if (data.length - pos < HTTP1_STATUS.length) {
            return false;
        }
        for (int i = 0; i < HTTP1_STATUS.length; i++) {
            if (data[pos + i] != HTTP1_STATUS[i]) {
                return false;
            }
        }
        return true;
    }

    /** Starts with the HTTP/2 client preface, or with a server SETTINGS frame on stream 0. */
    public static boolean isHttp2(ByteBuffer buf) {
        if (buf == null || buf.size() == 0) {
            return false;
        }
        byte[] data = buf.getData();
        if (data.length >= 3 && (PrefaceMatcher.startsWithPreface(data, 0)
                || PrefaceMatcher.startsWithAltPreface(data, 0))) {
            return true;
        }
        return data.length >= 9 && data[3] == 4 && (data[5] & 0x7f) == 0 && data[6] == 0 && data[7] == 0
                && data[8] == 0;
    }
}
