/*
 * Runs the app's agent end to end under Robolectric and checks what the StandIn collection server
 * receives. appAgent starts or reuses the agent as the app does, points its config URL at the
 * server's port and waits until exception and ANR monitoring run. clickIntoACrash throws from a
 * real click and passes the exception to the default uncaught-exception handler, and crashLogOf
 * pulls the crash entry out of a recorded upload. The tests cover a direct crash upload, a crash
 * stored while the server is down and sent by the next setup, and an ANR report from a blocked
 * main thread. Agent and server state are static, so tearDown resets them after every test.
 */
package com.welvilio.crash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.jsbcmasterapp.activity.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvenia.appreport_welvilio.WelvilioBean;
import com.torvenia.appreport_welvilio.WelvilioSetup;
import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.util.PreferenceUtils;
import com.welvilio.anr.AnrMonitor;
import com.welvilio.anr.AnrMonitorTest;
import com.welvilio.base.AgentConfig;
import com.welvilio.base.AgentCore;
import com.welvilio.base.AgentImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.Callable;

import standin.CollectServer;
import standin.StandIn;

/** Crashes and ANRs of the app (started from MyApplication) reach the stand-in collection server. */
@RunWith(RobolectricTestRunner.class)
public class CrashFlowTest {

    @org.junit.Before
    public void pauseFrames() {
        // frames at the looper clock's pace: an FPS monitor an earlier test's agent started cannot loop idle() forever
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        if (Agent.getImpl() != null) Agent.getImpl().shutdown(); // its worker would go on with later tests' servers
        StandIn.stop();
        // Called with no module names after appAgent named "Lag", so each test starts from the
        // same module setting.
        CollectServer.setModulesOff();
        // Clears the error-state list that the ANR test hands to the shadow, so later tests do not
        // see the process listed as not responding.
        AnrMonitorTest.ErrorStateShadow.states = null;
    }

