package com.welvilio.http2;

/** Matches the HTTP/2 client connection preface. */
public final class PrefaceMatcher {

    public static final byte[] PREFACE = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes();

    /** Preface of the early HTTP/2 drafts, also accepted. */
    public static final byte[] ALT_PREFACE = "FOO * HTTP/2.0\r\n\r\nBA\r\n\r\n".getBytes();

    private PrefaceMatcher() {
    }

    /** True if the bytes from offset equal the preface for as many bytes as are available. */
    public static boolean startsWithPreface(byte[] data, int offset) {
        return startsWithPreface(data, offset, 0);
    }

    /** As above for the rest of the preface, whose first done bytes came in earlier chunks. */
    public static boolean startsWithPreface(byte[] data, int offset, int done) {
        return matches(PREFACE, done, data, offset);
    }

    public static boolean startsWithAltPreface(byte[] data, int offset) {
        return startsWithAltPreface(data, offset, 0);
    }

    public static boolean startsWithAltPreface(byte[] data, int offset, int done) {
        return matches(ALT_PREFACE, done, data, offset);
    }

    private static boolean matches(byte[] preface, int done, byte[] data, int offset) {
        if (data == null || offset < 0 || offset >= data.length) {
            return false;
        }
        int n = Math.min(preface.length - done, data.length - offset);
        for (int i = 0; i < n; i++) {
            if (data[offset + i] != preface[done + i]) {
                return false;
            }
        }
        return true;
    }
}
