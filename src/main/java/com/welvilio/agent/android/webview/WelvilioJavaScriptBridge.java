/*
 * Receives calls from page JavaScript through @JavascriptInterface methods on one shared instance
 * and forwards them onward. Errors, page views, page data, XHR data and error data go to the
 * static report methods of WebViewDataManager; raw stream strings go to the agent's web view
 * collector; event and page calls go to Statistics. Each error, page and page data report carries
 * the current webViewName, which the Java side sets per URL through setWebViewName. progressUrl,
 * set the same way, fills in page data whose url is not absolute. mPageKeyList remembers page view
 * keys so that only the first view per key is reported, and pageDataBeforeFinish records per URL
 * whether absolute page data arrived.
 */
package com.welvilio.agent.android.webview;

import android.webkit.JavascriptInterface;

import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.harvest.Statistics;
import com.welvilio.agent.android.util.FileUtils;
import com.welvilio.base.AgentConfig;
import com.welvilio.base.AgentCore;
import com.welvilio.base.AgentImpl;
import com.welvilio.device.DeviceManager;
import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;
import com.welvilio.action.ActionChainRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WelvilioJavaScriptBridge {
    private static class InstanceHolder {
        private static final WelvilioJavaScriptBridge instance = new WelvilioJavaScriptBridge();
    }

    private WelvilioJavaScriptBridge() {
    }

    public static WelvilioJavaScriptBridge getInstance() {
        return InstanceHolder.instance;
    }


    private String webViewName;

    public String getWebViewName() {
        return webViewName;
    }

    public void setWebViewName(String url) {
        if (webViewName == null || !webViewName.equals("WebView@" + url)) {
            webViewName = "WebView@" + url;
        }
    }

    /**
     * android+js的bridge类，主要用于跟js交互，js需发布的统计数据和保存的错误数据，相应也在这个桥上
     */

    @JavascriptInterface
    public void javascriptError(final String errorName, final String errorMessage,
                                final String scriptURI, final String localeStack, final String errorType,
                                final String fullStack, final long deviceTime, final String requestURL) {
        WebViewDataManager.reportJsError(
                new JsErrorInfo(errorName, errorMessage, scriptURI,
                        localeStack, errorType, fullStack,
                        deviceTime, requestURL, webViewName));
    }

    /**
     * Accepts exactly five elements, in the order name, message, script URI, full stack and
     * request URL; any other length is ignored. The reported name joins name and message, so
     * TypeError and "x is undefined" become "TypeError :x is undefined". The bare name fills the
     * error type slot, the locale stack is empty and the time is read now on the device.
     */
    @JavascriptInterface
    public void angularError(String[] args) {
        if (args == null || args.length != 5) {
            return;
        }

        String errorName = args[0];
        String errorMessage = args[1];
        String scriptURI = args[2];
        String fullStack = args[3];
        String requestUrl = args[4];

        errorName = errorName + " :" + errorMessage;
        WebViewDataManager.reportJsError(
                new JsErrorInfo(errorName, errorMessage, scriptURI,
                        "", args[0], fullStack,
                        System.currentTimeMillis(), requestUrl, webViewName));
    }

    @JavascriptInterface
    public void logView(
            final long accountId,
            final long applicationId,
            final String routeId,

            final String destination,

            final String referrer,
            final String category,

            final String host,
            final String path,
            final String query,
            final String scheme,
            final String method,
            final String statusCode,
            final String contentType,
            final long contentLength,

            final long loadTime,
            final long dataReceivedTime,

            final String maxAge,
            final String etag,

            final long preconnectStart, final long preconnectEnd,
            final long unloadEventStart, final long unloadEventEnd,
            final long redirectStart, final long redirectEnd,
            final long appCacheStart, final long appCacheEnd,
            final long domainLookupStart, final long domainLookupEnd,
            final long connectStart, final long connectEnd,
            final long requestStart, final long requestEnd,
            final long responseStart, final long responseEnd) {
        // Decimal digits are joined with a separator, so accountId 12 and applicationId 3 give
        // "12_3".
        String key = "" + accountId + "_" + applicationId;

        // A key already seen makes an empty collector call and returns, so only the first view per
        // key reports a page. A new key makes that empty call only when both applicationId and
        // loadTime are below the configured limits; for example, applicationId 3 and loadTime 200
        // against limits 10 and 5000 qualify. The key is then recorded and the page reported.
        if (mPageKeyList.contains(key)) {
            reportJsData("");
            return;
        } else {
            if (applicationId < AgentConfig.getInstance().getApplicationIdLimit()
                    && loadTime < AgentConfig.getInstance().getLoadTimeLimit()) {
                reportJsData("");
            }
            mPageKeyList.add(key);
        }

        WebViewDataManager.reportPage(new WebViewPageInfo(
                accountId, applicationId, routeId,
                destination, referrer, category,
                host, path, query,
                scheme, method, statusCode,
                contentType, contentLength,
                dataReceivedTime, maxAge, etag,
                webViewName,
                preconnectStart, preconnectEnd,
                unloadEventStart, unloadEventEnd,
                redirectStart, redirectEnd,
                appCacheStart, appCacheEnd,
                domainLookupStart, domainLookupEnd,
                connectStart, connectEnd,
                requestStart, requestEnd,
                responseStart, responseEnd,
                loadTime
        ));
    }

    /**
     * Public and shared across all web views; release does not clear it.
     */
    public List<String> mPageKeyList = new ArrayList<>();

    /**
     * The string reaches the web view collector only when the running agent is an AgentImpl. A
     * null impl fails the instanceof test, so nothing happens then.
     */
    private void reportJsData(String jsData) {
        AgentCore impl = Agent.getImpl();
        if (impl != null && impl instanceof AgentImpl) {
            AgentImpl agent = (AgentImpl) impl;
            agent.getWebViewCollector().collect(jsData);
        }
    }

    @JavascriptInterface
    public void javascriptStream(String pageViewAction) {
        reportJsData(pageViewAction);
    }

    @JavascriptInterface
    public void addCrashTrace(String[] params) {
        if (params == null || params.length != 2) {
            return;
        }
        String className = params[0] + "";
        String fileName = params[1] + "(自定义)";
        ActionChainRecorder.getInstance().addTrace(className + "@" + fileName);
    }

    /**
     * Dropped unless AgentConfig has both the agent and user info collection enabled.
     */
    @JavascriptInterface
    public void setUserInfo(String userInfo) {
        if (!AgentConfig.getInstance().isEnabled() || !AgentConfig.getInstance().isUserInfoEnabled()) {
            return;
        }

        DeviceManager.setUserInfo(userInfo);

    }

    /**
     * logDebug and logInfo discard what the page sends.
     */
    @JavascriptInterface
    public void logDebug(String message) {
    }

    @JavascriptInterface
    public void logInfo(String message) {
    }


    @JavascriptInterface
    public void onMemberId(String id) {
        Statistics.onMemberId(id);
    }

    @JavascriptInterface
    public void onEvent(String eventId, String label) {
        Statistics.onEvent(eventId, label);
    }

    @JavascriptInterface
    public void onPageStart(String pageName, String pp) {
        Statistics.onPageStart(pageName, pp);
    }

    @JavascriptInterface
    public void onPageEnd(String pageName, String pp) {
        Statistics.onPageEnd(pageName, pp);
    }

    private Logger logger = LoggerFactory.getLogger();

    @JavascriptInterface
    public void log(String message) {
        if (AgentConfig.getInstance().isDebugEnabled()) {
            logger.debug("[log]" + message);
        }
    }

    /**
     * Logs only in debug mode, but always forwards the data, empty or not.
     */
    @JavascriptInterface
    public void errorData(String fullData) {
        if (AgentConfig.getInstance().isDebugEnabled()) {
            logger.info("js get error data:\n" + fullData);
        }
        WebViewDataManager.reportErrorData(fullData);
    }

    private Map<String, Boolean> pageDataBeforeFinish = new HashMap<>();

    /**
     * Returns the stored flag for the URL, or false for an empty URL or one that was never set.
     */
    public boolean isPageDataBeforePageFinish(String pageUrl) {
        if (FileUtils.isEmpty(pageUrl)) {
            return false;
        }
        if (pageDataBeforeFinish != null) {
            Boolean result = pageDataBeforeFinish.get(pageUrl);
            if (result != null) return result;
        }
        return false;
    }

    public void setPageDataBeforePageFinished(String pageUrl, boolean finished) {
        if (FileUtils.isEmpty(pageUrl)) {
            return;
        }
        if (pageDataBeforeFinish != null) {
            pageDataBeforeFinish.put(pageUrl, finished);
        }
    }

    public void clearPageDataBeforePageFinished(String pageUrl) {
        if (FileUtils.isEmpty(pageUrl)) {
            return;
        }
        if (pageDataBeforeFinish != null) {
            pageDataBeforeFinish.remove(pageUrl);
        }
    }

    /**
     * Clears only the per-URL flags; webViewName, progressUrl and mPageKeyList keep their values.
     */
    public void release() {
        if (pageDataBeforeFinish != null) {
            pageDataBeforeFinish.clear();
        }
    }

    public void removeExceptionPageData(final String url) {
        WebViewDataManager.removeExceptionPageData(url);
    }

    private String progressUrl = null;

    /**
     * The URL that is loading now. It replaces a non-absolute url in page data and is always sent
     * as the entry's url.
     */
    public void setProgressUrl(String url) {
        this.progressUrl = url;
    }

    public String getProgressUrl() {
        return this.progressUrl;
    }

    @JavascriptInterface
    public void pageData(String pageData) {
        if (AgentConfig.getInstance().isDebugEnabled()) {
            logger.info("js get page data:\n" + pageData);
        }
        if (FileUtils.isEmpty(pageData)) {
            return;
        }

        String url = "";
        String start = "\"PD\":";
        String urlToken = "\"url\":\"";
        boolean replaced = false;
        try {
            int start_index = pageData.indexOf(start);
            if (start_index != -1) {
                start_index = pageData.indexOf(urlToken, start_index);
                if (start_index != -1) {
                    int end_index = pageData.indexOf("\",", start_index);
                    if (end_index != -1 && end_index <= pageData.length() && start_index + urlToken.length() <= end_index) {
                        url = pageData.substring(start_index + urlToken.length(), end_index);

                        if (url.startsWith("http://") || url.startsWith("https://")) {
                            setPageDataBeforePageFinished(url, true);
                        } else {
                            // 非完整地址时替换为当前加载的地址
                            if (!FileUtils.isEmpty(progressUrl)) {
                                String before = pageData.substring(0, start_index + urlToken.length());
                                String behind = pageData.substring(end_index);
                                pageData = before + progressUrl + behind;
                                replaced = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("try to get page url exception:", e);
        }


        WebViewDataManager.reportPageData(new WebViewMessageHandler.PageDataEntry(
                pageData,
                webViewName,
                progressUrl,
                replaced)
        );
    }

    /**
     * Logs in debug mode, then forwards the data unfiltered.
     */
    @JavascriptInterface
    public void xhrData(final String xhrData) {
        if (AgentConfig.getInstance().isDebugEnabled()) {
            logger.info("js get xhr data:\n" + xhrData);
        }

        WebViewDataManager.reportXhrData(xhrData);
    }


    @JavascriptInterface
    public void adrdMethod() {
    }

    /**
     * Returns 1 to the calling script and does nothing else; fs, fp and dcles below behave the
     * same.
     */
    @JavascriptInterface
    public int lee() {
        return 1;
    }

    @JavascriptInterface
    public int fs() {
        return 1;
    }

    @JavascriptInterface
    public int fp() {
        return 1;
    }

    @JavascriptInterface
    public int dcles() {
        return 1;
    }
}
