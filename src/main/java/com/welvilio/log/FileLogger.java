/*
 * Writes timestamped log lines to a file, filtering each call by a numeric level from 1 to 5 set
 * through setLevel. Every level method funnels into write, which formats the shared date and
 * flushes the writer after each line.
 */
package com.welvilio.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger implements Logger {
	/**
	 * Default 3 enables info, warn and error; debug output needs exactly 5.
	 */
	private int level = 3;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Date date = new Date();

	private final PrintWriter writer;

	public FileLogger(String fileName) {
		File f = new File(fileName);
		try {
			if (!f.exists()) {
				f.createNewFile();
			}
			// FileOutputStream without an append flag truncates any existing file, so each logger
			// starts with empty output.
			writer = new PrintWriter(new FileOutputStream(fileName));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void debug(String msg) {
		if (level == 5) {
			write("debug", msg);
		}
	}

	/**
	 * One reused Date and SimpleDateFormat serve every call; on a failure the exception message is
	 * written in place of msg.
	 */
	private void write(String desc, String msg) {
		date.setTime(System.currentTimeMillis());
		try {
			writer.write(dateFormat.format(date) + " [" + desc + "] " + msg + "\n");
			writer.flush();
		} catch (Throwable t) {
			t.printStackTrace();

			if (writer != null) {
				writer.write(dateFormat.format(date) + " [" + desc + "] " + t.getMessage() + "\n");
				writer.flush();
			}
		}
	}

	@Override
	public void info(String msg) {
		if (level >= 3) {
			write("info", msg);
		}
	}

	@Override
	public void infoMessage(String msg) {
		if (level >= 3) {
			write("info", msg);
		}
	}

	@Override
	public void infoText(String msg) {
		if (level >= 3) {
			write("info", msg);
		}
	}

	@Override
	public void warn(String msg) {
		if (level >= 2) {
			write("warn", msg);
		}
	}

	@Override
	public void error(String msg) {
		if (level >= 1) {
			write("error", msg);
		}
	}

	@Override
	public void errorWithCause(String msg, Throwable error) {
		// The stack trace follows the error line in the same file, and the flush pushes both out
		// together.
		if (level >= 1) {
			write("error", msg);
			error.printStackTrace(writer);
			writer.flush();
		}
	}

	@Override
	public void setLevel(int level) {
		// levels range from 1 (error) to 5 (debug)
		if (level > 5 || level < 1) {
			throw new IllegalArgumentException("Log level is not between ERROR and DEBUG");
		}
		this.level = level;
	}
}
