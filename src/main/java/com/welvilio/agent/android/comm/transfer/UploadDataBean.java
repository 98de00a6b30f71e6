/*
 * Gathers one snapshot of collected data for upload: an id and two monitor times, a single crash
 * log, the activity and interaction results, and lists of custom logs, events, network, page and
 * webview records. toString turns the whole object graph into JSON text. With Gson's defaults,
 * null fields are left out of that text, so a snapshot with nothing in a list simply has no key
 * for it.
 */
package com.welvilio.agent.android.comm.transfer;

import com.google.gson.Gson;
import com.welvilio.agent.android.comm.data.ActionActivityResultBean;
import com.welvilio.agent.android.comm.data.ActivityResultBean;
import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.agent.android.comm.data.DefinedCrashLogBean;
import com.welvilio.agent.android.comm.data.DefinedInfoBean;
import com.welvilio.agent.android.comm.data.DefinedLogBean;
import com.welvilio.agent.android.comm.data.InteractResultBean;
import com.welvilio.agent.android.comm.data.NetResultBean;
import com.welvilio.agent.android.comm.data.SessionBean;
import com.welvilio.agent.android.comm.data.WebViewErrorBean;
import com.welvilio.agent.android.comm.data.WebViewInfoBean;
import com.welvilio.agent.android.comm.data.WebviewCrashBean;
import com.welvilio.agent.android.comm.data.WebviewResultBean;
import java.util.List;

/**
 * One upload snapshot.
 */
public class UploadDataBean {
    public String mStatmainId;
    public long mMonitorTime;
    public long mConfigMonitorTime;
    public CrashLogBean mCrashLog;
    public List<DefinedCrashLogBean> mCustomCrashLogs;
    public List<DefinedLogBean> mCustomLogs;
    public ActivityResultBean mActivityResult;
    public InteractResultBean mInstractResult;
    public List<SessionBean> mCustomEventResult;
    public List<ActionActivityResultBean> mCustomActivityResult;
    public List<NetResultBean> mNetResult;
    public List<WebviewCrashBean> mWebviewCrashs;
    public List<WebviewResultBean> mWebviewResult;
    public List<WebViewInfoBean> mWebViewInfos;
    public List<WebViewErrorBean> mWebViewErrors;
    public List<DefinedInfoBean> mDefinedInfoBeans;

    @Override
    public String toString() {
        // A new Gson is built on each call, so nothing is kept between calls. No field here
        // carries SerializedName, so each field name is used as its JSON key.
        return new Gson().toJson(this);
    }
}
