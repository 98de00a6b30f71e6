/*
 * Moves web view monitoring events from their callers onto one dedicated looper thread and hands
 * each to a WebViewDataManager there. Each public send method first checks that the handler exists
 * and its thread is alive. It then packs the payload into a Message tagged with an int code,
 * either as a Bundle parcelable or as the message object, and posts it. On the looper thread,
 * dispatchMessage unpacks by code and calls the matching dispatch method, which drops empty
 * payloads and does nothing while no dispatcher is set. initialize must run before any send,
 * because until then the handler is null and sends are dropped; after stop the thread is null and
 * sends are dropped again.
 */
package com.welvilio.agent.android.webview;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.welvilio.agent.android.util.AgentHandlerThread;
import com.welvilio.agent.android.util.FileUtils;
import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;

class WebViewMessageHandler {

    /**
     * The JVM initializes this holder class, and so builds the single instance, only on the first
     * getInstance call.
     */
    private static class InstanceHolder {
        private static final WebViewMessageHandler instance = new WebViewMessageHandler();
    }

    private WebViewMessageHandler() {
    }

    static WebViewMessageHandler getInstance() {
        return InstanceHolder.instance;
    }

    private Logger logger = LoggerFactory.getLogger();
    private WebViewDataManager dispatcher;
    /**
     * Created along with the instance but not started until initialize runs; stop sets it to null.
     */
    private HandlerThread handlerThread = new AgentHandlerThread("webviewHandler");
    private Handler handler;

    /**
     * Synchronized so two concurrent stops cannot both quit and null the thread. From API 18,
     * quitSafely still delivers messages already due before the looper ends; on older versions,
     * quit discards every pending message.
     */
    public synchronized void stop() {
        if (handlerThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
            handlerThread = null;
        }
    }

    /**
     * The target is stored before the thread starts, so messages handled right after the start
     * find a dispatcher.
     */
    public void initialize(WebViewDataManager dispatcher) {
        this.dispatcher = dispatcher;
        startHandlerThread(false);
    }

