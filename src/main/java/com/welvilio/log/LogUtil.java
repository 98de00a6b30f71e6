package com.welvilio.log;

/**
 * Static shortcuts to the SDK logger, used by the parsers.
 */
public class LogUtil {
	public static void debug(String msg) {
		LoggerFactory.getLogger().debug(msg);
	}

	public static void info(String msg) {
		LoggerFactory.getLogger().info(msg);
	}

	public static void error(String msg) {
		LoggerFactory.getLogger().error(msg);
	}
}
