package com.welvilio.log;

/**
 * The SDK's logging interface. FileLogger and the logcat logger of LoggerFactory implement the
 * abstract members; the other names the callers use map onto them.
 */
public interface Logger {
	void debug(String msg);

	void info(String msg);

	void infoMessage(String msg);

	void infoText(String msg);

	void warn(String msg);

	void error(String msg);

	void errorWithCause(String msg, Throwable error);

	void setLevel(int level);

	default void error(String msg, Throwable error) {
		errorWithCause(msg, error);
	}

	default void exception(String msg, Throwable error) {
		errorWithCause(msg, error);
	}

	default void log(String msg) {
		info(msg);
	}

	default void verbose(String msg) {
		debug(msg);
	}
}
