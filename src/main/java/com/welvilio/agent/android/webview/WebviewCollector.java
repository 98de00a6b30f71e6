/*
 * Collects WebView monitoring data that arrives through the manager and the JavaScript bridge,
 * turns it into beans and holds them in concurrent queues until an uploader reads them. Raw page
 * JSON is parsed into resource, error and timing beans. Resources are also packed into the
 * webviewName string, and the next performance log rebuilds per-element beans from that string.
 * Page data marked deferred waits in pageDataMap until flush, which parses it, fills in XHR
 * navigation starts and drops entries whose URLs match reported URL errors. start hands this
 * collector to the manager; stop releases the manager and bridge and empties all queues and maps.
 */
package com.welvilio.agent.android.webview;

import android.os.Build;
import android.os.SystemClock;

import com.welvilio.agent.android.comm.data.ReceivedData;
import com.welvilio.agent.android.comm.data.WebViewErrorBean;
import com.welvilio.agent.android.comm.data.WebViewInfoBean;
import com.welvilio.agent.android.comm.data.WebviewCrashBean;
import com.welvilio.agent.android.comm.data.WebviewElementsBean;
import com.welvilio.agent.android.comm.data.WebviewPerformanceTiming;
import com.welvilio.agent.android.comm.data.WebviewPerformanceTimingBean;
import com.welvilio.agent.android.comm.data.WebviewResourceBean;
import com.welvilio.agent.android.comm.data.WebviewResultBean;
import com.welvilio.agent.android.comm.data.XhrDataBean;
import com.welvilio.agent.android.util.FileUtils;
import com.welvilio.base.AgentConfig;
import com.welvilio.base.AgentImpl;
import com.welvilio.base.MonitorBase;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MonitorBase supplies the enabled flag, logger and settings used below. Every queue is a
 * ConcurrentLinkedQueue, so producers add without locking, while the drain and clear methods
 * synchronize on the queue object itself.
 */
public class WebviewCollector extends MonitorBase {

    /**
     * Not a WebView name in practice: addResources stores a SEPARATOR-joined list of
     * name@type@duration@fetchStart@responseEnd records here. handlePerformance reads it through
     * parseElements and then resets it to an empty string.
     */
    private String webviewName = "";
    /**
     * Filled by handlePerformance and drained by getResultBeans.
     */
    private Queue<WebviewResultBean> resultQueue = null;
    /**
     * Filled by handleJsError and drained by getCrashBeans.
     */
    private Queue<WebviewCrashBean> crashQueue = null;

    /**
     * getPageInfos reads it without removal, so entries stay until clearPageInfos runs or the
     * filtering in flush removes them.
     */
    private Queue<WebViewInfoBean> pageInfoQueue;// 页面信息，性能数据+资源+异常
    /**
     * getXhrs only snapshots it, and only clearXhrs or reset empties it. fillNavigationStarts
     * edits its beans in place.
     */
    private Queue<XhrDataBean> xhrQueue;// xhr
    /**
     * addPageTiming copies the whole queue into each page info without clearing it, so a page info
     * carries every resource queued so far.
     */
    private Queue<WebviewResourceBean> resourceQueue;//一次页面资源
    /**
     * addPageTiming drains it into the page info, so errors parsed from one payload attach to the
     * timing parsed from the same payload.
     */
    private Queue<WebViewErrorBean> errorQueue;//一次页面错误，webview在初始化的时候，loadurl之前注入js去调web页面的js方法
    /**
     * Drained by getErrors through drainExceptions; kept separate from errorQueue.
     */
    private Queue<WebViewErrorBean> webViewErrorQueue;//webview在9.x版本之前捕获js错误的方式
    /**
     * Besides waiting for getJsErrors, its entries are the URL list that isFilteredUrl matches
     * against.
     */
    private Queue<UrlErrorInfo> jsErrorQueue;//9.x项目里使用页面的上报方式上报垃圾数据
    /**
     * Keyed by page URL, so a second deferred payload for the same URL replaces the first.
     */
    private Map<String, WebviewManager.PageData> pageDataMap;//放页面原始数据的map
    /**
     * Maps a page URL to the ns value of its timing. addPageTiming writes it; collectXhr and
     * fillNavigationStarts read it.
     */
    private Map<String, Long> navigationStartMap;//放navigationStart的map

    public WebviewCollector(AgentImpl agent) {
        super(agent);
        resultQueue = new ConcurrentLinkedQueue<WebviewResultBean>();
        crashQueue = new ConcurrentLinkedQueue<WebviewCrashBean>();
        pageInfoQueue = new ConcurrentLinkedQueue<>();
        xhrQueue = new ConcurrentLinkedQueue<>();
        resourceQueue = new ConcurrentLinkedQueue<>();
        errorQueue = new ConcurrentLinkedQueue<>();
        webViewErrorQueue = new ConcurrentLinkedQueue<>();
        jsErrorQueue = new ConcurrentLinkedQueue<>();
        pageDataMap = new ConcurrentHashMap<>();
        navigationStartMap = new ConcurrentHashMap<>();
    }

    /**
     * The check and the set happen under one lock, so concurrent calls register the collector with
     * the manager only once. The method returns true even when the collector is already running.
     */
    @Override
    public boolean start() {
        if (AgentConfig.getInstance().isLogEnabled()) {
            logger.debug("Webview started...isCollectorStarted == " + this.enabled);
        }

        synchronized (this) {
            if (!this.enabled) {
                WebviewManager.getInstance().setCollector(this);
                this.enabled = true;
            }
        }
        return true;
    }

