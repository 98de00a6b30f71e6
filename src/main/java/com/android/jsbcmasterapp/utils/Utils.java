/*
 * Small shared helpers: string and int storage in the private preferences file "jsbc", dp-to-px
 * conversion, showing and hiding the soft keyboard, text length and size, compound drawables, and
 * reading asset files as UTF-8 text. ModuleConfig and Urls read config.json through readAssets.
 */
package com.android.jsbcmasterapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    private static final String PREFS = "jsbc";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String obtainData(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void saveData(Context context, String key, String value) {
        // apply writes to disk in the background, so a read right after already sees the new value
        // in memory.
        prefs(context).edit().putString(key, value).apply();
    }

    public static int obtainIntData(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static void saveIntData(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus
        // 0.5 is 5.0, giving 5, where a plain cast would give 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Opens the soft keyboard for view (once it can take focus). */
    public static void showSoftKeyBoard(final Context context, final android.view.View view) {
        view.requestFocus();
        // post runs the request after the work already queued on the main thread, such as the
        // first layout of a new dialog, so the view is attached when showSoftInput is called.
        view.post(new Runnable() {
            @Override
            public void run() {
                android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(view, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /** Closes the soft keyboard of window. */
    public static void hideSoftKeyboard(Context context, android.view.Window window) {
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && window != null) imm.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);
    }

    /** True when text has at most max characters. */
    public static boolean handleTextLength(String text, int max) {
        // codePointCount counts a surrogate pair, such as many emoji, as one character, so a
        // two-char emoji adds 1 toward max; null text gives false.
        return text != null && text.codePointCount(0, text.length()) <= max;
    }

    public static void setTextSizeSP(android.widget.TextView textView, int sp) {
        textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sp);
    }

    /** Puts drawable resId on side position of textView: 0 left, 1 top, 2 right, 3 bottom. */
    public static void setDrawable(Context context, int position, android.widget.TextView textView, int resId) {
        android.graphics.drawable.Drawable[] drawables = new android.graphics.drawable.Drawable[4];
        // The other three slots stay null, so a drawable set earlier on another side is removed; a
        // position outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        drawables[position] = context.getResources().getDrawable(resId);
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    public static String readAssets(Context context, String fileName) throws IOException {
        // try-with-resources closes the asset stream even when reading throws; the IOException
        // itself still reaches the caller.
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // The whole file is buffered before decoding, so a multi-byte UTF-8 character split
            // across two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        }
    }
}
