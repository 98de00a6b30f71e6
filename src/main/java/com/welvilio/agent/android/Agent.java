package com.welvilio.agent.android;

import com.welvilio.base.AgentCore;

/**
 * Holds the running agent.
 */
public class Agent {
    /** The SDK version sent in every request header (the same value CrashCollector writes). */
    public static final String VERSION = "3.4.1";

    private static volatile AgentCore impl;

    public static AgentCore getImpl() {
        return impl;
    }

    public static void setImpl(AgentCore agent) {
        impl = agent;
    }

    public static String getAgentVersion() {
        return VERSION;
    }
}
