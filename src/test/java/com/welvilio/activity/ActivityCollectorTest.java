/*
 * Runs a plain Activity through its lifecycle under Robolectric and checks that ActivityCollector
 * turns it into exactly one ActivityResultBean. The collector's work runs on a looper whose thread
 * is named ActivityHandler, so the test must idle that looper before collect can see the page. A
 * second collect then returns null, because the first one already took the result.
 */
package com.welvilio.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.welvilio.agent.android.comm.data.ActivityResultBean;
import com.welvilio.base.AgentConfig;
import com.welvilio.base.AgentImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, manifest = Config.NONE)
public class ActivityCollectorTest {

    private static void drainActivityHandler() throws Exception {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("ActivityHandler".equals(looper.getThread().getName())) {
                // Idling five times with short sleeps in between lets work that an idle itself
                // posts, or that arrives from other threads, still run before the test reads
                // results.
                for (int i = 0; i < 5; i++) { shadowOf(looper).idle(); Thread.sleep(30); }
            }
        }
    }

    @Test
    public void aVisitedPageGivesItsStartAndEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // markStarted comes before the AgentImpl is built, in the same order as
        // AgentCycleTest.agentAt.
        AgentConfig.getInstance().markStarted();
        AgentImpl agent = new AgentImpl(app);
        ActivityCollector collector = agent.getActivityCollector();
        collector.register(app);
        // a page outside the SDK's own packages (those are not followed)
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        // Advancing the main looper clock 300 ms runs posted main-thread work and puts time
        // between the page's resume and its pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        page.pause().stop();
        drainActivityHandler();
        ActivityResultBean bean = collector.collect(false);
        assertNotNull(bean);
        assertEquals(Activity.class.getName(), bean.mActivityName);
        assertTrue(bean.mEndTimeUs >= bean.mStartTimeUs);
        assertNull(collector.collect(false));
    }
}
