/*
 * Stand-in for the Baidu TTS SDK's com.baidu.tts.loopj.JsonHttpResponseHandler (the SDK's repackaged copy of
 * android-async-http's handler; the SDK is not served by any registry). The SDK's HTTP client hands it a finished reply:
 * a 2xx reply whose body is a JSON object goes to onSuccess, anything else (other status, no connection, a body that is
 * no JSON object) to onFailure with the body as JSON when it is one.
 */
package com.baidu.tts.loopj;

import android.util.Log;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class JsonHttpResponseHandler {

    private static final String TAG = "JsonHttpResponseHandler";

    public JsonHttpResponseHandler() {
    }

    /**
     * Called by the HTTP client when a request ends; error is the exception when no reply came.
     */
    public void sendResponseMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        JSONObject json = null;
        Throwable parseError = null;
        String text = responseBody == null ? null : new String(responseBody, StandardCharsets.UTF_8).trim();
        if (text != null && !text.isEmpty()) {
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                parseError = e;
            }
        }
        if (error == null && statusCode >= 200 && statusCode < 300 && json != null) {
            onSuccess(statusCode, headers, json);
        } else {
            Throwable cause = error != null ? error : parseError != null ? parseError
                    : new IllegalStateException("HTTP " + statusCode);
            onFailure(statusCode, headers, cause, json);
        }
    }

    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        Log.w(TAG, "onSuccess(int, Header[], JSONObject) was not overridden, but callback was received");
    }

    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.w(TAG, "onFailure(int, Header[], Throwable, JSONObject) was not overridden, but callback was received", throwable);
    }
}
