package com.welvilio.agent.android.comm.transfer;

import com.google.gson.Gson;

/**
 * A server reply: the config answer or the upload answer.
 */
public class SDKResponseBean {
    public ConfigResponseBean mConfigResponse;
    public UploadDataResponseBean mUploadDataResponse;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
