/*
 * Data holder for one page performance result: start and end times as longs, per-phase times and
 * response size as ints, plus the page's element list and its timing points.
 */
package com.welvilio.agent.android.comm.data;

import java.util.List;

/** A page performance result as uploaded in mWebviewResult. */
public class WebviewResultBean {
    public long mStartTimeUs, mEndTimeUs;
    public String mWebviewName, mRequestUrl;
    public int mFirstPaintTimeUs, mUnloadTimeUs, mRedirectTimeUs, mCacheTimeUs, mDnsTimeUs, mConnectTimeUs,
            mRequestTimeUs, mResponseTimeUs, mDomLoadingTimeUs, mPageRenderingTimeUs, mResponseDataSize;
    public List<WebviewElementsBean> mWebViewElements;
    public long mSsltimeUs;
    public WebviewPerformanceTimingBean mWebviewPerformanceTiming;
}
