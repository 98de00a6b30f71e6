package com.welvilio.agent.android.instrumentation;

import java.net.URLConnection;

/** Hands back the connection it wraps. */
public class HttpInstrumentation {

    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
