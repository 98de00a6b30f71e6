/*
 * Plain data holder with no methods: twenty-one public long timing points of one page, each 0
 * until set, with no check of their order.
 */
package com.welvilio.agent.android.comm.data;

/** Navigation timing points of a page performance result, in ms. */
public class WebviewPerformanceTimingBean {
    public long mNavigationStartMs, mUnloadEventStartMs, mUnloadEventEndMs, mRedirectStartMs, mRedirectEndMs,
            mFetchStartMs, mDomainLookupStartMs, mDomainLookupEndMs, mConnectStartMs, mConnectEndMs,
            mSecureConnectionStartMs, mRequestStartMs, mResponseStartMs, mResponseEndMs, mDomLoadingMs,
            mDomInteractiveMs, mDomContentLoadedEventStartMs, mDomContentLoadedEventEndMs, mDomCompleteMs,
            mLoadEventStartMs, mLoadEventEndMs;
}
