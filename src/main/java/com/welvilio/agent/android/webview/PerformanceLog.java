/*
 * Read-only holder of a page's navigation timing. The fields have no setters and are filled by a
 * subclass such as WebViewPageInfo, while readers such as WebviewManager.dispatch and the
 * collector use only the getters.
 */
package com.welvilio.agent.android.webview;

/**
 * A page's navigation timing as the collector reads it: absolute points in ms and phase durations
 * as decimal text.
 */
public class PerformanceLog {

    /**
     * Each long stays 0 until a subclass sets it.
     */
    protected long navigationStart, loadEventEnd, domComplete, domContentLoadedEventStart, domContentLoadedEventEnd;
    /**
     * requestUrl and webviewName are not durations; they identify the page and the WebView the
     * record comes from.
     */
    protected String requestUrl, firstPaintTime, unloadEventTime, redirectTime, cacheTime, dnsTime, connectTime,
            requestTime, responseTime, domLoadingTime, pageRenderingTime, webviewName;
    /**
     * These points are kept as given; the phase texts in the string fields are not derived from
     * them here.
     */
    protected long unloadEventStart, unloadEventEnd, redirectStart, redirectEnd, fetchStart, domainLookupStart,
            domainLookupEnd, connectStart, connectEnd, secureConnectionStart, requestStart, responseStart, responseEnd,
            domLoading, domInteractive, loadEventStart;

    /**
     * Protected fields can also be reached from the whole package, so any class there can set them
     * directly.
     */
    public long getNavigationStart() { return navigationStart; }
    public long getLoadEventEnd() { return loadEventEnd; }
    /**
     * This is the URL WebviewManager.dispatch checks against the URL filters; a null here is taken
     * only while no filter is set.
     */
    public String getRequestUrl() { return requestUrl; }
    public String getFirstPaintTime() { return firstPaintTime; }
    public String getUnloadEventTime() { return unloadEventTime; }
    public String getRedirectTime() { return redirectTime; }
    public String getCacheTime() { return cacheTime; }
    public String getDnsTime() { return dnsTime; }
    public String getConnectTime() { return connectTime; }
    public String getRequestTime() { return requestTime; }
    public String getResponseTime() { return responseTime; }
    public String getDomLoadingTime() { return domLoadingTime; }
    public String getPageRenderingTime() { return pageRenderingTime; }
    public long getDomComplete() { return domComplete; }
    public long getDomContentLoadedEventStart() { return domContentLoadedEventStart; }
    public long getDomContentLoadedEventEnd() { return domContentLoadedEventEnd; }
    /**
     * The WebView name travels with the page record through the Parcel as the last string.
     */
    public String getWebviewName() { return webviewName; }
    public long getUnloadEventStart() { return unloadEventStart; }
    public long getUnloadEventEnd() { return unloadEventEnd; }
    public long getRedirectStart() { return redirectStart; }
    public long getRedirectEnd() { return redirectEnd; }
    public long getFetchStart() { return fetchStart; }
    public long getDomainLookupStart() { return domainLookupStart; }
    public long getDomainLookupEnd() { return domainLookupEnd; }
    public long getConnectStart() { return connectStart; }
    public long getConnectEnd() { return connectEnd; }
    public long getSecureConnectionStart() { return secureConnectionStart; }
    public long getRequestStart() { return requestStart; }
    public long getResponseStart() { return responseStart; }
    public long getResponseEnd() { return responseEnd; }
    public long getDomLoading() { return domLoading; }
    public long getDomInteractive() { return domInteractive; }
    public long getLoadEventStart() { return loadEventStart; }
}
