package com.welvilio.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.welvilio.agent.android.comm.data.FpsInfoBean;
import com.welvilio.base.AgentConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/** A second with too few frames becomes one lag window, timed on the page times' timeline, handed out once. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, manifest = Config.NONE)
public class LagMonitorTest {

    @Test
    public void aSlowSecondIsReportedOnceOnThePageTimeline() {
        AgentConfig.getInstance().markStarted();
        AgentConfig.getInstance().setLagThreshold(30);
        LagMonitor monitor = new LagMonitor();
        monitor.collectLagResult(null);
        FpsCollector frames = FpsCollector.getInstance();
        long begin = SystemClock.uptimeMillis();
        // frames every 500 ms (about 30 of 60 dropped per half second)
        try {
            for (int i = 0; i <= 2; i++) {
                frames.doFrame((begin + i * 550L) * 1000000L);
                ShadowSystemClock.advanceBy(Duration.ofMillis(550));
            }
        } finally {
            frames.stopListening();
        }
        List<FpsInfoBean> lag = monitor.collectLagResult(null);
        assertEquals(1, lag.size());
        assertTrue(lag.get(0).mFpsValue <= 30);
        assertEquals(AgentConfig.toTimeUs(begin + 1000), lag.get(0).mOccurTimeUs);
        assertTrue(monitor.collectLagResult(null).isEmpty());
        // listening again seconds after the stop, at full pace: the pause is no lag window
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        long again = SystemClock.uptimeMillis();
        try {
            frames.doFrame(again * 1000000L);
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            frames.doFrame((again + 16) * 1000000L);
        } finally {
            frames.stopListening();
        }
        assertTrue(monitor.collectLagResult(null).isEmpty());
    }
}
