package com.welvilio.net;

import com.google.gson.JsonParser;

public class PayloadFormatter {
    /**
     * The upload JSON in compact form (no whitespace between tokens); text that is not JSON comes
     * back unchanged.
     */
    public static String format(String json) {
        if (json == null) {
            return null;
        }
        try {
            return JsonParser.parseString(json).toString();
        } catch (Throwable e) {
            return json;
        }
    }
}
