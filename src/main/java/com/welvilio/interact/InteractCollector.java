/*
 * Records interaction markers from instrumented app code and turns the finished ones into one
 * upload result. The static record and update methods check the interact config flag, and record
 * calls also check that the sampler is collecting, before handing a MetaMethod or an end key to
 * the InteractWorker singleton; the worker opens an entry on a record and closes it when an update
 * with the same interact id and name arrives. Request URLs and URIs are resolved to an address on
 * the calling thread, or, on the main looper, posted to NetAddressDispatcher, which resolves them
 * on its own thread and comes back through recordRequest. startCollector must run before any
 * record so the worker thread and handler exist, and collectResult drains the worker's finished
 * methods and cpu/memory samples and joins them with device, trail, network and lag data.
 */
package com.welvilio.interact;

import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.welvilio.activity.ActivityMonitor;
import com.welvilio.activity.ActivityTrail;
import com.welvilio.agent.android.comm.data.ActivityResultBean;
import com.welvilio.agent.android.comm.data.InteractResultBean;
import com.welvilio.agent.android.comm.data.MemoryCpuInfoBean;
import com.welvilio.agent.android.comm.data.MethodInfoBean;
import com.welvilio.agent.android.comm.data.ThreadInfoBean;
import com.welvilio.base.AgentConfig;
import com.welvilio.base.AgentImpl;
import com.welvilio.base.MonitorBase;
import com.welvilio.device.NetworkMonitor;
import com.welvilio.lifecycle.ForegroundListener;
import com.welvilio.lifecycle.ForegroundMonitor;
import com.welvilio.net.NetAddressResolver;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * 定义交互监控采集器
 *
 */
@SuppressWarnings("unchecked")
public class InteractCollector extends MonitorBase implements ForegroundListener {

    public InteractCollector(AgentImpl settings) {
        super(settings);
    }

    /**
     * Each call yields a new random id joined to the current activity by "_". The worker keys open
     * entries as interactId + "_" + methodName, so the same id string must reach both the record
     * call and the later update that ends it.
     */
    public static String createInteractId() {
        return UUID.randomUUID().toString() + "_" + ActivityMonitor.getInstance().getCurrentActivity();
    }

    /**
     * A timestamp of 0 makes InteractWorker.addMetaMethod use SystemClock.uptimeMillis() at the
     * moment the message is posted, not when the worker thread handles it.
     */
    public static void recordInteract(String interactId, String name, int type) {
        recordInteractTimed(interactId, name, type, 0L);
    }

    public static void recordInteractTimed(String interactId, String name, int type,
            long timeStamp) {
        recordInteractWithTag(interactId, name, null, null, type, timeStamp);
    }

    /**
     * threadName is not passed on; the null handed to recordInteractFull makes it use the calling
     * thread's name instead.
     */
    public static void recordInteractWithTag(String interactId,
            String name,
            String threadName,
            String url,
            int type,
            long timeStamp) {

        // A null id drops the marker without any log, since the worker would build the key "null_"
        // + name from it.
        if(interactId == null) {
            return;
        }

        // A tid of 0 makes recordInteractFull fill in Process.myTid() for the calling thread.
        int tid = 0;
        // Comparing this thread's looper with the main looper decides the thread type: 0 for the
        // main thread, 1 for others.
        boolean isForegroundThread = Looper.myLooper() == Looper.getMainLooper();
        recordInteractFull(interactId, name, null, isForegroundThread, tid, url, type, timeStamp);
    }

