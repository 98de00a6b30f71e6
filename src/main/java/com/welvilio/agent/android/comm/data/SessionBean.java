/*
 * A custom event's id, name, microsecond start time, key value and the network state when it was
 * recorded.
 */
package com.welvilio.agent.android.comm.data;

/** A custom event as uploaded. */
public class SessionBean {
    public String mEventId;
    public String mEventName;
    public long mEventStartTimeUs;
    public String mKeyValue;
    public NetStateInfoBean mDeviceNetStateInfo;

    /**
     * Omits the network state.
     */
    @Override
    public String toString() {
        return "SessionBean{mEventId=" + mEventId + ", mEventName=" + mEventName + ", mEventStartTimeUs="
                + mEventStartTimeUs + ", mKeyValue=" + mKeyValue + "}";
    }
}
