package com.welvilio.agent.android.comm.data;

import java.util.List;

/**
 * Interaction data of one page: methods, threads, cpu/memory samples and state.
 */
public class InteractResultBean {
    public List<MethodInfoBean> mMethodInfo;
    public List<ThreadInfoBean> mThreadInfo;
    public List<MemoryCpuInfoBean> mMemoryCpuInfo;
    public int mAccessMode;
    public DeviceStateInfoBean mDeviceStateInfo;
    public String mCrashTrail;
    public UserTrack[] mUserTrack;
    public String mNetworkStandard;
    public Object mLagResult;
}
