/*
 * Owns a handler thread that turns interaction markers into timed MetaMethod entries and drives
 * the cpu/memory sampler. Callers on any thread post messages: 0 opens a method, 1 ends one by the
 * key interactId + "_" + methodName, 2 is a sample tick and 3 drops queued ticks; pendingMethods
 * and lastMethod are changed only on the worker thread. Ended methods move to finishedMethods,
 * guarded by its own lock because drainFinishedMethods runs on the collecting thread. startWorker
 * must run before any post: each post method returns early while the handler is null or the thread
 * is dead, and after stopWorker canSendMessage refuses every send.
 */
package com.welvilio.interact;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.welvilio.agent.android.util.AgentHandlerThread;
import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Queue;

/**
 * 维持一个消息队列，用于处理{@code InteractCollector}采集方法埋点。单例。
 */
class InteractWorker {

    /**
     * Also serves as the lock for creating the handler and for posting, so a post cannot
     * interleave with quit in stopWorker.
     */
    private final HandlerThread workerThread;
    private Logger logger = null;
    private Handler handler = null;
    /**
     * Open entries in insertion order, keyed by interactId + "_" + methodName; read and written
     * only from WorkerHandler.
     */
    private LinkedHashMap<String, MetaMethod> pendingMethods = new LinkedHashMap<String, MetaMethod>();
    /**
     * Filled on the worker thread and drained from the collecting thread, so every access
     * synchronizes on the list itself.
     */
    private List<MetaMethod> finishedMethods = null;
    private Sampler sampler = null;
    /**
     * Set by stopWorker; nothing in this class sets it back, so canSendMessage refuses every later
     * send.
     */
    private boolean stopped;
    /**
     * The most recent entry handled, used to tell when two type-0 markers share a start time.
     */
    private MetaMethod lastMethod = null;

    /**
     * The thread is created here but only started by startWorker.
     */
    private InteractWorker() {
        logger = LoggerFactory.getLogger();
        workerThread = new AgentHandlerThread("InteractWorker");
        finishedMethods = new ArrayList<MetaMethod>();
        sampler = new Sampler();
    }

    /**
     * The holder class builds the instance on first getInstance call, and class initialization
     * makes that happen once across threads.
     */
    private static class SingletonHolder {
        private static final InteractWorker instance = new InteractWorker();
    }

    static InteractWorker getInstance() {
        return SingletonHolder.instance;
    }

    public void setSamplerEnabled(boolean isEnabled) {
        sampler.setEnabled(isEnabled);
    }

    public void setSampleTimestamp(long timestamp) {
        sampler.setPtStamp(timestamp);
    }

    public boolean isSampling() {
        return sampler.isSampleActive();
    }

    /**
     * HandlerThread.getLooper waits until the started thread has prepared its looper and returns
     * null if the thread is not alive, in which case handler stays as it was. Each call makes a
     * new handler on the same looper.
     */
    public void startWorker() {
        synchronized (workerThread) {
            startWorkerThread();
            if(workerThread.getLooper() != null) {
                handler = new WorkerHandler(workerThread.getLooper());
            }
        }
    }

    private void startWorkerThread() {
        try {
            // Starting a thread twice throws, so a live thread is left alone; a thread that has
            // already quit cannot start again and the throw is logged below.
            if (!workerThread.isAlive()) {
                workerThread.start();
                logger.info("Interact started successed!");
            }
        } catch (Throwable e) {
            logger.exception("InteractHandler startHandlerThread", e);
        }
    }

    /**
     * 关闭{@code InteractWorker}线程。
     */
    public void stopWorker() {
        // The flag is set before quitting so canSendMessage on other threads stops posting even
        // before the thread dies.
        stopped = true;
        if(workerThread != null) {
            synchronized (workerThread) {
                // Looper quit discards the messages still queued, so unhandled markers and ticks
                // are lost.
                workerThread.quit();
            }
        }

        // Clearing the finished list keeps a later drain from uploading methods from before the
        // stop.
        if(finishedMethods != null) {
            synchronized (finishedMethods) {
                if(finishedMethods.size() > 0) {
                    finishedMethods.clear();
                }
            }
        }

    }

