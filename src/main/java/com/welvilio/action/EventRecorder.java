/*
 * Queues custom events on a lock-free queue until upload. The uploader reads and drains that same
 * live queue through getEventQueue. Each record is stamped with AgentConfig's microsecond clock
 * when it is added.
 */
package com.welvilio.action;

import com.welvilio.base.AgentConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Custom events the app adds, queued until the next upload. */
public class EventRecorder extends RecordBase {

    public static final int MAX_EVENTS = 100;

    static class EventRecord {
        String id;
        String name;
        long startTimeUs;
        Map<String, Object> params;
    }

    private static final EventRecorder instance = new EventRecorder();

    private final Queue<EventRecord> eventQueue = new ConcurrentLinkedQueue<>();

    static EventRecorder getInstance() {
        return instance;
    }

    private EventRecorder() {
    }

    public void addEvent(String id, String name, Map<String, Object> params) {
        // An empty id is refused. Once 100 events wait, new ones are dropped and the queued ones
        // are kept.
        if (id == null || id.isEmpty() || eventQueue.size() >= MAX_EVENTS) {
            return;
        }
        EventRecord record = new EventRecord();
        record.id = id;
        record.name = name == null ? "" : name;
        record.startTimeUs = AgentConfig.currentTimeUs();
        // A shallow copy, so the caller's later changes to the map do not alter the queued event.
        record.params = params == null ? null : new HashMap<>(params);
        eventQueue.offer(record);
    }

    /**
     * The live queue, not a copy; polling it removes the events.
     */
    Queue<EventRecord> getEventQueue() {
        return eventQueue;
    }
}
