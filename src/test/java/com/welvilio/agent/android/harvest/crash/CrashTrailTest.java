/*
 * Checks how CrashTrail.onClickEventEnter feeds two records. One is the ActionChainRecorder chain,
 * joined by SEPARATOR and capped at MAX_ITEMS. The other is the user tracks taken from
 * ActivityMonitor. Both are process-wide singletons, so each test clears the chain first. The
 * first test also expects getChain to return null once takeTracks has run.
 */
package com.welvilio.agent.android.harvest.crash;

import static org.junit.Assert.*;

import android.view.View;

import com.welvilio.action.ActionChainRecorder;
import com.welvilio.activity.ActivityMonitor;
import com.welvilio.agent.android.comm.data.UserTrack;
import com.welvilio.base.AgentConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, manifest = Config.NONE)
public class CrashTrailTest {
    @Test
    public void aClickJoinsTheActionChainAndTheUserTracks() {
        ActionChainRecorder.getInstance().clear();
        View button = new View(RuntimeEnvironment.getApplication());
        // The second argument becomes the chain entry's name followed by @click, here the test
        // class's name.
        CrashTrail.getInstance().onClickEventEnter(button, CrashTrailTest.class);
        assertEquals(CrashTrailTest.class.getName() + "@click", ActionChainRecorder.getInstance().getChain());
        UserTrack[] tracks = ActivityMonitor.getInstance().takeTracks();
        boolean found = false;
        for (UserTrack t : tracks) {
            found |= t.method != null && t.method.contains(CrashTrailTest.class.getName());
        }
        assertTrue(found);
        assertNull(ActionChainRecorder.getInstance().getChain());
    }

    /** Limits: the chain keeps the last 50 actions, the click list 20, the tracks the configured count. */
    @Test
    public void tracksAndChainKeepOnlyTheNewest() {
        ActionChainRecorder.getInstance().clear();
        View button = new View(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 60; i++) {
            CrashTrail.getInstance().onClickEventEnter(button, "Page" + i);
        }
        // SEPARATOR is escaped with a backslash because split takes a regex. Sixty clicks against
        // a cap of MAX_ITEMS leave only the newest entries, ending with Page59.
        String[] chain = ActionChainRecorder.getInstance().getChain().split("\\" + ActionChainRecorder.SEPARATOR);
        assertEquals(ActionChainRecorder.MAX_ITEMS, chain.length);
        assertEquals("Page59@click", chain[chain.length - 1]);
        assertEquals(20, CrashTrail.getInstance().getClicks().size());
        // With the threshold at 1, a single track is taken. The finally resets it to 0 whatever
        // the assertion does, after which getMaxTrackCount is expected to give 30.
        AgentConfig.getInstance().setCrashTrailThreshold(1);
        try {
            assertEquals(1, ActivityMonitor.getInstance().takeTracks().length);
        } finally {
            AgentConfig.getInstance().setCrashTrailThreshold(0);
        }
        assertEquals(30, AgentConfig.getInstance().getMaxTrackCount());
    }
}