    /**
     * 添加{@code metaMethod}方法到消息中，待消息处理线程处理。
     * @param mmTimeMs 方法埋点的时间戳，为0时取当前时间
     * @param metaMethod 待处理的目标方法
     */
    public void addMetaMethod(MetaMethod metaMethod, long mmTimeMs) {
        // A quick check without the lock; the thread is checked again under the lock because
        // stopWorker may quit it in between.
        if (handler == null || workerThread == null || !workerThread.isAlive()) {
            logger.error("add method exception,handler:" + handler + ",mHandlerThread is dead:"
                    + (workerThread == null ? null : !workerThread.isAlive()));
            //如果没有初始化成功，直接退出
            return;
        }
        synchronized (workerThread) {
            try {
                if(!workerThread.isAlive()) {
                    logger.error("Interect handler thread  is dead when add method");
                    return;
                }
                if (metaMethod == null) {
                    return;
                }
                Message message = handler.obtainMessage(0);
                Bundle data = new Bundle();
                // 0 means the marker's time is taken here, on the caller's thread, not later when
                // the worker handles the message.
                data.putLong("mmTimeMs", mmTimeMs == 0 ? SystemClock.uptimeMillis() : mmTimeMs);
                data.putParcelable("metaMethod", metaMethod);
                message.setData(data);
                if(canSendMessage()) {
                    handler.sendMessage(message);
                }else {
                    logger.warn("The addMeta message was not sent!  "+ workerThread.getLooper() + "  handler:" + handler.getLooper() + "  flag:" + stopped);
                }
            } catch (Exception e) {
                logger.warn("The addMetaMethod  has an exception!  "+ e);
            }
        }
    }

