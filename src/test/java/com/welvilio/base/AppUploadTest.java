/*
 * Starts the app's real agent through WelvilioBean against a StandIn server and checks what a
 * visit produces end to end. MainActivity, then DepartmentActivity with a fragment and a click on
 * iv_back, then going to the background, give uploads carrying page times, the click in the crash
 * trail and user tracks, and device fields from Build. The test waits on the agent's handler, the
 * page monitor's handler and the main looper in turn. Custom data added after the first uploads is
 * expected in the next one. The helpers walk CollectServer's recorded uploads and their
 * mUploadDatas snapshots.
 */
package com.welvilio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.android.jsbcmasterapp.activity.MainActivity;
import com.android.jsbcmasterapp.policy.DepartmentActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvenia.appreport_welvilio.WelvilioBean;
import com.welvilio.action.DataRecorder;
import com.welvilio.agent.android.Agent;
import com.welvilio.device.DeviceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.CollectServer;
import standin.StandIn;

/**
 * The app started from MyApplication against the stand-in collection server: pages, a click and the background give
 * an upload with page times, the click and the device; custom data goes with the next upload.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUploadTest {

    @After
    public void tearDown() {
        StandIn.stop();
        CollectServer.setModulesOff();
    }

    @Test
    public void pagesClickAndBackgroundArriveThenCustomData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE");
        AgentImpl agent = (AgentImpl) Agent.getImpl();
        if (agent == null || agent.getContext() != app) {
            // an agent of an earlier test's app in this JVM: the app's own module start for this app
            if (agent != null) agent.shutdown();
            Agent.setImpl(null);
            new WelvilioBean().initConfig(app);
            agent = (AgentImpl) Agent.getImpl();
        }
        // the agent's own start (config.json's server, whoever answers there) is over before this test's config
        final CountDownLatch startDone = new CountDownLatch(1);
        // A runnable posted to the agent's handler runs only after everything queued before it, so
        // its latch marks the end of that start.
        agent.getHandler().post(startDone::countDown);
        assertTrue(startDone.await(60, TimeUnit.SECONDS));
        // With the Choreographer paused and a 16 ms frame delay, frame callbacks run only as the
        // main looper clock is advanced.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        CollectServer.setModulesOff("Lag");
        int port = StandIn.start(0).getAddress().getPort();
        AgentConfig.getInstance().setConfigUrl("http://" + StandIn.HOST + ":" + port + "/config");
        assertTrue(agent.getAgentContext().requestConfig());
        // The record is cleared after requestConfig, so await(1) later means the first upload from
        // the visit.
        CollectServer.clear();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1);
        main.pause();
        settle();
        ActivityController<DepartmentActivity> dept = Robolectric.buildActivity(DepartmentActivity.class,
                new Intent().putExtra("id", "d1").putExtra("name", "Transport Bureau")).setup();
        main.stop();
        idle(1);
        dept.get().findViewById(com.android.jsbcmasterapp.Res.getWidgetID("iv_back")).performClick();
        dept.pause().stop();
        // 31 simulated seconds pass on the main looper after the last page stops; await then waits
        // up to 40 s of real time for the first upload.
        idle(31);
        await(1);
        JsonObject mainPage = page(MainActivity.class.getName());
        JsonObject deptPage = page(DepartmentActivity.class.getName());
        for (JsonObject p : new JsonObject[] {mainPage, deptPage}) {
            long start = p.get("mStartTimeUs").getAsLong();
            assertTrue(p.toString(), start > 0 && p.get("mEndTimeUs").getAsLong() > start);
            assertTrue(p.toString(), p.get("mLoadTimeUs").getAsLong() > 0);
        }
        JsonObject fragment = deptPage.getAsJsonArray("mFragmentResults").get(0).getAsJsonObject();
        assertTrue(fragment.toString(), fragment.get("mStartTimeUs").getAsLong() > 0);
        String click = DepartmentActivity.class.getName() + "@iv_back";
        JsonObject interact = null;
        // Every snapshot is scanned and the last one whose mInstractResult mentions the click is
        // kept.
        for (JsonObject snapshot : snapshots()) {
            if (snapshot.has("mInstractResult") && snapshot.toString().contains(click)) interact = snapshot.getAsJsonObject("mInstractResult");
        }
        assertNotNull("no interaction result with the click", interact);
        assertTrue(interact.get("mCrashTrail").getAsString().contains(click));
        assertTrue(interact.getAsJsonArray("mUserTrack").toString().contains(click));
        // Device fields are read from the first upload's header and compared with Build.
        JsonObject device = CollectServer.uploads().get(0).getAsJsonObject("mSdkProtoHeader").getAsJsonObject("di");
        assertEquals(Build.MODEL, device.get("m").getAsString());
        assertEquals(Build.BRAND, device.get("bn").getAsString());
        assertEquals(Build.VERSION.RELEASE, device.get("ov").getAsString());
        assertEquals(app.getResources().getConfiguration().orientation,
                interact.getAsJsonObject("mDeviceStateInfo").get("ot").getAsInt());

        // custom data after the first upload goes with the next one
        final CountDownLatch uploadsDone = new CountDownLatch(1);
        // As before, this runnable runs only after work already queued on the agent's handler, so
        // sent counts every upload of the first round.
        agent.getHandler().post(uploadsDone::countDown);
        assertTrue(uploadsDone.await(60, TimeUnit.SECONDS));
        int sent = CollectServer.uploads().size();
        // restart, start and resume bring MainActivity back to the foreground; its later pause and
        // stop send the app to the background once more.
        main.restart().start().resume();
        DataRecorder.addLog("log-1", "custom log");
        DataRecorder.addEvent("ev-1", "custom event");
        DataRecorder.startActivity("pg-1", "CustomPage");
        idle(1);
        DataRecorder.endActivity("pg-1", "CustomPage");
        main.pause().stop();
        idle(31);
        // await(sent + 1) is the first upload after those counted; its JSON text must hold all
        // three custom items.
        String next = await(sent + 1).toString();
        assertTrue(next, next.contains("custom log") && next.contains("ev-1") && next.contains("CustomPage"));
        JsonObject event = find(await(sent + 1), "mCustomEventResult");
        // The event's network type must equal what DeviceManager.getNetType reports at test time.
        assertEquals(DeviceManager.getNetType(), event.getAsJsonObject("mDeviceNetStateInfo").get("nt").getAsInt());
    }

    /** The last activity result of that name in all uploads so far. */
    private static JsonObject page(String name) {
        JsonObject found = null;
        for (JsonObject snapshot : snapshots()) {
            JsonObject a = snapshot.has("mActivityResult") ? snapshot.getAsJsonObject("mActivityResult") : null;
            // Later matches replace earlier ones, so the result comes from the newest snapshot.
            if (a != null && name.equals(a.get("mActivityName").getAsString())) found = a;
        }
        assertNotNull("no activity result for " + name, found);
        return found;
    }

    private static List<JsonObject> snapshots() {
        List<JsonObject> all = new ArrayList<>();
        // Snapshots are gathered across all recorded uploads in the order they arrived.
        for (JsonObject upload : CollectServer.uploads()) {
            for (JsonElement e : upload.getAsJsonObject("mUploadDataRequest").getAsJsonArray("mUploadDatas")) {
                all.add(e.getAsJsonObject());
            }
        }
        return all;
    }

    /** The first element of the named list in any snapshot of the upload. */
    private static JsonObject find(JsonObject upload, String list) {
        for (JsonElement e : upload.getAsJsonObject("mUploadDataRequest").getAsJsonArray("mUploadDatas")) {
            JsonObject snapshot = e.getAsJsonObject();
            // Snapshots whose list is missing or empty are skipped; if none qualifies, the
            // AssertionError prints the whole upload.
            if (snapshot.has(list) && snapshot.getAsJsonArray(list).size() > 0) {
                return snapshot.getAsJsonArray(list).get(0).getAsJsonObject();
            }
        }
        throw new AssertionError("no " + list + " in " + upload);
    }

    /** The page monitor's thread has handled the pause (on a device the next page's create takes that long). */
    private static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Waiting for a runnable posted to ActivityMonitor's handler shows that everything posted
        // before it, including the pause, has run.
        com.welvilio.activity.ActivityMonitor.getInstance().getHandler().post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static void idle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Each simulated second is followed by 20 ms of real sleep, so background threads can
            // act on what the main looper ran.
            Thread.sleep(20);
        }
    }

    /** The n-th upload once it arrived (the agent's worker may still be busy). */
    private static JsonObject await(int n) throws InterruptedException {
        // Polls every 100 ms for up to 40 s of wall-clock time; n is 1-based, so await(1) returns
        // the first recorded upload.
        long until = System.currentTimeMillis() + 40000;
        while (CollectServer.uploads().size() < n && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        assertTrue("uploads: " + CollectServer.uploads().size(), CollectServer.uploads().size() >= n);
        return CollectServer.uploads().get(n - 1);
    }
}
