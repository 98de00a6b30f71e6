package com.welvilio.agent.android.comm.transfer;

import com.google.gson.Gson;

/**
 * A request: header plus either a config request or upload data.
 */
public class SDKRequestBean {
    public SDKProtoHeaderBean mSdkProtoHeader;
    public ConfigRequestBean mConfigRequest;
    public UploadDataRequestBean mUploadDataRequest;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
