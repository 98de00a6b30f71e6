package com.welvilio.agent.android.comm.data;

/** A custom page timing with the one before it and the network state. */
public class ActionActivityResultBean {
    public ActionActivityBean mActionActivity;
    public ActionActivityBean mLastActionActivity;
    public NetStateInfoBean mNetStateInfo;
    public boolean mIsQuit;
}
