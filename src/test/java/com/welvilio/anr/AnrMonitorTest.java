/*
 * Checks that AnrMonitor, given a 200 ms threshold, reports a stalled main thread through its
 * listener. Under Robolectric the test itself runs on the main thread and blocks in latch.await,
 * so the watchdog sees the main thread stall. ErrorStateShadow makes ActivityManager list this
 * process as NOT_RESPONDING with a long message. The CrashCollector subclass returns an empty bean
 * from recordAnr and captures the report passed to reportCrash, releasing the latch. The test then
 * checks that the traces name the main thread and this test class.
 */
package com.welvilio.anr;

import static org.junit.Assert.*;

import android.app.ActivityManager;
import android.content.Context;

import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.agent.android.util.ContextHolder;
import com.welvilio.crash.CrashCollector;
import com.welvilio.crash.CrashRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, manifest = Config.NONE, shadows = AnrMonitorTest.ErrorStateShadow.class)
public class AnrMonitorTest {
    /** Lets the test list the app as not responding, as the system would. */
    @org.robolectric.annotation.Implements(ActivityManager.class)
    public static class ErrorStateShadow extends org.robolectric.shadows.ShadowActivityManager {
        /**
         * Public and static so the test can set it before the monitor starts; it is read on
         * whichever thread calls getProcessesInErrorState.
         */
        public static java.util.List<ActivityManager.ProcessErrorStateInfo> states;

        @org.robolectric.annotation.Implementation
        protected java.util.List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            return states;
        }
    }

    @Test
    public void stalledMainThreadGivesReportWithMainStack() throws Exception {
        // ContextHolder and the ANR switch in AgentConfig are both set before the monitor is
        // configured.
        ContextHolder.setContext(RuntimeEnvironment.getApplication());
        com.welvilio.base.AgentConfig.getInstance().setAnrEnabled(true);
        final AtomicReference<AnrReport> got = new AtomicReference<>();
        final CountDownLatch latch = new CountDownLatch(1);
        CrashCollector collector = new CrashCollector(null) {
            @Override public CrashLogBean recordAnr(AnrReport r) { return new CrashLogBean(); }
            @Override public void reportCrash(CrashRecord r) { got.set((AnrReport) r); latch.countDown(); }
        };
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.ProcessErrorStateInfo info = new ActivityManager.ProcessErrorStateInfo();
        info.condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
        // The pid is this process's own, so the listed error state refers to the app under test.
        info.pid = android.os.Process.myPid();
        info.shortMsg = "ANR";
        info.longMsg = "ANR in app: input dispatching timed out";
        ErrorStateShadow.states = Collections.singletonList(info);
        AnrMonitor monitor = AnrMonitor.getInstance();
        monitor.stop(); // a fresh watchdog (the app's agent may have started one)
        monitor.setListener(collector);
        // 200 ms is far below the 10 s wait, so the blocked test thread exceeds it well before the
        // latch times out.
        monitor.setThreshold(200);
        monitor.start();
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        monitor.stop();
        AnrReport report = got.get();
        // The message argument prints the full trace when the main-thread check fails.
        assertTrue(report.anrTraceInfo, report.anrTraceInfo.contains("\"main\""));
        assertTrue(report.anrThreadInfo.contains("AnrMonitorTest"));
        assertEquals("ANR in app: input dispatching timed out", report.longMessage);
        assertFalse(report.isInvalid());
    }
}