    private boolean canSendMessage () {
        if(workerThread !=null && workerThread.isAlive() && workerThread.getLooper() != null && handler !=null && handler.getLooper() != null && !stopped) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops the method sampling.
     */
    public void stopSampler() {
        if (handler == null || workerThread == null || !workerThread.isAlive()) {
            return;
        }
        synchronized (workerThread) {
            // The state changes at once on the caller's thread so the isSampling check rejects
            // records immediately; message 3 then removes queued ticks on the worker thread.
            sampler.markPaused();
            try{
                if(canSendMessage()) {
                    handler.sendEmptyMessage(3);
                }else {
                    logger.warn("The stopSampler message was not sent!  "+ workerThread.getLooper() + "  handler:" + handler.getLooper() + "  flag:" + stopped);
                }
            }catch (Exception e) {
                logger.warn("The stopSampler  has an exception!  "+ e);
            }
        }
    }

    /**
     * Starts the method sampling.
     */
    public void startSampler() {
        if (handler == null || workerThread == null || !workerThread.isAlive()) {
            return;
        }
        synchronized (workerThread) {
            // Sets the state to COLLECTING and posts message 2, which starts the tick loop in
            // handleSample.
            sampler.markWaiting();
            try{
                if(canSendMessage()) {
                    handler.sendEmptyMessage(2);
                }else {
                    logger.warn("The startSampler message was not sent!  "+ workerThread.getLooper() + "  handler:" + handler.getLooper() + "  flag:" + stopped);
                }
            }catch (Exception e) {
                logger.warn("The startSampler  has an exception!  "+ e);
            }
        }
    }

    /**
     * Updates the sampler state and schedules the next sample.
     */
    protected void handleSample() {

        // Runs on each tick: when updateSampleState returns true, the next tick is posted 100 ms
        // later, so one second of collecting yields about ten periodic samples.
        if (handler == null || workerThread == null || !workerThread.isAlive()) {
            return;
        }
        synchronized (workerThread) {
            // any remaining repeated sampling messages are 'resolved' before
            // trying to send a new one. The repeated sampling message may still
            // be in the queue and a new cpu/memory sample would be collected
            // even if the sampler is disabled. A new message is only sent
            // if {@link Sampler#updateSampleState()} requested it.
            handler.removeMessages(2);

            if (sampler.updateSampleState()) {
                try{
                    if(canSendMessage()) {
                        handler.sendEmptyMessageDelayed(2, 100); // normal sample rate
                    }else {
                        logger.warn("The handleSample message was not sent!  "+ workerThread.getLooper() + "  handler:" + handler.getLooper() + "  flag:" + stopped);
                    }
                }catch (Exception e) {
                    logger.warn("The handleSample  has an exception!  "+ e);
                }
            }
        }
    }

    /**
     * 添加一个埋点到正在处理方法的集合中，用于检查目标方法的采样。
     * @param mmTimeMs 方法埋点进入的时间戳
     * @param metaMethod 目标方法
     */
    protected void putMetaMethod(long mmTimeMs, MetaMethod metaMethod) {

        if (metaMethod == null) {
            return;
        }

        try {

            // addMetaMethod normally supplies a positive time; a missing or non-positive one is
            // replaced by the time the worker handles the message.
            if (mmTimeMs <= 0) {
                mmTimeMs = SystemClock.uptimeMillis();
            }
            // Same key format as updateMetaMethod (interact id + "_" + method name), so an
            // update ends the matching pending entry. If the key is already pending, the first
            // entry stays and no sample is taken. The new object only gets a start time and
            // becomes lastMethod.
            String key = metaMethod.getInteractId() + "_" + metaMethod.getMethodName();
            if (!pendingMethods.containsKey(key)) {
                pendingMethods.put(key, metaMethod);

                // 进行sample采样的标注
                if (metaMethod.getType() == 0) {
                    // Two type-0 markers both at 5000 ms: the second is sampled and stamped at
                    // 5001 so their samples have distinct times.
                    if (lastMethod != null && mmTimeMs == lastMethod.getStartTime()) {
                        mmTimeMs += 1;
                    }
                    sampler.addSampleAt(mmTimeMs);
                } else {
                    MetaMethod.setLastTimestamp(mmTimeMs);
                }
            }

            // 设置当前的MetaMethod对象的Start值
            metaMethod.setStartTime(mmTimeMs);

            lastMethod = metaMethod;

        } catch (Throwable e) {
        }
    }

    /**
     * 从等待执行结束的方法的集合中移除完成的方法。
     * @param mmTimeMs 方法执行结束的时间戳
     * @param mmKey 埋点的键，由交互标识和方法名组成
     */
    protected void endMetaMethod(long mmTimeMs, String mmKey) {
        // A null or unknown key does nothing, so a repeated update after the entry was removed is
        // ignored.
        if(mmKey == null) {
            return;
        }
        try {
            MetaMethod metaMethod = pendingMethods.get(mmKey);
            if (metaMethod != null) {
                if (mmTimeMs <= 0) {
                    mmTimeMs = SystemClock.uptimeMillis();
                }
                metaMethod.setEndTime(mmTimeMs);
                // Needed because drainFinishedMethods reads and clears this list from another
                // thread.
                synchronized (finishedMethods) {
                    finishedMethods.add(metaMethod);
                }
                pendingMethods.remove(mmKey);

                // Ending a non-zero-type marker, such as a request, refreshes the last timestamp;
                // updateSampleState stops sampling once 500 ms pass after that time with no newer
                // marker.
                if (metaMethod.getType() != 0) {
                    MetaMethod.setLastTimestamp(mmTimeMs);
                }
            }
        } catch (Throwable e) {
            logger.warn("updateMetaMethod:" + e.toString());
        }

    }

    /**
     * Returns the finished MetaMethods received so far and clears the internal
     * queue.
     * 
     * @return MetaMethod instances, or null if there are none
     */
    public List<MetaMethod> drainFinishedMethods() {

        // Hands back a new list and empties the shared one, or null when nothing has finished;
        // fillMethodInfo checks for null.
        synchronized (finishedMethods) {
            if (!finishedMethods.isEmpty()) {
                List<MetaMethod> methods = new ArrayList<MetaMethod>(finishedMethods.size());
                try {
                    for (MetaMethod metaMethod : finishedMethods) {
                        methods.add(metaMethod);
                    }
                    finishedMethods.clear();
                } catch (Throwable e) {
                    finishedMethods.clear();
                }
                return methods;
            }
        }
        return null;
    }

    /** @return {@link Sampler#getTimeoutMs()} */
    public long getSampleTimeout() {
        return sampler.getTimeoutMs();
    }

    /** @return the collected cpu and memory samples */
    public Queue<Sampler.Sample> getSamples() {
        // This is the sampler's live queue, not a copy; collectMemoryCpu empties it by polling.
        return sampler.getSamples();
    }

    /**
     * Resets the sampler to allow new samples to be added to the actions.
     */
    public void resetSampler() {
        // Sets the state to COLLECTING directly without posting a tick, so no periodic samples
        // start from here.
        sampler.markCollecting();
    }

    /**
     * Runs on the worker looper, so the entry map and the sampler's tick logic are driven from a
     * single thread.
     */
    private class WorkerHandler extends Handler {
        WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    handleAddMethod(msg);
                    break;
                case 1:
                    handleUpdateMethod(msg);
                    break;
                case 2:
                    handleSampleTick(msg);
                    break;
                case 3:
                    clearSampleMessages();
                    break;
                default:
                    break;
            }
        }