    /**
     * Manager and bridge are released first, then every queue and map is emptied. Because enabled
     * becomes false, a later start registers the collector again.
     */
    @Override
    public boolean stop() {
        if (AgentConfig.getInstance().isLogEnabled()) {
            logger.debug("Webview stopped...");
        }
        WebviewManager.getInstance().release();
        WelvilioJavaScriptBridge.getInstance().release();
        this.enabled = false;
        resultQueue.clear();
        crashQueue.clear();
        pageInfoQueue.clear();
        xhrQueue.clear();
        resourceQueue.clear();
        errorQueue.clear();
        webViewErrorQueue.clear();
        jsErrorQueue.clear();
        pageDataMap.clear();
        navigationStartMap.clear();
        return true;
    }


    // 添加新的监器
    public static void registerListener(JsErrorInfo jsError) {
        WebviewManager.getInstance().dispatch(jsError);
    }

    public static void registerListener(PerformanceLog log) {
        WebviewManager.getInstance().dispatch(log);
    }

    //当前网络请求的url列表，上报唯一标识辨别使用
    public void setCurrentWebview(String webviewName) {
        this.webviewName = webviewName;
    }

    /**
     * Polls until the queue is empty while holding its lock, so two drains cannot split one batch.
     * A null from poll is skipped, and the result is an empty list when nothing is queued.
     */
    private List<WebviewCrashBean> drainCrashBeans() {
        synchronized (crashQueue) {
            List<WebviewCrashBean> result = new ArrayList<WebviewCrashBean>();
            while (!crashQueue.isEmpty()) {
                WebviewCrashBean element = crashQueue.poll();
                if (element != null) {
                    result.add(element);
                }
            }
            return result;
        }
    }

    public List<WebviewCrashBean> getCrashBeans() {
        return drainCrashBeans();
    }

    /**
     * Drains the same way as drainCrashBeans: every queued result is returned and removed.
     */
    public List<WebviewResultBean> getResultBeans() {
        synchronized (resultQueue) {
            List<WebviewResultBean> result = new ArrayList<WebviewResultBean>();
            while (!resultQueue.isEmpty()) {
                WebviewResultBean element = resultQueue.poll();
                if (element != null) {
                    result.add(element);
                }
            }
            return result;
        }
    }

    // 用来处理每次重新进入应用,mPageKeyList为脏数据的情况
    public void clearPageKeys() {
        // Any exception from the bridge or from clear is swallowed, so this never fails its
        // caller.
        try {
            synchronized (WelvilioJavaScriptBridge.getInstance().mPageKeyList) {
                WelvilioJavaScriptBridge.getInstance().mPageKeyList.clear();
            }
        } catch (Exception e1) {
        }
    }

    // 处理JS上报错误的对象，然后生成要发送给服务器的数据
    void handleJsError(JsErrorInfo jsError) {
        // Each missing field is replaced with "not defined" text, so every crash bean holds
        // non-null strings. The start time is the device time in microseconds, e.g. 1500 ms
        // becomes 1500000. settings.onDataCollected runs even when building the bean threw.
        try {
            String errordump = jsError.getErrorDump();
            long deviceTime = jsError.getDeviceTime();
            String errorType = parseErrorType(errordump);
            String webviewName = jsError.getWebviewName();
            String requestUrl = jsError.getRequestUrl();
            String causedby = jsError.getCausedBy();
            String ua = jsError.getUserAgent();
            WebviewCrashBean mWebviewCrashBean = new WebviewCrashBean();
            mWebviewCrashBean.mStartTimeUs = toMicros(deviceTime);
            requestUrl = (requestUrl == null) ? ("RequestUrl not defined") : (requestUrl);
            webviewName = (webviewName == null) ? ("WebviewName not defined") : (webviewName);
            errordump = (errordump == null) ? ("Errordump not defined") : (errordump);
            errorType = (errorType == null) ? ("ExceptionName not defined") : (errorType);
            causedby = (causedby == null) ? ("CausedBy not defined") : (causedby);
            ua = (jsError.getUserAgent() == null) ? ("UserAgent not defined") : (ua);

            mWebviewCrashBean.mRequestUrl = requestUrl;
            mWebviewCrashBean.mWebviewName = webviewName;
            mWebviewCrashBean.mErrorDump = errordump;
            mWebviewCrashBean.mErrorType = errorType;
            mWebviewCrashBean.mCausedBy = causedby;
            mWebviewCrashBean.mUserAgent = ua;

            boolean offerResult = crashQueue.offer(mWebviewCrashBean);
            if (AgentConfig.getInstance().isLogEnabled()) {
                logger.debug("offer mWebviewCrashBean " + offerResult);
            }
        } catch (Exception e) {
            logger.error("WebviewCollector createMetaJSError", e);
        }
        if (settings != null) {
            settings.onDataCollected();
        }
    }

