/*
 * Counts frames dropped in windows of about one second from Choreographer frame callbacks, and
 * queues a sample when a window's frame rate falls to the configured low threshold or below. The
 * one shared instance re-posts itself on each frame, so sampling continues until stopListening
 * removes it. doFrame and stopListening reset and read the same baseline fields while holding the
 * queue's lock.
 */
package com.welvilio.fps;

import android.annotation.TargetApi;
import android.os.Build.VERSION_CODES;
import android.view.Choreographer;
import android.view.Choreographer.FrameCallback;

import com.welvilio.base.AgentConfig;
import com.welvilio.log.LoggerFactory;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

@TargetApi(VERSION_CODES.JELLY_BEAN)
class FpsCollector implements FrameCallback {

	private long frameStartNanos = 0;
	private long currentFrameNanos = 0;
	private long windowStartMs = 0;
	private long windowEndMs = 0;
	private int droppedFrames = 0; 
	/**
	 * Holds the low-frame-rate samples and also serves as the lock for all frame-tracking state.
	 */
	Queue<FpsBean> fpsQueue = null; 
	

	private FpsCollector(){
		fpsQueue = new ConcurrentLinkedQueue<FpsBean>();
		
	}
	
	static FpsCollector getInstance() {
		return SingletonHolder.instance;
	}
	
	private static class SingletonHolder {
	    private static final FpsCollector instance = new FpsCollector();
	}
	
	class FpsBean {
		public FpsBean(long time, int value) {
			mOccurTimeUs = time;
			mFpsValue = value;
		}

		@Override
		public String toString() {
			return "FpsBean [mOccurTimeUs=" + mOccurTimeUs + ", mFpsValue=" + mFpsValue + "]";
		}
		
		public long mOccurTimeUs;
		public int mFpsValue;
	};


	@Override
	public void doFrame(long frameTimeNanos) {
		synchronized (fpsQueue) {
			// The first frame after a start only sets the baselines and counts nothing.
			if (frameStartNanos == 0) {
				frameStartNanos = frameTimeNanos;
				windowStartMs = AgentConfig.getTimeMillis();
			} else {
				windowEndMs = AgentConfig.getTimeMillis();
				currentFrameNanos = frameTimeNanos;
				long intervalTimestamp = windowEndMs - windowStartMs;
				long intervalFrame = TimeUnit.MILLISECONDS.convert(currentFrameNanos - frameStartNanos, TimeUnit.NANOSECONDS);
				if (intervalTimestamp < 1000) {
					float frameTime = intervalFrame;
					// Each gap longer than one 16.6 ms frame adds gap/16.6 dropped frames; a 50 ms
					// gap adds 3.
					if (frameTime > (16.6f)) {
						droppedFrames += (int) (frameTime / (16.6f));
					}
					frameStartNanos = currentFrameNanos;
				} else {
					// The part of the gap past the 1000 ms window is left out here and carried
					// into the next window by moving both baselines back by that overrun.
					long overTimestamp = intervalTimestamp - 1000;
					float frameTimeInWindow = intervalFrame - overTimestamp;
					if (frameTimeInWindow > (16.6f)) {
						droppedFrames += (int) (frameTimeInWindow / (16.6f));
					}
					windowStartMs = windowEndMs - overTimestamp;
					frameStartNanos = (long) (currentFrameNanos - overTimestamp * (Math.pow(10, 6)));
					// With a threshold of 40, a window is reported once 20 or more frames dropped;
					// the cap at 60 keeps the reported fps at zero or above.
					if (droppedFrames >= (60 - AgentConfig.getConfig().getLowFpsThreshold())) {
						if (droppedFrames >= 60) {
							droppedFrames = 60;
						}
						fpsQueue.add(new FpsBean(windowStartMs * 1000, 60 - droppedFrames));
					}
					droppedFrames = 0;
				}
			}
			// A posted callback runs only once, so it must be posted again for every frame.
			Choreographer.getInstance().postFrameCallback(this);
		}
	}
	
	/**
	 * 开始监控
	 * @return 是否开启成功
	 */
	public boolean startListening() {
		Choreographer.getInstance().postFrameCallback(getInstance());
		return true;
	}
	/**
	 * 停止监控
	 * @return 是否关闭成功
	 */
	public boolean stopListening() {
		try {
			synchronized (fpsQueue) {
				Choreographer.getInstance().removeFrameCallback(getInstance());
				// the next start takes a new baseline, so the pause counts as no dropped frames
				frameStartNanos = 0;
				droppedFrames = 0;
			}
			return true;
		} catch (Throwable throwable) {
			LoggerFactory.getLogger().error("stop fps listening error", throwable);
		}
		return false;
	}

}
