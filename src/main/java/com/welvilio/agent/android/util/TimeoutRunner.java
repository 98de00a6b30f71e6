package com.welvilio.agent.android.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs a callback on a helper thread and waits for it at most the given time. execute() returns
 * the callback's result, or null when it throws or does not finish in time.
 */
public class TimeoutRunner {
    public interface Callback {
        Object call();
    }

    private final long timeoutMs;
    private final Callback callback;

    public TimeoutRunner(long timeoutMs, Callback callback) {
        this.timeoutMs = timeoutMs;
        this.callback = callback;
    }

    public Object execute() {
        ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "TimeoutRunner");
                t.setDaemon(true);
                return t;
            }
        });
        try {
            Future<Object> future = executor.submit(new Callable<Object>() {
                @Override
                public Object call() {
                    return callback.call();
                }
            });
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            return null;
        } finally {
            executor.shutdownNow();
        }
    }
}
