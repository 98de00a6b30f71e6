/*
 * Tracks whether the app is in the foreground by forwarding every call to the AppStateMonitor
 * singleton, which holds the listeners and the state. register hooks three sources onto one
 * Application: activity start and stop callbacks, onTrimMemory at the UI-hidden level, and the
 * screen-off broadcast. Each source reports through onActivityVisible or onActivityHidden. Because
 * register runs only once per Application, calling it again with the same app adds no duplicate
 * callbacks.
 */
package com.welvilio.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Feeds the app's foreground state from the activity callbacks, the screen-off broadcast and
 * onTrimMemory, and lets listeners register for its changes.
 */
public class ForegroundMonitor {

    /** The Application the callbacks are registered on (a new one, as in a new test, registers again). */
    private static Application registered;

    /**
     * All members are static, so no instance is created.
     */
    private ForegroundMonitor() {
    }

    public static void addListener(ForegroundListener listener) {
        AppStateMonitor.getInstance().addListener(listener);
    }

    public static void removeListener(ForegroundListener listener) {
        AppStateMonitor.getInstance().removeListener(listener);
    }

    public static void onActivityVisible(String activity) {
        AppStateMonitor.getInstance().onActivityVisible(activity);
    }

    /** An activity stopped: it is hidden and no longer counted as started. */
    public static void onActivityHidden(String activity) {
        AppStateMonitor.getInstance().onActivityHidden(activity);
    }

    public static void onActivityStarted() {
        AppStateMonitor.getInstance().onActivityStarted();
    }

    public static void onActivityStopped() {
        AppStateMonitor.getInstance().onActivityStopped();
    }

    public static boolean isInForeground() {
        return AppStateMonitor.getInstance().isInForeground();
    }

    /** Registers the callbacks once; must run on the main thread. */
    public static synchronized void register(Application app) {
        // Being synchronized makes the check and the assignment one step across threads. A null
        // app or the same app is ignored. A different Application gets a new set of callbacks, and
        // earlier ones stay registered on the old app.
        if (registered == app || app == null) {
            return;
        }
        registered = app;
        // The result is discarded. This call only makes sure the AppStateMonitor instance has been
        // reached before any callback below can use it.
        AppStateMonitor.getInstance();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // onActivityVisible counts the activity as started.
                onActivityVisible(activity.getClass().getName());
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The activity is first reported as hidden by class name, and only after that is
                // the stop reported.
                onActivityHidden(activity.getClass().getName());
                // The class name is needed here because inside this anonymous class the bare name
                // onActivityStopped resolves to the one-argument override, and a call with no
                // arguments would not compile.
                ForegroundMonitor.onActivityStopped();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        app.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                // Other trim levels are ignored. A fixed label is passed where the other paths
                // pass an activity class name.
                if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    onActivityHidden("TRIM_MEMORY_UI_HIDDEN");
                }
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
            }
        });
        // The filter admits only ACTION_SCREEN_OFF, and onReceive checks the action again before
        // reporting hidden.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    onActivityHidden("ACTION_SCREEN_OFF");
                }
            }
        }, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }
}
