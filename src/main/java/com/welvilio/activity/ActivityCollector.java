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
    /** The fragment results of the visit being ended (the monitor drops them when it ends the visit). */
    private volatile ActivityMonitor.FragmentResult[] endedFragments;
    private volatile long endedStartUs = -1;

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
        ActivityMonitor.FragmentResult[] fragments = result.fragmentResults;
        if (fragments == null && result.startTimeUs == endedStartUs) {
            fragments = endedFragments;
        }
        if (fragments != null) {
            bean.mFragmentResults = new ArrayList<>();
            for (ActivityMonitor.FragmentResult fragment : fragments) {
                if (fragment == null) {
                    continue;
                }
                FragmentResultBean fragmentBean = new FragmentResultBean();
                fragmentBean.mFragmentName = fragment.fragmentName;
                fragmentBean.mStartTimeUs = fragment.startTimeUs;
                fragmentBean.mEndTimeUs = fragment.endTimeUs;
                fragmentBean.mLoadTimeUs = fragment.loadTimeUs;
                bean.mFragmentResults.add(fragmentBean);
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
        private final boolean prePost = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

        /** The activity created last and not yet started: its visit began at its create. */
        private Activity created;

        @Override
        public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
            String name = nameOf(activity);
            created = activity;
            monitor.onActivityLaunch(name, name);
            monitor.onActivityCreateBegin(name);
        }

        /** A page the user comes back to (no create) begins a new visit here. */
        @Override
        public void onActivityPreStarted(Activity activity) {
            if (created != activity) {
                String name = nameOf(activity);
                monitor.onActivityLaunch(name, name);
            }
            created = null;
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
                onActivityPreStarted(activity);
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

        /**
         * Leaving a page ends its visit after its pause (its fragments paused too), before the next
         * page is created (stop comes only after that): its load time, its fragment results, the
         * visit's end (message 9 on the monitor's thread), then the page-change snapshot.
         */
        @Override
        public void onActivityPrePaused(Activity activity) {
            monitor.markPauseStart();
            monitor.onActivityPauseBegin(nameOf(activity));
        }

        @Override
        public void onActivityPostPaused(Activity activity) {
            String name = nameOf(activity);
            monitor.onActivityStopEnd(name);
            android.os.Handler handler = monitor.getHandler();
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ActivityMonitor.ActivityResult result = monitor.getActivityResult();
                        endedFragments = result.fragmentResults;
                        endedStartUs = result.startTimeUs;
                    }
                });
            }
            monitor.onActivityStopBegin(name);
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        agent.onPageChanged();
                    }
                });
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (!prePost) {
                onActivityPrePaused(activity);
                onActivityPostPaused(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (!prePost) {
                onActivityPostStopped(activity);
            }
        }

        @Override
        public void onActivityPostStopped(Activity activity) {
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
