package com.welvilio.agent.android.comm.data;

/**
 * One cpu/memory sample of the app.
 */
public class MemoryCpuInfoBean {
    public float mAppCpu;
    public float mAppMemory;
    public long mStartTimeUs;
}