    /**
     * With newStart false it starts the thread built at construction; with true it builds a fresh
     * one, since a Java thread cannot be started twice. getLooper blocks until the started thread
     * has prepared its looper. Any throwable, such as starting an already started thread, is
     * logged and leaves handler as it was.
     */
    private void startHandlerThread(boolean newStart) {
        try {
            if (!newStart) {
                handlerThread.start();
            } else {
                //重新创建并启动线程
                handlerThread = new AgentHandlerThread("webviewHandler");
                handlerThread.start();
            }
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message message) {
                    WebViewMessageHandler.this.dispatchMessage(message);
                }
            };
        } catch (Throwable e) {
            e.printStackTrace();
            logger.error("start webview handler exception:", e);
        }
    }

    private void dispatchJsError(JsErrorInfo jsError) {
        if (dispatcher == null) {
            return;
        }
        dispatcher.handleJsError(jsError);
    }


    private void dispatchPage(WebViewPageInfo page) {
        if (dispatcher == null) {
            return;
        }
        dispatcher.handlePage(page);
    }

    /**
     * Null entries and entries with empty pageData never reach the dispatcher.
     */
    private void dispatchPageData(PageDataEntry dataEntry) {
        if (dataEntry == null) {
            return;
        }
        if (!FileUtils.isEmpty(dataEntry.pageData) && dispatcher != null) {
            dispatcher.handlePageData(dataEntry);
        }
    }

    private void dispatchExceptionPageRemoval(final String url) {
        if (FileUtils.isEmpty(url)) {
            return;
        }
        if (dispatcher != null) {
            dispatcher.handleExceptionPageRemoval(url);
        }
    }

    private void dispatchWebViewError(WebViewErrorInfo webViewError) {
        if (webViewError != null && !FileUtils.isEmpty(webViewError.data)
                && dispatcher != null) {
            dispatcher.handleWebViewError(webViewError);
        }
    }

    /**
     * Runs on the looper thread. The codes and bundle keys here must match the ones the send
     * methods use, and a code with no branch is ignored. Throwables from JS error dispatch are
     * caught and discarded, while the other branches let them propagate out of handleMessage.
     */
    private void dispatchMessage(Message msg) {
        if (msg.what == WEBVIEW_PAGE_VIEW) {
            dispatchPage((WebViewPageInfo) msg.getData().getParcelable("MetaWebViewPage"));
        } else if (msg.what == JS_ERROR) {
            JsErrorInfo e = msg.getData().getParcelable("MetaJSError");
            try {
                dispatchJsError(e);
            } catch (Throwable throwable) {
            }
        } else if (msg.what == WEBVIEW_PAGE_VIEW_DATA) {
            dispatchPageData((PageDataEntry) msg.obj);
        } else if (msg.what == WEBVIEW_JS_ERROR_DATA) {
            dispatchErrorData((String) msg.obj);
        } else if (msg.what == WEBVIEW_PAGE_XHR_DATA) {
            dispatchXhrData((String) msg.obj);
        } else if (msg.what == WEBVIEW_EXCEPTION_PAGE_REMOVAL) {
            dispatchExceptionPageRemoval((String) msg.obj);
        } else if (msg.what == WEBVIEW_ERROR) {
            dispatchWebViewError((WebViewErrorInfo) msg.getData().getParcelable("MetaWebViewError"));
        }
    }

    private void dispatchErrorData(final String errorData) {

        if (FileUtils.isEmpty(errorData)) {
            return;
        }

        if (dispatcher != null) {
            dispatcher.handleErrorData(errorData);
        }
    }

    private void dispatchXhrData(final String xhrData) {
        if (FileUtils.isEmpty(xhrData)) {
            return;
        }

        if (dispatcher != null) {
            dispatcher.handleXhrData(xhrData);
        }
    }

    /**
     * These codes are shared by the send and dispatch sides, so each value must stay distinct.
     */
    private static final int WEBVIEW_PAGE_VIEW = 1;

    private static final int JS_ERROR = 0;
    private static final int WEBVIEW_PAGE_VIEW_DATA = 2;
    private static final int WEBVIEW_JS_ERROR_DATA = 5;
    private static final int WEBVIEW_PAGE_XHR_DATA = 4;
    private static final int WEBVIEW_EXCEPTION_PAGE_REMOVAL = 3;
    private static final int WEBVIEW_ERROR = 6;


    /**
     * Message.obtain(handler) sets the target, and the error travels as a Bundle parcelable under
     * the key that dispatchMessage reads back.
     */
    public void sendJsError(JsErrorInfo e) {
        if (handler == null || handlerThread == null || !handlerThread.isAlive()) {
            return;
        }
        Message message = Message.obtain(handler);
        message.what = JS_ERROR;
        Bundle bundle = new Bundle();
        bundle.putParcelable("MetaJSError", e);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    public void sendPage(WebViewPageInfo page) {
        if (handler == null || handlerThread == null || !handlerThread.isAlive()) {
            return;
        }
        Message message = Message.obtain(handler);
        message.what = WEBVIEW_PAGE_VIEW;
        Bundle bundle = new Bundle();
        bundle.putParcelable("MetaWebViewPage", page);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Overload for raw page data: the entry rides in msg.obj instead of a Bundle, so it need not
     * be Parcelable, and sendMessage fills in the target.
     */
    public void sendPage(PageDataEntry pageEntry) {
        if (handler == null || handlerThread == null || !handlerThread.isAlive()) {
            return;
        }
        Message message = Message.obtain();
        message.what = WEBVIEW_PAGE_VIEW_DATA;
        message.obj = pageEntry;
        handler.sendMessage(message);
    }

    /**
     * Unlike the other send methods, this one logs the dropped payload when the thread is not
     * ready. The thread status it prints is true when the thread exists but is not alive, and null
     * when the thread is gone.
     */
    public void sendXhrData(final String xhrData) {
        if (handler == null || handlerThread == null || !handlerThread.isAlive()) {
            logger.error("handle xhr data: send message fail,mHandler:" + handler + " , mHandlerThread:" + (handlerThread == null ? null : !handlerThread.isAlive()));
            logger.error("handle xhr data: send message fail,xhr:\n" + xhrData);
        } else {
            Message message = Message.obtain();
            message.what = WEBVIEW_PAGE_XHR_DATA;
            message.obj = xhrData;
            handler.sendMessage(message);
        }
    }

    public void sendExceptionPageRemoval(final String url) {
        if (handler == null || handlerThread == null || !handlerThread.isAlive()) {
        } else {
            Message message = Message.obtain();
            message.what = WEBVIEW_EXCEPTION_PAGE_REMOVAL;
            message.obj = url;
            handler.sendMessage(message);
        }
    }

    public void sendWebViewError(WebViewErrorInfo error) {
        if (handler == null || handlerThread == null || !handlerThread.isAlive()) {
            return;
        }
        Message message = Message.obtain(handler);
        message.what = WEBVIEW_ERROR;
        Bundle bundle = new Bundle();
        bundle.putParcelable("MetaWebViewError", error);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Empty strings are filtered before the readiness check, so they never reach the queue.
     */
    public void sendErrorData(final String errorData) {
        if (FileUtils.isEmpty(errorData)) {
            return;
        }

        if (handler == null || handlerThread == null || !handlerThread.isAlive()) {
        } else {
            Message message = Message.obtain();
            message.what = WEBVIEW_JS_ERROR_DATA;
            message.obj = errorData;
            handler.sendMessage(message);
        }
    }


    /**
     * Mutable holder carried in msg.obj. urlReplaced records whether the url inside pageData was
     * swapped for the URL that is loading.
     */
    static class PageDataEntry {
        public PageDataEntry(String pageData, String webViewName, String url, boolean urlReplaced) {
            this.pageData = pageData;
            this.webViewName = webViewName;
            this.url = url;
            this.urlReplaced = urlReplaced;
        }

        public String pageData;
        public String webViewName;
        public String url;
        public boolean urlReplaced;

    }


}
