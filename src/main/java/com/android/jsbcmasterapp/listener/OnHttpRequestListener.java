/*
 * Receives one request's outcome as a status code, a message and the parsed data; callers treat
 * null data as failure.
 */
package com.android.jsbcmasterapp.listener;

public interface OnHttpRequestListener<T> {
    void onResult(int code, String msg, T data);
}
