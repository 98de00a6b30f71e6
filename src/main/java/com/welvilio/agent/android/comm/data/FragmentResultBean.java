/*
 * Filled by ActivityCollector.collect, one for each non-null fragment result of the visit, copying
 * its name and its microsecond start, end and load times.
 */
package com.welvilio.agent.android.comm.data;

/** A fragment's times within a page visit. */
public class FragmentResultBean {
    public String mFragmentName;
    public long mStartTimeUs;
    public long mEndTimeUs;
    public long mLoadTimeUs;

    @Override
    public String toString() {
        return "FragmentResultBean{mFragmentName=" + mFragmentName + ", mStartTimeUs=" + mStartTimeUs
                + ", mEndTimeUs=" + mEndTimeUs + ", mLoadTimeUs=" + mLoadTimeUs + "}";
    }
}
