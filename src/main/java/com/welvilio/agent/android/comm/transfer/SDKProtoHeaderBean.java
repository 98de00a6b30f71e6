/*
 * Header fields sent with each request; the SerializedName annotations make Gson write and read
 * them under the short JSON keys, not the field names.
 */
package com.welvilio.agent.android.comm.transfer;

import com.google.gson.annotations.SerializedName;
import com.welvilio.agent.android.comm.data.DeviceInfoBean;

/**
 * Header of every request.
 */
public class SDKProtoHeaderBean {
    @SerializedName("ai")
    public String mApplicationToken;
    @SerializedName("dip")
    public long mDeviceIp;
    @SerializedName("di")
    public DeviceInfoBean mDeviceInfo;
    @SerializedName("sv")
    public String mSdkVersion;
}
