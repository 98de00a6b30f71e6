package com.soltedor.mystat.listener;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Lets JStatService override only the lifecycle callbacks it needs; the others do nothing.
 */
public class ActivityLifecycleCallbacksAdapter implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // nothing to record
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // nothing to record
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // nothing to record
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // nothing to record
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // nothing to record
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // nothing to record
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // nothing to record
    }
}
