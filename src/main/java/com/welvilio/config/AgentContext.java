package com.welvilio.config;

import android.content.Context;

import com.welvilio.agent.android.comm.transfer.ConfigRequestBean;
import com.welvilio.agent.android.comm.transfer.ConfigResponseBean;
import com.welvilio.agent.android.comm.transfer.SDKResponseBean;
import com.welvilio.agent.android.util.FileUtils;
import com.welvilio.agent.android.util.PreferenceUtils;
import com.welvilio.base.AgentImpl;
import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;
import com.welvilio.sender.RequestSender;

/**
 * The config executor: owns the RequestSender and the ConfigResponse, runs one config request and
 * applies the reply, keeps the last reply (prefs "WelvilioConfig"/"lastConfig") and reapplies it
 * at the next start.
 */
public class AgentContext {
    private static final String PREFS = "WelvilioConfig";
    private static final String KEY_LAST = "lastConfig";
    private static final String KEY_TIME = "lastConfigTime";

    private final Logger logger = LoggerFactory.getLogger();
    private final AgentImpl agentImpl;
    private final RequestSender requestSender;
    private final ConfigResponse configResponse;

    public AgentContext(AgentImpl agentImpl) {
        this.agentImpl = agentImpl;
        this.requestSender = new RequestSender(this);
        this.configResponse = new ConfigResponse(this);
    }

    public AgentImpl getAgentImpl() {
        return agentImpl;
    }

    public AgentImpl getEnvironment() {
        return agentImpl;
    }

    public RequestSender getRequestSender() {
        return requestSender;
    }

    public ConfigResponse getConfigResponse() {
        return configResponse;
    }

    public ConfigResponse getNetwork() {
        return configResponse;
    }

    public boolean isUploadEnabled() {
        return configResponse.isConfigReady();
    }

    public boolean isTraceEnabled() {
        return configResponse.isNeedTrace();
    }

    /**
     * Posts the config request and applies the reply. Returns false when no usable reply came.
     * Blocking; runs on the agent worker thread.
     */
    public boolean requestConfig() {
        Context context = agentImpl.getContext();
        ConfigRequestBean request = new ConfigRequestBean();
        request.mAppKey = agentImpl.getSettings().getAppKey();
        request.mPlatform = "android";
        request.mLastConfigTime = PreferenceUtils.getLong(context, PREFS, KEY_TIME);
        SDKResponseBean response = requestSender.requestConfig(request, false);
        if (response == null || response.mConfigResponse == null) {
            logger.warn("no config reply");
            return false;
        }
        PreferenceUtils.putString(context, PREFS, KEY_LAST, FileUtils.toJson(response.mConfigResponse));
        PreferenceUtils.put(context, PREFS, KEY_TIME, System.currentTimeMillis());
        configResponse.parseResponse(response.mConfigResponse, false);
        return configResponse.isConfigReady();
    }

    /**
     * Applies the reply kept from the last run, if there is one. Returns whether one was applied.
     */
    public boolean applyStoredConfig() {
        String json = PreferenceUtils.getString(agentImpl.getContext(), PREFS, KEY_LAST);
        ConfigResponseBean bean = (ConfigResponseBean) FileUtils.fromJson(json, ConfigResponseBean.class);
        if (bean == null) {
            return false;
        }
        logger.info("applying the stored config");
        configResponse.parseResponse(bean, true);
        return true;
    }
}
