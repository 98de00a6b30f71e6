package com.welvilio.lifecycle;

/** Whether the app is in the background, and for how long no activity has been started. */
public class AppLifecycle {

    private AppLifecycle() {
    }

    public static boolean isBackground() {
        return !AppStateMonitor.getInstance().isInForeground();
    }

    public static long getBackgroundDuration() {
        return AppStateMonitor.getInstance().getBackgroundDuration();
    }
}
