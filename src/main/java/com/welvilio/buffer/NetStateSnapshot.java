package com.welvilio.buffer;

import com.welvilio.agent.android.util.ContextHolder;
import com.welvilio.device.NetworkMonitor;

/** Network state taken when a record or message was created. */
public class NetStateSnapshot {

    private final int netType;

    private final String networkStandard;

    private final int signal;

    private final String accessMode;

    public NetStateSnapshot(int netType, String networkStandard, int signal, String accessMode) {
        this.netType = netType;
        this.networkStandard = networkStandard;
        this.signal = signal;
        this.accessMode = accessMode;
    }

    /** Current state from the device monitor, or null when it cannot be read (no context yet). */
    public static NetStateSnapshot capture() {
        try {
            // one refresh of the monitor, then the values DeviceManager's getters read
            NetworkMonitor monitor = NetworkMonitor.getInstance(ContextHolder.getContext());
            return new NetStateSnapshot(monitor.getNetworkSubtype(), monitor.getNetworkSubtypeName(),
                    monitor.getPingAverage(), monitor.getNetworkType());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public int getNetType() {
        return netType;
    }

    public String getNetworkStandard() {
        return networkStandard;
    }

    public int getSignal() {
        return signal;
    }

    /** "wifi", "net" or "wap". */
    public String getAccessMode() {
        return accessMode;
    }
}
