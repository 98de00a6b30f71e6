/*
 * Runs the agent against StandIn's local HTTP server, with CollectServer recording the uploads it
 * receives. agentAt, also used by other tests, grants network permissions and points the
 * process-wide AgentConfig at the server's config url with key test-key. It then marks the config
 * started and builds an AgentImpl. The first test checks that a module switched off on the server
 * stays off after requestConfig and that an upload arrives decoded. The second checks that a
 * request queued while the server is down is sent once it is back. tearDown stops the server,
 * clears the modules-off list and puts the data save threshold back to 1024 for later tests.
 */
package com.welvilio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.gson.JsonObject;
import com.welvilio.action.DataRecorder;
import com.welvilio.agent.android.util.ContextHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.util.Random;

import standin.CollectServer;
import standin.StandIn;

/** Config cycle (a module switched off stays off) and one upload decoded by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AgentCycleTest {

    @After
    public void tearDown() {
        StandIn.stop();
        CollectServer.setModulesOff();
        AgentConfig.getInstance().setDataSaveThreshold(1024);
    }

    /** An agent of app (key test-key, its network permissions granted) whose config is the stand-in's on port. */
    public static AgentImpl agentAt(Application app, int port) {
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE");
        ContextHolder.setContext(app);
        AgentConfig config = AgentConfig.getInstance();
        config.setAppKey("test-key");
        config.setConfigUrl("http://" + StandIn.HOST + ":" + port + "/config");
        config.markStarted();
        return new AgentImpl(app);
    }

    @Test
    public void configIsAppliedAndUploadArrivesDecoded() throws Exception {
        // StandIn.start(0) takes a free port; the real port is read from the returned address and
        // put into the config url.
        int port = StandIn.start(0).getAddress().getPort();
        CollectServer.clear();
        // Lag is listed as switched off, so after requestConfig the lag monitor is expected off
        // while interaction stays on.
        CollectServer.setModulesOff("Lag");
        Application app = RuntimeEnvironment.getApplication();
        AgentImpl agent = agentAt(app, port);
        AgentConfig config = AgentConfig.getInstance();
        // The device monitor is started before uploading; the header's di block is then checked
        // for a model field m.
        agent.getDeviceManager().startMonitor();

        assertTrue(agent.getAgentContext().requestConfig());
        assertTrue(config.isInteractEnabled());
        assertFalse(config.isLagMonitorOn());
        // The upload url comes from the config answer: same host and port, with path /upload.
        assertEquals("http://" + StandIn.HOST + ":" + port + "/upload", config.getUploadUrl());

        agent.getUploadExecutor().addNewUploadData(false, false);
        // uploadByType(2) is expected to return 19 when the server takes the upload; the last
        // recorded upload is then read back as JSON.
        assertEquals(19, agent.getUploadExecutor().uploadByType(2));
        JsonObject upload = CollectServer.uploads().get(CollectServer.uploads().size() - 1);
        JsonObject header = upload.getAsJsonObject("mSdkProtoHeader");
        assertEquals("test-key", header.get("ai").getAsString());
        assertNotNull(header.getAsJsonObject("di").get("m"));
        assertNotNull(upload.getAsJsonObject("mUploadDataRequest").getAsJsonArray("mUploadDatas"));
    }

    /** Requests of about 7 KB each: the queue's size limit (24 KB) counts only what is still queued. */
    @Test
    public void requestQueuedWhileTheServerIsDownArrivesAfterEarlierUploads() throws Exception {
        int port = StandIn.start(0).getAddress().getPort();
        AgentImpl agent = agentAt(RuntimeEnvironment.getApplication(), port);
        agent.getDeviceManager().startMonitor();
        assertTrue(agent.getAgentContext().requestConfig());
        AgentConfig.getInstance().setActionActivityEnabled(true);
        // With a save threshold of 24, taken here as 24 KB, the queue can hold about three of the
        // roughly 7 KB requests.
        AgentConfig.getInstance().setDataSaveThreshold(24);
        Random random = new Random(1);
        // Rounds 0 to 3 upload with the server up. Round 4 stops it, so its upload returns -1 and
        // the request stays queued. Round 5 restarts the server on the same port and clears the
        // record, so the two uploads counted are expected to be the queued request and round 5's
        // own.
        for (int i = 0; i < 6; i++) {
            if (i == 4) StandIn.stop();
            if (i == 5) {
                StandIn.start(port);
                CollectServer.clear();
            }
            // 32000 random bits printed in hex give up to 8000 characters, and seed 1 makes them
            // the same on every run.
            DataRecorder.addLog("log", new BigInteger(32000, random).toString(16));
            assertEquals(i == 4 ? -1 : 19, agent.getUploadExecutor().uploadByType(2));
        }
        assertEquals(2, CollectServer.uploads().size());
    }
}
