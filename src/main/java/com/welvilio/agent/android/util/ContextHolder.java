package com.welvilio.agent.android.util;

import android.content.Context;

/**
 * Keeps the application context for the SDK. Welvilio.start sets it before any monitor runs.
 */
public class ContextHolder {
    private static volatile Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx) {
        context = ctx == null ? null : (ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx);
    }
}
