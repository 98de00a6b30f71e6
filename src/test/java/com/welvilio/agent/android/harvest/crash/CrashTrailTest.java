package com.welvilio.agent.android.harvest.crash;

import static org.junit.Assert.*;

import android.view.View;

import com.welvilio.action.ActionChainRecorder;
import com.welvilio.activity.ActivityMonitor;
import com.welvilio.agent.android.comm.data.UserTrack;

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
}
