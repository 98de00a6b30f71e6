/*
 * One thread seen during an interaction: its microsecond bounds, name, id and an int type.
 */
package com.welvilio.agent.android.comm.data;

import com.google.gson.Gson;

/**
 * One thread seen during an interaction.
 */
public class ThreadInfoBean {
    public long mStartTimeUs;
    public long mEndTimeUs;
    public String mName;
    public long mId;
    public int mType;

    @Override
    public String toString() {
        // Builds a new Gson on each call and prints every field under its Java name.
        return new Gson().toJson(this);
    }
}
