/*
 * Keeps the outcome of the latest upload response and acts on it. handleResponse records the bean,
 * marks the handler as uploaded, copies the bean's trace flag and response code, and forwards the
 * code to AgentConfig. It then either writes a success note or, when tracing is off, cancels the
 * executor's timeout check. reprocess replays the stored bean through the same path. Before any
 * response arrives, the getters report needTrace true, code 0 and uploaded false.
 */
package com.welvilio.agent.android.comm.upload;

import com.welvilio.agent.android.comm.transfer.UploadDataResponseBean;
import com.welvilio.agent.android.util.ContextHolder;
import com.welvilio.agent.android.util.FileUtils;
import com.welvilio.base.AgentConfig;
import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;

public class UploadResultHandler {
    private Logger logger = LoggerFactory.getLogger();
    /**
     * Used only when a response turns tracing off.
     */
    private UploadExecutor uploadExecutor = null;
    private UploadDataResponseBean responseBean;

    private boolean needTrace = true;
    private int responseCode;
    private boolean uploaded = false;

    UploadResultHandler(UploadExecutor uploadExecutor) {
        this.uploadExecutor = uploadExecutor;
    }

    /**
     * Does nothing before the first non-null response. After that, it repeats every effect,
     * including the file log entry and the possible timeout cancel.
     */
    public void reprocess() {
        if (responseBean == null) {
            return;
        }
        handleResponse(responseBean);
    }

    public void handleResponse(UploadDataResponseBean bean) {
        // A null bean is ignored and leaves earlier state untouched.
        if (bean == null) {
            return;
        }

        responseBean = bean;
        uploaded = true;
        needTrace = bean.mNeedTrace;
        responseCode = bean.mResponseCode;
        logResponseCode(responseCode);
        if (needTrace) {
            AgentConfig.logger.verbose("UR OK");
            // The file log records the outcome together with the app key and the config and upload
            // URLs.
            FileUtils.writeLog(ContextHolder.getContext(), "数据上传成功\n" + "appkey为:" + AgentConfig.getConfig().getAppKey() + "\n" + "config地址为:" + AgentConfig.getConfig().getConfigUrl() + "\n" + "upload地址为:" + AgentConfig.getConfig().getUploadUrl());
        } else {
            // uploadExecutor must be non-null whenever a response turns tracing off.
            uploadExecutor.cancelTimeoutCheck();
            AgentConfig.logger.info("No need to trace from Upload");
            logger.info("No need to trace from Upload");
            FileUtils.writeLog(ContextHolder.getContext(), "数据返回采集数据开关为false\n" + "appkey为:" + AgentConfig.getConfig().getAppKey() + "\n" + "config地址为:" + AgentConfig.getConfig().getConfigUrl() + "\n" + "upload地址为:" + AgentConfig.getConfig().getUploadUrl());
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void logResponseCode(int responseCode) {
        AgentConfig.updateResponseCode(responseCode);
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public boolean needsTrace() {
        return needTrace;
    }

    @Override
    public String toString() {
        return "UploadDataResponse { responseCode='" + responseCode + "', needTrace='" + needTrace + "' }";
    }
}
