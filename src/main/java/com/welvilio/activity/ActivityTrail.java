package com.welvilio.activity;

import java.util.List;

/**
 * The crash trail: the pages visited in this run as ActivityMonitor's action chain keeps them
 * (the first item "start@page", the rest "sinceLast@page", each with "@actions" once left), joined
 * by commas.
 */
public class ActivityTrail {

    private ActivityTrail() {
    }

    /**
     * The chain lives in memory, so it holds only the current session: the session time the crash
     * record carries needs no further filtering.
     */
    public static String buildTrail(long sessionTime) {
        List<String> chain = ActivityMonitor.getInstance().getActionChain();
        StringBuilder sb = new StringBuilder();
        for (String item : chain) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(item);
        }
        return sb.toString();
    }
}
