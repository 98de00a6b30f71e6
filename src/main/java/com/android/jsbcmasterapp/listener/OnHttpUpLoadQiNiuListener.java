package com.android.jsbcmasterapp.listener;

/**
 * Result of an upload to the cloud storage (MeBiz.upLoadImageQiNiu), on the main thread. token and
 * domainName are handed back so the next upload reuses them; url is the stored file's address, or
 * null when the upload failed.
 */
public interface OnHttpUpLoadQiNiuListener<T> {
    void onResult(int type, String key, String token, String domainName, String hash, String url);

    void onProgress(double percent);
}
