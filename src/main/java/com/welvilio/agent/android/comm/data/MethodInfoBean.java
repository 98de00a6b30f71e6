/*
 * Records one timed method call: microsecond bounds, name, thread id and any request URL.
 */
package com.welvilio.agent.android.comm.data;

import com.google.gson.Gson;

/**
 * One timed method call.
 */
public class MethodInfoBean {
    public long mStartTimeUs;
    public long mEndTimeUs;
    public String mName;
    public long mThreadId;
    public String mRequestUrl;

    @Override
    public String toString() {
        // Builds a new Gson on each call and prints every field as JSON under its Java name.
        return new Gson().toJson(this);
    }
}
