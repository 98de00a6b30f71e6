package com.welvilio.agent.android.comm.data;

/** A custom crash log the app recorded: its storage id, the id and event the app gave, its content and time. */
public class DefinedCrashLogBean {
    public String mCrashId;
    public String mId;
    public String mEvent;
    public String mContent;
    public long mCrashTimeUs;
}
