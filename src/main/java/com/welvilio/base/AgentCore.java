package com.welvilio.base;

/**
 * The running agent as Agent hands it out.
 */
public interface AgentCore {
	/** Starts the monitors, the config cycle and the upload cycle. */
	void start();

	/** Stops the monitors; after a crash also sends what is queued. */
	void shutdown();
}
