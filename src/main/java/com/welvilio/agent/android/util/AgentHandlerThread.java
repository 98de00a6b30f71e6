package com.welvilio.agent.android.util;

/**
 * The HandlerThread of the agent's own workers; a daemon-like background thread.
 */
public class AgentHandlerThread extends BaseHandlerThread {
    public AgentHandlerThread(String name) {
        super(name);
    }
}
