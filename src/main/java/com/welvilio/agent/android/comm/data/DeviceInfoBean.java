/*
 * Describes the device and app for an upload, with each field mapped to a short JSON key through
 * SerializedName. Unset strings stay null, and Gson by default leaves nulls out of the JSON.
 */
package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/** What the device is: system, app version, model, CPU, display, memory, ids. */
public class DeviceInfoBean {
    @SerializedName("ov")
    public String mOsVersion;
    @SerializedName("av")
    public String mAppVersion;
    @SerializedName("ch")
    public String mChannelId;
    @SerializedName("bn")
    public String mBrandName;
    @SerializedName("di")
    public String mDeviceId;
    @SerializedName("m")
    public String mModel;
    @SerializedName("cm")
    public String mCpuModel;
    @SerializedName("pi")
    public String mCpuInstructionSet;
    @SerializedName("ci")
    public String mCpuHardware;
    @SerializedName("ir")
    public boolean mIsRoot;
    @SerializedName("ds")
    public String mDisplaySize;
    @SerializedName("l")
    public String mLanguage;
    /**
     * Float, so Gson writes it as a JSON number with a fraction.
     */
    @SerializedName("tm")
    public float mTotalMemory;
    @SerializedName("an")
    public String mAppName;
    /**
     * The device's several ids as a JSON array, next to the single mDeviceId.
     */
    @SerializedName("dia")
    public String[] mDeviceIdArray;
    @SerializedName("cov")
    public String mCustomizedOsVersion;

    /**
     * Omits the channel, the CPU fields and the customized OS version; Arrays.toString prints
     * "null" for a missing id array.
     */
    @Override
    public String toString() {
        return "DeviceInfoBean{mOsVersion=" + mOsVersion + ", mAppVersion=" + mAppVersion + ", mBrandName=" + mBrandName
                + ", mModel=" + mModel + ", mDeviceId=" + mDeviceId + ", mDisplaySize=" + mDisplaySize
                + ", mLanguage=" + mLanguage + ", mTotalMemory=" + mTotalMemory + ", mIsRoot=" + mIsRoot
                + ", mAppName=" + mAppName + ", mDeviceIdArray=" + Arrays.toString(mDeviceIdArray) + "}";
    }
}
