package com.welvilio.agent.android.comm.data;

/** A custom log line. */
public class DefinedLogBean {
    public long mStartTimeUs;
    public String mDefineInfo;
    public String mMemberId;
}
