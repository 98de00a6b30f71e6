/*
 * Holds one crash's random UUID, its time in microseconds and its session time, plus an optional
 * prepared log that can be taken out once. CrashStore keys saved entries by the UUID.
 */
package com.welvilio.crash;

import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.base.AgentConfig;
import com.welvilio.log.LoggerFactory;

import java.util.Random;
import java.util.UUID;

public class CrashRecord {
	private UUID crashUuid;

	public long crashTime;

	public String causedBy;

	public long sessionTime;

	private CrashLogBean pendingLog = null;

	public CrashRecord() {
		Random random = new Random();
		crashUuid = new UUID(random.nextLong(), random.nextLong());
		// Milliseconds times 1000, which gives microseconds.
		crashTime = System.currentTimeMillis() * 1000;
		sessionTime = AgentConfig.getSessionTime();
	}

	public UUID getCrashUuid() {
		return crashUuid;
	}

	public void setCrashUuid(String uuid) {
		crashUuid = UUID.fromString(uuid);
	}

	/**
	 * Hands back the log and clears it, so a second call returns null.
	 */
	public CrashLogBean takePendingLog() {
		CrashLogBean log = null;
		if (pendingLog != null) {
			log = pendingLog;
			pendingLog = null;
			if (AgentConfig.getInstance().isDebugEnabled()) {
                LoggerFactory.getInstance().debug(log.toString());
			}
		}
		return log;
	}
	
	public void setPendingLog(CrashLogBean pendingLog) {
		this.pendingLog = pendingLog;
	}
}
