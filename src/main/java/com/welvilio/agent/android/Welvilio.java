/*
 * Gathers the start options through chained calls, then on start checks the token and, under a
 * class-wide lock, fills AgentConfig, creates AgentImpl, publishes it through Agent and starts it.
 * The published impl is the started flag: once it is set, every later start returns false. Options
 * must be set before start, because start is the only place they reach AgentConfig.
 */
package com.welvilio.agent.android;

import android.content.Context;

import com.welvilio.agent.android.util.ContextHolder;
import com.welvilio.base.AgentConfig;
import com.welvilio.base.AgentImpl;
import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;

/**
 * Public entry of the SDK: Welvilio.withApplicationToken(key).withConfigUrl(url).start(context).
 * Starting twice is ignored; an empty key does not start the agent.
 */
public class Welvilio {
    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * The only required option; it is passed in through withApplicationToken.
     */
    private final String token;
    private String configUrl;
    private boolean locationEnabled;

    private Welvilio(String token) {
        this.token = token;
    }

    public static Welvilio withApplicationToken(String token) {
        return new Welvilio(token);
    }

    public Welvilio withConfigUrl(String url) {
        this.configUrl = url;
        return this;
    }

    public Welvilio withLocationServiceEnabled(boolean enabled) {
        this.locationEnabled = enabled;
        return this;
    }

    /**
     * Returns true when this call started the agent.
     */
    public boolean start(Context context) {
        // This check runs before the lock. AgentConfig gets the trimmed token, so " abc " is
        // stored as "abc", and a token of only spaces fails here.
        if (context == null || token == null || token.trim().length() == 0) {
            logger.error("Welvilio not started: no context or empty application token");
            return false;
        }
        // The getImpl check and the setImpl below run under one lock, so when two threads start at
        // once only one of them gets true.
        synchronized (Welvilio.class) {
            if (Agent.getImpl() != null) {
                logger.warn("Welvilio already started");
                return false;
            }
            ContextHolder.setContext(context);
            AgentConfig config = AgentConfig.getInstance();
            config.setAppKey(token.trim());
            config.setConfigUrl(configUrl);
            config.setLocationEnabled(locationEnabled);
            config.markStarted();
            AgentImpl impl = new AgentImpl(ContextHolder.getContext());
            // The impl is published before impl.start runs, so code reached from impl.start
            // already finds it through Agent.getImpl.
            Agent.setImpl(impl);
            impl.start();
            logger.info("Welvilio started, config url: " + config.getConfigUrl());
            return true;
        }
    }

    public static Context getApplicationContext() {
        return ContextHolder.getContext();
    }
}
