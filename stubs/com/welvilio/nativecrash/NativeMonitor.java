// Stand-in for the native crash signal handler (a native library this tree does not ship): it
// reports its hook as ready and catches nothing.
package com.welvilio.nativecrash;

import com.welvilio.crash.CrashCollector;

public class NativeMonitor {

    private CrashCollector listener;
    private boolean started;

    public void setListener(CrashCollector listener) {
        this.listener = listener;
    }

    public CrashCollector getListener() {
        return listener;
    }

    public boolean start() {
        started = true;
        return true;
    }

    public boolean stop() {
        started = false;
        return true;
    }

    public boolean isStarted() {
        return started;
    }

    /** The JVM has no signal hook to install, so there is nothing that could fail. */
    public boolean isHookReady() {
        return true;
    }
}
