package com.welvilio.netdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.android.jsbcmasterapp.utils.Urls;
import com.android.jsbcmasterapp.utils.retrofit.ApiRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.util.NativeTcpPing;
import com.welvilio.agent.android.instrumentation.HttpInstrumentation;
import com.welvilio.base.AgentCore;
import com.welvilio.base.AgentCycleTest;
import com.welvilio.base.AgentImpl;
import com.welvilio.buffer.ResultRecord;
import com.welvilio.device.DeviceManager;
import com.welvilio.device.NetworkMonitor;
import com.welvilio.http.HttpRequest;
import com.welvilio.net.NetAddressResolver;
import com.welvilio.session.TcpConnection;
import com.welvilio.websocket.WebSocketFrame;

import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CollectServer;
import standin.StandIn;

/**
 * The agent captures real traffic through the JVM stand-in of the native hook (NetJniUtil) and
 * uploads it as network results: HTTP/1.1 from the app, h2c and WebSocket from mockwebserver, and
 * a refused connection.
 */
@RunWith(RobolectricTestRunner.class)
public class NetCaptureTest {

    private Application app;
    private AgentImpl agent;
    private AgentCore appAgent;
    private int port;

    @Before
    public void startAgent() throws Exception {
        port = StandIn.start(0).getAddress().getPort();
        CollectServer.clear();
        app = RuntimeEnvironment.getApplication();
        agent = AgentCycleTest.agentAt(app, port);
        appAgent = Agent.getImpl();
        agent.getDeviceManager().startMonitor();
        assertTrue(agent.getAgentContext().requestConfig());
        assertTrue(agent.getNetCollector().isCapturing());
    }

    @After
    public void stop() {
        agent.getNetCollector().stopCollector();
        Agent.setImpl(appAgent);
        StandIn.stop();
    }

    /** Uploads what was captured (after the handler thread took the events) and returns its net results. */
    private List<JsonObject> upload() throws Exception {
        Thread.sleep(300);
        CollectServer.clear();
        agent.getUploadExecutor().addNewUploadData(false, false);
        agent.getUploadExecutor().uploadByType(2);
        List<JsonObject> results = new ArrayList<JsonObject>();
        for (JsonObject upload : CollectServer.uploads()) {
            for (JsonElement data : upload.getAsJsonObject("mUploadDataRequest").getAsJsonArray("mUploadDatas")) {
                JsonObject d = data.getAsJsonObject();
                if (d.has("mNetResult")) {
                    for (JsonElement r : d.getAsJsonArray("mNetResult")) {
                        results.add(r.getAsJsonObject());
                    }
                }
            }
        }
        return results;
    }

    private static JsonObject find(List<JsonObject> results, String urlPart) {
        for (JsonObject r : results) {
            if (r.get("mRequestUrl").getAsString().contains(urlPart)) {
                return r;
            }
        }
        throw new AssertionError(urlPart + " not in " + results);
    }

    private static int num(JsonObject r, String field) {
        return r.get(field).getAsInt();
    }

