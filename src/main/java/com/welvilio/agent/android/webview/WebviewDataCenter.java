/*
 * Gives the network results a read view of one WebviewCollector: refresh makes the collector
 * flush, and each getter hands back what the collector returns.
 */
package com.welvilio.agent.android.webview;

import com.welvilio.agent.android.comm.data.WebViewInfoBean;
import com.welvilio.agent.android.comm.data.WebviewResourceBean;
import com.welvilio.agent.android.comm.data.XhrDataBean;

import java.util.ArrayList;
import java.util.List;

/** The WebView collector as the network results read it. */
public class WebviewDataCenter {

    private final WebviewCollector collector;

    public WebviewDataCenter(WebviewCollector collector) {
        this.collector = collector;
    }

    public void refresh() {
        // Deferred page data waits in the collector until a flush, which this triggers.
        collector.flush();
    }

    public List<WebviewResourceBean> getResources() {
        return collector.getResources();
    }

    public void clearResources() {
        collector.clearResources();
    }

    public List<WebViewInfoBean> getWebViewInfos() {
        return collector.getPageInfos();
    }

    public List<XhrDataBean> getXhrs() {
        return collector.getXhrs();
    }

    /** The URL load failures, drained. */
    public List<WebviewErrorBean> getErrors() {
        // The result is a new list, so changes to it do not touch the collector's list.
        return new ArrayList<WebviewErrorBean>(collector.getJsErrors());
    }
}
