/*
 * Plain holder of one custom page timing's id, name and microsecond bounds.
 */
package com.welvilio.agent.android.comm.data;

/** A custom page timing. */
public class ActionActivityBean {
    public String mActivityId;
    public String mActivityName;
    public long mStartTimeUs;
    public long mEndTimeUs;
}
