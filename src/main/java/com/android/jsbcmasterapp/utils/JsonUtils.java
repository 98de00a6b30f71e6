/*
 * Null-tolerant readers for org.json values: each returns an empty string or zero instead of
 * throwing when the object or key is absent.
 */
package com.android.jsbcmasterapp.utils;

import org.json.JSONObject;

public class JsonUtils {

    /** True when the string can be used: not null, not empty and not "null". */
    public static boolean checkStringIsNull(String value) {
        return value != null && value.length() > 0 && !"null".equals(value);
    }

    public static String validStringIsNull(JSONObject object, String key) {
        // A JSON null is checked on its own because optString would turn it into the text "null".
        return object != null && object.has(key) && !object.isNull(key) ? object.optString(key, "") : "";
    }

    public static long validLongIsNull(JSONObject object, String key) {
        return object != null ? object.optLong(key, 0) : 0;
    }

    public static int validIntIsNull(JSONObject object, String key) {
        return object != null ? object.optInt(key, 0) : 0;
    }
}
