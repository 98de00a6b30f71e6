package com.welvilio.agent.android.comm.transfer;

/**
 * Body of the config request: the app key, the config the agent holds (time of the last reply) and the platform.
 */
public class ConfigRequestBean {
    public String mAppKey;
    public long mLastConfigTime;
    public String mPlatform;
}
