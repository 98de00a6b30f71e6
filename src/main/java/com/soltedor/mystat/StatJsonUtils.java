package com.soltedor.mystat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lenient readers for the collect settings.
 */
class StatJsonUtils {

    /** The key's number, or 0 when it is absent or no number. */
    static int validIntIsNull(JSONObject json, String key) {
        return json == null ? 0 : json.optInt(key, 0);
    }

    /** The key's value as text (a JSON array or object as its JSON text), or "" when it is absent or null. */
    static String validStringIsNull(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return "";
        }
        Object value = json.opt(key);
        if (value instanceof JSONArray || value instanceof JSONObject) {
            return value.toString();
        }
        return String.valueOf(value);
    }

    /** True when the text is usable: not null, not empty and not "null". */
    static boolean checkStringIsNull(String str) {
        return str != null && str.trim().length() > 0 && !"null".equals(str.trim());
    }
}
