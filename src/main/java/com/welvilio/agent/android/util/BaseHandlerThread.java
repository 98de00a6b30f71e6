package com.welvilio.agent.android.util;

import android.os.HandlerThread;

/**
 * A named background HandlerThread for the SDK's handlers.
 */
public class BaseHandlerThread extends HandlerThread {
    public BaseHandlerThread(String name) {
        super(name, android.os.Process.THREAD_PRIORITY_BACKGROUND);
    }
}
