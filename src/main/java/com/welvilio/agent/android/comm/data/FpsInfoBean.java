package com.welvilio.agent.android.comm.data;

/** A one-second window with too few frames: when it began and the frames it had. */
public class FpsInfoBean {
    public long mOccurTimeUs;
    public int mFpsValue;

    public FpsInfoBean(long occurTimeUs, int fpsValue) {
        mOccurTimeUs = occurTimeUs;
        mFpsValue = fpsValue;
    }
}