    // 传入PerformanceLog类，处理后生成WebviewResultBean
    void handlePerformance(PerformanceLog mLog) {
        // Each *Time string goes through parseDuration, so it is capped at 60000 ms and becomes -1
        // when it is not a number. The raw event marks stay as reported longs.
        long loadEventEnd = mLog.getLoadEventEnd();
        long navigationStart = mLog.getNavigationStart();
        int firstPaintTime = (parseDuration(mLog.getFirstPaintTime()));
        int unloadEventTime = (parseDuration(mLog.getUnloadEventTime()));
        int redirectTime = (parseDuration(mLog.getRedirectTime()));
        int cacheTime = (parseDuration(mLog.getCacheTime()));
        int dnsTime = (parseDuration(mLog.getDnsTime()));
        int connectTime = (parseDuration(mLog.getConnectTime()));
        int requestTime = (parseDuration(mLog.getRequestTime()));
        int responseTime = (parseDuration(mLog.getResponseTime()));
        int domLoadingTime = (parseDuration(mLog.getDomLoadingTime()));
        int pageRenderingTime = (parseDuration(mLog.getPageRenderingTime()));
        long domContentLoadedEventEnd = mLog.getDomContentLoadedEventEnd();
        long domComplete = mLog.getDomComplete();
        long secureConnectionStart = mLog.getSecureConnectionStart();
        // loadEventEnd and domComplete are ms from navigationStart. When loadEventEnd is 0, the end
        // falls back to domComplete, or to the time since navigationStart if that is also 0. Page
        // rendering time is recomputed from that end minus domContentLoadedEventEnd, truncated to
        // int and clamped by parseDuration.
        if (loadEventEnd == 0) {
            if (domComplete == 0) {
                loadEventEnd = System.currentTimeMillis() - navigationStart;
                pageRenderingTime = (parseDuration("" + (int) (loadEventEnd - domContentLoadedEventEnd)));
            } else {
                pageRenderingTime = (parseDuration("" + (int) (domComplete - domContentLoadedEventEnd)));
                loadEventEnd = domComplete;
            }
        }

        //switch uptime
        long localTime = System.currentTimeMillis() - navigationStart;
        // navigationStart is an epoch time, so now minus it is the page age. Subtracting that age
        // from the uptime since agent start puts navigation start on the agent's uptime clock.
        // Example: uptime 50000, start uptime 10000 and age 3000 give 37000, and a loadEventEnd of
        // 2500 gives loadTime 39500.
        long bootTime = SystemClock.uptimeMillis() - AgentConfig.getInstance().getStartUptime() - localTime;
        long loadTime = bootTime + loadEventEnd;

        // Only a positive load time greater than a positive first paint passes. Otherwise the log
        // is dropped, and the resource string is cleared just as on the success path.
        if (!(loadTime > 0 && firstPaintTime > 0 && loadTime > firstPaintTime))
        {
            if (AgentConfig.getInstance().isLogEnabled()) {
                logger.info("filter loadTime greater than firstPaintTime");
            }
            this.setCurrentWebview("");
            return;
        }

        WebviewPerformanceTimingBean mWebviewPerformanceTimingBean = new WebviewPerformanceTimingBean();
        // Navigation start and load end are on the agent uptime clock; every other mark is copied
        // as reported.
        mWebviewPerformanceTimingBean.mNavigationStartMs = bootTime;
        mWebviewPerformanceTimingBean.mUnloadEventStartMs = mLog.getUnloadEventStart();
        mWebviewPerformanceTimingBean.mUnloadEventEndMs = mLog.getUnloadEventEnd();
        mWebviewPerformanceTimingBean.mRedirectStartMs = mLog.getRedirectStart();
        mWebviewPerformanceTimingBean.mRedirectEndMs = mLog.getRedirectEnd();
        mWebviewPerformanceTimingBean.mFetchStartMs = mLog.getFetchStart();
        mWebviewPerformanceTimingBean.mDomainLookupStartMs = mLog.getDomainLookupStart();
        mWebviewPerformanceTimingBean.mDomainLookupEndMs = mLog.getDomainLookupEnd();
        mWebviewPerformanceTimingBean.mConnectStartMs = mLog.getConnectStart();
        mWebviewPerformanceTimingBean.mConnectEndMs = mLog.getConnectEnd();
        mWebviewPerformanceTimingBean.mSecureConnectionStartMs = secureConnectionStart;
        mWebviewPerformanceTimingBean.mRequestStartMs = mLog.getRequestStart();
        mWebviewPerformanceTimingBean.mResponseStartMs = mLog.getResponseStart();
        mWebviewPerformanceTimingBean.mResponseEndMs = mLog.getResponseEnd();
        mWebviewPerformanceTimingBean.mDomLoadingMs = mLog.getDomLoading();
        mWebviewPerformanceTimingBean.mDomInteractiveMs = mLog.getDomInteractive();
        mWebviewPerformanceTimingBean.mDomContentLoadedEventStartMs = mLog.getDomContentLoadedEventStart();
        mWebviewPerformanceTimingBean.mDomContentLoadedEventEndMs = domContentLoadedEventEnd;
        mWebviewPerformanceTimingBean.mDomCompleteMs = domComplete;
        mWebviewPerformanceTimingBean.mLoadEventStartMs = mLog.getLoadEventStart();
        mWebviewPerformanceTimingBean.mLoadEventEndMs = loadTime;

        WebviewResultBean mWebviewResultBean = new WebviewResultBean();
        // Start and end are uptime values in microseconds. Each duration is converted to
        // microseconds and cast to int, which holds the 60000 ms cap as 60000000.
        mWebviewResultBean.mStartTimeUs = toMicros(bootTime);
        mWebviewResultBean.mEndTimeUs = toMicros(loadTime);
        mWebviewResultBean.mWebviewName = mLog.getWebviewName();
        mWebviewResultBean.mFirstPaintTimeUs = (int) toMicros(firstPaintTime);
        mWebviewResultBean.mUnloadTimeUs = (int) toMicros(unloadEventTime);
        mWebviewResultBean.mRedirectTimeUs = (int) toMicros(redirectTime);
        mWebviewResultBean.mCacheTimeUs = (int) toMicros(cacheTime);
        mWebviewResultBean.mDnsTimeUs = (int) toMicros(dnsTime);
        mWebviewResultBean.mConnectTimeUs = (int) toMicros(connectTime);
        mWebviewResultBean.mRequestTimeUs = (int) toMicros(requestTime);
        mWebviewResultBean.mResponseTimeUs = (int) toMicros(responseTime);
        mWebviewResultBean.mDomLoadingTimeUs = (int) toMicros(domLoadingTime);
        mWebviewResultBean.mPageRenderingTimeUs = (int) toMicros(pageRenderingTime);
        mWebviewResultBean.mRequestUrl = mLog.getRequestUrl();
        mWebviewResultBean.mResponseDataSize = 0;
        // Element beans are rebuilt from the resource string left by addResources and shifted by
        // this result's start time.
        mWebviewResultBean.mWebViewElements = parseElements(webviewName, mWebviewResultBean.mStartTimeUs);

        // SSL time is connectEnd minus secureConnectionStart in microseconds, e.g. 120 and 80 ms
        // give 40000. A zero secureConnectionStart yields 0.
        if (secureConnectionStart == 0) {
            mWebviewResultBean.mSsltimeUs = 0L;
        } else {
            mWebviewResultBean.mSsltimeUs = toMicros(mLog.getConnectEnd()) - toMicros(secureConnectionStart);
        }

        mWebviewResultBean.mWebviewPerformanceTiming = mWebviewPerformanceTimingBean;
        // The resource string is cleared before the name check, so a dropped WebView@Class result
        // also uses it up.
        setCurrentWebview("");
        if ("WebView@Class".equals(mWebviewResultBean.mWebviewName)) {
            return;
        }
        boolean offerResult = resultQueue.offer(mWebviewResultBean);
        if (AgentConfig.getInstance().isLogEnabled()) {
            logger.debug("offer webviewResultBuilder " + offerResult);
        }
    }

