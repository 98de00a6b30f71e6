package com.welvilio.agent.android.instrumentation;

import com.welvilio.interact.InteractCollector;

import java.net.URLConnection;

/** Hands the connection's URL to the agent, then hands back the connection it wraps. */
public class HttpInstrumentation {

    public static URLConnection openConnection(URLConnection connection) {
        try {
            InteractCollector.recordUrlInteract(null, "java.net.URL.openConnection",
                    connection.getURL());
        } catch (Throwable ignored) {
            // the connection is handed back whatever the agent does
        }
        return connection;
    }
}
