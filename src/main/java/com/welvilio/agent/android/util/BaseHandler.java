package com.welvilio.agent.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welvilio.log.LoggerFactory;

/**
 * A Handler whose subclasses call super.handleMessage; here that logs messages no one handled.
 */
public class BaseHandler extends Handler {
    public BaseHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        LoggerFactory.getLogger().debug("unhandled message " + msg.what);
    }
}
