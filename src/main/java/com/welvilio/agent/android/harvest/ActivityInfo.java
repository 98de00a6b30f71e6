/*
 * Records the time of each lifecycle step of the app's activities and fragments in one shared
 * static map, keyed by page name and step, which getMark reads back. Every hook stores its step
 * through mark. The fragment hooks also pass the activity's class name, the fragment's class name
 * and the fragment's identity hash on to the agent's activity collector or monitor. The map is
 * concurrent, so hooks on different threads can write to it at once. A repeated step replaces its
 * earlier time, so only the latest time is kept.
 */
package com.welvilio.agent.android.harvest;

import android.app.Activity;

/**
 * The page hooks that the app's activities and fragments call. They keep the time of each step per page; the agent's
 * activity monitor reads them when it is joined.
 */
public class ActivityInfo {

    /**
     * Keys look like "com.x.HomeActivity#resumeActivity". Values are SystemClock.uptimeMillis
     * readings. Entries are never removed here, so every page and step pair seen stays in the map.
     */
    private static final java.util.Map<String, Long> marks = new java.util.concurrent.ConcurrentHashMap<>();

    private static void mark(String step, Object page) {
        // A String is used as given, null becomes "", and any other object gives its class name.
        // Two instances of the same fragment class therefore write to the same key.
        String name = page instanceof String ? (String) page : page == null ? "" : page.getClass().getName();
        marks.put(name + "#" + step, android.os.SystemClock.uptimeMillis());
    }

    /**
     * The page must be the same text that mark used, such as the class name for fragments. A null
     * page forms the key "null#step", so pass "" to read a step marked with a null name. Returns
     * null when the step was never marked.
     */
    public static Long getMark(String page, String step) {
        return marks.get(page + "#" + step);
    }

    public static void startTraceActivity(String name) { mark("startTraceActivity", name); }
    public static void endTraceActivity(String name) { mark("endTraceActivity", name); }
    public static void onStartTrace(String name) { mark("onStartTrace", name); }
    public static void endStartTrace(String name) { mark("endStartTrace", name); }
    public static void resumeActivity(String name) { mark("resumeActivity", name); }
    /**
     * superClassName is not used; this writes the same key as the one-argument overload.
     */
    public static void resumeActivity(String name, String superClassName) { mark("resumeActivity", name); }
    public static void endResumeTrace(String name) { mark("endResumeTrace", name); }
    public static void pauseActivity(String name) { mark("pauseActivity", name); }
    public static void finishActivity(String name) { mark("finishActivity", name); }
    /**
     * Stored under the fixed page "app", not under any activity.
     */
    public static void stopActivity() { mark("stopActivity", "app"); }

    public static void startTraceFragment(String name) { mark("startTraceFragment", name); }
    public static void endTraceFragment(String name) { mark("endTraceFragment", name); }
    /**
     * Null gives "", matching mark, so the names forwarded below line up with the stored keys.
     */
    private static String pageOf(Activity activity) {
        return activity == null ? "" : activity.getClass().getName();
    }

    private static String fragmentOf(Object fragment) {
        return fragment == null ? "" : fragment.getClass().getName();
    }

    /** Fragment times go to the agent's activity monitor, keyed by the fragment instance. */
    public static void startCreateFragment(Activity activity, Object fragment) {
        // The fragment is marked before the agent call, so its time is stored even if that call
        // throws.
        mark("startCreateFragment", fragment);
        // The identity hash tells apart instances that share a class name, which the mark keys
        // cannot.
        com.welvilio.activity.ActivityCollector.onFragmentCreateBegin(pageOf(activity), fragmentOf(fragment), System.identityHashCode(fragment));
    }
    public static void endCreateFragment(Activity activity, Object fragment) {
        mark("endCreateFragment", fragment);
        com.welvilio.activity.ActivityMonitor.getInstance().onFragmentCreateEnd(pageOf(activity), fragmentOf(fragment), System.identityHashCode(fragment));
    }
    public static void startOnResumeFragment(Activity activity, Object fragment) {
        mark("startOnResumeFragment", fragment);
        // The fourth argument marks the start (true) or the end (false, in endOnResumeFragment) of
        // the same resume step.
        com.welvilio.activity.ActivityMonitor.getInstance().onFragmentStart(false, pageOf(activity), fragmentOf(fragment), true, System.identityHashCode(fragment));
    }
    public static void endOnResumeFragment(Activity activity, Object fragment) {
        mark("endOnResumeFragment", fragment);
        com.welvilio.activity.ActivityMonitor.getInstance().onFragmentStart(false, pageOf(activity), fragmentOf(fragment), false, System.identityHashCode(fragment));
    }
    public static void pauseFragment(Activity activity, Object fragment) {
        mark("pauseFragment", fragment);
        // The flag follows visibility: a pause sends false, and startOnHiddenChanged sends
        // !hidden, so hidden=true sends false.
        com.welvilio.activity.ActivityMonitor.getInstance().onFragmentEvent(pageOf(activity), fragmentOf(fragment), false, System.identityHashCode(fragment));
    }
    public static void startOnHiddenChanged(Activity activity, Object fragment, boolean hidden) {
        mark("startOnHiddenChanged", fragment);
        com.welvilio.activity.ActivityMonitor.getInstance().onFragmentEvent(pageOf(activity), fragmentOf(fragment), !hidden, System.identityHashCode(fragment));
    }
    /**
     * The end hooks of hidden and visible-hint changes only mark a time; nothing is forwarded.
     */
    public static void endOnHiddenChanged(Activity activity, Object fragment, boolean hidden) { mark("endOnHiddenChanged", fragment); }
    public static void startUserVisibleHint(Activity activity, Object fragment, boolean visible) {
        mark("startUserVisibleHint", fragment);
        com.welvilio.activity.ActivityMonitor.getInstance().onFragmentEvent(pageOf(activity), fragmentOf(fragment), visible, System.identityHashCode(fragment));
    }
    public static void endUserVisibleHint(Activity activity, Object fragment, boolean visible) { mark("endUserVisibleHint", fragment); }
    /**
     * These view hooks key by the given class name; the activity argument is not used.
     */
    public static void startOnViewCreated(Activity activity, String className) { mark("startOnViewCreated", className); }
    public static void endOnViewCreated(Activity activity, String className) { mark("endOnViewCreated", className); }
    public static void startOnActivityCreated(Activity activity, String className) { mark("startOnActivityCreated", className); }
    public static void endOnActivityCreated(Activity activity, String className) { mark("endOnActivityCreated", className); }
    public static void startOnDestroyView(Activity activity, String className) { mark("startOnDestroyView", className); }
    public static void endOnDestroyView(Activity activity, String className) { mark("endOnDestroyView", className); }
}
