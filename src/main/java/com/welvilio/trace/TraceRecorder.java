package com.welvilio.trace;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The latest things that happened to the app (foreground changes, clicks), each as
 * "wall-clock ms: text", for logs and crash context.
 */
public class TraceRecorder {

    public static final int MAX_TRACES = 100;

    private static final TraceRecorder instance = new TraceRecorder();

    private final LinkedList<String> traces = new LinkedList<>();

    public static TraceRecorder getInstance() {
        return instance;
    }

    private TraceRecorder() {
    }

    public synchronized void record(String text) {
        if (text == null) {
            return;
        }
        traces.add(System.currentTimeMillis() + ": " + text);
        while (traces.size() > MAX_TRACES) {
            traces.removeFirst();
        }
    }

    public synchronized List<String> getTraces() {
        return new ArrayList<>(traces);
    }

    public synchronized void clear() {
        traces.clear();
    }
}