    public static void recordInteractFull(String interactId,
            String name,
            String threadName,
            boolean isForegroundThread,
            int tid,
            String url,
            int type,
            long timeStamp) {

        if(interactId == null) {
            return;
        }

        // Records are dropped unless interacts are enabled and the sampler's state is COLLECTING.
        // setSamplingState puts it in that state through resetSampler, and applicationBackgrounded
        // leaves it paused, so markers sent while the app is in the background are lost.
        if (AgentConfig.getInstance().isInteractEnabled()) {
            if (InteractWorker.getInstance().isSampling()) {
                if (threadName == null) {
                    threadName = Thread.currentThread().getName();
                }

                if (tid == 0) {
                    tid = Process.myTid();
                }

                // 主线程为0，其他线程为1
                int threadType;
                if (isForegroundThread) {
                    threadType = 0;
                } else {
                    threadType = 1;
                }

                // An empty string means the marker is not a request; fillMethodInfo sets
                // mRequestUrl only when the stored URL is non-empty.
                if (url == null) {
                    url = "";
                }

                // The timestamp travels with the message; 0 is replaced by the current uptime
                // inside addMetaMethod.
                InteractWorker.getInstance().addMetaMethod(
                        new MetaMethod(interactId, name, threadName, url, tid, threadType, type),
                        timeStamp);
            }
        }
    }

