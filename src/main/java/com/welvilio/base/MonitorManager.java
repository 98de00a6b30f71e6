package com.welvilio.base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Starts and stops the monitors the config switches that are not MonitorBase collectors: the lag
 * (FPS) monitor and the launch (activity) monitor, and tells the agent when a config was applied.
 */
public class MonitorManager {
	private final AgentImpl agent;
	private volatile boolean launchMonitorOn;

	public MonitorManager(AgentImpl agent) {
		this.agent = agent;
	}

	public void onConfigReady() {
		agent.onConfigReady();
	}

	public void startLagMonitor() {
		agent.getLagMonitor().start();
	}

	public void stopLagMonitor() {
		agent.getLagMonitor().stop();
	}

	/** Registers the activity callbacks (once, on the main thread). */
	public void startLaunchMonitor() {
		launchMonitorOn = true;
		final Context context = agent.getContext();
		if (!(context instanceof Application)) {
			return;
		}
		Runnable register = new Runnable() {
			@Override
			public void run() {
				if (launchMonitorOn) {
					agent.getActivityCollector().register((Application) context);
				}
			}
		};
		// On the main thread it registers at once, so the launcher activity is not missed.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			register.run();
		} else {
			new Handler(Looper.getMainLooper()).post(register);
		}
	}

	/**
	 * Keeps a registration not yet made from happening; pages already followed stop counting
	 * through AgentConfig's Activity switch.
	 */
	public void stopLaunchMonitor() {
		launchMonitorOn = false;
	}
}
