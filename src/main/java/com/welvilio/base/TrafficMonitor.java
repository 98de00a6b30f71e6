package com.welvilio.base;

import android.net.TrafficStats;
import android.os.Process;

/**
 * The app's network traffic (bytes received + sent) since the agent started, per upload request.
 */
public class TrafficMonitor {
	private final long startBytes;

	public TrafficMonitor() {
		startBytes = readBytes();
	}

	private static long readBytes() {
		long rx = TrafficStats.getUidRxBytes(Process.myUid());
		long tx = TrafficStats.getUidTxBytes(Process.myUid());
		if (rx < 0 || tx < 0) {
			return 0;
		}
		return rx + tx;
	}

	public long getTrafficUsage() {
		long now = readBytes();
		return now >= startBytes ? now - startBytes : 0;
	}
}
