package com.welvilio.base;

import android.content.Context;

import com.welvilio.activity.ActivityMonitor;
import com.welvilio.agent.android.util.PreferenceUtils;

/**
 * The agent's start guard. Status 0 = starting, 2 = the first page got through its pause (the
 * app survived the agent's start). Until then each check asks ActivityMonitor to mark the
 * survival, which it does on its handler thread through setStatus(2). The status is kept in
 * prefs "CrashSafeGuard"/"status".
 */
public class AppLifecycleGuard {
	private final Context context;
	private final SafeGuard safeGuard = new SafeGuard();
	private volatile int status;

	public AppLifecycleGuard(Context context) {
		this.context = context;
	}

	public class SafeGuard {
		public boolean isEnabled() {
			return AgentConfig.getInstance().isSafeGuardEnabled() && status != 2;
		}
	}

	/** Pages are followed while the agent runs. */
	public boolean isEnabled() {
		return AgentConfig.getInstance().isStarted();
	}

	public SafeGuard getSafeGuard() {
		return safeGuard;
	}

	public void checkSafeGuard() {
		if (safeGuard.isEnabled()) {
			ActivityMonitor.getInstance().triggerSafeGuard();
		}
	}

	public void setStatus(int value) {
		status = value;
		PreferenceUtils.put(context, "CrashSafeGuard", "status", value);
	}
}
