package com.welvilio.agent.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to SharedPreferences by (file, key). A null context reads as the default and
 * writes nothing.
 */
public class PreferenceUtils {

    private static SharedPreferences prefs(Context context, String file) {
        if (context == null || file == null) {
            return null;
        }
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String file, String key) {
        SharedPreferences sp = prefs(context, file);
        return sp != null && sp.getBoolean(key, false);
    }

    public static String getString(Context context, String file, String key) {
        SharedPreferences sp = prefs(context, file);
        return sp == null ? null : sp.getString(key, null);
    }

    /**
     * Reads an int; a value stored as a long is narrowed, a missing one is 0.
     */
    public static int getInt(Context context, String file, String key) {
        return (int) getLong(context, file, key);
    }

    public static long getLong(Context context, String file, String key) {
        SharedPreferences sp = prefs(context, file);
        if (sp == null) {
            return 0;
        }
        Object value = sp.getAll().get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return 0;
    }

    public static void putBoolean(Context context, String file, String key, boolean value) {
        put(context, file, key, value);
    }

    public static void putString(Context context, String file, String key, String value) {
        put(context, file, key, value);
    }

    /**
     * Stores a value by its type (Boolean, Integer, Long, Float, Double as float, anything else as
     * its text); null removes the key.
     */
    public static void put(Context context, String file, String key, Object value) {
        SharedPreferences sp = prefs(context, file);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Double) {
            editor.putFloat(key, ((Double) value).floatValue());
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }
}
