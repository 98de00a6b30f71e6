/*
 * Tracks the device's current connection kind and a rough quality number for a monitoring agent. A
 * lazily created singleton holds the last known network type ("wifi", "wap" or "net"), the mobile
 * subtype and a ping-like value. getInstance stores a context and calls refresh, which re-reads
 * connectivity and the native TCP ping average only if more than five seconds have passed. Two
 * optional listeners overwrite the same ping value: a telephony signal-strength callback and a
 * Wi-Fi RSSI poll run by a self-rescheduling main-looper handler. Both listeners read the stored
 * context, so a context must be supplied before starting them.
 */
package com.welvilio.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.Welvilio;
import com.welvilio.agent.android.util.NativeTcpPing;
import com.welvilio.agent.android.util.FileUtils;
import com.welvilio.base.AgentConfig;
import com.welvilio.base.AgentCore;
import com.welvilio.base.AgentImpl;
import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;
import com.welvilio.netdata.NetCollector;

/**
 * 此类是网络状况检测
 */
public class NetworkMonitor {
    /**
     * Stays "wifi" until updateActiveNetwork classifies an available network, so
     * getNetworkTypeCode reports 3 before any successful update.
     */
    private String         networkType          = "wifi";
    /**
     * -1 stands for Wi-Fi or not yet known; only a mobile network stores a real subtype here.
     */
    private int            networkSubtype       = -1;
    private String         networkSubtypeName   = "";
    /**
     * Written by the native ping, the signal listener and the Wi-Fi poll alike, so the last writer
     * wins; the listeners write 1000 for a weak signal and 1 for a strong one.
     */
    private int            pingAverage          = 0;
    private Logger         logger               =LoggerFactory.getLogger();
    private WifiManager    wifiManager;
    private WifiInfo       wifiInfo;
    private TelephonyManager telephonyManager;
    private PhoneStateListener signalListener;
    private WifiPollHandler handler;
    private Context context=null;
    /**
     * Milliseconds of elapsedRealtime at the last refresh that ran; the initial 0 lets the first
     * refresh run once the device has been up for more than five seconds.
     */
    private long lastRefreshTime = 0;

    /**
     * Class initialization creates the single instance the first time getInstance touches this
     * holder.
     */
    private static class InstanceHolder {
        private static final NetworkMonitor instance = new NetworkMonitor();
    }

    private NetworkMonitor() {
    }

    /**
     * A null context keeps the one stored earlier; if none was ever stored, refresh is skipped and
     * the instance is returned unrefreshed.
     */
    public static NetworkMonitor getInstance(Context context) {
        if (context != null){
            InstanceHolder.instance.context =  context;
        }
        if (InstanceHolder.instance.context != null) {
            InstanceHolder.instance.refresh();
        }
        return InstanceHolder.instance;
    }



