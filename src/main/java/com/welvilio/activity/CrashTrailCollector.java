package com.welvilio.activity;

import android.content.Context;

import com.welvilio.base.AgentConfig;

/** The crash trail of the current session, as an interaction result carries it. */
public class CrashTrailCollector {

    private CrashTrailCollector() {
    }

    public static String collect(Context context) {
        return ActivityTrail.buildTrail(AgentConfig.getSessionTime());
    }
}
