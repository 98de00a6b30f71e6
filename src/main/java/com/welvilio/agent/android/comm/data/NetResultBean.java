/*
 * One request's record with public fields and no SerializedName, so Gson uses the Java field names
 * as keys. Timings are in microseconds: start and end are longs, and the phase times are ints.
 */
package com.welvilio.agent.android.comm.data;

import com.google.gson.Gson;

import java.util.List;

/**
 * One network request as uploaded: target, timings (µs), sizes, errors and the network state.
 */
public class NetResultBean {
    /**
     * Starts as "", so it is never null unless it is set to null.
     */
    public String mRequestUrl = "";
    public int mProtocolType;
    public long mStartTimeUs;
    public long mEndTimeUs;
    public int mDnsTimeUs;
    public int mConnectTimeUs;
    public int mSslTimeUs;
    public int mRequestTimeUs;
    public int mResponseTimeUs;
    public int mDownloadTimeUs;
    public long mRequestDataSize;
    public long mResponseDataSize;
    public String mRequestHeader;
    public String mResponseHeader;
    public String mRequestHeaderGuid;
    public String mResponseHeaderGuid;
    public String mMimeType;
    public int mErrorId;
    public int mSubErrorId;
    /**
     * The target and local addresses each have an int field and a string field (the ones ending in
     * New); both forms are kept.
     */
    public int mTargetIp;
    public String mTargetIpNew;
    public int mTargetPort;
    public int mLocalIp;
    public String mLocalIpNew;
    public int mLocalPort;
    public int mSocketId;
    public int mDeviceLocalDns;
    public String mDeviceLocalDnsIp;
    public List<String> mCNameArray;
    public String mLastCName;
    public boolean mIsBackground;
    public boolean mIsWebview;
    public String mKeyValue;
    public String mMemberId;
    public int mAccessMode;
    public int mNetType;
    public String mNetworkStandard;
    public int mSignal;
    /**
     * The nested network state sits beside the flat mNetType, mNetworkStandard, mAccessMode and
     * mSignal fields, which are set separately.
     */
    public NetStateInfoBean mNetStateInfo;

    @Override
    public String toString() {
        // Builds a new Gson on each call; null fields such as unset headers are left out by Gson's
        // default.
        return new Gson().toJson(this);
    }
}
