package com.welvilio.base;

import android.os.SystemClock;

import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Page (activity) lifetimes: markStart when a page starts, markEnd when it is destroyed; the
 * closed ones are logged and dropped; flush drops pages still open.
 */
public class PageRecorder {
	private final Logger logger = LoggerFactory.getLogger();
	private final Map<String, Long> openPages = new LinkedHashMap<String, Long>();

	public synchronized void markStart(String name) {
		if (name != null && !openPages.containsKey(name)) {
			openPages.put(name, SystemClock.uptimeMillis());
		}
	}

	public synchronized void markEnd(String name) {
		Long start = openPages.remove(name);
		if (start != null) {
			logger.debug("page " + name + " lived " + (SystemClock.uptimeMillis() - start) + " ms");
		}
	}

	public synchronized void flush() {
		openPages.clear();
	}
}
