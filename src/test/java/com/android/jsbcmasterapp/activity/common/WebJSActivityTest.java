package com.android.jsbcmasterapp.activity.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.webview.WebviewCollector;
import com.welvilio.agent.android.webview.WebviewManager;
import com.welvilio.agent.android.webview.WelvilioJavaScriptBridge;

import com.welvilio.base.AgentConfig;
import com.welvilio.base.AgentCore;
import com.welvilio.base.AgentCycleTest;
import com.welvilio.base.AgentImpl;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import standin.CollectServer;
import standin.StandIn;
import standin.WebPageStandIn;

@RunWith(RobolectricTestRunner.class)
public class WebJSActivityTest {
    @Test
    public void thePageGetsTheBridgeAndTheScriptWhenItFinishes() {
        // The collector is started before the activity is built; the test then expects the bridge
        // and the page script on the WebView that the activity creates.
        new WebviewCollector(null).start();
        String url = "http://127.1.0.1:18080/page.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebJSActivity.class).putExtra("url", url);
        WebJSActivity activity = Robolectric.buildActivity(WebJSActivity.class, intent).setup().get();
        // The WebView is taken as the first child of the activity's content view.
        WebView wv = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(wv).getLastLoadedUrl());
        assertSame(WelvilioJavaScriptBridge.getInstance(), shadowOf(wv).getJavascriptInterface(WebviewManager.JS_INTERFACE_NAME));
        shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
        // given at page start, before the page's own scripts run
        assertEquals(WebviewManager.PAGE_SCRIPT, shadowOf(wv).getLastEvaluatedJavascript());
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
        assertEquals(WebviewManager.PAGE_SCRIPT, shadowOf(wv).getLastEvaluatedJavascript());
        // After the page finishes, the bridge's progress url must be the loaded url.
        assertEquals(url, WelvilioJavaScriptBridge.getInstance().getProgressUrl());
    }

    /**
     * Runs before each test, so the Choreographer is paused before any activity is built.
     */
    @org.junit.Before
    public void pauseFrames() {
        // frames at the looper clock's pace: an FPS monitor an earlier test's agent started cannot loop idle() forever
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    /**
     * The agent that was current before the second test swapped in its own; tearDown puts it back.
     */
    private AgentCore appAgent;

    @After
    public void tearDown() {
        // the agents' workers would go on with later tests' servers
        if (Agent.getImpl() != null) Agent.getImpl().shutdown();
        // The test's agent is shut down first; the saved app agent is then made current again
        // before its own shutdown.
        if (appAgent != null) {
            Agent.setImpl(appAgent);
            appAgent.shutdown();
        }
        StandIn.stop();
        CollectServer.setModulesOff();
    }

    /** The page of the stand-in (two resources, one XHR, one script error) reaches the next upload. */
    @Test
    public void aPageOfTheStandInReachesTheNextUpload() throws Exception {
        // Port 0 lets the system pick a free port; the bound port is read back and used in every
        // URL below.
        int port = StandIn.start(0).getAddress().getPort();
        CollectServer.clear();
        CollectServer.setModulesOff("Lag"); // Robolectric runs frames without end while the FPS monitor asks for them
        String base = "http://" + StandIn.HOST + ":" + port + "/h5/monitor/";
        android.app.Application app = RuntimeEnvironment.getApplication();
        AgentImpl agent = AgentCycleTest.agentAt(app, port);
        appAgent = Agent.getImpl();
        Agent.setImpl(agent);
        agent.getDeviceManager().startMonitor();
        assertTrue(agent.getAgentContext().requestConfig());
        assertTrue(AgentConfig.getInstance().isWebViewMonitorOn());

        String url = "http://" + StandIn.HOST + ":" + port + WebPageStandIn.PAGE;
        WebJSActivity activity = Robolectric.buildActivity(WebJSActivity.class,
                new Intent(app, WebJSActivity.class).putExtra("url", url)).setup().get();
        WebView wv = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WelvilioJavaScriptBridge bridge = WelvilioJavaScriptBridge.getInstance();
        assertSame(bridge, shadowOf(wv).getJavascriptInterface(WebviewManager.JS_INTERFACE_NAME));
        shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
        assertEquals(WebviewManager.PAGE_SCRIPT, shadowOf(wv).getLastEvaluatedJavascript());

        // the page's part, as the script sends it: the error, the XHR, then the page at load
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // ns, the wall clock after the 5 s advance, serves as the page's start time; the error's
        // time is ns + 150, both in the error call and in the ED row of the page data.
        long ns = System.currentTimeMillis();
        bridge.errorData("{\"pvid\":\"p1\",\"url\":\"" + url + "\",\"msg\":\"ReferenceError: missingFunction is not defined\","
                + "\"line\":1,\"col\":120,\"file\":\"" + base + "app.js\",\"num\":1,\"stack\":\"ReferenceError: missingFunction\","
                + "\"flag\":0,\"name\":\"ReferenceError\",\"time\":" + (ns + 150) + "}");
        bridge.xhrData("{\"url\":\"" + base + "data.json\",\"pageUrl\":\"" + url + "\",\"statusCode\":200,\"startTime\":140.5,"
                + "\"firstByteEndTime\":170.2,\"endTime\":180.4,\"duration\":39.9,\"requestLength\":0,\"responseLength\":7}");
        // Resource template in which %<d reuses the previous argument, so fs, reqs, rsps and rspe
        // all equal st: for style.css with 90 they all become 90, and dr is 30 for both resources.
        String rd = "{\"name\":\"" + base + "%s\",\"rt\":\"%s\",\"st\":%d,\"dr\":30,\"fs\":%<d,\"dls\":0,\"dle\":0,\"cs\":0,"
                + "\"ce\":0,\"scs\":0,\"reqs\":%<d,\"rsps\":%<d,\"rspe\":%<d,\"ts\":300,\"ens\":100,\"des\":100}";
        bridge.pageData("{\"PD\":{\"url\":\"" + url + "\",\"pvid\":\"p1\",\"ns\":" + ns + ",\"fs\":5,\"reqs\":20,\"rsps\":60,"
                + "\"rspe\":80,\"dl\":85,\"di\":300,\"dcles\":310,\"dclee\":320,\"dc\":500,\"les\":505,\"lee\":510,\"ues\":2,"
                + "\"uee\":3,\"rds\":0,\"rde\":0,\"dls\":6,\"dle\":9,\"cs\":10,\"ce\":18,\"scs\":0,\"jen\":1,\"pfl\":260},\"RD\":["
                + String.format(rd, "style.css", "link", 90) + "," + String.format(rd, "app.js", "script", 95) + "],\"ED\":[["
                + "\"ReferenceError: missingFunction is not defined\",\"1\",\"120\",\"" + base + "app.js\",\"1\",\"ReferenceError\",\"\","
                + "\"0\",\"ReferenceError\",\"" + (ns + 150) + "\"]]}");
        // The looper of the thread named webviewHandler is idled five times with 50 ms sleeps, so
        // work posted there has run before the upload is built.
        Looper handler = null;
        for (Looper l : ShadowLooper.getAllLoopers()) if ("webviewHandler".equals(l.getThread().getName())) handler = l;
        for (int i = 0; i < 5; i++) { shadowOf(handler).idle(); Thread.sleep(50); }

        agent.getUploadExecutor().addNewUploadData(false, false);
        assertEquals(19, agent.getUploadExecutor().uploadByType(2));
        JsonObject data = null;
        JsonObject last = CollectServer.uploads().get(CollectServer.uploads().size() - 1);
        // If several upload items carry mWebViewInfos, the last one is kept.
        for (JsonElement e : last.getAsJsonObject("mUploadDataRequest").getAsJsonArray("mUploadDatas")) {
            if (e.getAsJsonObject().has("mWebViewInfos")) data = e.getAsJsonObject();
        }
        JsonObject page = data.getAsJsonArray("mWebViewInfos").get(0).getAsJsonObject();
        assertEquals(url, page.get("url").getAsString());
        assertEquals(ns, page.getAsJsonObject("webviewPerformanceTiming").get("ns").getAsLong());
        assertEquals(2, page.getAsJsonArray("webviewResources").size());
        assertEquals(1, page.getAsJsonArray("webViewErrors").size());
        JsonObject timing = data.getAsJsonArray("mWebviewResult").get(0).getAsJsonObject();
        // The expected values line up with the page data sent: 310000 µs with dcles 310 ms, 1000
        // µs with the 1 ms between ues 2 and uee 3, and mUnloadEventStartMs with ues 2.
        assertEquals(310000, timing.get("mFirstPaintTimeUs").getAsInt());
        assertEquals(1000, timing.get("mUnloadTimeUs").getAsInt());
        assertEquals(2, timing.getAsJsonObject("mWebviewPerformanceTiming").get("mUnloadEventStartMs").getAsLong());
        assertEquals("ReferenceError: missingFunction is not defined",
                data.getAsJsonArray("mWebViewErrors").get(0).getAsJsonObject().get("msg").getAsString());
        JsonObject xhr = null;
        int resources = 0;
        // Only WebView-sourced net results count; the XHR is found by its data.json URL and the
        // resources by name, and at least two are required, so repeated entries still pass.
        for (JsonElement e : data.getAsJsonArray("mNetResult")) {
            JsonObject n = e.getAsJsonObject();
            if (!n.get("mIsWebview").getAsBoolean()) continue;
            if (n.get("mRequestUrl").getAsString().endsWith("data.json")) xhr = n;
            if (n.get("mRequestUrl").getAsString().matches(".*(style.css|app.js)")) resources++;
        }
        assertNotNull(xhr);
        assertTrue(resources >= 2);
    }
}
