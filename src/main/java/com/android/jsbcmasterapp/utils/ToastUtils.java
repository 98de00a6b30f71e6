/*
 * Short and long toast helpers that do nothing when the context or message is null; showToast
 * behaves the same as showShort.
 */
package com.android.jsbcmasterapp.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, String msg) {
        showShort(context, msg);
    }

    public static void showShort(Context context, String msg) {
        if (context != null && msg != null) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, String msg) {
        if (context != null && msg != null) Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
