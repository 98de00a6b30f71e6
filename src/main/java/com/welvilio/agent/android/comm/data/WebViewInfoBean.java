/*
 * One parsed page as a plain holder: its ids and name, its performance timing, the resource
 * timings and script errors kept with it, and two counters.
 */
package com.welvilio.agent.android.comm.data;

import java.util.List;

/** One parsed page: its timing, the resources and script errors queued with it. */
public class WebViewInfoBean {
    public String pvid, url, webviewName;
    public WebviewPerformanceTiming webviewPerformanceTiming;
    public List<WebviewResourceBean> webviewResources;
    public List<WebViewErrorBean> webViewErrors;
    public int jsErrorNumber;
    public int pfl;

    @Override
    public String toString() {
        // Prints the counts of resources and errors instead of the lists, and a null list counts
        // as 0.
        return "WebViewInfoBean{url=" + url + ", pvid=" + pvid + ", webviewName=" + webviewName
                + ", resources=" + (webviewResources == null ? 0 : webviewResources.size())
                + ", errors=" + (webViewErrors == null ? 0 : webViewErrors.size())
                + ", jsErrorNumber=" + jsErrorNumber + ", pfl=" + pfl + "}";
    }
}
