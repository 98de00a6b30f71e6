package com.welvilio.agent.android.instrumentation;

import com.welvilio.interact.InteractCollector;

import retrofit2.Call;
import retrofit2.Callback;

/** Hands the call's URL to the agent, then enqueues the call it wraps. */
public class OkHttpInstrumentation {

    public static <T> void enqueue(Call<T> call, Callback<T> callback) {
        try {
            InteractCollector.recordUrlInteract(null, "okhttp3.Call.enqueue",
                    call.request().url().url());
        } catch (Throwable ignored) {
            // the app's request goes on whatever the agent does
        }
        call.enqueue(callback);
    }
}
