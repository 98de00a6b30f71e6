package com.welvilio.crash;

/**
 * The crash switches the collector reads: whether crashes are collected at all and whether a
 * crash is uploaded right away, plus the tracker of upload attempts.
 */
public class CrashSettings {

    private volatile boolean enabled = true;
    private volatile boolean uploadEnabled = true;
    private final Tracker tracker = new Tracker();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUploadEnabled(boolean uploadEnabled) {
        this.uploadEnabled = uploadEnabled;
    }

    /** Upload is on and the tracker has attempts left. */
    public boolean shouldUpload() {
        return uploadEnabled && tracker.canRetry();
    }

    public Tracker getTracker() {
        return tracker;
    }

    /** Counts crash-upload attempts against a limit. */
    public static class Tracker {
        public static final int DEFAULT_RETRY_LIMIT = 5;

        private int attempts;
        private int retryLimit = DEFAULT_RETRY_LIMIT;

        public synchronized void reset() {
            attempts = 0;
        }

        public synchronized void setRetryLimit(int retryLimit) {
            this.retryLimit = retryLimit;
        }

        public synchronized int getRetryLimit() {
            return retryLimit;
        }

        public synchronized void onAttempt() {
            attempts++;
        }

        public synchronized boolean canRetry() {
            return attempts < retryLimit;
        }
    }
}
