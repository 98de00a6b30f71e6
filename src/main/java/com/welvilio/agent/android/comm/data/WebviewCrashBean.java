package com.welvilio.agent.android.comm.data;

/** A JavaScript error as uploaded in mWebviewCrashs. */
public class WebviewCrashBean {
    public long mStartTimeUs;
    public String mRequestUrl, mWebviewName, mErrorDump, mErrorType, mCausedBy, mUserAgent;
}
