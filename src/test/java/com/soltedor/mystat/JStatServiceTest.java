package com.soltedor.mystat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import standin.StandIn;
import standin.StatServer;

/** Runs with the surefire setting -Djdk.net.hosts.file (stats.example = the stand-in's address). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class JStatServiceTest {

    @After
    public void stop() {
        StandIn.stop();
    }

    private static Object field(String name, Object value, boolean set) throws Exception {
        Field f = JStatService.class.getDeclaredField(name);
        f.setAccessible(true);
        if (set) f.set(null, value);
        return f.get(null);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    private static boolean received(String... parts) {
        for (String body : StatServer.behaviours) {
            boolean all = true;
            for (String p : parts) all &= body.contains(p);
            if (all) return true;
        }
        return false;
    }

    @Test
    public void settingsFetchedAndBehavioursReachStandIn() throws Exception {
        StandIn.start(0);
        StatServer.startHttps();
        HttpsURLConnection.setDefaultSSLSocketFactory(StatServer.clientContext().getSocketFactory());
        Application app = RuntimeEnvironment.getApplication();
        // the app's start, now with the stand-in up (the SDK starts once per process: forget the earlier start)
        StatAntiTheftUtils.appID = null;
        field("collectSessionId", null, true);
        field("scoreBehaviours", null, true);
        app.onCreate();
        await(() -> field("scoreBehaviours", null, false) != null);
        assertTrue(String.valueOf(field("collectSessionId", null, false)).startsWith("standin-session-"));
        assertTrue(StatServer.competitorReports.toString().contains("\"dgi\":\"rival-news\""));
        shadowOf(Looper.getMainLooper()).idle();

        // reading an article (11): stored, its reading time measured from the pause to the next resume
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        Map<String, Object> read = new HashMap<>();
        read.put("globalId", "90101");
        read.put("userBehavior", 11);
        read.put("articleType", 1);
        read.put("readDuration", 0);
        JStatService.saveBehaviors(app, "article/90101", read);
        page.pause();
        Thread.sleep(2100); // the SDK reads the wall clock
        page.resume();
        // a share (a scoring behaviour of the stand-in's settings) is posted at once
        Map<String, Object> share = new HashMap<>();
        share.put("globalId", "90101");
        share.put("userBehavior", 5);
        share.put("sharePlatform", "wechat");
        JStatService.saveBehaviors(app, "article/90101", share);
        await(() -> received("\"dub\":5", "\"dsp\":\"wechat\""));
        // a record without a behaviour code is stored too
        Thread.sleep(1100); // the SDK takes one record a second
        Map<String, Object> open = new HashMap<>();
        open.put("globalId", "90102");
        JStatService.saveBehaviors(app, "article/90102", open);
        // the periodic flush (every 20 s) sends the stored ones, the read with its reading time
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
        await(() -> received("\"dub\":11", "\"dbd\":2", "\"dgi\":\"90101\"", "\"da\":\"jsbc-android\"")
                && received("\"dgi\":\"90102\""));
    }
}
