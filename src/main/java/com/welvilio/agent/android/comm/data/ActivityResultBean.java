package com.welvilio.agent.android.comm.data;

import java.util.List;

/** A page visit: its name, start, end, launch and load times, and its fragments' times. */
public class ActivityResultBean {
    public String mActivityName;
    public long mStartTimeUs;
    public long mEndTimeUs;
    public long mLaunchTimeUs;
    public long mLoadTimeUs;
    public List<FragmentResultBean> mFragmentResults;
    public NetStateInfoBean mNetStateInfo;

    @Override
    public String toString() {
        return "ActivityResultBean{mActivityName=" + mActivityName + ", mStartTimeUs=" + mStartTimeUs
                + ", mEndTimeUs=" + mEndTimeUs + ", mLaunchTimeUs=" + mLaunchTimeUs + ", mLoadTimeUs=" + mLoadTimeUs
                + ", mFragmentResults=" + mFragmentResults + "}";
    }
}
