package com.welvilio.agent.android.comm.transfer;

/**
 * The server's answer to an upload.
 */
public class UploadDataResponseBean {
    public boolean mNeedTrace;
    public int mResponseCode;
}
