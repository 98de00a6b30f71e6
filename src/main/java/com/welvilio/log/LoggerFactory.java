package com.welvilio.log;

import android.util.Log;

/**
 * Hands out the SDK logger: one logcat logger (tag "Welvilio") shared by every caller. Levels as in
 * FileLogger, 1 (error) to 5 (debug); the default 3 writes info, warn and error.
 */
public class LoggerFactory {
	private static final Logger LOGGER = new LogcatLogger();

	public static Logger getLogger() {
		return LOGGER;
	}

	public static Logger getInstance() {
		return LOGGER;
	}

	private static class LogcatLogger implements Logger {
		private static final String TAG = "Welvilio";
		private volatile int level = 3;

		@Override
		public void debug(String msg) {
			if (level >= 5) {
				Log.d(TAG, String.valueOf(msg));
			}
		}

		@Override
		public void info(String msg) {
			if (level >= 3) {
				Log.i(TAG, String.valueOf(msg));
			}
		}

		@Override
		public void infoMessage(String msg) {
			info(msg);
		}

		@Override
		public void infoText(String msg) {
			info(msg);
		}

		@Override
		public void warn(String msg) {
			if (level >= 2) {
				Log.w(TAG, String.valueOf(msg));
			}
		}

		@Override
		public void error(String msg) {
			Log.e(TAG, String.valueOf(msg));
		}

		@Override
		public void errorWithCause(String msg, Throwable error) {
			Log.e(TAG, String.valueOf(msg), error);
		}

		@Override
		public void setLevel(int level) {
			if (level > 5 || level < 1) {
				throw new IllegalArgumentException("Log level is not between ERROR and DEBUG");
			}
			this.level = level;
		}
	}
}
