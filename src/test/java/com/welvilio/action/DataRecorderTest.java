/*
 * Tests DataRecorder's static recording calls as seen through the drain methods the upload uses.
 * recorder() builds an agent through AgentCycleTest.agentAt on port 0 and turns on activity
 * actions and sessions. It then calls getActivityActions(false) and getSessionBeans once and
 * discards the results, so anything queued by earlier tests is gone before each test counts.
 */
package com.welvilio.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvilio.agent.android.comm.data.ActionActivityResultBean;
import com.welvilio.agent.android.comm.data.SessionBean;
import com.welvilio.base.AgentCycleTest;
import com.welvilio.base.AgentConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** Custom activities and events as the upload drains them. */
@RunWith(RobolectricTestRunner.class)
public class DataRecorderTest {

    private static DataRecorder recorder() {
        DataRecorder recorder = AgentCycleTest.agentAt(RuntimeEnvironment.getApplication(), 0).getCustomDataManager();
        AgentConfig.getInstance().setActionActivityEnabled(true);
        AgentConfig.getInstance().setSessionEnabled(true);
        recorder.getActivityActions(false);
        recorder.getSessionBeans();
        return recorder;
    }

    @Test
    public void quitAfterAnEarlierReportReportsTheOpenActivity() {
        DataRecorder recorder = recorder();
        DataRecorder.startActivity("a", "PageA");
        DataRecorder.endActivity("a", "PageA");
        // The ended PageA comes back on this non-quit drain; PageB, started afterwards, is still
        // open.
        assertEquals(1, recorder.getActivityActions(false).size());
        DataRecorder.startActivity("b", "PageB");
        // Passing true asks for the quit report: the still-open PageB comes back flagged mIsQuit,
        // even though an earlier drain already took PageA.
        List<ActionActivityResultBean> quit = recorder.getActivityActions(true);
        assertEquals(1, quit.size());
        assertEquals("PageB", quit.get(0).mActionActivity.mActivityName);
        assertTrue(quit.get(0).mIsQuit);
    }

    @Test
    public void eventWithANullParameterIsDrained() {
        DataRecorder recorder = recorder();
        // singletonMap accepts a null value; the test checks that such an event is still drained
        // and that its key appears in the stored key-value text.
        DataRecorder.addEventWithParams("e1", "ev", Collections.<String, Object>singletonMap("k", null));
        List<SessionBean> events = recorder.getSessionBeans();
        assertEquals(1, events.size());
        assertTrue(events.get(0).mKeyValue, events.get(0).mKeyValue.contains("\"k\""));
    }
}
