package com.welvilio.agent.android.comm.data;

/** One element (resource) of a page performance result. */
public class WebviewElementsBean {
    public long mStartTimeUs, mEndTimeUs;
    public String mRequestUrl, mMimeType;
}
