package com.welvilio.interact;

import android.os.SystemClock;

import com.welvilio.base.AgentConfig;
import com.welvilio.device.DeviceManager;
import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A sampler collects cpu and memory samples while interacts are recorded.
 *
 */
class Sampler {
    /** Not active at the moment */
    private static final char STATE_PAUSED = 1;
    /** Currently gathering samples **/
    private static final char STATE_COLLECTING = 2;
    /** Stopped because a timestamp is too old **/
    private static final char STATE_STOPPED = 3;

    private Queue<Sample> samples;
    /**
     * 0 matches no state constant, so isSampleActive() is false until a mark method or
     * updateSampleState sets a state.
     */
    private char state = 0;

    /** After this period of time the sampling will be stopped. */
    private long timeoutMs = 60000L;

    private Logger logger = null;
    boolean enabled = false;
    long ptStamp;

    /** Creates a new sampler. After created the sampling will be disabled. */
    Sampler() {
        logger = LoggerFactory.getLogger();
        // Concurrent queue so the worker thread can add samples while another thread drains them.
        samples = new ConcurrentLinkedQueue<Sample>();
    }

    public void setPtStamp(long ptStamp) {
        this.ptStamp = ptStamp;
    }

    /**
     * Sets whether periodic samples are added in
     * {@link #updateSampleState()}.
     * 
     * @param enabled
     *            true to enable sampling, false otherwise
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** @return <code>timeoutMs</code> */
    public long getTimeoutMs() {
        return timeoutMs;
    }

    /**
     * Sets and returns the possible state of the sampler. If sampling is
     * enabled, the state changes to {@link #STATE_STOPPED} if {@link #ptStamp}
     * or the last method timestamp is too old. Otherwise a sample is added to
     * the queue and {@link #STATE_COLLECTING} is set.
     * 
     * @return true if {@link #state} equals {@link #STATE_COLLECTING}
     */
    public boolean updateSampleState() {
        if (enabled) {
            long mtStamp = MetaMethod.getLastTimestamp();
            long current = SystemClock.uptimeMillis();
            // No change until some method has set a last timestamp greater than 0.
            if (mtStamp > 0) {
                // When ptStamp is newer than the last method, sampling stops 500 ms after ptStamp.
                // Until then the state is kept and no sample is added.
                if (ptStamp > mtStamp) {
                    if (current - ptStamp > 500) {
                        logger.warn("current - PTstamp > 500");
                        setState(STATE_STOPPED);
                    }
                } else {
                    // Example: ptStamp 1000, last method 1200, now 1500. That is 300 ms since the
                    // method and 500 ms since ptStamp, so a sample is added. At now 1701 the
                    // method gap exceeds 500 ms and sampling stops.
                    if (current - mtStamp > 500) {
                        // 最近没有方法埋点
                        logger.warn("current - MTstamp > 500");

                        setState(STATE_STOPPED);
                    } else if (current - ptStamp > timeoutMs) {
                        logger.warn("current - PTstamp > " + timeoutMs);
                        setState(STATE_STOPPED);
                    } else {
                        addCurrentSample();
                        setState(STATE_COLLECTING);
                    }
                }
            }
        }
        // Reports the current state even when disabled, so the caller keeps rescheduling while the
        // state stays collecting.
        return state == STATE_COLLECTING;
    }

    /**
     * Called from the {@link InteractWorker} thread.
     * 
     * @param time
     *            to add the sample to
     */
    public void addSampleAt(long time) {
        samples.add(createSample(time));
    }

    private void addCurrentSample() {
        samples.add(createCurrentSample());
    }

    private Sample createCurrentSample() {
        return createSample(SystemClock.uptimeMillis());
    }

    private Sample createSample(long time) {

        Sample sample = new Sample();
        sample.appCpu = DeviceManager.getCpuUsage();
        sample.appMemory = DeviceManager.getMemoryUsage();
        sample.timeUs = AgentConfig.toTimeUs(time);

        return sample;
    }

    /**
     * Returns true if the sampler is collecting method samples into
     * {@link #samples}.
     * 
     * @return see above
     */
    public boolean isSampleActive() {
        return state == STATE_COLLECTING;
    }

    private void setState(char state) {
        this.state = state;
    }

    /**
     * Updates the sampler state to collect samples. Used in
     * {@link InteractWorker#resetSampler()}.
     */
    public void markCollecting() {
        setState(STATE_COLLECTING);
    }

    /**
     * Updates the sampler state to collect samples. Used in
     * {@link InteractWorker#startSampler()}.
     */
    public void markWaiting() {
        setState(STATE_COLLECTING);
    }

    /**
     * Updates the sampler state to pause collection. Used in
     * {@link InteractWorker#stopSampler()}.
     */
    public void markPaused() {
        setState(STATE_PAUSED);
    }

    public class Sample {
        float appCpu;
        float appMemory;
        /** in uSeconds */
        long timeUs;
    }

    /** @return <code>samples</code> */
    public Queue<Sample> getSamples() {
        return samples;
    }
}
