/*
 * Turns a server configuration response into live agent settings and monitor state, and keeps the
 * last server response so it can be replayed. parseResponse is the entry point. It checks the
 * crash hook and persists fresh server responses. It then applies the module switches and the
 * per-feature monitor starts and stops, and validates the device key and ping addresses before
 * copying thresholds and addresses into the shared settings. reapplyConfig runs the same path
 * again on the stored bean without persisting it, and configReady and the other fields report the
 * outcome through the getters.
 */
package com.welvilio.config;

import android.content.Context;

import com.welvilio.agent.android.comm.transfer.ConfigResponseBean;
import com.welvilio.agent.android.util.FileUtils;
import com.welvilio.agent.android.util.PreferenceUtils;
import com.welvilio.base.AgentConfig;
import com.welvilio.base.AgentImpl;
import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;
import com.welvilio.state.ConfigState;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class ConfigResponse {
    private final String logTag = "BRSDK-CR";

    private int responseCode = 0;

    private String statMainId = "";

    private long monitorTime = 0;

    private String resultAddress = "";

    /**
     * Stays null until a response passes every check in parseResponse.
     */
    private int[] dataBackCycle;

    private boolean needTrace = true;

    private String ipAddress;

    private String cachedText = "";

    /**
     * Fallback crash trail threshold; it is never reassigned in this class, so the fallback is
     * always 0.
     */
    private int crashTrailDefault = 0;

    /**
     * Starts empty, so the first ping list compared in updatePingAddresses differs in length and
     * counts as changed.
     */
    private String[] lastPingAddresses = new String[0];

    /**
     * Last response that came from the server, not a replayed one; set only in persistConfig and
     * read by reapplyConfig.
     */
    private ConfigResponseBean responseBean;

    private Logger logger = LoggerFactory.getLogger();

    /**
     * Set true only once parseResponse gets past the module and feature switches; set back to
     * false when the device key, ping address or ping probe check fails.
     */
    private boolean configReady = false;

    private long deviceIp = 0;

    private AgentContext agentContext;

    private AgentImpl components;

    /**
     * Caches the AgentImpl from the context; parseResponse uses components for most work but calls
     * agentContext.getAgentImpl() for the crash hook check.
     */
    public ConfigResponse(AgentContext context) {
        needTrace = true;
        configReady = false;
        this.agentContext = context;
        components = context.getAgentImpl();
    }

    /**
     * Replays the stored server response with isLocalBean true, so switches and thresholds are
     * applied again but nothing is written to preferences or ConfigState. Does nothing until a
     * server response has been persisted.
     */
    public void reapplyConfig() {
        if (responseBean == null) {
            return;
        }
        parseResponse(responseBean, true);
    }

    /**
     * isLocalBean false means the bean came from the server and must be persisted; true means a
     * replay. Steps run in a fixed order, and each early return leaves the later settings
     * untouched, so a failed check keeps the previous thresholds and addresses.
     */
    public void parseResponse(ConfigResponseBean response, boolean isLocalBean) {
        try {
            if (response == null) {
                configReady = false;
                logger.error("parseResponse Error, ConfigResponseBean is null!!!");
                return;
            }
            Context context = components.getContext();
            // 配置下发后，仍然判断是否需要hook，如果hook异常，会弹出提醒
            if (AgentConfig.getInstance().isCrashEnabled()
                    && !agentContext.getAgentImpl().getCrashMonitor().isHookReady()) {
                AgentConfig.agentLogger.info("BRAgent parse config response but hook exception!");
                FileUtils.showMessage(context, "SDK\u542f\u52a8\u5931\u8d25\nso\u521d\u59cb\u5316\u5f02\u5e38"
                        );
                return;
            }
            // Both fields must be set before persistConfig, which passes them to
            // ConfigState.update.
            needTrace = response.mNeedTrace;
            responseCode = response.mResponseCode;
            if (isLocalBean == false) {
                persistConfig(response, context);
            }
            // The gray ID is stored for both server and replayed responses.
            PreferenceUtils.put(components.getContext(),
                    "GrayID", "mGrayID", response.mGrayID);
            components.getSettings().setOpenDataMerge(
                    response.mOpenDataMerge);
            components.getSettings()
                    .setSystemLogcat(response.mSystemLogcat);
            // 1.先判断总开关
            applyModuleSwitches(response.mModulesControl);
            // 2.根据总开关的数据决定各子功能的开关
            applyFeatureSwitches();
            // Marked ready before the remaining checks. The failure branches below reset it, but
            // the code 14 and needTrace false returns leave it true.
            configReady = true;
            // For code 14 only the IP address is kept and tracing is switched off; no device key,
            // ping or threshold values are applied.
            if (responseCode == 14) {
                needTrace = false;
                ipAddress = response.mGetIpAddress;
                logger.info("---responseCode send---");
                return;
            }
            // Code 72 only logs a warning; processing continues to the needTrace check.
            if (responseCode == 72) {
                logger.warn("gray upload, close the sdk");
            }
            // 如果灰度控制返回false则停止轨迹数据采集
            if (needTrace == false) {
                AgentConfig.agentLogger.info("No need to trace from Config");
                logger.info("No need to trace from Config");
                return;
            }
            String deviceKey = response.mDeviceKey;
            if (deviceKey != null
                    && deviceKey.length() > 0) {
                components.getSettings().setDeviceKey(deviceKey);
            } else {
                logger.error("Server err : deviceKey null");
                configReady = false;
                return;
            }
            String pingAddr = response.mPingAddress;
            String[] pingAddrs = null;
            if (pingAddr == null
                    || pingAddr.length() <= 0) {
                logger.error("Server err : pingAddress null");
                configReady = false;
                return;
            } else if (components.getSettings().isPingProbeEnabled()) {
                if (!pingAddr.contains(";")) {
                    logger.warn("Reveived old pingAddr : "
                            + pingAddr);
                    pingAddrs = new String[1];
                    pingAddrs[0] = pingAddr;
                } else {
                    // String.split drops trailing empty entries, so "a;b;" yields two addresses.
                    pingAddrs = pingAddr.split(";");
                }

                // Addresses are registered and probed only when the set changed since the last
                // response, so a repeated identical config does not reset the ping manager.
                if (updatePingAddresses(pingAddrs)) {
                    // The first address is passed as reachable and every later one as unreachable;
                    // for "a;b;c" only a gets true.
                    boolean isReachable = true;
                    for (String address : pingAddrs) {
                        AgentConfig.getInstance().updateServerAddress(address,
                                2, isReachable);

                        isReachable = false;
                    }
                    components.getPingManager().reset();
                    if (AgentConfig.getPingTarget() != null) {
                        // A failed probe of the current target leaves configReady false and skips
                        // all the thresholds below.
                        if (!components.getPingManager().probe(AgentConfig.getPingTarget())) {
                            configReady = false;
                            return;
                        }
                    }
                }
            }
            deviceIp = response.mDeviceIp;
            monitorTime = response.mMonitorTime;
            dataBackCycle = response.mDataBackCycleSec;
            resultAddress = response.mDataServerAddress;
            statMainId = response.mStatmainId;
            components.getSettings()
                    .setDataServerAddress(resultAddress);

            // 下发闪退轨迹参数
            int trailReport = response.mCrashTrailThreshold;
            // Both 0 and 9527 fall back to crashTrailDefault; any other value, including a
            // negative one, is stored as sent.
            if (trailReport == 0) {
                trailReport = crashTrailDefault;
            } else if (trailReport == 9527) {
                trailReport = crashTrailDefault;
            }
            components.getSettings()
                    .setCrashTrailThreshold(trailReport);
            components.getSettings().setOpenCrashThread(
                    response.mOpenCrashThread);
            int dataSave = response.mDataSaveThresholdMb;
            // Zero leaves the previous threshold; otherwise megabytes become kilobytes, so 50
            // becomes 51200.
            if (dataSave != 0) {
                components.getSettings().setDataSaveThreshold(
                        dataSave * 1024);
            }
            int interactThreshold = response.mInteractThresholdTimeMs;
            // Zero keeps the previous value; otherwise seconds become milliseconds, so 3 becomes
            // 3000.
            if (interactThreshold != 0) {
                components.getSettings().setInteractThreshold(
                        interactThreshold * 1000);
            }
            int lagThreshold = response.mLagThreshold;
            // Lag and H5 thresholds are stored even when zero. The H5 load time is multiplied by
            // 1000 as an int, and the first-paint time as a float, so 1.5 becomes 1500.0.
            components.getSettings()
                    .setLagThreshold(lagThreshold);
            int h5LoadThreshold = response.mH5LoadTime;
            components.getSettings().setH5LoadThreshold(
                    h5LoadThreshold * 1000);
            float h5FirstPaintThreshold = response.mH5FirstPaintTime;
            components.getSettings().setH5FirstPaintThreshold(
                    h5FirstPaintThreshold * 1000);
            // The settings receive the address as sent. The trailing slash below is added only to
            // this object's field, so getResultAddress can differ from the stored setting.
            components.getSettings().updateServerAddress(resultAddress, 1, true);
            try {
                final URL url = new URL(resultAddress);
                if (!url.getPath().endsWith("/")) {
                    resultAddress = resultAddress + "/";
                }
            } catch (MalformedURLException e) {
                logger.error(logTag, e);
            }
            AgentConfig.agentLogger.debug("CR OK");

            // Reached only when every check passed, so the monitor manager is notified only for a
            // fully applied config.
            components.getMonitorManager().onConfigReady();

        } catch (Throwable th) {
            // Any exception is logged and swallowed; configReady keeps whatever value it had when
            // the failure happened.
            logger.error("parse configResponse exception:", th);
        }
    }

    /**
     * Stores the bean for reapplyConfig and writes launch rate, timing and crash keep time to
     * preferences, each under its own store name and key. Start time and response time both come
     * from the current clock.
     */
    private void persistConfig(ConfigResponseBean response, Context context) {
        AgentConfig.agentLogger.info("BRAgent connect server success");
        logger.info("BRAgent connect server success");
        responseBean = response;
        
        PreferenceUtils.put(context, "configuration",
                "rateOfLaunch", response.mRateOfLaunch);
        PreferenceUtils.put(context, "configuration",
                "startTime", System.currentTimeMillis()
        );
        PreferenceUtils.put(context, "configuration",
                "rateOfLaunchValidTime",
                response.mRateOfLaunchValidTime);


        logger.info("NextConInterval:"
                + response.mNextConfigCycle);

        // Receives needTrace and responseCode as copied from the response, before the code 14
        // branch forces needTrace to false.
        ConfigState.update(needTrace, responseCode);

        PreferenceUtils.put(context,
                "ConfigInterval",
                "nextConfigInterval",
                response.mNextConfigCycle
        );
        PreferenceUtils.put(
                context, "ConfigResponseTime",
                "configResponseTime", System.currentTimeMillis()
        );

        int timeout = response.mCrashSaveTimeoutHour;
        // Hours are stored as seconds, so 24 becomes 86400; zero or a negative value leaves the
        // previous keep time.
        if (timeout > 0) {
            int seconds = timeout * 60 * 60; // 小时
            PreferenceUtils.put(
                    context, "CrashKeepTime",
                    "crashKeepTime", seconds
            );
        }
    }


    /**
     * 下发各子模块开关
     */
    public void applyModuleSwitches(List<String> switches) {
        // A null or empty list changes nothing, so every module keeps its earlier state. Any
        // non-empty list sets all nine modules, switching off each name that is absent.
        if (switches == null || switches.size() <= 0) {
            return;
        }
        // Names are matched exactly and case-sensitively, and each result is mirrored to
        // ServerUrlStore under its configResponse key.
        if (switches.contains("Net")) {
            AgentConfig.getInstance().setNetEnabled(true);
            AgentConfig.ServerUrlStore.putBoolean(
                    "configResponseNet", true);
        } else {
            AgentConfig.getInstance().setNetEnabled(false);
            AgentConfig.ServerUrlStore.putBoolean("configResponseNet", false);
        }

        if (switches.contains("Crash")) {
            AgentConfig.getInstance().setCrashEnabled(true);
            AgentConfig.ServerUrlStore.putBoolean(
                    "configResponseCrash", true);
        } else {
            AgentConfig.getInstance().setCrashEnabled(false);
            AgentConfig.ServerUrlStore.putBoolean("configResponseCrash", false);
        }

        if (switches.contains("Webview")) {
            AgentConfig.getInstance().setWebViewEnabled(true);
            AgentConfig.ServerUrlStore.putBoolean(
                    "configResponseWebView", true);
        } else {
            AgentConfig.getInstance().setWebViewEnabled(false);
            AgentConfig.ServerUrlStore.putBoolean("configResponseWebView",
                    false);
        }
        if (switches.contains("Interact")) {
            AgentConfig.getInstance().setInteractEnabled(true);
            AgentConfig.ServerUrlStore.putBoolean(
                    "configResponseInteract", true);
        } else {
            AgentConfig.getInstance().setInteractEnabled(false);
            AgentConfig.ServerUrlStore.putBoolean("configResponseInteract",
                    false);
        }
        if (switches.contains("ANR")) {
            AgentConfig.getInstance().setAnrEnabled(true);
            AgentConfig.ServerUrlStore.putBoolean("configResponseANR", true);
        } else {
            AgentConfig.getInstance().setAnrEnabled(false);
            AgentConfig.ServerUrlStore.putBoolean("configResponseANR", false);
        }
        if (switches.contains("Lag")) {
            AgentConfig.getInstance().setLagEnabled(true);
            AgentConfig.ServerUrlStore.putBoolean("configResponseLag", true);
        } else {
            AgentConfig.getInstance().setLagEnabled(false);
            AgentConfig.ServerUrlStore.putBoolean("configResponseLag", false);
        }
        if (switches.contains("Activity")) {
            AgentConfig.getInstance().setActivityEnabled(true);
            AgentConfig.ServerUrlStore.putBoolean(
                    "configResponseActivity", true);
        } else {
            AgentConfig.getInstance().setActivityEnabled(false);
            AgentConfig.ServerUrlStore.putBoolean("configResponseActivity",
                    false);
        }
        if (switches.contains("ActionActivity")) {
            AgentConfig.getInstance().setActionActivityEnabled(true);
            AgentConfig.ServerUrlStore.putBoolean(
                    "configResponseActionActivity", true);
        } else {
            AgentConfig.getInstance().setActionActivityEnabled(false);
            AgentConfig.ServerUrlStore.putBoolean(
                    "configResponseActionActivity", false);
        }
        if (switches.contains("Session")) {
            AgentConfig.getInstance().setSessionEnabled(true);
            AgentConfig.ServerUrlStore.putBoolean(
                    "configResponseSession", true);
        } else {
            AgentConfig.getInstance().setSessionEnabled(false);
            AgentConfig.ServerUrlStore.putBoolean("configResponseSession",
                    false);
        }
    }

    /**
     * Starts or stops each monitor from the AgentConfig flags, which are read after
     * applyModuleSwitches has updated the module switches.
     */
    private void applyFeatureSwitches() {
        if (AgentConfig.getInstance().isNetMonitorOn()) {
            components.getNetMonitor().start();
        } else {
            components.getNetMonitor().stop();
        }

        // The crash monitor is only touched while crash is enabled; with crash disabled it is
        // neither started nor stopped here.
        if (AgentConfig.getInstance().isCrashEnabled()) {
            if (AgentConfig.getInstance().isNativeCrashOn()) {
                components.getCrashMonitor().start();
            } else {
                components.getCrashMonitor().stop();
            }
        }

        if (AgentConfig.getInstance().isLagMonitorOn()) {
            components.getMonitorManager()
                    .startLagMonitor();
        } else {
            components.getMonitorManager()
                    .stopLagMonitor();
        }

        if (AgentConfig.getInstance().isLaunchMonitorOn()) {
            components.getMonitorManager()
                    .startLaunchMonitor();
        } else {
            components.getMonitorManager()
                    .stopLaunchMonitor();
        }

        if (AgentConfig.getInstance().isExceptionMonitorOn()) {
            components.getExceptionMonitor().start();
        } else {
            components.getExceptionMonitor().stop();
        }

        if (AgentConfig.getInstance().isWebViewMonitorOn()) {
            components.getWebViewMonitor().start();
        } else {
            components.getWebViewMonitor().stop();
        }
    }

    /**
     * Reports whether the new list differs from the previous one and, if so, remembers it. A
     * length change counts as a difference; with equal lengths, only a previous address missing
     * from the new list does, so order is ignored. After ["a","b"], the list ["b","a"] returns
     * false and ["a","c"] returns true.
     */
    private boolean updatePingAddresses(String[] pingAddrs) {
        if (lastPingAddresses.length != pingAddrs.length) {
            lastPingAddresses = pingAddrs;
            return true;
        }
        List<String> newPingAddrsList = Arrays.asList(pingAddrs);
        boolean isNotMatch = false;
        for (String pingAddress : lastPingAddresses) {
            if (!newPingAddrsList.contains(pingAddress)) {
                isNotMatch = true;
                break;
            }
        }
        if (isNotMatch) {
            lastPingAddresses = pingAddrs;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Revalidates on every call and returns the agent's default data address whenever the field
     * does not parse as a URL.
     */
    public String getResultAddress() {
        try {
            new URL(resultAddress);
        } catch (MalformedURLException e) {
            logger.error("Exception", e);
            return AgentConfig.getDefaultDataAddress();
        }
        return resultAddress;
    }


    public long getDeviceIp() {
        return deviceIp;
    }


    public int getResponseCode() {
        return responseCode;
    }

    public String getStatMainId() {
        return statMainId;
    }


    public long getMonitorTime() {
        return monitorTime;
    }

    /**
     * Returns the same array reference taken from the response, or null before a response was
     * fully applied.
     */
    public int[] getDataBackCycle() {
        return dataBackCycle;
    }

    /**
     * Set only by a code 14 response; null until one arrives.
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Starts true and is forced false by code 14.
     */
    public boolean isNeedTrace() {
        return needTrace;
    }

    public boolean isConfigReady() {
        return configReady;
    }

    @Override
    public String toString() {
        // dataBackCycle is concatenated directly, so the array's identity string appears rather
        // than its values.
        return "ConfigResponse { "
                + "responseCode='"
                + responseCode
                + "', statMainId='"
                + statMainId
                + "', monitorTime='"
                + monitorTime
                + "', resultAddress='"
                + resultAddress
                + "', recoveryCycle='"
                + dataBackCycle
                + "', needTrace='"
                + needTrace
                + "' }";
    }

}
