package com.welvilio.base;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks that a ping target from the config ("host:port", port 80 when absent) accepts a TCP
 * connection. The outcome of the last probe is kept until reset().
 */
public class PingManager {
	private static final int TIMEOUT_MS = 4000;

	private volatile Boolean lastResult;

	public void reset() {
		lastResult = null;
	}

	public boolean probe(String target) {
		if (target == null || target.length() == 0) {
			return false;
		}
		String host = target;
		int port = 80;
		int colon = target.lastIndexOf(':');
		if (colon > 0) {
			host = target.substring(0, colon);
			try {
				port = Integer.parseInt(target.substring(colon + 1));
			} catch (NumberFormatException e) {
				port = 80;
			}
		}
		Socket socket = new Socket();
		boolean ok;
		try {
			socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
			ok = true;
		} catch (Exception e) {
			ok = false;
		} finally {
			try {
				socket.close();
			} catch (Exception ignored) {
			}
		}
		lastResult = ok;
		return ok;
	}
}
