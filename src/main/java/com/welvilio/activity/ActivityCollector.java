package com.welvilio.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.welvilio.agent.android.comm.data.ActivityResultBean;
import com.welvilio.agent.android.comm.data.FragmentResultBean;
import com.welvilio.base.AgentImpl;

import java.util.ArrayList;

/**
 * Drives ActivityMonitor from the Application's activity callbacks and turns its current page
 * result into the bean an upload carries.
 */
public class ActivityCollector {

    private final AgentImpl agent;
    private final ActivityMonitor monitor;
    private boolean registered;
    private long lastStartUs = -1;
    private long lastEndUs = -1;
    private String lastName;

    public ActivityCollector(AgentImpl agent) {
        this.agent = agent;
        this.monitor = ActivityMonitor.initInstance(agent);
        this.monitor.startHandler();
    }

    public ActivityMonitor getMonitor() {
        return monitor;
    }

    /** Registers the activity callbacks once; must run on the main thread. */
    public synchronized void register(Application app) {
        if (registered || app == null) {
            return;
        }
        registered = true;
        app.registerActivityLifecycleCallbacks(new Callbacks());
    }

    /**
     * The current page's result, or null when there is none or it was handed out unchanged
     * already.
     */
    public synchronized ActivityResultBean collect(boolean needNetStates) {
        ActivityMonitor.ActivityResult result = monitor.getActivityResult();
        if (result == null || result.activityName == null || result.activityName.isEmpty()) {
            return null;
        }
        if (result.activityName.equals(lastName) && result.startTimeUs == lastStartUs && result.endTimeUs == lastEndUs) {
            return null;
        }
        lastName = result.activityName;
        lastStartUs = result.startTimeUs;
        lastEndUs = result.endTimeUs;
        ActivityResultBean bean = new ActivityResultBean();
        bean.mActivityName = result.activityName;
        bean.mStartTimeUs = result.startTimeUs;
        bean.mEndTimeUs = result.endTimeUs;
        bean.mLoadTimeUs = result.loadTimeUs;
        if (result.fragmentResults != null) {
            bean.mFragmentResults = new ArrayList<>();
            for (ActivityMonitor.FragmentResult f : result.fragmentResults) {
                if (f == null) {
                    continue;
                }
                FragmentResultBean fb = new FragmentResultBean();
                fb.mFragmentName = f.fragmentName;
                fb.mStartTimeUs = f.startTimeUs;
                fb.mEndTimeUs = f.endTimeUs;
                fb.mLoadTimeUs = f.loadTimeUs;
                bean.mFragmentResults.add(fb);
            }
        }
        if (needNetStates && agent != null && agent.getDeviceInfo() != null) {
            bean.mNetStateInfo = agent.getDeviceInfo().getNetStateInfo();
        }
        return bean;
    }

    /** The fragment hooks' way in to ActivityMonitor's package-private create-begin step. */
    public static void onFragmentCreateBegin(String activityName, String fragmentName, int hashCode) {
        ActivityMonitor.getInstance().onFragmentCreateBegin(activityName, fragmentName, hashCode);
    }

    private static String nameOf(Activity activity) {
        return activity.getClass().getName();
    }

    /**
     * From API 29 the pre/post callbacks give the begin and end of each step; before that each
     * step's callback stands for both.
     */
    private class Callbacks implements Application.ActivityLifecycleCallbacks {
        private final boolean prePost = Build.VERSION.SDK_INT >= 29;

        @Override
        public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
            String name = nameOf(activity);
            monitor.onActivityLaunch(name, name);
            monitor.onActivityCreateBegin(name);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (!prePost) {
                onActivityPreCreated(activity, savedInstanceState);
                onActivityPostCreated(activity, savedInstanceState);
            }
        }

        @Override
        public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
            monitor.onActivityCreateEnd(nameOf(activity));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (!prePost) {
                onActivityPostStarted(activity);
            }
        }

        @Override
        public void onActivityPostStarted(Activity activity) {
            monitor.onActivityStartEnd(nameOf(activity));
        }

        @Override
        public void onActivityPreResumed(Activity activity) {
            monitor.onActivityResumeBegin(nameOf(activity));
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (!prePost) {
                onActivityPreResumed(activity);
                onActivityPostResumed(activity);
            }
        }

        @Override
        public void onActivityPostResumed(Activity activity) {
            String name = nameOf(activity);
            monitor.onActivityResumeEnd(name);
            monitor.onActivityResumeFinish(name);
        }

        @Override
        public void onActivityPrePaused(Activity activity) {
            monitor.markPauseStart();
            monitor.onActivityPauseBegin(nameOf(activity));
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (!prePost) {
                onActivityPrePaused(activity);
            }
        }

        @Override
        public void onActivityPreStopped(Activity activity) {
            monitor.onActivityStopBegin(nameOf(activity));
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (!prePost) {
                onActivityPreStopped(activity);
                onActivityPostStopped(activity);
            }
        }

        @Override
        public void onActivityPostStopped(Activity activity) {
            monitor.onActivityStopEnd(nameOf(activity));
            monitor.flushRecords();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            monitor.onActivityDestroy(nameOf(activity));
        }
    }
}
