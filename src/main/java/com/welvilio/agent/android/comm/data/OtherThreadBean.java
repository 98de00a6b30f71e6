package com.welvilio.agent.android.comm.data;

/** Another thread's stack at crash time. */
public class OtherThreadBean {
    public long mThreadId;
    public String mThreadName;
    public String mThreadDump;
}
