package com.welvilio.action;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's actions since the chain was last taken, as "class@file" items (a click handler, a
 * page's own trace), joined in order.
 */
public class ActionChainRecorder {

    /** Items of the chain are joined with this. */
    public static final String SEPARATOR = "|";
    /** Older items are dropped past this many. */
    public static final int MAX_ITEMS = 50;

    private static final ActionChainRecorder instance = new ActionChainRecorder();

    private final List<String> items = new ArrayList<>();

    public static ActionChainRecorder getInstance() {
        return instance;
    }

    private ActionChainRecorder() {
    }

    public synchronized void addTrace(String trace) {
        if (trace == null || trace.isEmpty()) {
            return;
        }
        items.add(trace);
        while (items.size() > MAX_ITEMS) {
            items.remove(0);
        }
    }

    /** The chain, or null when nothing was recorded. */
    public synchronized String getChain() {
        if (items.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    public synchronized void clear() {
        items.clear();
    }
}