    public static void recordUrlInteract(String interactId, String name, URL url) {

        // The time given to the resolver is relative to the session start: with uptime 125000 ms
        // and a session start of 120000 ms it is 5000. The request marker itself is recorded with
        // time 0, so it gets the time it is posted.
        long timeStamp = SystemClock.uptimeMillis() - AgentConfig.getInstance().getSessionStartTime();
        // Off the main thread the URL is resolved inline; on the main thread it is passed to
        // NetAddressDispatcher, whose thread resolves it and then calls recordRequest.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            String address = NetAddressResolver.getInstance().resolveUrl(url, timeStamp);
            recordRequest(interactId, name, address);
        }else {
            dispatchUrl(interactId, name, url, timeStamp);
        }
    }

    /**
     * Type 1 marks a request. The worker does not take a cpu/memory sample for it; it only
     * refreshes MetaMethod's last timestamp, which keeps periodic sampling from stopping.
     */
    public static void recordRequest(String interactId, String name, String url) {
        recordInteractWithTag(interactId, name,
                null,
                url,
                1,
                0);
    }

    private static void dispatchUrl(String interactId, String name, URL url, long timeStamp) {
        sendInteractMessage(1, url, interactId, name, timeStamp);
    }

    /**
     * The what code (1 for URL, 2 for URI) and the bundle keys "interact", "method" and "time"
     * must match what NetAddressDispatcher.UrlHandler reads back.
     */
    private static void sendInteractMessage(int what, Object url,
            String interactId, String name, long timeStamp) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = url;

        Bundle bundle = new Bundle();
        bundle.putString("interact", interactId);
        bundle.putString("method", name);
        bundle.putLong("time", timeStamp);

        message.setData(bundle);
        // If the dispatcher thread is not running, for example after stopCollector, the message is
        // discarded and no request marker is recorded.
        NetAddressDispatcher.getInstance().dispatch(message);

    }

    /**
     * Follows the same thread split as recordUrlInteract, resolving through resolveUri and posting
     * with what code 2.
     */
    public static void recordUriInteract(String interactId, String name, URI uri) {

        long timeStamp = SystemClock.uptimeMillis() - AgentConfig.getInstance().getSessionStartTime();
        if(Looper.myLooper() != Looper.getMainLooper()) {
            String address = NetAddressResolver.getInstance().resolveUri(uri, timeStamp);
            recordRequest(interactId, name, address);
        }else {
            dispatchUri(interactId, name, uri, timeStamp);
        }
    }

    private static void dispatchUri(String interactId, String name, URI uri, long timeStamp) {
        sendInteractMessage(2, uri, interactId, name, timeStamp);
    }

    /**
     * A timestamp of 0 becomes the current uptime when the update is posted, so the end time is
     * taken on the caller's thread.
     */
    public static void updateInteractNow(String interactId, String name) {
        updateInteract(interactId, name, 0L);
    }

    /**
     * Unlike records, updates skip the isSampling check. An update whose key has no open entry,
     * because its record was dropped or it was already ended, is ignored by endMetaMethod.
     */
    public static void updateInteract(String interactId, String name, long timeStamp) {

        if(interactId == null) {
            return;
        }

        if (AgentConfig.getInstance().isInteractEnabled()) {
            InteractWorker.getInstance().updateMetaMethod(interactId, name, timeStamp);
        }
    }

    public static List<String> getPendingUrls() {
        return NetAddressResolver.getInstance().getUrlList();
    }

    public static void setPendingUrls(List<String> urls) {
        NetAddressResolver.getInstance().setUrlList(urls);
    }

    /**
     * Resetting the sampler first puts it in COLLECTING, so the START record passes the isSampling
     * check. Type 0 makes the worker take a cpu/memory sample at timeStamp, and periodic sampling
     * is left disabled.
     */
    public static void startInteract(String interactId, long timeStamp) {
        setSamplingState(timeStamp, false);
        recordInteractTimed(interactId, MetaMethod.START, 0, timeStamp);
    }

    /**
     * timeStamp becomes the sampler's ptStamp, which updateSampleState compares with the last
     * marker time. With isActive false the state is set to COLLECTING without tick messages; with
     * true, startSampler posts message 2 so samples repeat every 100 ms until updateSampleState
     * stops them.
     */
    private static void setSamplingState(long timeStamp, boolean isActive) {
        InteractWorker.getInstance().setSampleTimestamp(timeStamp);
        InteractWorker.getInstance().setSamplerEnabled(isActive);
        if (!isActive) {
            InteractWorker.getInstance().resetSampler();
        } else {
            InteractWorker.getInstance().startSampler();
        }
    }

    /**
     * Uses an update, not a record: it ends the open entry recorded under MetaMethod.START for
     * this id at the current uptime.
     */
    public static void startInteractNow(String interactId) {
        long timeStamp = SystemClock.uptimeMillis();
        setSamplingState(timeStamp, false);
        updateInteract(interactId, MetaMethod.START, timeStamp);
    }

    /**
     * Same steps as startInteract but with a MetaMethod.STOP record; a later stopInteractNow with
     * the same id ends it.
     */
    public static void stopInteract(String interactId, long timeStamp) {
        setSamplingState(timeStamp, false);
        recordInteractTimed(interactId, MetaMethod.STOP, 0, timeStamp);
    }

    public static void stopInteractNow(String interactId) {
        long timeStamp = SystemClock.uptimeMillis();
        setSamplingState(timeStamp, false);
        updateInteract(interactId, MetaMethod.STOP, timeStamp);
    }

    /**
     * Pairs with pauseInteractNow, which ends the MetaMethod.PAUSE entry opened here.
     */
    public static void pauseInteract(String interactId, long timeStamp) {
        setSamplingState(timeStamp, false);
        recordInteractTimed(interactId, MetaMethod.PAUSE, 0, timeStamp);
    }

    public static void pauseInteractNow(String interactId) {
        long timeStamp = SystemClock.uptimeMillis();
        setSamplingState(timeStamp, false);
        updateInteract(interactId, MetaMethod.PAUSE, timeStamp);
    }

    /**
     * Opens a MetaMethod.FINISH entry with type 0, which also takes a sample at timeStamp.
     */
    public static void finishInteract(String interactId, long timeStamp) {
        setSamplingState(timeStamp, false);
        recordInteractTimed(interactId, MetaMethod.FINISH, 0, timeStamp);
    }

    /**
     * The only caller shown that enables periodic sampling: ticks start, and the open
     * MetaMethod.FINISH entry for this id is ended at timeStamp.
     */
    public static void resumeInteract(String interactId, long timeStamp) {
        setSamplingState(timeStamp, true);
        updateInteract(interactId, MetaMethod.FINISH, timeStamp);
    }

    @Override
    public boolean start() {
        return startCollector();
    }

    @Override
    public boolean stop() {
        return stopCollector();
    }

    /**
     * The lock makes starting the worker happen once per enabled cycle even with concurrent calls;
     * the foreground listener is added on every call.
     */
    public boolean startCollector() {
        logger.info("Interact started... isCollectorStarted == " + this.enabled);
        synchronized(this) {
            if (!enabled) {
                InteractWorker.getInstance().startWorker();
                enabled = true;
            }
        }
        ForegroundMonitor.addListener(this);
        return true;
    }

    /**
     * The sampler is told to stop while the worker thread is still alive, because stopSampler
     * returns early once it has quit. The dispatcher's thread is then quit and its reference
     * cleared, and the resolver is shut down and reset.
     */
    public boolean stopCollector() {
        logger.info("Interact stopped...");
        stopSampling();
        ForegroundMonitor.removeListener(this);
        InteractWorker.getInstance().stopWorker();
        NetAddressDispatcher.getInstance().stop();
        NetAddressResolver.getInstance().shutdown();
        NetAddressResolver.getInstance().reset();
        enabled = false;
        return true;
    }

    public boolean stopSampling() {
        InteractWorker.getInstance().stopSampler();
        return true;
    }

    /** Longest method kept in an upload, in µs: the sampling window. */
    public long getMaxMethodDuration() {
        // With the default 60000 ms timeout this is 60,000,000 µs.
        return getSampleTimeout() * 1000L;
    }

    public long getSampleTimeout() {
        return InteractWorker.getInstance().getSampleTimeout();
    }

    /**
     * Each call drains the worker's finished methods and the sampler's queue, so a second call
     * right after returns empty method, thread and memory/cpu lists until new markers finish.
     */
    public InteractResultBean collectResult(ActivityResultBean activityData, boolean isSampled) {

        InteractResultBean interactResult = new InteractResultBean();

        List<MethodInfoBean> methodInfoList = new ArrayList<MethodInfoBean>();
        List<ThreadInfoBean> threadInfoList = new ArrayList<ThreadInfoBean>();

        try {

            fillMethodInfo(methodInfoList, threadInfoList);

            // The device state is refreshed before the access mode and state info are read from it
            // below.
            settings.getDeviceStateMonitor().update();

            if (AgentConfig.getInstance().isDebugLogEnabled()) {
                logger.info("methodInfoList" + methodInfoList.size());
                logger.info("threadInfoList" + threadInfoList.size());
            }

            // Shallow copies go into the result because the working lists are cleared after the
            // try block.
            List<MethodInfoBean> metaMethodInfo = (ArrayList<MethodInfoBean>) ((ArrayList) methodInfoList)
                    .clone();
            List<ThreadInfoBean> threadMethodInfo = (ArrayList<ThreadInfoBean>) ((ArrayList) threadInfoList)
                    .clone();

            interactResult.mMethodInfo = metaMethodInfo;
            interactResult.mThreadInfo = threadMethodInfo;

            interactResult.mMemoryCpuInfo = collectMemoryCpu();
            interactResult.mAccessMode = settings.getDeviceStateMonitor().getAccessMode();
            interactResult.mDeviceStateInfo = settings.getDeviceStateMonitor().getDeviceStateInfo();
            interactResult.mCrashTrail = ActivityTrail.buildTrail(AgentConfig.getSessionTime());
            interactResult.mUserTrack = ActivityMonitor.getInstance().getTracks();
            interactResult.mNetworkStandard = NetworkMonitor.getInstance(settings.getContext())
                    .getNetworkSubtypeName();

            //轻度卡顿数据采集
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                interactResult.mLagResult = settings.getLagMonitor().collectLagResult(activityData);
            }

        } catch (Exception e) {
            // On an exception the result is returned with only the fields set before the failure.
            logger.exception("BRSDK-IR", e);
        }

        methodInfoList.clear();
        threadInfoList.clear();

        if (AgentConfig.getInstance().isInteractEnabled() && AgentConfig.getInstance().isDebugLogEnabled()) {
            for (MethodInfoBean methodInfoBean : interactResult.mMethodInfo) {
                logger.info(methodInfoBean.toString());
            }
            for (ThreadInfoBean threadInfoBean : interactResult.mThreadInfo) {
                logger.info(threadInfoBean.toString());
            }
        }

        return interactResult;
    }

    private void fillMethodInfo(List<MethodInfoBean> methodInfoList,
            List<ThreadInfoBean> threadInfoList) {
        List<MetaMethod> metaMethodList = InteractWorker.getInstance().drainFinishedMethods();
        if (metaMethodList == null) {
            return;
        }
        if (metaMethodList.size() <= 0) {
            return;
        }

        for (MetaMethod metaMethod : metaMethodList) {
            // Methods that started before the current session start are skipped.
            if (metaMethod.getStartTime() < AgentConfig.getInstance().getSessionStartTime()) {
                continue;
            }

            MethodInfoBean methodInfoBean = new MethodInfoBean();

            long beginTimeInUs = AgentConfig.toTimeUs(metaMethod.getStartTime());
            long endTimeInUs = AgentConfig.toTimeUs(metaMethod.getEndTime());

            // Zero-length methods get 999 µs, and longer ones are capped at 10 s: begin 1,000,000
            // and end 13,000,000 µs give an end of 11,000,000.
            if (endTimeInUs == beginTimeInUs) {
                endTimeInUs = endTimeInUs + 999;
            } else if (endTimeInUs - beginTimeInUs > 10000000) {
                endTimeInUs = beginTimeInUs + 10000000;
            }

            methodInfoBean.mStartTimeUs = beginTimeInUs;
            methodInfoBean.mEndTimeUs = endTimeInUs;
            methodInfoBean.mName = metaMethod.getDisplayName();
            methodInfoBean.mThreadId = metaMethod.getThreadId();
            if (metaMethod.getUrl().length() > 0) {
                methodInfoBean.mRequestUrl = metaMethod.getUrl();
            }
            methodInfoList.add(methodInfoBean);

            // Only one thread entry is kept per distinct name, id and type, with its start and end
            // times left at 0.
            if (containsThread(threadInfoList, metaMethod)) {
                continue;
            }
            ThreadInfoBean threadInfoBean = new ThreadInfoBean();
            threadInfoBean.mStartTimeUs = 0;
            threadInfoBean.mEndTimeUs = 0;
            threadInfoBean.mName = metaMethod.getThreadName();
            threadInfoBean.mId = metaMethod.getThreadId();
            threadInfoBean.mType = metaMethod.getThreadType();
            threadInfoList.add(threadInfoBean);
        }
    }

    /**
     * Polls the sampler's live ConcurrentLinkedQueue until it is empty, so samples added by the
     * worker during the loop are included and the queue is left empty.
     */
    private List<MemoryCpuInfoBean> collectMemoryCpu() {
        List<MemoryCpuInfoBean> memoryCpuInfos = new ArrayList<MemoryCpuInfoBean>();

        Queue<Sampler.Sample> samples = InteractWorker.getInstance().getSamples();
        while (!samples.isEmpty()) {
            Sampler.Sample sample = samples.poll();
            MemoryCpuInfoBean info = new MemoryCpuInfoBean();
            info.mAppCpu = sample.appCpu;
            info.mAppMemory = sample.appMemory;
            info.mStartTimeUs = sample.timeUs;
            memoryCpuInfos.add(info);
        }
        return memoryCpuInfos;
    }

    /**
     * A linear scan; an entry with a null name never matches.
     */
    private boolean containsThread(List<ThreadInfoBean> threadInfoList, MetaMethod metaMethod) {
        if (threadInfoList == null || metaMethod == null) {
            return false;
        }

        for (ThreadInfoBean threadInfoBean : threadInfoList) {
            if (threadInfoBean.mName != null && threadInfoBean.mName.equals(metaMethod.getThreadName()) &&
                    threadInfoBean.mId == metaMethod.getThreadId() &&
                    threadInfoBean.mType == metaMethod.getThreadType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the sampler to COLLECTING and posts a tick, so records are accepted again.
     */
    @Override
    public void applicationForegrounded() {
        logger.info("InteractCollector applicationForegrounded");
        InteractWorker.getInstance().startSampler();
    }

    /**
     * Pauses the sampler at once, so records fail the isSampling check, and removes queued ticks
     * on the worker thread.
     */
    @Override
    public void applicationBackgrounded() {
        logger.info("InteractCollector applicationBackgrounded");
        InteractWorker.getInstance().stopSampler();
    }
}
