package com.welvilio.action;

import com.welvilio.base.AgentConfig;
import com.welvilio.device.DeviceManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Custom log lines the app adds, queued until the next upload. */
public class LogRecorder extends RecordBase {

    /** Lines past this many are dropped until the queue is taken. */
    public static final int MAX_LOGS = 100;

    static class LogRecord {
        long startTimeUs;
        String info;
        String memberId;
    }

    private static final LogRecorder instance = new LogRecorder();

    private final Queue<LogRecord> logQueue = new ConcurrentLinkedQueue<>();

    static LogRecorder getInstance() {
        return instance;
    }

    private LogRecorder() {
    }

    /** The line is the label, prefixed with the log id when one is given ("id:label"). */
    public void addLog(String logId, String label) {
        if (label == null || logQueue.size() >= MAX_LOGS) {
            return;
        }
        LogRecord record = new LogRecord();
        record.startTimeUs = AgentConfig.currentTimeUs();
        record.info = logId == null || logId.isEmpty() ? label : logId + ":" + label;
        record.memberId = DeviceManager.getMemberId();
        logQueue.offer(record);
    }

    Queue<LogRecord> getLogQueue() {
        return logQueue;
    }
}
