package com.welvilio.agent.android.util;

import java.nio.charset.Charset;

/**
 * Codec for locally stored crash data. The project's choice: UTF-8 bytes of the text, reversed by
 * decode (the callers Base64 the bytes themselves).
 */
public class CodecUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static byte[] encode(String text) {
        if (text == null) {
            return new byte[0];
        }
        return text.getBytes(UTF8);
    }

    public static String decode(byte[] data) {
        if (data == null) {
            return null;
        }
        return new String(data, UTF8);
    }
}