        private void handleAddMethod(Message msg) {
            Bundle bundle = msg.getData();
            if(bundle != null) {
                // getLong gives 0 when the key is missing, which putMetaMethod replaces with the
                // current uptime.
                long mmTimeMs = bundle.getLong("mmTimeMs");
                MetaMethod metaMethod = bundle.getParcelable("metaMethod");
                putMetaMethod(mmTimeMs, metaMethod);
            }
        }

        private void handleUpdateMethod(Message msg) {
            Bundle bundle = msg.getData();
            if(bundle != null) {
                long mmTimeMs = bundle.getLong("mmTimeMs");
                // A missing key gives null, which endMetaMethod ignores.
                String mmKey = bundle.getString("mmKey");
                endMetaMethod(mmTimeMs, mmKey);
            }
        }

        private void handleSampleTick(Message msg) {
            handleSample();
        }

        private void clearSampleMessages() {
            // Removes ticks that were queued before the pause so no further samples are taken.
            removeMessages(2);
        }
    }

    /**
     * The key must be built the same way as in putMetaMethod so the end reaches the entry that was
     * opened.
     */
    void updateMetaMethod(String interactId, String methodName, long mmTimeMs) {
        if(handler == null || workerThread == null || !workerThread.isAlive()) {
            logger.error("update method exception,handler:"+handler + ",mHandlerThread is dead:"+(workerThread == null ? null : !workerThread.isAlive()));
            //如果没有初始化成功，直接退出
            return;
        }
        synchronized (workerThread) {
            try {
                if(!workerThread.isAlive()) {
                    logger.error("Interect handler thread  is dead when update method");
                    return;
                }

                Message message = handler.obtainMessage(1);
                Bundle data = new Bundle();
                data.putString("mmKey", interactId + "_" + methodName);
                // Here any non-positive time is replaced at post time, while addMetaMethod
                // replaces only 0 and leaves negative times for putMetaMethod to replace at
                // handling time.
                data.putLong("mmTimeMs", mmTimeMs <= 0 ? SystemClock.uptimeMillis() : mmTimeMs);
                message.setData(data);
                if(canSendMessage()) {
                    handler.sendMessage(message);
                }else {
                    logger.warn("The updateMetaMethod message was not sent!  "+ workerThread.getLooper() + "  handler:" + handler.getLooper() + "  flag:" + stopped);
                }
            } catch(Exception e) {
                logger.warn("The updateMetaMethod  has an exception!  "+ e);
            }
        }
    }

}
