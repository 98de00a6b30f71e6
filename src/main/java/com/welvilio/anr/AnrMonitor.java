/*
 * A single watchdog thread posts a counter-bumping runnable to the main looper, sleeps for the
 * threshold, then compares the counter with its value before the post. An unchanged counter means
 * the main thread is stalled, and report() builds an AnrReport and passes it to the listener.
 * start() and stop() are synchronized and toggle the running flag that the loop checks, and stop()
 * interrupts the sleep so the thread exits promptly.
 */
package com.welvilio.anr;

import android.os.Handler;
import android.os.Looper;

import com.welvilio.base.AgentConfig;
import com.welvilio.crash.CrashCollector;
import com.welvilio.log.LoggerFactory;

/**
 * Main-thread watchdog: it posts a tick to the main thread and, when the tick has not run within
 * the threshold, builds an ANR report of all thread stacks (main thread first) and hands it to the
 * crash collector. One stall gives one report.
 */
public class AnrMonitor {

    public static final long DEFAULT_THRESHOLD_MS = 5000;

    private static final AnrMonitor instance = new AnrMonitor();

    public static AnrMonitor getInstance() {
        return instance;
    }

    /** Where the system writes ANR traces; read when it is readable. */
    static final String TRACE_FILE = "/data/anr/traces.txt";

    private volatile CrashCollector listener;
    private volatile String session;
    private volatile long thresholdMs = DEFAULT_THRESHOLD_MS;
    private Thread watchdog;
    private volatile boolean running;
    /**
     * Written only on the main thread and read by the watchdog; volatile makes each increment
     * visible there.
     */
    private volatile long tick;

    private AnrMonitor() {
    }

    public void setListener(CrashCollector listener) {
        this.listener = listener;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getSession() {
        return session;
    }

    public void setThreshold(long thresholdMs) {
        // Zero or negative values are ignored and the previous threshold stays; a change applies
        // from the next sleep.
        if (thresholdMs > 0) {
            this.thresholdMs = thresholdMs;
        }
    }

    public synchronized boolean start() {
        if (running) {
            return true;
        }
        running = true;
        watchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                watch();
            }
        }, "welvilio-anr-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
        return true;
    }

    public synchronized boolean stop() {
        running = false;
        if (watchdog != null) {
            watchdog.interrupt();
            watchdog = null;
        }
        return true;
    }

    public boolean isRunning() {
        return running;
    }

    private void watch() {
        Handler main = new Handler(Looper.getMainLooper());
        final Runnable ticker = new Runnable() {
            @Override
            public void run() {
                tick++;
            }
        };
        // Latches after a report so a stall spanning many periods is reported once; it resets as
        // soon as a tick gets through.
        boolean reported = false;
        while (running) {
            // Example: tick is 7 here; if the main thread runs the ticker within 5000 ms, tick is
            // 8, not 7, and the loop continues.
            long before = tick;
            main.post(ticker);
            try {
                Thread.sleep(thresholdMs);
            } catch (InterruptedException e) {
                return;
            }
            if (tick != before) {
                reported = false;
                continue;
            }
            // Drops the unrun ticker so a blocked queue doesn't gain one per pass.
            main.removeCallbacks(ticker);
            // running is checked again because stop() may have run after the sleep ended.
            if (!reported && running && AgentConfig.getInstance().isAnrEnabled()) {
                reported = true;
                report();
            }
        }
    }

    /** Builds and hands over the report of the current stall. */
    void report() {
        // Read once so the null check and the calls use the same collector.
        CrashCollector collector = listener;
        try {
            AnrError error = AnrError.create();
            AnrReport report = new AnrReport();
            report.readTraceFile(TRACE_FILE);
            report.analyze(error);
            if (report.isInvalid()) {
                LoggerFactory.getLogger().warn("ANR report invalid, session " + session);
                return;
            }
            if (collector != null) {
                report.setPendingLog(collector.recordAnr(report));
                collector.reportCrash(report);
            }
        } catch (Throwable e) {
            LoggerFactory.getLogger().error("ANR report failed:", e);
        }
    }
}
