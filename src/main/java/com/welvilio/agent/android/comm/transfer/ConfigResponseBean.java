/*
 * Plain holder of the config values a server reply carries. It has no methods and no defaults of
 * its own, so any field that is never set stays false, 0 or null.
 */
package com.welvilio.agent.android.comm.transfer;

import java.util.List;

/**
 * The config the server sends.
 */
public class ConfigResponseBean {
    public boolean mNeedTrace;
    public int mResponseCode;
    public String mGrayID;
    public boolean mOpenDataMerge;
    public boolean mSystemLogcat;
    public List<String> mModulesControl;
    public String mGetIpAddress;
    public String mDeviceKey;
    public String mPingAddress;
    public long mDeviceIp;
    public long mMonitorTime;
    /**
     * An array rather than a single value; it is null until set, so readers must handle null and
     * empty arrays.
     */
    public int[] mDataBackCycleSec;
    public String mDataServerAddress;
    public String mStatmainId;
    public int mCrashTrailThreshold;
    public boolean mOpenCrashThread;
    public int mDataSaveThresholdMb;
    public int mInteractThresholdTimeMs;
    public int mLagThreshold;
    public int mH5LoadTime;
    public float mH5FirstPaintTime;
    public float mRateOfLaunch;
    public long mRateOfLaunchValidTime;
    public long mNextConfigCycle;
    public int mCrashSaveTimeoutHour;
}
