package com.welvilio.lifecycle;

/** Told when the app goes to the foreground, and when it has stayed in the background 30 s. */
public interface ForegroundListener {

    void applicationForegrounded();

    void applicationBackgrounded();
}
