/*
 * Resolves request URLs and URIs to addresses on its own handler thread and records each result as
 * a request marker. InteractCollector posts a Message whose what is 1 for a URL or 2 for a URI,
 * whose obj holds it and whose data carries the interact id, method name and a session-relative
 * time; UrlHandler resolves it through NetAddressResolver and calls
 * InteractCollector.recordRequest. The thread starts when the singleton is first used, and stop
 * quits it and clears the reference.
 */
package com.welvilio.interact;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;
import com.welvilio.net.NetAddressResolver;

import java.net.URI;
import java.net.URL;

/**
 * 在子线程中将URI和URL按请求的时间转换成地址，单例。
 */
public class NetAddressDispatcher {

    /**
     * Cleared by stop; nothing in this class starts a new thread after that.
     */
    private HandlerThread netThread = null;
    private Handler netHandler = null;
    private Logger logger = null;

    private NetAddressDispatcher() {
        netThread = new HandlerThread("INetAddressHandlerThread");
        logger = LoggerFactory.getLogger();
        startHandlerThread();
    }

    private static class SingletonHolder {
        private static final NetAddressDispatcher instance = new NetAddressDispatcher();
    }

    static NetAddressDispatcher getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * getLooper waits until the new thread's looper is ready, so the handler exists before the
     * first dispatch.
     */
    private void startHandlerThread() {
        try {
            if (!netThread.isAlive()) {
                netThread.start();
                netHandler = new UrlHandler(netThread.getLooper());
            }
        } catch (Throwable e) {
            logger.exception("INetAddressHandlerThread startHandlerThread", e);
        }

    }

    /**
     * 把Msg发送到子线程
     */
    public void dispatch(Message msg) {
        // When the thread is not running or was stopped, the message is dropped without a log.
        if (netHandler != null && netHandler.getLooper() != null
                && netThread != null && netThread.isAlive()) {
            netHandler.sendMessage(msg);
        }
    }


    public void stop() {
        if(netThread != null) {
            // Quitting discards messages still queued, so URLs waiting to be resolved produce no
            // request marker.
            netThread.quit();
            netThread = null;
        }
    }


    private class UrlHandler extends Handler {
        /** @param looper {@code netThread的Looper} */
        UrlHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The what codes must match InteractCollector.sendInteractMessage: 1 carries a URL, 2
            // a URI.
            if(msg.what == 1) {
                URL url = (URL) msg.obj;
                Bundle bundle = msg.getData();
                // A missing time gives 0.
                long startTimeStamp = bundle.getLong("time", 0);

                String address = NetAddressResolver.getInstance().resolveUrl(url, startTimeStamp);
                InteractCollector.recordRequest(bundle.getString("interact"),
                        bundle.getString("method"), address);
            }else if (msg.what == 2) {

                URI uri = (URI) msg.obj;
                Bundle bundle = msg.getData();
                long startTimeStamp = bundle.getLong("time", 0);
                String address = NetAddressResolver.getInstance().resolveUri(uri, startTimeStamp);
                InteractCollector.recordRequest(bundle.getString("interact"),
                        bundle.getString("method"), address);
            }
        }
    }
}
