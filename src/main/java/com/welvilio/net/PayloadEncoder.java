package com.welvilio.net;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encoding of the upload body before gzip. The project's choice (the original algorithm is not
 * in the code): Base64 (RFC 4648, no line wrap) of the UTF-8 bytes of the text. decode reverses
 * it; the collection-server stand-in does the same with java.util.Base64.
 */
public class PayloadEncoder {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
    }

    public static String decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        return new String(Base64.decode(encoded, Base64.NO_WRAP), UTF8);
    }
}
