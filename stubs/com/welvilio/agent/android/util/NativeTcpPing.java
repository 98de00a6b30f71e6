// Stand-in for the SDK's native TCP ping library (a .so that cannot be had): the same calls,
// done in Java with timed socket connects on a background thread; no System.loadLibrary.
package com.welvilio.agent.android.util;

import java.net.InetSocketAddress;
import java.net.Socket;

public class NativeTcpPing {
    private static final NativeTcpPing INSTANCE = new NativeTcpPing();

    private volatile Thread worker;
    private volatile int pingAverage = -1;
    private volatile boolean netAvailable = true;

    public static NativeTcpPing getInstance() {
        return INSTANCE;
    }

    /**
     * Pings each "host[:port]" (port 80 by default) every intervalMs, timeoutMs per connect; the
     * average connect time of the last `window` rounds is kept; minCount is the number of
     * successful connects a round needs for the network to count as available.
     */
    public synchronized void startPing(final String[] hosts, final int timeoutMs, final int intervalMs,
            final int minCount, final int window) {
        stopPing();
        if (hosts == null || hosts.length == 0) {
            return;
        }
        Thread t = new Thread("NativeTcpPing") {
            @Override
            public void run() {
                long[] times = new long[Math.max(1, window)];
                int filled = 0;
                int idx = 0;
                while (!isInterrupted()) {
                    int ok = 0;
                    long sum = 0;
                    for (String host : hosts) {
                        long ms = connectTime(host, timeoutMs);
                        if (ms >= 0) {
                            ok++;
                            sum += ms;
                        }
                    }
                    synchronized (NativeTcpPing.this) {
                        if (isInterrupted()) {
                            return; // stopped during this round (stopPing holds the same lock): its times are not kept
                        }
                        netAvailable = ok >= minCount;
                        times[idx] = ok > 0 ? sum / ok : timeoutMs;
                        idx = (idx + 1) % times.length;
                        filled = Math.min(filled + 1, times.length);
                        long total = 0;
                        for (int i = 0; i < filled; i++) {
                            total += times[i];
                        }
                        pingAverage = (int) (total / filled);
                    }
                    try {
                        Thread.sleep(Math.max(1000, intervalMs));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        worker = t;
        t.start();
    }

    public synchronized void stopPing() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    public boolean isNetAvailable() {
        return netAvailable;
    }

    public int getPingAverage() {
        return pingAverage;
    }

    private static long connectTime(String host, int timeoutMs) {
        String name = host;
        int port = 80;
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            name = host.substring(0, colon);
            try {
                port = Integer.parseInt(host.substring(colon + 1));
            } catch (NumberFormatException ignored) {
            }
        }
        long start = System.currentTimeMillis();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(name, port), timeoutMs);
            return System.currentTimeMillis() - start;
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
