package com.welvilio.agent.android.webview;

/**
 * Moves what the bridge receives onto the "webviewHandler" thread (static report methods) and,
 * there, hands it to the collector that WebviewManager holds (handle methods).
 */
public class WebViewDataManager {

    private static class InstanceHolder {
        private static final WebViewDataManager instance = new WebViewDataManager();
    }

    private WebViewDataManager() {
    }

    public static WebViewDataManager getInstance() {
        return InstanceHolder.instance;
    }

    public static void reportJsError(JsErrorInfo e) {
        WebViewMessageHandler.getInstance().sendJsError(e);
    }

    public static void reportPage(WebViewPageInfo page) {
        WebViewMessageHandler.getInstance().sendPage(page);
    }

    static void reportPageData(WebViewMessageHandler.PageDataEntry entry) {
        WebViewMessageHandler.getInstance().sendPage(entry);
    }

    public static void reportXhrData(String xhrData) {
        WebViewMessageHandler.getInstance().sendXhrData(xhrData);
    }

    public static void reportErrorData(String errorData) {
        WebViewMessageHandler.getInstance().sendErrorData(errorData);
    }

    public static void removeExceptionPageData(String url) {
        WebViewMessageHandler.getInstance().sendExceptionPageRemoval(url);
    }

    public static void reportWebViewError(WebViewErrorInfo error) {
        WebViewMessageHandler.getInstance().sendWebViewError(error);
    }

    void handleJsError(JsErrorInfo info) {
        WebviewManager.getInstance().dispatch(info);
    }

    void handlePage(WebViewPageInfo page) {
        WebviewManager.getInstance().dispatch((PerformanceLog) page);
    }

    /**
     * The page URL is the replaced one when the bridge put the loading address in, otherwise the
     * absolute url of the data's PD part. Data of a page whose load has not finished yet in a
     * hooked WebView is kept until the next flush.
     */
    void handlePageData(WebViewMessageHandler.PageDataEntry entry) {
        String pageUrl = entry.urlReplaced ? entry.url : pageUrlOf(entry.pageData);
        if (pageUrl == null || pageUrl.isEmpty()) {
            pageUrl = entry.url;
        }
        boolean deferred = !WebviewManager.getInstance().isPageFinished(pageUrl);
        WebviewManager.getInstance().dispatch(new WebviewManager.PageData(pageUrl, entry.pageData, entry.webViewName, deferred));
    }

    void handleXhrData(String xhrData) {
        WebviewCollector collector = WebviewManager.getInstance().getCollector();
        if (collector != null) {
            collector.collectXhr(xhrData);
        }
    }

    void handleErrorData(String errorData) {
        WebviewCollector collector = WebviewManager.getInstance().getCollector();
        if (collector != null) {
            collector.onWebViewError(errorData);
        }
    }

    void handleExceptionPageRemoval(String url) {
        WebviewCollector collector = WebviewManager.getInstance().getCollector();
        if (collector != null) {
            collector.removePageData(url);
        }
    }

    void handleWebViewError(WebViewErrorInfo error) {
        handleErrorData(error.data);
    }

    private static String pageUrlOf(String pageData) {
        String token = "\"url\":\"";
        int pd = pageData.indexOf("\"PD\":");
        int start = pd < 0 ? -1 : pageData.indexOf(token, pd);
        if (start < 0) {
            return null;
        }
        start += token.length();
        int end = pageData.indexOf('"', start);
        return end < 0 ? null : pageData.substring(start, end);
    }
}
