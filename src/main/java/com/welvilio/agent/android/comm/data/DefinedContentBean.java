package com.welvilio.agent.android.comm.data;

/** One piece of custom business info with the network state when it was added. */
public class DefinedContentBean {
    public NetStateInfoBean mNetStateInfo;
    public String mBusniessContent;
}
