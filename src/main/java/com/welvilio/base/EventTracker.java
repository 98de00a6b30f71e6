package com.welvilio.base;

/**
 * Whether custom events are collected: on from the config's "Session" module until the agent
 * stops.
 */
public class EventTracker {
	private volatile boolean tracking;

	public void start() {
		tracking = true;
	}

	public void stop() {
		tracking = false;
	}

	public boolean isTracking() {
		return tracking;
	}
}