    /**
     * Throttles the three updates: after a refresh at 10000 ms, a call at 14000 ms is skipped
     * (difference 4000) and a call at 15001 ms runs.
     */
    public void refresh(){
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastRefreshTime > 5*1000) {
            updateNetworkSubtype();
            refreshPingAverage();
            updateActiveNetwork();
            lastRefreshTime = currentTime;
        }
    }

    /**
     * Returns -1 when there is no connectivity service, no permission, an exception or no
     * available network, leaving stored values untouched; Wi-Fi resets the subtype to -1, mobile
     * stores subtype and name, and any other type returns the previous subtype.
     */
    public int updateNetworkSubtype() {
        ConnectivityManager connectivityMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityMgr == null) {
            logger.error("connectivityMgr null");
            return -1;
        }
        NetworkInfo activeNetInfo = null;
        //catch exception
        try {
            if (FileUtils.hasPermission(Welvilio.getApplicationContext(), "android.permission.ACCESS_NETWORK_STATE")) {
                activeNetInfo = connectivityMgr.getActiveNetworkInfo();
            }
        } catch (Exception e) {
            logger.exception("getActiveNetworkInfo exception", e);
        }
        if (activeNetInfo == null || (!activeNetInfo.isAvailable())) {
            logger.error("networkdInfo null or not available");
            return -1;
        }
        if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            networkSubtype = -1;
        } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            networkSubtype = activeNetInfo.getSubtype();
            networkSubtypeName = activeNetInfo.getSubtypeName();
        }
        return networkSubtype;
    }

    /**
     * refresh ignores the result; the call is made only for its side effect on pingAverage.
     */
    private int refreshPingAverage() {
        return getPingAverage();
    }

    /**
     * Returns true only after classifying an available network; otherwise networkType keeps its
     * old value, and any exception is logged and gives false.
     */
    public boolean updateActiveNetwork() {
        try {
            ConnectivityManager connectivityMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;
            if (FileUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                networkInfo = connectivityMgr.getActiveNetworkInfo();
            }
            if (networkInfo != null && networkInfo.isAvailable()) {
                networkType = classifyNetwork(networkInfo);
                return true;
            }
            logger.error("NetworkInfo null or not available");
        } catch (Exception e) {
            logger.exception("NetworkInfo Exception", e);
        }
        return false;
    }

    /**
     * Replaces pingAverage only when the agent is an AgentImpl whose collector is capturing and
     * both network and TCP ping are enabled; otherwise it returns the stored value, which may come
     * from a listener, and exceptions are swallowed.
     */
    public int getPingAverage() {
        try {
            AgentCore impl = Agent.getImpl();
            if (impl != null && impl instanceof AgentImpl) {
                NetCollector collector = ((AgentImpl) impl).getNetCollector();
                if (collector != null && AgentConfig.getInstance().isNetworkEnabled()
                        && collector.isCapturing() && AgentConfig.getInstance().isTcpPingEnabled()) {
                    pingAverage = NativeTcpPing.getInstance().getPingAverage();
                }
            }

        } catch (Exception e) {
        }
        return pingAverage;
    }

    /**
     * Mobile extra info is lowercased before matching, so "CMWAP" becomes "wap" and "CMNET"
     * becomes "net"; any other mobile info, null info and every non-Wi-Fi, non-mobile type also
     * give "net".
     */
    private String classifyNetwork(NetworkInfo networkInfo) {
        int networkType = networkInfo.getType();
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            String extrainfo = networkInfo.getExtraInfo();
            if (extrainfo != null) {
                extrainfo = extrainfo.toLowerCase();
                if (extrainfo.contains("wap") || "#777".equals(extrainfo)) {
                    return "wap";
                } else if (extrainfo.contains("net") || extrainfo.contains("lte")) {
                    return "net";
                }
            }
            return "net";
        }
        return "net";
    }

    /**
     * wap maps to 1, net to 2, and wifi or any other string to 3.
     */
    public int getNetworkTypeCode() {
        if (networkType.equals("wap")) {
            return 1;
        } else if (networkType.equals("net")) {
            return 2;
        } else if (networkType.equals("wifi")) {
            return 3;
        } else {
            return 3;
        }
    }

    /**
     * Substring tests run in order, so a string containing both "wap" and "net" gives 1; null or
     * no match gives 3.
     */
    public int parseNetworkType(String netType) {
        if (netType == null) {
            return 3;
        } else if (netType.contains("wap")) {
            return 1;
        } else if (netType.contains("net")) {
            return 2;
        } else if (netType.contains("wifi")) {
            return 3;
        }
        return 3;
    }

    public String getNetworkType() {
        return networkType;
    }

    public int getNetworkSubtype() {
        return networkSubtype;
    }

    /**
     * getSubtypeName can leave the field null, so callers get "" instead.
     */
    public String getNetworkSubtypeName() {
        return networkSubtypeName == null ? "" : networkSubtypeName;
    }

    /**
     * The manager is cached across calls; with no SIM the method returns without registering, and
     * the listener is kept in signalListener so stop can unregister it.
     */
    public void startTelephonyListener() {
        if (null == telephonyManager) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (null == telephonyManager) {
            logger.error("Unable to retrieve reference to TelephonyManager. Disabling TCPPing listener.");
            return;
        }
        if (TelephonyManager.SIM_STATE_ABSENT == telephonyManager.getSimState()) {
            logger.warn("no SIM. Disabling TCPPing listener.");
            return;
        }
        logger.info("start TCPPing listener.");
        telephonyManager.listen(signalListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                // The raw GSM strength is compared against the same threshold of 22 used for CDMA.
                if (signalStrength.isGsm()) {
                    int level = signalStrength.getGsmSignalStrength();
                    if (level < 22) {
                        pingAverage = 1000;
                    } else {
                        pingAverage = 1;
                    }
                } else {
                    // Converts CDMA dBm to a 0..31 scale: -75 dBm gives 38/2 = 19, below 22, so
                    // 1000; -65 dBm gives 24, so 1; -120 dBm gives -3 and is clamped to 0.
                    int level = (signalStrength.getCdmaDbm() + 113) / 2;
                    if(level > 31){level = 31;}
                    if(level < 0){level = 0;}
                    if (level < 22) {
                        pingAverage = 1000;
                    } else {
                        pingAverage = 1;
                    }
                }
            }
        }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    /**
     * Clearing both references makes the next start fetch the manager again.
     */
    public void stopTelephonyListener() {
        if (telephonyManager != null && signalListener != null) {
            telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
        }
        signalListener = null;
        telephonyManager = null;
    }

    /**
     * The first poll fires only after the configured interval; each poll then schedules the next
     * one.
     */
    public void startWifiListener() {
        if (null == wifiManager) {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }
        if (null == wifiManager) {
            logger.error("Unable to retrieve reference to TelephonyManager. Disabling WifiPing listener.");
            return;
        }
        logger.info("start WifiPing listener.");
        getHandler().sendEmptyMessageDelayed(WifiPollHandler.MSG_WIFIRSSI_LISTEN,
                AgentConfig.getInstance().getWifiPollInterval());
    }

    /**
     * Created on the main looper, so every RSSI poll runs on the main thread.
     */
    private WifiPollHandler getHandler() {
        if (null == handler) {
            handler = new WifiPollHandler(Looper.getMainLooper());
        }

        return handler;
    }

    /**
     * Without the permission, wifiInfo keeps its previous value, possibly null; a Throwable from
     * getConnectionInfo ends this poll without changing pingAverage.
     */
    private void updateWifiRssi() {
        if (wifiManager == null) {
            logger.error("Wifi has changed disconnected now.");
            return;
        }

        try {
            if (FileUtils.hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
                wifiInfo = wifiManager.getConnectionInfo();
            }
        } catch (Throwable e) {
            logger.exception("java.lang.SecurityException," +
                            "This Crash Caused By ANR , PLS To Fix ANR , This Trace May Be Not Useful!",
                    e);
            return;
        }

        if (wifiInfo == null) {
            logger.error("Wifi has changed disconnected now.");
            return;
        }
        int rssi = wifiInfo.getRssi();

        // -45 dBm gives 1 and -70 dBm gives 1000.
        if (rssi < -50) {
            pingAverage = 1000;
        } else {
            pingAverage = 1;
        }

    }

    /**
     * Returns early if the Wi-Fi listener was never started; removing the pending message ends the
     * cycle because only handleMessage reschedules.
     */
    public void stopWifiListener() {
        if (null == wifiManager) {
            return;
        }

        if (getHandler().hasMessages(WifiPollHandler.MSG_WIFIRSSI_LISTEN)) {
            getHandler().removeMessages(WifiPollHandler.MSG_WIFIRSSI_LISTEN);
        }
    }

    /**
     * Inner (non-static) so it can call updateWifiRssi on the enclosing monitor.
     */
    public class WifiPollHandler extends Handler {
        public static final int MSG_WIFIRSSI_LISTEN = 1;

        private WifiPollHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != MSG_WIFIRSSI_LISTEN) {
                super.handleMessage(msg);
                return;
            }

            // Drops any other queued poll, such as one from a second startWifiListener call, so
            // only one chain of polls stays alive.
            removeMessages(MSG_WIFIRSSI_LISTEN);

            updateWifiRssi();

            // The interval is read from AgentConfig on every poll, so a changed setting applies
            // from the next cycle.
            sendEmptyMessageDelayed(MSG_WIFIRSSI_LISTEN, AgentConfig.getInstance().getWifiPollInterval());
        }
    }
}
