/*
 * The network state at a moment, nested in page, event and request beans under the short keys
 * given here.
 */
package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/** The network at a moment: type, standard, access mode, signal. */
public class NetStateInfoBean {
    @SerializedName("nt")
    public int mNetType;
    @SerializedName("ns")
    public String mNetworkStandard;
    @SerializedName("am")
    public int mAccessMode;
    @SerializedName("s")
    public int mSignal;

    /**
     * Prints all four fields, with the Java names rather than the JSON keys.
     */
    @Override
    public String toString() {
        return "NetStateInfoBean{mNetType=" + mNetType + ", mNetworkStandard=" + mNetworkStandard
                + ", mAccessMode=" + mAccessMode + ", mSignal=" + mSignal + "}";
    }
}
