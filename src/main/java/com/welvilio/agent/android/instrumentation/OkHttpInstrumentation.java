package com.welvilio.agent.android.instrumentation;

import retrofit2.Call;
import retrofit2.Callback;

/** Enqueues the call it wraps. */
public class OkHttpInstrumentation {

    public static <T> void enqueue(Call<T> call, Callback<T> callback) {
        call.enqueue(callback);
    }
}
