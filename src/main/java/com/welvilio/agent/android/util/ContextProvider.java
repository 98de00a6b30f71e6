package com.welvilio.agent.android.util;

import android.content.Context;

/**
 * The same application context as ContextHolder, under the name the ANR code uses.
 */
public class ContextProvider {
    public static Context getContext() {
        return ContextHolder.getContext();
    }
}