    /** The agent MyApplication started, its config taken from the stand-in on this port. */
    static AgentImpl appAgent(int port) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the application before any agent is started or asked for config in this test.
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE");
        AgentCore impl = Agent.getImpl();
        // An agent is reused only when it is an AgentImpl bound to this test's Application object.
        // Robolectric creates a new Application for each test, so an agent left from an earlier
        // test fails the identity check.
        if (!(impl instanceof AgentImpl) || ((AgentImpl) impl).getContext() != app) {
            // statics outlive a test: the agent is an earlier test's; start this app's as MyApplication does
            if (impl != null) impl.shutdown();
            // Cleared before initConfig; the cast just after reads back the agent that call
            // installed.
            Agent.setImpl(null);
            new WelvilioBean().initConfig(app);
        }
        AgentImpl agent = (AgentImpl) Agent.getImpl();
        CollectServer.setModulesOff("Lag"); // Robolectric runs frames without end while the FPS monitor asks for them
        // Set on the shared AgentConfig after the agent exists and before the request, so
        // requestConfig asks this test's server on the given port.
        AgentConfig.getInstance().setConfigUrl("http://" + StandIn.HOST + ":" + port + "/config");
        // requestConfig runs on the test thread and must report success before the wait on the
        // monitors.
        assertTrue(agent.getAgentContext().requestConfig());
        await(() -> agent.getExceptionMonitor().isStarted() && AnrMonitor.getInstance().isRunning());
        return agent;
    }

    /** Waits with the main looper turning, as the main thread of an idle app does. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 s of wall-clock time. The condition is checked first, so a condition
        // that is already true returns without idling.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks queued on the main looper, so work that background threads post there
            // gets done while the test thread waits. The 50 ms sleep lets those threads progress
            // between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** A button of the launcher whose click handler throws; the looper hands it to the uncaught-exception handler. */
    static IllegalStateException clickIntoACrash(String message) {
        // setup() takes the activity through create, start and resume, so its view tree exists.
        // The cast below expects android.R.id.custom to be a ViewGroup in that tree.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button button = new Button(activity);
        button.setOnClickListener(v -> {
            // The click goes into the crash trail with this test's class, which the first test
            // later finds in the log's "ut" field.
            CrashTrail.getInstance().onClickEventEnter(v, CrashFlowTest.class);
            throw new IllegalStateException(message);
        });
        ((ViewGroup) activity.findViewById(android.R.id.custom)).addView(button);
        try {
            // Robolectric runs the click listener on the calling thread, so the exception surfaces
            // here. It is handed to the default handler by hand, as the looper would hand on an
            // uncaught exception.
            button.performClick();
        } catch (IllegalStateException e) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            return e;
        }
        // Reached only when the click returned without throwing.
        throw new AssertionError("no crash");
    }

    /**
     * Walks mUploadDataRequest.mUploadDatas and returns the mCrashLog of the first entry that has
     * one, or null when none does. The ANR test reads mAnrLog from inside this object.
     */
    static JsonObject crashLogOf(JsonObject upload) {
        for (JsonElement e : upload.getAsJsonObject("mUploadDataRequest").getAsJsonArray("mUploadDatas")) {
            if (e.getAsJsonObject().has("mCrashLog")) return e.getAsJsonObject().getAsJsonObject("mCrashLog");
        }
        return null;
    }

    @Test
    public void aClickHandlerCrashReachesTheStandInAsACrashUpload() throws Exception {
        int port = StandIn.start(0).getAddress().getPort();
        // Cleared after the server starts and before the agent is set up, so the crash's upload
        // can be taken as the last one recorded.
        CollectServer.clear();
        appAgent(port);
        IllegalStateException e = clickIntoACrash("the order list is empty");

        JsonObject log = crashLogOf(CollectServer.uploads().get(CollectServer.uploads().size() - 1));
        assertEquals("java.lang.IllegalStateException", log.get("en").getAsString());
        assertTrue(log.get("ed").getAsString().contains("the order list is empty"));
        assertTrue(log.get("ed").getAsString().contains("lambda$clickIntoACrash"));
        // The names match because the uncaught handler was called directly on the test thread.
        assertEquals(Thread.currentThread().getName(), log.get("tn").getAsString());
        assertEquals(AgentImpl.getAppVersion(), log.get("av").getAsString());
        assertTrue(log.getAsJsonObject("ds").size() > 0);
        // the activity trail (ActivityMonitor's chain; a singleton, so after other tests it may hold their pages too)
        assertTrue(log.get("as").getAsString(), log.get("as").getAsString().contains("Activity"));
        assertTrue(log.get("ut").toString().contains(CrashFlowTest.class.getName()));
        // Once the crash has been handled, the shared AgentConfig no longer counts as started.
        assertFalse(AgentConfig.getInstance().isStarted());
        assertNotNull(e);
    }

    @Test
    public void aStoredCrashGoesOutWithTheUploadOfTheNextStart() throws Exception {
        storedCrashIsSentOnTheNextStart(false);
    }

    @Test
    public void aStoredCrashGoesOutThroughTheCrashUploaderWhenSafeGuarded() throws Exception {
        storedCrashIsSentOnTheNextStart(true);
    }

    /**
     * Shared by both stored-crash tests. The first agent saves the crash while the server is down.
     * A second agent, set up through WelvilioSetup on the same port, then sends it either through
     * the crash uploader (safeGuard) or with the general upload.
     */
    private void storedCrashIsSentOnTheNextStart(boolean safeGuard) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = StandIn.start(0).getAddress().getPort();
        appAgent(port);
        // Written before the crash; the flag selects which route the next start uses for the
        // stored crash.
        PreferenceUtils.putBoolean(app, "CrashSafeGuard", "safeGuard", safeGuard);
        StandIn.stop(); // the collection server cannot be reached: the crash is stored, not sent
        clickIntoACrash("stored " + safeGuard);
        // Exactly one crash record is stored, and it must survive until the second agent starts.
        assertEquals(1, CrashStore.getInstance().loadCrashRecords().size());

        // Restarted on the same port, so the config URL given to WelvilioSetup reaches it again.
        // Uploads are then cleared so that the last one carries the stored crash.
        StandIn.start(port);
        CollectServer.clear();
        // Cleared so that WelvilioSetup installs a second agent, which is read back just after.
        Agent.setImpl(null);
        new WelvilioSetup().setup(app, "standin-key", "http://" + StandIn.HOST + ":" + port + "/config");
        AgentImpl second = (AgentImpl) Agent.getImpl();
        JsonObject log;
        if (safeGuard) {
            await(() -> !CollectServer.crashes().isEmpty());
            // Crash-uploader payloads keep the log at cr.ci[0], not inside mUploadDatas.
            log = CollectServer.crashes().get(0).getAsJsonObject("cr").getAsJsonArray("ci").get(0).getAsJsonObject();
        } else {
            // The general upload is sent by hand only after the second agent's config is ready,
            // and the call is expected to return 19.
            await(() -> second.getAgentContext().getConfigResponse().isConfigReady());
            assertEquals(19, second.getUploadExecutor().uploadByType(2));
            log = crashLogOf(CollectServer.uploads().get(CollectServer.uploads().size() - 1));
        }
        assertEquals("java.lang.IllegalStateException", log.get("en").getAsString());
        assertTrue(log.get("ed").getAsString().contains("stored " + safeGuard));
        // Removing the sent crash from CrashStore can finish after the upload is seen, hence the
        // wait.
        await(() -> CrashStore.getInstance().loadCrashRecords().isEmpty());
    }

    @Test
    @Config(shadows = AnrMonitorTest.ErrorStateShadow.class)
    public void aBlockedMainThreadGivesAnAnrReportWithItsStack() throws Exception {
        int port = StandIn.start(0).getAddress().getPort();
        CollectServer.clear();
        appAgent(port);
        // Stopped before the threshold changes and restarted only after the error state is listed,
        // so the new watchdog runs with 300 ms.
        AnrMonitor.getInstance().stop(); // a fresh watchdog with a short threshold
        AnrMonitor.getInstance().setThreshold(300);
        // the system lists the app as not responding
        ActivityManager.ProcessErrorStateInfo info = new ActivityManager.ProcessErrorStateInfo();
        info.condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
        info.pid = android.os.Process.myPid();
        info.shortMsg = "ANR";
        info.longMsg = "ANR in quadenex.app.jsbc: input dispatching timed out";
        // The shadow returns this single entry, carrying this process's pid and the NOT_RESPONDING
        // condition.
        AnrMonitorTest.ErrorStateShadow.states = Collections.singletonList(info);
        AnrMonitor.getInstance().start(); // after the listing, right before the block
        // Sleeping 3000 ms on the test thread, which acts as the main thread here, blocks it for
        // ten times the 300 ms threshold while the watchdog takes its stack.
        blockMainThread();
        await(() -> !CollectServer.uploads().isEmpty() && crashLogOf(CollectServer.uploads().get(CollectServer.uploads().size() - 1)) != null);
        // The default threshold is restored on the shared monitor before the assertions, since a
        // failing assertion would skip this line.
        AnrMonitor.getInstance().setThreshold(AnrMonitor.DEFAULT_THRESHOLD_MS);
        JsonObject anr = crashLogOf(CollectServer.uploads().get(CollectServer.uploads().size() - 1)).getAsJsonObject("mAnrLog");
        assertEquals(info.longMsg, anr.get("mAnrMessage").getAsString());
        // The ANR thread's stack was taken during the sleep, so it names blockMainThread.
        assertTrue(anr.get("mAnrThread").getAsString(), anr.get("mAnrThread").getAsString().contains("blockMainThread"));
    }

    private static void blockMainThread() throws InterruptedException {
        Thread.sleep(3000);
    }
}
