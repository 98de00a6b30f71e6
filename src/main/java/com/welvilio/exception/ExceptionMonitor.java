/*
 * Installs itself as the JVM-wide default uncaught-exception handler and records each crash
 * through the CrashCollector before passing it on. start() and stop() are synchronized and
 * idempotent, and both always return true. The handler that was there before is saved on start,
 * called after each crash, and put back on stop.
 */
package com.welvilio.exception;

import com.welvilio.crash.CrashCollector;
import com.welvilio.log.LoggerFactory;

/**
 * The default uncaught-exception handler while started: it hands the crash to the collector,
 * then to the handler that was there before.
 */
public class ExceptionMonitor implements Thread.UncaughtExceptionHandler {

    private CrashCollector listener;
    private Thread.UncaughtExceptionHandler previous;
    private boolean started;

    public void setListener(CrashCollector listener) {
        this.listener = listener;
    }

    public synchronized boolean start() {
        if (started) {
            return true;
        }
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skips saving itself, so that chaining cannot call this handler again in a loop.
        previous = current == this ? null : current;
        Thread.setDefaultUncaughtExceptionHandler(this);
        started = true;
        return true;
    }

    public synchronized boolean stop() {
        if (!started) {
            return true;
        }
        // Restores the earlier handler only if nothing replaced this one in the meantime, so a
        // later handler stays in place.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        started = false;
        return true;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // Captured first, so the crash still reaches the earlier handler if recording fails.
        Thread.UncaughtExceptionHandler next = previous;
        try {
            CrashCollector collector = listener;
            if (collector != null) {
                ExceptionInfo info = new ExceptionInfo(e);
                // Thread id and name are set on the shared collector before buildExceptionLog is
                // called for this crash.
                collector.setThreadId(thread.getId());
                collector.setThreadName(thread.getName());
                info.setPendingLog(collector.buildExceptionLog(info));
                collector.reportCrash(info);
            }
        } catch (Throwable t) {
            LoggerFactory.getLogger().error("recording crash failed:", t);
        }
        if (next != null) {
            next.uncaughtException(thread, e);
        }
    }
}