    // 传入所有的elements的信息，处理后生成WebviewElementsBean
    private List<WebviewElementsBean> parseElements(String elements, long startTimeUs) {
        // Each record split on "@" must have exactly five fields: url, type, duration, start and
        // end in ms. Records of any other shape are skipped, and a parse failure drops only that
        // record.
        List<WebviewElementsBean> list = new ArrayList<WebviewElementsBean>();
        List<String> seenKeys = new ArrayList<String>();
        String className = "";
        StringBuilder sb = new StringBuilder();

        if (elements != null) {
            WebviewElementsBean mWebviewElementsBean;
            String[] elementSplits = elements.split(FileUtils.SEPARATOR);
            for (int i = 0; i < elementSplits.length; i++) {
                try {
                    if (elementSplits[i].trim().startsWith("@")) {
                        className = elementSplits[i].substring(1);
                    }
                    if (elementSplits[i].trim().endsWith("@")) {
                        className = elementSplits[i].substring(0, elementSplits[i].length() - 1);
                    }
                    String[] fields = elementSplits[i].trim().split("@");
                    if (fields.length != 5) {
                        continue;
                    }
                    double startMs = Double.parseDouble(fields[3]);
                    double endMs = Double.parseDouble(fields[4]);
                    // Adding 0.5 before rounding pushes values upward, e.g. 12.3 ms rounds to 13
                    // and becomes 13000 µs.
                    long start = toMicros(Math.round(startMs + 0.5));
                    long end = toMicros(Math.round(endMs + 0.5));
                    mWebviewElementsBean = new WebviewElementsBean();
                    mWebviewElementsBean.mStartTimeUs = start;
                    mWebviewElementsBean.mEndTimeUs = end;
                    mWebviewElementsBean.mRequestUrl = fields[0];
                    mWebviewElementsBean.mMimeType = fields[1];
                    sb.append(start);
                    sb.append(end);
                    sb.append(fields[0]);

                    // The key joins start, end and url with no separator. A repeat of an earlier
                    // key is skipped, and the builder is emptied for the next record.
                    String dedupKey = sb.toString();
                    sb.delete(0, sb.length());

                    if (seenKeys.contains(dedupKey)) {
                        continue;
                    }

                    // A start later than its end gives a zero-length element at the start. Both
                    // times are then offset by the page start so they share the result's clock.
                    if (mWebviewElementsBean.mStartTimeUs > mWebviewElementsBean.mEndTimeUs) {
                        mWebviewElementsBean.mStartTimeUs = mWebviewElementsBean.mStartTimeUs + startTimeUs;
                        mWebviewElementsBean.mEndTimeUs = mWebviewElementsBean.mStartTimeUs;
                    } else {
                        mWebviewElementsBean.mStartTimeUs = mWebviewElementsBean.mStartTimeUs + startTimeUs;
                        mWebviewElementsBean.mEndTimeUs = mWebviewElementsBean.mEndTimeUs + startTimeUs;
                    }

                    list.add(mWebviewElementsBean);
                    seenKeys.add(dedupKey);
                } catch (Throwable e) {
                }


            }
        }
        return list;
    }

