package com.welvilio.state;

import android.content.Context;

import com.welvilio.agent.android.util.ContextHolder;
import com.welvilio.agent.android.util.PreferenceUtils;

/**
 * The last config outcome (trace switch and response code), kept in prefs "ConfigState" so it
 * survives a restart.
 */
public class ConfigState {
    public static void update(boolean trace, int code) {
        Context context = ContextHolder.getContext();
        PreferenceUtils.put(context, "ConfigState", "needTrace", trace);
        PreferenceUtils.put(context, "ConfigState", "responseCode", code);
    }
}
