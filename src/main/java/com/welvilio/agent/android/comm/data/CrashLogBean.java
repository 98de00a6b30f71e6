/*
 * Holds one crash record as Gson maps it: short JSON keys through SerializedName, plus nested
 * device state, other threads' stacks, the user track and an ANR part. Its fields are public and
 * set directly.
 */
package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

/**
 * One crash as stored and uploaded. The JSON names are the short keys CrashCollector.toCrashMap
 * writes, so a stored map reads back as this bean.
 */
public class CrashLogBean {
    @SerializedName("st")
    public long mCrashTime;
    @SerializedName("cg")
    public String mCrashId;
    @SerializedName("av")
    public String mAppVersion;
    @SerializedName("sv")
    public String mSdkVersion;
    @SerializedName("lav")
    public String mLastAppVersion;
    @SerializedName("am")
    public int mAccessMode;
    /**
     * Nested object whose own fields carry short keys, so this key holds a sub-object, not a flat
     * value.
     */
    @SerializedName("ds")
    public DeviceStateInfoBean mDeviceStateInfo;
    @SerializedName("as")
    public String mCrashTrail;
    /**
     * Gson writes this as a JSON array; it stays null when the key is absent.
     */
    @SerializedName("ut")
    public UserTrack[] mUserTrack;
    @SerializedName("ns")
    public String mNetworkStandard;
    @SerializedName("sl")
    public String mLogcatInfo;
    @SerializedName("ot")
    public List<OtherThreadBean> mOtherThreadsInfo;
    @SerializedName("cb")
    public String mCausedBy;
    @SerializedName("en")
    public String mErrorName;
    @SerializedName("ed")
    public String mErrorDump;
    @SerializedName("ti")
    public long mThreadId;
    @SerializedName("tn")
    public String mThreadName;
    /**
     * This field has no SerializedName, so Gson reads and writes it under the field name mAnrLog;
     * a stored map without that key leaves it null.
     */
    public ANRLogBean mAnrLog;

    @Override
    public String toString() {
        // Leaves out the dumps, logcat text, other threads and device state; Arrays.toString
        // prints "null" for a missing track.
        return "CrashLogBean{mCrashId=" + mCrashId + ", mCrashTime=" + mCrashTime + ", mErrorName=" + mErrorName
                + ", mCausedBy=" + mCausedBy + ", mThreadName=" + mThreadName + ", mAppVersion=" + mAppVersion
                + ", mCrashTrail=" + mCrashTrail + ", mUserTrack=" + Arrays.toString(mUserTrack)
                + ", mAnrLog=" + mAnrLog + "}";
    }
}