    /**
     * Values above 60000 are capped at 60000. A null or non-numeric string returns -1, which the
     * first-paint check in handlePerformance rejects.
     */
    private int parseDuration(String timeStr) {
        try {
            long time = Long.parseLong(timeStr);
            if (time < 0) {
                return 999000;
            } else if (time > 60000) {
                return 60000;
            } else {
                return (int) time;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Takes the text before the first colon on the first line, e.g. "TypeError: x is null" gives
     * "TypeError". A null or empty dump yields "undefined".
     */
    private String parseErrorType(String errorDump) {
        if (errorDump == null) {
            return "undefined";
        }

        BufferedReader bufReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(errorDump.getBytes(Charset.forName("utf8"))), Charset.forName("utf8")));
        try {
            String firstLine = bufReader.readLine();
            return firstLine == null ? "undefined" : firstLine.split(":").length == 0 ? "undefined" : firstLine.split(":")[0];
        } catch (IOException e) {
            return "undefined";
        } finally {
            FileUtils.closeQuietly(bufReader);
        }
    }



    /**
     * Static; deferred and immediate page data both go through the manager's dispatch.
     */
    public static void registerListener(WebviewManager.PageData pageData) {
        WebviewManager.getInstance().dispatch(pageData);
    }
    /**
     * Static pass-throughs to the manager's URL filter list; the collector itself keeps no copy.
     */
    public static void addUrlFilter(String url) {
        WebviewManager.getInstance().addUrlFilter(url);
    }

    public static void removeUrlFilter(String url) {
        WebviewManager.getInstance().removeUrlFilter(url);
    }

    //URL 过滤
    public static void addExcludedUrl(String url) {
        WebviewManager.getInstance().addExcludedUrl(url);
    }

    //Manual_Report
    public static void reportError(String url, int statusCode) {
        // A status code of -2 is never reported.
        if (statusCode!=-2)
            reportError(new UrlErrorInfo(url, statusCode));
    }

    public static void reportError(String url, int statusCode, String message) {
        // The message length is its byte count in the platform default charset, 0 when the message
        // is empty.
        if (statusCode!=-2) {
            int length = 0;
            if (!FileUtils.isEmpty(message))
                length = message.getBytes().length;
            reportError(new UrlErrorInfo(url, statusCode, message, length));
        }
    }

    public static void reportError(String url, int statusCode,String responseHeader, String responseBody, String name) {
        // Only status codes of 400 or more are reported. Header and body lengths are byte counts,
        // 0 when empty.
        if (statusCode>=400) {
            int responseHeaderLength = 0;
            if (!FileUtils.isEmpty(responseHeader))
                responseHeaderLength = responseHeader.getBytes().length;
            int responseBodyLength = 0;
            if (!FileUtils.isEmpty(responseBody))
                responseBodyLength = responseBody.getBytes().length;
            reportError(new UrlErrorInfo(url, statusCode, responseHeader, responseHeaderLength, responseBody, responseBodyLength, name));
        }

    }

    public static void reportError(UrlErrorInfo bean) {
        // Goes to the manager rather than straight into jsErrorQueue; addJsError is the method
        // here that queues.
        WebviewManager.getInstance().dispatch(bean);
    }

    public void addJsError(UrlErrorInfo bean) {
        // A queued bean waits for getJsErrors and also makes matching URLs count as filtered in
        // flush.
        jsErrorQueue.add(bean);
    }

    /**
     * webview中捕获js错误的方式上传
     */
    public void onWebViewError(String errorStr) {
        // The JSON is parsed with Gson and queued. It is also forwarded to the bridge with line
        // and column joined as "line:col". A failure is logged and the error is not reported.
        try {
            WebViewErrorBean errorBean = (new Gson()).fromJson(errorStr, WebViewErrorBean.class);
            webViewErrorQueue.add(errorBean);
            WelvilioJavaScriptBridge.getInstance().javascriptError(errorBean.msg, errorBean.msg, errorBean.file,
                    errorBean.line + ":" + errorBean.col, errorBean.name, errorBean.stack, errorBean.time, errorBean.url);
        } catch (Exception e) {
            logger.error("parse webview error exception:", e);
        }

    }

    /**
     * 采集页面数据：page data
     */
    public void collectPage(WebviewManager.PageData pageData) {
        // A null payload or an empty URL is ignored. Deferred data waits in pageDataMap for flush
        // or removePageData; any other data is parsed at once.
        if (pageData == null || FileUtils.isEmpty(pageData.url)) {
            return;
        }
        if (pageData.deferred) {//宿主未接管onPageFinished
            pageDataMap.put(pageData.url, pageData);
        } else {
            parseReceivedData(pageData.data, pageData.webviewName);
        }
    }

    private void parseReceivedData(String receivedData, String webviewName) {
        // Order matters: resources and errors are queued before addPageTiming, which copies the
        // resources and drains the errors into the page info. Page data that fails isValidPageData
        // drops the whole payload. A payload without page data still queues its resources and
        // errors, with navigation start 0.
        try {
            ReceivedData mReceivedData = (new Gson()).fromJson(receivedData, ReceivedData.class);

            List<ReceivedData.RDBean> resources = mReceivedData.getRD();
            ReceivedData.PDBean pageData = mReceivedData.getPD();
            List<List<String>> errors = mReceivedData.getED();

            if (pageData != null && !isValidPageData(pageData, resources)) {
                if (AgentConfig.getInstance().isLogEnabled()) {
                    logger.warn("invalid  page data:" + receivedData);
                }
                return;
            }

            addResources(resources, pageData == null ? 0 : pageData.getNs());
            addErrors(errors);
            addPageTiming(webviewName, pageData);
        } catch (Exception e) {
            logger.error("parse ReceivedData exception:", e);
        }
    }

    //合规要求，异常过滤，提取域名
    private String extractDomain(String url) {
        if (FileUtils.isEmpty(url) || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            return "";
        }

        try {
            int startIndex = url.indexOf("/");//http://$ 即 https://  或 http://
            Pattern p = Pattern.compile("/");
            Matcher m = p.matcher(url);
            int counter = 0;
            while (m.find()) {
                counter += 1;
                //找到第三个'/'的坐标
                if (counter == 3) {
                    break;
                }
            }
            int endIndex = counter == 0 ? 0 : m.start();//第3个'/'的坐标
            if (endIndex > 0) {
                startIndex += 2;
                if (endIndex >= startIndex && endIndex < url.length()) {
                    return url.substring(startIndex, endIndex);
                }
            }
        } catch (Exception e) {
            logger.error("get domain by requestUrl exception,requestUrl:" + url, e);
        }

        return "";
    }

    //过滤异常数据：
    // 如果有资源，资源名加上pageUrl，应至一个域名，否则过滤，
    // 如果没资源，pageUrl应合规，timing中的各个数字应合规，即非负(大小先不管)
    //兼容带路径的页面地址
    private boolean isValidPageData(ReceivedData.PDBean pageData, final List<ReceivedData.RDBean> resources) {
        // Null inputs fail, as do negative ns, fs or reqs and an empty page URL; with no resources
        // the page passes. Otherwise the dot-split page host and each resource host go to
        // FileUtils.hasCommonElement, with www, com and cn as the third argument. The first true
        // result makes the page valid, and none makes it invalid; resources without a domain are
        // skipped.
        if (pageData == null || resources == null) {
            return false;
        }
        if (pageData.getNs() < 0 || pageData.getFs() < 0 || pageData.getReqs() < 0) {
            return false;
        }

        String pageUrl = pageData.getUrl();
        if (FileUtils.isEmpty(pageUrl)) {
            return false;
        }

        if (resources.isEmpty()) {
            return true;
        }

        String pageDomain = extractDomain(pageUrl);
        if (FileUtils.isEmpty(pageDomain)) {
            return false;
        }

        String[] pageWords = pageDomain.split("\\.");//先简单这么做，可以对一个域名去分词
        String[] noWords = {"www", "com", "cn"};
        for (ReceivedData.RDBean resourceBean : resources) {
            String resourceUrl = resourceBean.getName();
            String resourceDomain = extractDomain(resourceUrl);
            if (FileUtils.isEmpty(resourceDomain)) {
                continue;
            }

            String[] resourceWords = resourceDomain.split("\\.");
            if (FileUtils.hasCommonElement(pageWords, resourceWords, noWords)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Besides queuing the page info, records the page's ns for XHR lookup and sends the bridge a
     * page view. That page view carries durations taken from paired marks, such as uee minus ues
     * and rde minus rds.
     */
    private void addPageTiming(String webviewName, ReceivedData.PDBean pageData) {
        if (pageData == null) {
            return;
        }
        WebviewPerformanceTiming timing = new WebviewPerformanceTiming();
        timing.ns = pageData.getNs();
        timing.fs = pageData.getFs();
        timing.reqs = pageData.getReqs();
        timing.rsps = pageData.getRsps();
        timing.rspe = pageData.getRspe();
        timing.dcles = pageData.getDcles();
        timing.dclee = pageData.getDclee();
        timing.di = pageData.getDi();
        timing.dc = pageData.getDc();
        timing.dl = pageData.getDl();
        timing.les = pageData.getLes();
        timing.lee = pageData.getLee();
        timing.ues = pageData.getUes();
        timing.uee = pageData.getUee();
        timing.cs = pageData.getCs();
        timing.ce = pageData.getCe();

        timing.dls = pageData.getDls();
        timing.dle = pageData.getDle();
        timing.rds = pageData.getRds();
        timing.rde = pageData.getRde();
        timing.scs = pageData.getScs();

        WebViewInfoBean webviewInfoBean = new WebViewInfoBean();
        webviewInfoBean.pvid = pageData.getPvid();
        webviewInfoBean.url = pageData.getUrl();
        webviewInfoBean.webviewName = webviewName;
        webviewInfoBean.webviewPerformanceTiming = timing;
        // Resources are copied without removal and errors are drained, both without taking the
        // queue locks.
        webviewInfoBean.webviewResources = getResources(false, false);
        webviewInfoBean.webViewErrors = getErrors(false, true);
        webviewInfoBean.jsErrorNumber = pageData.getJen();
        webviewInfoBean.pfl = pageData.getPfl();
        pageInfoQueue.offer(webviewInfoBean);
        // Stored after the info is queued, so XHRs for this page parsed later find their
        // navigation start at once.
        navigationStartMap.put(webviewInfoBean.url, pageData.getNs());
        WelvilioJavaScriptBridge.getInstance().logView(timing.ns, timing.lee, pageData.getUrl(), String.valueOf(timing.dcles),
                String.valueOf(timing.uee - timing.ues),
                String.valueOf(timing.rde - timing.rds),
                String.valueOf(timing.dls - timing.fs),
                String.valueOf(timing.dle - timing.dls),
                String.valueOf(timing.ce - timing.cs),
                String.valueOf(timing.rsps - timing.reqs),
                String.valueOf(timing.rspe - timing.rsps),
                String.valueOf(timing.dclee - timing.dl),
                String.valueOf(timing.lee - timing.dclee),
                timing.dc, timing.dcles, timing.dclee, "", "", timing.uee, timing.ues, timing.rds, timing.rde, timing.dls, timing.dle, timing.fs, timing.reqs, timing.cs, timing.ce, timing.rsps, timing.rspe, timing.dl,
                timing.scs, timing.di, timing.les);
    }

    public void collectXhr(String xhrData) {
        // Empty input is ignored and malformed JSON is logged and dropped. When the page URL
        // already has a recorded ns it is copied in now, and a negative value is only logged. The
        // bean is queued either way, and fillNavigationStarts completes it at flush.
        if (FileUtils.isEmpty(xhrData))
            return;
        if (AgentConfig.getInstance().isLogEnabled()) {
            logger.debug("create meta xhr,curr thread:" + Thread.currentThread().getName());
            logger.debug("create meta xhr:" + xhrData);
        }

        try {
            XhrDataBean xhrBean = (new Gson()).fromJson(xhrData, XhrDataBean.class);
            Long navigationStart = xhrBean.pageUrl == null ? null : navigationStartMap.get(xhrBean.pageUrl);
            if (navigationStart != null) {
                long navigationTime = navigationStart;
                xhrBean.timingNavigationStart = navigationTime;
                if (navigationTime < 0) {
                    if (AgentConfig.getInstance().isLogEnabled()) {
                        logger.warn("invalid timing navigationStart:" + navigationTime);
                    }
                }
            }
            this.xhrQueue.offer(xhrBean);
        } catch (Exception e) {
            logger.error("parse xhr bean exception:", e);
        }
    }

    private void addResources(List<ReceivedData.RDBean> resources, long navigationStart) {
        // Each resource becomes a queued bean carrying the page ns, plus a
        // name@type@duration@fetchStart@responseEnd record ended by SEPARATOR. The joined string
        // replaces webviewName for parseElements. An exception midway keeps the beans already
        // queued and leaves webviewName unchanged.
        if (resources == null || resources.isEmpty()) {
            return;
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (ReceivedData.RDBean bean : resources) {
                WebviewResourceBean webviewResource = new WebviewResourceBean();
                webviewResource.navigationStart = navigationStart;//The same as timingNavigationStart！
                webviewResource.startTime = bean.getSt();
                webviewResource.resourceType = bean.getRt();
                webviewResource.name = bean.getName();
                webviewResource.duration = bean.getDr();
                webviewResource.fetchStart = bean.getFs();
                webviewResource.domainLookupStart = bean.getDls();
                webviewResource.domainLookupEnd = bean.getDle();
                webviewResource.connectStart = bean.getCs();
                webviewResource.connectEnd = bean.getCe();
                webviewResource.secureConnectionStart = bean.getScs();
                webviewResource.requestStart = bean.getReqs();
                webviewResource.responseStart = bean.getRsps();
                webviewResource.responseEnd = bean.getRspe();
                webviewResource.transferSize = bean.getTs();
                webviewResource.encodedBodySize = bean.getEns();
                webviewResource.decodedBodySize = bean.getDes();
                sb.append(bean.getName());
                sb.append("@");
                sb.append(bean.getRt());
                sb.append("@");
                sb.append(bean.getDr());
                sb.append("@");
                sb.append(bean.getFs());
                sb.append("@");
                sb.append(bean.getRspe());
                sb.append(FileUtils.SEPARATOR);
                resourceQueue.add(webviewResource);
            }
            setCurrentWebview(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("add webview resource exception:", e);
        }

    }

    private void addErrors(List<List<String>> errors) {
        // Each error is a list of strings read by position: 0 to 5 and 7 to 9, with 6 not read. A
        // short list or a non-numeric number drops just that error. pvid and url are set to a
        // single space.
        if (errors == null || errors.isEmpty()) {
            return;
        }

        for (List<String> error : errors) {
            try {
                WebViewErrorBean bean = new WebViewErrorBean();
                bean.pvid = " ";
                bean.url = " ";
                bean.msg = error.get(0);
                bean.line = Integer.parseInt(error.get(1));      //行号
                bean.col = Integer.parseInt(error.get(2));        //列号
                bean.file = error.get(3);
                bean.num = Integer.parseInt(error.get(4));
                bean.stack = error.get(5);     //错误堆栈
                bean.flag = Integer.parseInt(error.get(7));
                bean.name = error.get(8);
                bean.time = Long.parseLong(error.get(9));
                errorQueue.add(bean);
            } catch (Exception e) {
            }

        }
    }

    /**
     * With clear set, it polls until the queue is empty and so removes what it returns. Otherwise
     * it copies a snapshot and leaves the queue as it is. Callers decide whether to hold the queue
     * lock.
     */
    private <T> List<T> drainQueue(Queue<T> queue, boolean clear) {
        List<T> result = new ArrayList<>();
        if (clear) {
            while (!queue.isEmpty()) {
                result.add(queue.poll());
            }
        } else {
            result.addAll(queue);
        }
        return result;
    }


    public void clearResources() {
        synchronized (resourceQueue) {
            resourceQueue.clear();
        }
    }

    public void clearPageInfos() {
        synchronized (pageInfoQueue) {
            pageInfoQueue.clear();
        }
    }

    public void clearXhrs() {
        synchronized (xhrQueue) {
            xhrQueue.clear();
        }
    }

    /**
     * Serves getErrors. errorQueue, by contrast, is read only by addPageTiming through the private
     * getErrors overload.
     */
    private List<WebViewErrorBean> drainExceptions() {
        synchronized (webViewErrorQueue) {
            return drainQueue(webViewErrorQueue, true);
        }
    }

    private List<WebViewErrorBean> getErrors(boolean sync, boolean clear) {
        if (sync) {
            synchronized (errorQueue) {
                return drainQueue(errorQueue, clear);
            }
        } else {
            return drainQueue(errorQueue, clear);
        }
    }

    public List<WebviewResourceBean> getResources() {
        // The public form takes a locked snapshot and leaves resources queued until clearResources
        // or reset.
        return getResources(true, false);
    }

    public List<UrlErrorInfo> getJsErrors() {
        // Drains all URL errors, after which isFilteredUrl no longer matches their URLs.
        synchronized (jsErrorQueue) {
            return drainQueue(jsErrorQueue, true);
        }
    }

    private List<WebviewResourceBean> getResources(boolean sync, boolean clear) {
        if (sync) {
            synchronized (resourceQueue) {
                return drainQueue(resourceQueue, clear);
            }
        } else {
            return drainQueue(resourceQueue, clear);
        }

    }

    public List<WebViewInfoBean> getPageInfos() {
        // Snapshot only; page infos remain until clearPageInfos or the filtering in flush.
        synchronized (pageInfoQueue) {
            return drainQueue(pageInfoQueue, false);
        }
    }

    public List<XhrDataBean> getXhrs() {
        synchronized (xhrQueue) {
            return drainQueue(xhrQueue, false);
        }
    }

    public List<WebViewErrorBean> getErrors() {
        return drainExceptions();
    }

    /** Data a page sent through the page-view stream is parsed, then the collector is flushed. */
    public void collect(String data) {
        // The WebView name comes from the bridge, not from the payload, and flush runs even for
        // empty data.
        if (!FileUtils.isEmpty(data)) {
            parseReceivedData(data, WelvilioJavaScriptBridge.getInstance().getWebViewName());
        }
        flush();
    }

    public void prepareUpload() {
        // Upload preparation consists only of a flush.
        flush();
    }

    public List<WebviewCrashBean> getWebviewCrashs() {
        return getCrashBeans();
    }

    public List<WebviewResultBean> getWebviewResult() {
        return getResultBeans();
    }

    public List<WebViewInfoBean> getWebViewInfos() {
        return getPageInfos();
    }

    public void clearWebViewInfos() {
        clearPageInfos();
    }

    public List<WebViewErrorBean> getWebViewErrors() {
        return getErrors();
    }

    /** After an upload: the xhrs and resources were handed over already. */
    public void reset() {
        // Page infos, results, crashes and errors are left untouched here.
        clearXhrs();
        clearResources();
    }

    private Collection<WebviewManager.PageData> getPageDataValues() {
        // The values are copied under the map's lock, so flush can iterate while new page data
        // arrives.
        synchronized (pageDataMap) {
            return new ArrayList<>(pageDataMap.values());
        }
    }

    /** Removes the page data taken for a flush; data stored since then stays for the next one. */
    private void clearPageDataMap(Collection<WebviewManager.PageData> taken) {
        synchronized (pageDataMap) {
            // removeAll on the values view removes entries whose value equals a taken one,
            // including entries flush skipped as filtered.
            pageDataMap.values().removeAll(taken);
        }
    }

    private boolean isFilteredUrl(String url) {
        if (FileUtils.isEmpty(url))
            return false;

        boolean isHttps = url.startsWith("https://");
        for (UrlErrorInfo bean : jsErrorQueue) {
            if (bean == null || FileUtils.isEmpty(bean.url))
                continue;
            if (url.equals(bean.url))
                return true;
            else if (isHttps && bean.url.startsWith("http://") && url.contains(bean.url.substring("http://".length())))
                return true;
        }
        return false;
    }

    public void flush() {
        Collection<WebviewManager.PageData> pageDataValues = getPageDataValues();
        if (pageDataValues != null && !pageDataValues.isEmpty()) {
        for (WebviewManager.PageData data : pageDataValues) {
            if (isFilteredUrl(data.url)) {//URL过滤，SDK底层会上报
                continue;
            }
            parseReceivedData(data.data, data.webviewName);
        }
        clearPageDataMap(pageDataValues);
        }
        fillNavigationStarts();
        // getPageInfos returns a snapshot, so removing from pageInfoQueue inside this loop does
        // not disturb the iteration.
        for (WebViewInfoBean bean : getPageInfos()) {
            if (bean.webviewResources != null && !bean.webviewResources.isEmpty()) {
                continue;
            }
            if (bean.webViewErrors != null && !bean.webViewErrors.isEmpty()) {
                continue;
            }
            if (isFilteredUrl(bean.url)) {//URL过滤 SDK底层会上报
                pageInfoQueue.remove(bean);
                if (AgentConfig.getInstance().isLogEnabled()) {
                    logger.warn("remove webviewInfo:" + bean);
                }
            }
        }
        // getResources also returns a snapshot, so the live resourceQueue can be edited while
        // looping.
        for (WebviewResourceBean bean : getResources()) {
            if (isFilteredUrl(bean.name)) {//URL过滤 SDK底层会上报
                resourceQueue.remove(bean);
                if (AgentConfig.getInstance().isLogEnabled()) {
                    logger.warn("remove webviewResource:" + bean);
                }
            }
        }
        // Android 6.0 及以下移除 http:// 地址的错误
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // Matches are gathered first and removed in one removeAll call, so the queue is not
            // changed during its own iteration.
            List<UrlErrorInfo> errorsToRemoved = new ArrayList<>();
            for (UrlErrorInfo bean : jsErrorQueue) {
                if (bean == null || bean.url == null || !bean.url.startsWith("http://"))
                    continue;
                errorsToRemoved.add(bean);
                if (AgentConfig.getInstance().isLogEnabled()) {
                    logger.warn("remove webviewError:" + bean);
                }
            }
            jsErrorQueue.removeAll(errorsToRemoved);
        }
    }

    // 为xhr数据补全navigationStart，http页面地址也按https查找
    private void fillNavigationStarts() {
        synchronized (navigationStartMap) {
            for (XhrDataBean xhr : xhrQueue) {
                Long navigationStart = xhr.pageUrl == null ? null : navigationStartMap.get(xhr.pageUrl);
                if (navigationStart != null) {
                    xhr.timingNavigationStart = navigationStart;
                } else {
                    if (!FileUtils.isEmpty(xhr.pageUrl) && xhr.pageUrl.startsWith("http://")) {
                        String httpsPageUrl = "https://" + xhr.pageUrl.substring("http://".length());
                        navigationStart = navigationStartMap.get(httpsPageUrl);
                    }
                    xhr.timingNavigationStart = navigationStart == null ? System.currentTimeMillis() : navigationStart;
                }
                if (navigationStart == null) {
                    if (AgentConfig.getInstance().isLogEnabled()) {
                        logger.warn("no navigationStart for pageUrl:" + xhr.pageUrl);
                    }
                }
            }
        }
    }

    // 移除缓存的页面原始数据
    public void removePageData(String url) {
        // Removing the entry before a flush means its payload is never parsed.
        if (FileUtils.isEmpty(url)) {
            return;
        }

        synchronized (pageDataMap) {
            WebviewManager.PageData pageData = pageDataMap.remove(url);
            if (AgentConfig.getInstance().isLogEnabled()) {
                logger.debug("remove exception page data success:" + (pageData != null) + "\npage data:" + (pageData == null ? null : pageData.data));
            }
        }
    }

    /**
     * Multiplies by 1000, e.g. 2500 ms gives 2500000 µs.
     */
    private long toMicros(long ms) {
        return ms * 1000;
    }

}
