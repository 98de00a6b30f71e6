package com.android.jsbcmasterapp.model.me;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.jsbcmasterapp.listener.OnHttpUpLoadQiNiuListener;
import com.android.jsbcmasterapp.utils.JsonUtils;
import com.android.jsbcmasterapp.utils.Urls;
import com.android.jsbcmasterapp.utils.retrofit.ApiRequest;
import com.qiniu.android.collect.Config;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.welvilio.agent.android.instrumentation.Instrumented;

import org.json.JSONObject;

import java.io.File;

/**
 * Requests of the user's own things. Uploads go to the cloud storage (Qiniu): its upload host is
 * servers.qiniu of config.json, the upload token and the domain its files are served from come
 * from the app's server.
 */
@Instrumented
public class MeBiz {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UploadManager uploadManager;
    private String uploadHost;

    private static class MeBizInstance {
        private static final MeBiz meBiz = new MeBiz();
    }

    public static MeBiz getInstance() {
        return MeBizInstance.meBiz;
    }

    /**
     * Uploads filePath. With no token (or domain) yet it first asks the app's server for both;
     * listener then gets, on the main thread, the stored key and hash with the token and domain to
     * reuse and the file's URL (domain/key), or a null URL (and an empty token) when it failed.
     * key "" lets the storage name the file after its hash.
     */
    public void upLoadImageQiNiu(Context context, final int type, final String filePath, String token, String domainName,
                                 final String key, final OnHttpUpLoadQiNiuListener<String> listener) {
        if (JsonUtils.checkStringIsNull(token) && JsonUtils.checkStringIsNull(domainName)) {
            put(type, filePath, token, domainName, key, listener);
            return;
        }
        ApiRequest.getInstace().getCall(context, String.format(Urls.QINIU_TOKEN, type), false, new ApiRequest.OnResponeListener() {
            @Override
            public void onSuccess(int status, String response) {
                try {
                    JSONObject body = new JSONObject(response);
                    JSONObject data = body.optInt("code") == 200 ? body.optJSONObject("data") : null;
                    if (status == 0 && data != null) {
                        put(type, filePath, data.getString("token"), data.getString("domainName"), key, listener);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fail(type, key, listener);
            }

            @Override
            public void onFailure(int status, String errorMsg) {
                fail(type, key, listener);
            }
        });
    }

    private void put(final int type, String filePath, final String token, final String domainName, String key,
                     final OnHttpUpLoadQiNiuListener<String> listener) {
        UploadManager manager = manager();
        if (manager == null) {
            fail(type, key, listener);
            return;
        }
        UploadOptions options = new UploadOptions(null, null, false, new UpProgressHandler() {
            @Override
            public void progress(String key, final double percent) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(percent);
                    }
                });
            }
        }, null);
        manager.put(new File(filePath), JsonUtils.checkStringIsNull(key) ? key : null, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                if (!info.isOK() || response == null || !JsonUtils.checkStringIsNull(response.optString("key"))) {
                    fail(type, key, listener);
                    return;
                }
                final String stored = response.optString("key");
                final String hash = response.optString("hash");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(type, stored, token, domainName, hash, domainName + "/" + stored);
                    }
                });
            }
        }, options);
    }

    private void fail(final int type, final String key, final OnHttpUpLoadQiNiuListener<String> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(type, key, "", "", null, null);
            }
        });
    }

    /** The upload client for the configured host (made again when the host changes), or null without one. */
    private synchronized UploadManager manager() {
        Object host = Urls.serverMap.get("qiniu");
        if (host == null) {
            return null;
        }
        if (uploadManager == null || !host.equals(uploadHost)) {
            // no upload statistics to the storage's log service
            Config.isRecord = false;
            Config.isUpload = false;
            String url = host.toString();
            boolean https = url.startsWith("https://");
            String address = url.replaceFirst("^https?://", "");
            uploadManager = new UploadManager(new Configuration.Builder()
                    .zone(new FixedZone(new String[]{address}))
                    .useHttps(https)
                    .build());
            uploadHost = url;
        }
        return uploadManager;
    }
}