    @Test
    public void appRequestOverHttp1IsUploaded() throws Exception {
        // the config's ping address (the stand-in) answers the first round (a failed ping counts the 4000 ms timeout);
        // the ping stops there, so its average stays as the request's result takes it from the process's agent
        Agent.setImpl(agent);
        for (int i = 0; i < 100 && NativeTcpPing.getInstance().getPingAverage() < 0; i++) Thread.sleep(50);
        NativeTcpPing.getInstance().stopPing();
        int ping = NativeTcpPing.getInstance().getPingAverage();
        assertTrue(ping >= 0 && ping < 4000);
        // the app's custom data, one value of it null, goes with the results
        Map<String, Object> custom = new HashMap<>();
        custom.put("user", "u1");
        custom.put("note", null);
        DeviceManager.reportMap(custom);
        // a name from the stand-in hosts file, so a DNS look-up is made
        ApiRequest.getInstace().init(app, "http://api.standin:" + port + "/api/");
        final CountDownLatch latch = new CountDownLatch(1);
        final int[] code = {-2};
        ApiRequest.getInstace().getCall(app, Urls.DEPARTMENTS, new ApiRequest.OnResponeListener() {
            @Override
            public void onSuccess(int responseCode, String response) {
                code[0] = responseCode;
                latch.countDown();
            }

            @Override
            public void onFailure(int requestCode, String errorMsg) {
                onSuccess(requestCode, errorMsg);
            }
        });
        assertTrue(latch.await(15, TimeUnit.SECONDS));
        assertEquals(0, code[0]);

        Thread.sleep(300);
        String method = null;
        for (ResultRecord record : NetDataCollector.getInstance().getResults()) {
            if (record instanceof TcpConnection && ((TcpConnection) record).getRequestQueue().peek() instanceof HttpRequest) {
                method = ((HttpRequest) ((TcpConnection) record).getRequestQueue().peek()).getMethod();
            }
        }
        assertEquals("GET", method);
        // the instrumentation hands the URLs it sees to the agent (here off the main thread)
        final String statUrl = "http://api.standin:" + port + "/stat";
        Thread t = new Thread(() -> {
            try {
                HttpInstrumentation.openConnection(new URL(statUrl).openConnection());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join();
        assertTrue(NetAddressResolver.getInstance().getUrlList().contains(statUrl));
        JsonObject r = find(upload(), "http://api.standin:" + port + "/api/politics/departments?");
        System.out.println("HTTP/1.1 result: " + r);
        assertEquals(200, num(r, "mErrorId"));
        assertEquals(StandIn.HOST, r.get("mTargetIpNew").getAsString());
        assertEquals(port, num(r, "mTargetPort"));
        assertTrue(num(r, "mRequestDataSize") > 0);
        assertTrue(num(r, "mResponseDataSize") > 0);
        assertTrue(num(r, "mConnectTimeUs") > 0);
        assertTrue(num(r, "mRequestTimeUs") > 0);
        assertTrue(num(r, "mResponseTimeUs") > 0);
        assertTrue(num(r, "mDnsTimeUs") > 0);
        // the result carries the ping's average as it was at the request
        assertEquals(ping, num(r.getAsJsonObject("mNetStateInfo"), "s"));
        assertEquals("{\"user\":\"u1\"}", r.get("mKeyValue").getAsString());
    }

    @Test
    public void stoppingTheMonitorUnregistersTheSignalListener() {
        NetworkMonitor monitor = agent.getDeviceManager().getNetworkInfoProvider();
        monitor.stopTelephonyListener(); // the manager an earlier test's app gave
        monitor.startTelephonyListener();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        PhoneStateListener listener = shadowOf(tm).getListener();
        assertNotNull(listener);
        agent.getDeviceManager().stopMonitor();
        assertSame(listener, shadowOf(tm).getListener());
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(tm).getEventFlags());
    }

    @Test
    public void h2cPriorKnowledgeIsParsed() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setProtocols(Arrays.asList(Protocol.H2_PRIOR_KNOWLEDGE));
        // no content-length: the client reads to the stream's end, so it never cancels the stream (RST_STREAM CANCEL,
        // code 8) when the body's last byte comes before the end, which the agent would report instead of the 201
        server.enqueue(new MockResponse().setResponseCode(201).setBody("hello h2").removeHeader("Content-Length"));
        server.start(java.net.InetAddress.getByName(StandIn.HOST), 0);
        JsonObject r;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .protocols(Arrays.asList(Protocol.H2_PRIOR_KNOWLEDGE)).build();
            Response response = client.newCall(new Request.Builder().url(server.url("/h2/item")).build()).execute();
            assertEquals("hello h2", response.body().string());
            // collected before the shutdown, whose RST_STREAM CANCEL for a stream the server has not yet retired
            // would take the 201's place
            r = find(upload(), "/h2/item");
        } finally {
            server.shutdown();
        }
        System.out.println("h2c result: " + r);
        assertEquals(201, num(r, "mErrorId"));
        assertEquals(3, num(r, "mProtocolType"));
        assertTrue(num(r, "mResponseDataSize") > 0);
    }

    @Test
    public void webSocketExchangeIsParsed() throws Exception {
        MockWebServer server = new MockWebServer();
        final CountDownLatch closed = new CountDownLatch(1);
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                webSocket.send("echo " + text);
                webSocket.close(1000, "bye");
            }
        }));
        server.start(java.net.InetAddress.getByName(StandIn.HOST), 0);
        try {
            new OkHttpClient().newWebSocket(new Request.Builder().url(server.url("/ws/chat")).build(),
                    new WebSocketListener() {
                        @Override
                        public void onOpen(WebSocket webSocket, Response response) {
                            webSocket.send("ping");
                        }

                        @Override
                        public void onClosing(WebSocket webSocket, int code, String reason) {
                            webSocket.close(1000, null);
                            closed.countDown();
                        }
                    });
            assertTrue(closed.await(10, TimeUnit.SECONDS));
            Thread.sleep(200);
        } finally {
            server.shutdown();
        }
        Thread.sleep(300);
        TcpConnection conn = null;
        for (ResultRecord record : NetDataCollector.getInstance().getResults()) {
            if (record instanceof TcpConnection && ((TcpConnection) record).getDstPort() == server.getPort()) {
                conn = (TcpConnection) record;
            }
        }
        // after the 101 the connection's bytes are WebSocket frames: text and close each way
        assertTrue(conn.isWebSocket());
        assertEquals(3, conn.getRequestQueue().size());
        assertTrue(conn.getResponseQueue().toArray()[2] instanceof WebSocketFrame);
        // the exchange is reported as its upgrade (frames are not results of their own)
        JsonObject r = find(upload(), "/ws/chat");
        System.out.println("WebSocket result: " + r);
        assertEquals(101, num(r, "mErrorId"));
        assertTrue(num(r, "mRequestDataSize") > 0);
        assertTrue(num(r, "mResponseDataSize") > 0);
    }

    @Test
    public void refusedConnectionGivesItsErrorCode() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName(StandIn.HOST))) {
            closedPort = socket.getLocalPort();
        }
        try {
            new java.net.Socket(StandIn.HOST, closedPort).close();
        } catch (java.net.ConnectException expected) {
            // refused
        }
        Thread.sleep(1100); // error connections are reported once older than 1 s
        JsonObject refused = null;
        for (JsonObject r : upload()) {
            if (num(r, "mTargetPort") == closedPort) {
                refused = r;
            }
        }
        assertNotNull(refused);
        System.out.println("refused result: " + refused);
        assertEquals(111, num(refused, "mErrorId")); // ECONNREFUSED
    }
}
