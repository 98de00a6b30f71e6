/*
 * Snapshot of device state, serialized with short keys. Numeric and boolean fields default to 0
 * and false, so an unset value cannot be told apart from a real zero.
 */
package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/** The device's state at a moment: place, orientation, switches, storage, memory, battery, CPU. */
public class DeviceStateInfoBean {
    /**
     * Stays 0.0, like the longitude, when no location is set.
     */
    @SerializedName("gla")
    public double mLatitude;
    @SerializedName("glo")
    public double mLongitude;
    @SerializedName("ot")
    public int mOrientation;
    @SerializedName("igo")
    public boolean mGpsIsOpen;
    @SerializedName("ib")
    public boolean mBluetoothOpen;
    @SerializedName("mi")
    public String mMemberId;
    @SerializedName("io")
    public boolean mOrientationLockOpen;
    @SerializedName("sas")
    public float mUsableStorage;
    @SerializedName("sa")
    public float mSystemUsableMemory;
    @SerializedName("sab")
    public int mBattery;
    @SerializedName("ame")
    public float mAppUsedMemory;
    @SerializedName("ac")
    public float mAppUsedCpu;
    @SerializedName("sc")
    public float mSystemUsedCpu;
    /**
     * Starts as "" and not null, so Gson writes the key even when nothing was set.
     */
    @SerializedName("kv")
    public String mKeyValue = "";

    @Override
    public String toString() {
        // Omits the location, the switches and the system CPU.
        return "DeviceStateInfoBean{mOrientation=" + mOrientation + ", mBattery=" + mBattery
                + ", mUsableStorage=" + mUsableStorage + ", mSystemUsableMemory=" + mSystemUsableMemory
                + ", mAppUsedMemory=" + mAppUsedMemory + ", mAppUsedCpu=" + mAppUsedCpu
                + ", mMemberId=" + mMemberId + ", mKeyValue=" + mKeyValue + "}";
    }
}
