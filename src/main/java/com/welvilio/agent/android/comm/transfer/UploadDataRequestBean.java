package com.welvilio.agent.android.comm.transfer;

import java.util.List;

/**
 * One upload request: its data beans.
 */
public class UploadDataRequestBean {
    public List<UploadDataBean> mUploadDatas;
    public boolean mHasActionResult;
    public long mTrafficUsage;
}
