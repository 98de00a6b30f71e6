/*
 * Keeps a bounded history of the latest clicks for crash reports. Each click is first forwarded to
 * the action chain and trace recorders, then stored. The single instance's list is guarded by its
 * own lock, and getClicks returns a copy, so callers may read it while new clicks arrive.
 */
package com.welvilio.agent.android.harvest.crash;

import android.view.View;

/** The click hook that the app's listeners call; it keeps the last clicks for the crash trail. */
public class CrashTrail {

    private static final CrashTrail INSTANCE = new CrashTrail();
    /**
     * At the 21st click the oldest is dropped, so the list holds at most 20 entries, oldest first.
     */
    private static final int MAX = 20;
    private final java.util.LinkedList<String> clicks = new java.util.LinkedList<>();

    public static CrashTrail getInstance() {
        return INSTANCE;
    }

    public void onClickEventEnter(View view, Object source) {
        // A Class gives its name; anything else goes through String.valueOf, so a null source
        // becomes "null".
        String where = source instanceof Class ? ((Class<?>) source).getName() : String.valueOf(source);
        String id = "";
        if (view != null && view.getId() != View.NO_ID) {
            try {
                // A failed lookup falls back to the numeric id. Views without an id keep "", which
                // the action chain records as "click".
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                id = String.valueOf(view.getId());
            }
        }
        // the click joins the action chain (user tracks, crash trail) and the trace
        com.welvilio.action.ActionChainRecorder.getInstance().addTrace(where + "@" + (id.isEmpty() ? "click" : id));
        com.welvilio.trace.TraceRecorder.getInstance().record("click " + where + "#" + id);
        synchronized (clicks) {
            clicks.add(where + "#" + id);
            if (clicks.size() > MAX) clicks.removeFirst();
        }
    }

    public void onItemClickEnter(View view, int position, Object source) {
        onClickEventEnter(view, source);
        synchronized (clicks) {
            // Tags the entry just added with the position, e.g. "Main#list" becomes
            // "Main#list[3]". Nothing is tagged when the list is empty.
            if (!clicks.isEmpty()) clicks.set(clicks.size() - 1, clicks.getLast() + "[" + position + "]");
        }
    }

    public java.util.List<String> getClicks() {
        synchronized (clicks) {
            return new java.util.ArrayList<>(clicks);
        }
    }
}
