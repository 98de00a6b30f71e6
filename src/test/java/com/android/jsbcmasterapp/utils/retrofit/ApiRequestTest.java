/*
 * Exercises ApiRequest against the StandIn server and its AuthServer settings: token refresh on
 * expiry, retry after a clock mismatch, whole-file upload and the network failure path. Before
 * each test the server starts and ApiRequest is re-initialised with its base URL. After each test
 * the server stops and the static settings clockShift, tokenLifetime and timeStampExtra are reset,
 * so one test's clock or lifetime does not leak into the next. The call helper turns the
 * listener-based API into a blocking call that returns {code, body}.
 */
package com.android.jsbcmasterapp.utils.retrofit;

import android.content.Context;

import com.android.jsbcmasterapp.utils.Urls;
import com.android.jsbcmasterapp.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import standin.AuthServer;
import standin.StandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    private Context app;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        int port = StandIn.start(0).getAddress().getPort();
        ApiRequest.getInstace().init(app, "http://" + StandIn.HOST + ":" + port + "/api/");
        // timeStampExtra is the offset ApiRequest keeps for request times; zeroing it stops a
        // shift learned in an earlier test from signing these requests.
        ApiRequest.timeStampExtra = 0;
    }

    @After
    public void stop() {
        StandIn.stop();
        AuthServer.clockShift = 0;
        // Restores 7200, the lifetime every test but the expiry one runs with.
        AuthServer.tokenLifetime = 7200;
        ApiRequest.timeStampExtra = 0;
    }

    /** Sends a request and waits for its answer: {code, body}. */
    static Object[] call(Consumer<ApiRequest.OnResponeListener> request) throws Exception {
        // The array is written on whichever thread runs the listener and read after the latch; the
        // latch's await makes those writes visible here.
        final Object[] result = new Object[2];
        final CountDownLatch latch = new CountDownLatch(1);
        request.accept(new ApiRequest.OnResponeListener() {
            @Override
            public void onSuccess(int responseCode, String response) {
                result[0] = responseCode;
                result[1] = response;
                latch.countDown();
            }

            @Override
            public void onFailure(int requestCode, String errorMsg) {
                // Failures land in the same slots, so callers tell them apart only by the code,
                // for example -1 with a null body.
                onSuccess(requestCode, errorMsg);
            }
        });
        // Fails the test rather than hanging if neither callback arrives within 15 s.
        assertTrue(latch.await(15, TimeUnit.SECONDS));
        return result;
    }

    private Object[] login() throws Exception {
        JSONObject params = new JSONObject().put("phone", "13800000002").put("password", "123456");
        // Logs in as the test user; callers read data.token or the code from the returned body.
        return call(l -> ApiRequest.getInstace().postJsonCall(app, Urls.USER_LOGIN, params, true, false, null, l));
    }

    @Test
    public void expiredTokenIsRefreshedAndRequestSentAgain() throws Exception {
        // A 30 s lifetime lets the 60 s clock shift below put the token past expiry without any
        // waiting.
        AuthServer.tokenLifetime = 30;
        String token = new JSONObject((String) login()[1]).getJSONObject("data").getString("token");
        // Stores the token under "token", the key checked again after the request to see whether
        // it changed.
        Utils.saveData(app, "token", token);
        AuthServer.clockShift = 60; // the stand-in's clock passes the token's lifetime

        // Sent with the expired token, yet it must still succeed with code 0 and nine questions.
        Object[] mine = call(l -> ApiRequest.getInstace().getCall(app, String.format(Urls.POLITICS_QUESTIONS, 2, 0, 10), l));
        assertEquals(0, mine[0]);
        JSONObject reply = new JSONObject((String) mine[1]);
        assertEquals(200, reply.getInt("code"));
        assertEquals(9, reply.getJSONArray("data").length());
        // A different stored token shows ApiRequest refreshed it and sent the request again on its
        // own.
        assertNotEquals(token, Utils.obtainData(app, "token", ""));
        // token_expire holds an absolute time in milliseconds, compared with the local clock.
        assertTrue(Long.parseLong(Utils.obtainData(app, "token_expire", "0")) > System.currentTimeMillis());
    }

    @Test
    public void clockShiftRetriesWithShiftedTime() throws Exception {
        // With 3600 s the server's clock runs one hour ahead, so the first request must be retried
        // with a shifted timestamp.
        AuthServer.clockShift = 3600;
        Object[] departments = call(l -> ApiRequest.getInstace().getCall(app, Urls.DEPARTMENTS, l));
        assertEquals(0, departments[0]);
        assertEquals(4, new JSONObject((String) departments[1]).getJSONArray("data").length());
        // The offset learned is about 3600 s; two seconds of slack cover the gap between the
        // server's and the client's readings.
        assertTrue(Math.abs(ApiRequest.timeStampExtra - 3600) <= 2);
        // the next request is signed with the kept shift and accepted at once
        assertEquals(200, new JSONObject((String) login()[1]).getInt("code"));
    }

    @Test
    public void uploadArrivesWhole() throws Exception {
        // 200 000 random bytes from seed 7 are the same on every run and large enough that a
        // truncated or altered body would not match.
        byte[] bytes = new byte[200_000];
        new Random(7).nextBytes(bytes);
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), bytes);
        Object[] reply = call(l -> ApiRequest.getInstace().upload("upload", file.getPath(), l));
        assertEquals(0, reply[0]);
        JSONObject data = new JSONObject((String) reply[1]).getJSONObject("data");
        // AuthServer keeps each upload under the id it returns, so the received name and bytes can
        // be compared with the file.
        AuthServer.Upload kept = AuthServer.uploads.get(data.getString("id"));
        assertEquals(file.getName(), kept.name);
        assertArrayEquals(bytes, kept.bytes);
        assertEquals(bytes.length, data.getInt("size"));
    }

    @Test
    public void networkFailureReachesListenerAsMinusOne() throws Exception {
        int closed;
        // Binding port 0 and closing at once gives a port that very likely has no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ApiRequest.getInstace().init(app, "http://127.0.0.1:" + closed + "/api/");
        Object[] reply = call(l -> ApiRequest.getInstace().getCall(app, Urls.DEPARTMENTS, l));
        // A transport failure reaches onFailure as code -1 with a null message.
        assertEquals(-1, reply[0]);
        assertNull(reply[1]);
    }
}
