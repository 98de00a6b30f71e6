/*
 * Tracks one open activity at a time and queues the finished ones with start and end times in
 * microseconds. startRecord opens the current record, or overwrites it if one is open. endRecord
 * closes it only when the names match, while endCurrentRecord closes it unconditionally. Each
 * close offers the record to a concurrent queue and clears currentRecord. DataRecorder later reads
 * and polls that queue through getRecordQueue.
 */
package com.welvilio.action;

import com.welvilio.base.AgentConfig;
import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ActivityRecorder extends RecordBase {
    /**
     * Unbounded ConcurrentLinkedQueue, so offer returns true and a close effectively always
     * succeeds.
     */
    private Queue<ActivityRecord> recordQueue = null;
    private Logger logger = null;
    /**
     * Null means no activity is open; startRecord creates one on demand.
     */
    private ActivityRecord currentRecord = null;

    class ActivityRecord {
        String activityId;
        String activityName;
        long endTimeUs;
        long startTimeUs;
        /**
         * Set by DataRecorder once the record has been reported; a reported record can still sit
         * in the queue.
         */
        boolean uploaded;

        ActivityRecord() {
            this.startTimeUs = 0L;
            this.endTimeUs = 0L;
            this.activityId = "";
            this.activityName = "";
            this.uploaded = false;
        }
    }

    /**
     * Holder idiom: the single instance is built on the first getInstance call, and class
     * initialisation makes that thread-safe.
     */
    private static class InstanceHolder {
        private static final ActivityRecorder instance = new ActivityRecorder();
    }

    private ActivityRecorder() {
        this.logger = LoggerFactory.getLogger();
        this.recordQueue = new ConcurrentLinkedQueue<>();
    }

    static ActivityRecorder getInstance() {
        return InstanceHolder.instance;
    }

    public boolean startRecord(String activityId, String activityName) {
        if (activityName != null && activityName.length() > 0) {
            // A second start without an end reuses the open record, so the earlier start time and
            // name are lost.
            if (this.currentRecord == null) {
                this.currentRecord = new ActivityRecord();
            }
            this.currentRecord.startTimeUs = AgentConfig.currentTimeUs();
            this.currentRecord.activityName = activityName;
            this.currentRecord.activityId = activityId;
            this.currentRecord.uploaded = false;
            return true;
        }
        return false;
    }

    public boolean endRecord(String activityId, String activityName) {
        if (activityName != null && activityName.length() > 0) {
            if (this.currentRecord == null) {
                return false;
            }
            // On a name mismatch the current record stays open, so a later matching endRecord or
            // endCurrentRecord can still close it.
            if (!activityName.equals(this.currentRecord.activityName)) {
                this.logger.warn(activityName + " != " + this.currentRecord.activityName);
                return false;
            }
            this.currentRecord.endTimeUs = AgentConfig.currentTimeUs();
            boolean success = this.recordQueue.offer(this.currentRecord);
            // Cleared so the next startRecord creates a fresh object instead of mutating the one
            // already queued.
            this.currentRecord = null;
            return success;
        }
        return false;
    }

    public boolean endCurrentRecord() {
        if (this.currentRecord != null) {
            this.currentRecord.endTimeUs = AgentConfig.currentTimeUs();
            boolean success = this.recordQueue.offer(this.currentRecord);
            this.currentRecord = null;
            return success;
        }
        return false;
    }

    public Queue<ActivityRecord> getRecordQueue() {
        return this.recordQueue;
    }
}
