package com.welvilio.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.welvilio.agent.android.util.ContextHolder;
import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The agent's one settings object (getInstance() and getConfig() are the same). It holds what
 * Welvilio.start was given (app key, config URL, location switch), the start times, and what the
 * server config set (module switches, data server address, thresholds). Time helpers map uptime
 * milliseconds onto one microsecond wall-clock base: toTimeUs(u) = (startTime + u - startUptime) *
 * 1000.
 */
public class AgentConfig {
	private static final AgentConfig INSTANCE = new AgentConfig();

	public static final Logger logger = LoggerFactory.getLogger();
	public static final Logger sdkLogger = LoggerFactory.getLogger();
	public static final Logger agentLogger = LoggerFactory.getLogger();
	public static final DebugLog log = new DebugLog();

	private static volatile int lastResponseCode;

	private volatile String appKey = "";
	private volatile String configUrl = "";
	private volatile boolean locationEnabled;
	private volatile long startUptime = SystemClock.uptimeMillis();
	private volatile long startTimeMillis = System.currentTimeMillis();
	private volatile boolean started;
	private volatile boolean debug;

	private volatile boolean netEnabled;
	private volatile boolean crashEnabled = true;
	private volatile boolean webViewEnabled;
	private volatile boolean interactEnabled;
	private volatile boolean anrEnabled;
	private volatile boolean lagEnabled;
	private volatile boolean activityEnabled = true;
	private volatile boolean actionActivityEnabled;
	private volatile boolean sessionEnabled;

	private volatile boolean openDataMerge;
	private volatile boolean systemLogcat;
	private volatile boolean openCrashThread;
	private volatile String deviceKey;
	private volatile String dataServerAddress;
	private volatile int crashTrailThreshold;
	private volatile int dataSaveThresholdKb = 1024;
	private volatile int interactThresholdMs = 2000;
	private volatile int lagThreshold = 10;
	private volatile int h5LoadThresholdMs;
	private volatile float h5FirstPaintThresholdMs;
	private final List<String> pingAddresses = new ArrayList<String>();

	private AgentConfig() {
	}

	public static AgentConfig getInstance() {
		return INSTANCE;
	}

	public static AgentConfig getConfig() {
		return INSTANCE;
	}

	/** Debug output: d() writes at debug level. */
	public static class DebugLog {
		public void d(String msg) {
			LoggerFactory.getLogger().debug(msg);
		}
	}

	// ---------------------------------------------------------------- start values

	public void setAppKey(String key) {
		appKey = key == null ? "" : key;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getAppToken() {
		return appKey;
	}

	/** Sets the config URL; null keeps it "" so callers never see null. */
	public void setConfigUrl(String url) {
		configUrl = url == null ? "" : url.trim();
	}

	public String getConfigUrl() {
		return configUrl;
	}

	public void setLocationEnabled(boolean enabled) {
		locationEnabled = enabled;
	}

	public boolean isLocationEnabled() {
		return locationEnabled;
	}

	/** Marks the agent started now: start uptime and wall time are taken here. */
	public void markStarted() {
		startUptime = SystemClock.uptimeMillis();
		startTimeMillis = System.currentTimeMillis();
		started = true;
	}

	public void setStarted(boolean value) {
		started = value;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isRunning() {
		return started;
	}

	public boolean isEnabled() {
		return started;
	}

	public boolean isLaunched() {
		return started;
	}

	public long getStartUptime() {
		return startUptime;
	}

	public long getSessionStartTime() {
		return startUptime;
	}

	public long getStartTimeMillis() {
		return startTimeMillis;
	}

	public static Context getContext() {
		return ContextHolder.getContext();
	}

	// ---------------------------------------------------------------- debug switches (one flag)

	public void setDebug(boolean value) {
		debug = value;
	}

	public boolean isDebug() {
		return debug;
	}

	public boolean isDebugEnabled() {
		return debug;
	}

	public boolean isDebugMode() {
		return debug;
	}

	public boolean isDebugLog() {
		return debug;
	}

	public boolean isDebugLogEnabled() {
		return debug;
	}

	public boolean isDataLogEnabled() {
		return debug;
	}

	public boolean isLogEnabled() {
		return debug;
	}

	public boolean isVerboseEnabled() {
		return debug;
	}

	// ---------------------------------------------------------------- module switches (config)

	public void setNetEnabled(boolean v) {
		netEnabled = v;
	}

	public boolean isNetEnabled() {
		return netEnabled;
	}

	public void setCrashEnabled(boolean v) {
		crashEnabled = v;
	}

	public boolean isCrashEnabled() {
		return crashEnabled;
	}

	public void setWebViewEnabled(boolean v) {
		webViewEnabled = v;
	}

	public boolean isWebViewEnabled() {
		return webViewEnabled;
	}

	public void setInteractEnabled(boolean v) {
		interactEnabled = v;
	}

	public boolean isInteractEnabled() {
		return interactEnabled;
	}

	public void setAnrEnabled(boolean v) {
		anrEnabled = v;
	}

	public boolean isAnrEnabled() {
		return anrEnabled;
	}

	public void setLagEnabled(boolean v) {
		lagEnabled = v;
	}

	public void setActivityEnabled(boolean v) {
		activityEnabled = v;
	}

	public boolean isActivityEnabled() {
		return activityEnabled;
	}

	public void setActionActivityEnabled(boolean v) {
		actionActivityEnabled = v;
	}

	public void setSessionEnabled(boolean v) {
		sessionEnabled = v;
	}

	public boolean isNetMonitorOn() {
		return started && netEnabled;
	}

	public boolean isNativeCrashOn() {
		return crashEnabled;
	}

	public boolean isLagMonitorOn() {
		return started && lagEnabled;
	}

	public boolean isLaunchMonitorOn() {
		return started && activityEnabled;
	}

	public boolean isExceptionMonitorOn() {
		return crashEnabled;
	}

	public boolean isWebViewMonitorOn() {
		return started && webViewEnabled;
	}

	/** Custom (business) data: the ActionActivity module. */
	public boolean isCustomDataEnabled() {
		return actionActivityEnabled;
	}

	/** Custom events: the Session module. */
	public boolean isCustomEventEnabled() {
		return sessionEnabled;
	}

	public boolean isEventEnabled() {
		return sessionEnabled;
	}

	public boolean isCrashReportEnabled() {
		return crashEnabled;
	}

	public boolean isSafeGuardEnabled() {
		return true;
	}

	public boolean isLogcatEnabled() {
		return systemLogcat;
	}

	public boolean isOtherThreadsEnabled() {
		return openCrashThread;
	}

	public boolean isLaunchTimeEnabled() {
		return activityEnabled;
	}

	public boolean isNetworkEnabled() {
		return netEnabled;
	}

	/** Ping probing runs only when the native ping library is there. */
	public boolean isPingEnabled() {
		return isNativeLoaded();
	}

	public boolean isPingProbeEnabled() {
		return true;
	}

	public boolean isTcpPingEnabled() {
		return isNativeLoaded();
	}

	/** The native libraries' Java stand-ins are loaded in this build. */
	public boolean isNativeLoaded() {
		return true;
	}

	/** The raw-event backup is a debug feature: on with the debug flag. */
	public boolean isBackupEnabled() {
		return debug;
	}

	/** What BackupManager.update takes: whether backups are written (the debug flag). */
	public Object getBackupConfig() {
		return Boolean.valueOf(debug);
	}

	public boolean isConfigCompressEnabled() {
		return false;
	}

	public boolean isGzipEnabled() {
		return true;
	}

	/** Scheme for stored server entries: http when the config URL is http. */
	public boolean isHttpEnabled() {
		return configUrl.startsWith("http://");
	}

	public boolean isUserInfoEnabled() {
		return true;
	}

	// ---------------------------------------------------------------- values set by the config

	public void setOpenDataMerge(boolean v) {
		openDataMerge = v;
	}

	public void setSystemLogcat(boolean v) {
		systemLogcat = v;
	}

	public void setOpenCrashThread(boolean v) {
		openCrashThread = v;
	}

	public void setDeviceKey(String key) {
		deviceKey = key;
	}

	/** The id that starts each upload key: the device key from the config, else the app key. */
	public String getIdentifier() {
		return deviceKey != null && deviceKey.length() > 0 ? deviceKey : appKey;
	}

	public void setDataServerAddress(String address) {
		dataServerAddress = address;
	}

	public String getUploadUrl() {
		return dataServerAddress;
	}

	/** Path appended to the data server address; the address from the config is used whole. */
	public String getUploadPath() {
		return "";
	}

	public String getPrimaryUrl() {
		return configUrl;
	}

	public String getSecondaryUrl() {
		return dataServerAddress;
	}

	public void setCrashTrailThreshold(int v) {
		crashTrailThreshold = v;
	}

	/** Number of user-track entries kept: the crash trail threshold, 30 when unset. */
	public int getMaxTrackCount() {
		return crashTrailThreshold > 0 ? crashTrailThreshold : 30;
	}

	public void setDataSaveThreshold(int kb) {
		dataSaveThresholdKb = kb;
	}

	public int getMaxQueueSizeKb() {
		return dataSaveThresholdKb;
	}

	public void setInteractThreshold(int ms) {
		interactThresholdMs = ms;
	}

	/** Shortest interaction kept, in µs (the threshold is kept in ms). */
	public long getMinInteractDuration() {
		return interactThresholdMs * 1000L;
	}

	public void setLagThreshold(int v) {
		lagThreshold = v;
	}

	/** Frames per second below 60 that count as lag. */
	public int getLowFpsThreshold() {
		return lagThreshold;
	}

	public void setH5LoadThreshold(int ms) {
		h5LoadThresholdMs = ms;
	}

	/** Pages whose load time is under this limit (ms) are reported; 0 means no limit. */
	public long getLoadTimeLimit() {
		return h5LoadThresholdMs > 0 ? h5LoadThresholdMs : Long.MAX_VALUE;
	}

	public void setH5FirstPaintThreshold(float ms) {
		h5FirstPaintThresholdMs = ms;
	}

	/** Pages whose first paint (ms) is under this limit are reported; 0 means no limit. */
	public long getApplicationIdLimit() {
		return h5FirstPaintThresholdMs > 0 ? (long) h5FirstPaintThresholdMs : Long.MAX_VALUE;
	}

	public int getPingInterval() {
		return 5000;
	}

	public long getWifiPollInterval() {
		return 30000L;
	}

	/**
	 * Records a server address: type 1 data server (stored as "uploadUrl"), type 2 ping target.
	 * A reachable address goes first. Stored entries carry no scheme.
	 */
	public void updateServerAddress(String address, int type, boolean reachable) {
		if (address == null || address.length() == 0) {
			return;
		}
		if (type == 2) {
			synchronized (pingAddresses) {
				pingAddresses.remove(address);
				if (reachable) {
					pingAddresses.add(0, address);
				} else {
					pingAddresses.add(address);
				}
			}
			return;
		}
		if (type == 1) {
			ServerUrlStore.addUrl("uploadUrl", stripScheme(address), reachable);
		}
	}

	private static String stripScheme(String url) {
		int i = url.indexOf("://");
		return i >= 0 ? url.substring(i + 3) : url;
	}

	@Override
	public String toString() {
		return "AgentConfig { appKey='" + appKey + "', configUrl='" + configUrl + "', dataServer='"
				+ dataServerAddress + "', started=" + started + ", net=" + netEnabled + ", crash="
				+ crashEnabled + ", webview=" + webViewEnabled + ", interact=" + interactEnabled
				+ ", anr=" + anrEnabled + ", lag=" + lagEnabled + ", activity=" + activityEnabled
				+ ", actionActivity=" + actionActivityEnabled + ", session=" + sessionEnabled + " }";
	}

	// ---------------------------------------------------------------- statics

	public static void updateResponseCode(int code) {
		lastResponseCode = code;
	}

	public static int getLastResponseCode() {
		return lastResponseCode;
	}

	/** Wall-clock ms since the start (includes deep sleep, unlike uptime). */
	public static long getRunningTime() {
		return System.currentTimeMillis() - INSTANCE.startTimeMillis;
	}

	/** Monitor time of a crash upload: uptime ms since the start (an offset to the config time). */
	public static long getCrashMonitorTime() {
		return SystemClock.uptimeMillis() - INSTANCE.startUptime;
	}

	/** The session's start, as uptime ms. */
	public static long getSessionTime() {
		return INSTANCE.startUptime;
	}

	public static long getLaunchTimeMs() {
		return INSTANCE.startTimeMillis;
	}

	/** Now in ms on the timeline of the page times (toTimeUs), so FPS windows and pages compare. */
	public static long getTimeMillis() {
		return currentTimeUs() / 1000L;
	}

	public static long toTimeUs(long uptimeMs) {
		return (INSTANCE.startTimeMillis + (uptimeMs - INSTANCE.startUptime)) * 1000L;
	}

	public static long currentTimeUs() {
		return toTimeUs(SystemClock.uptimeMillis());
	}

	/** The data server to use while the config gave none or an invalid one: the config server's. */
	public static String getDefaultDataAddress() {
		try {
			URL url = new URL(INSTANCE.configUrl);
			return url.getProtocol() + "://" + url.getAuthority() + "/";
		} catch (Exception e) {
			return "";
		}
	}

	/** The ping target the config made reachable (first entry), or null when there is none. */
	public static String getPingTarget() {
		synchronized (INSTANCE.pingAddresses) {
			return INSTANCE.pingAddresses.isEmpty() ? null : INSTANCE.pingAddresses.get(0);
		}
	}

	/** The first DNS server of the system, or "" when it cannot be read. */
	public static String getLocalDnsIp() {
		try {
			Class<?> props = Class.forName("android.os.SystemProperties");
			Method get = props.getMethod("get", String.class);
			Object value = get.invoke(null, "net.dns1");
			return value == null ? "" : value.toString();
		} catch (Throwable e) {
			return "";
		}
	}

	/**
	 * Persisted server switches and URL lists, in prefs "WelvilioServerUrls". URL lists are stored
	 * ';'-joined without scheme.
	 */
	public static class ServerUrlStore {
		private static final String FILE = "WelvilioServerUrls";

		private static SharedPreferences prefs() {
			Context context = ContextHolder.getContext();
			return context == null ? null : context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
		}

		public static void putBoolean(String key, boolean value) {
			SharedPreferences sp = prefs();
			if (sp != null) {
				sp.edit().putBoolean(key, value).apply();
			}
		}

		public static String[] readUrls(String key) {
			SharedPreferences sp = prefs();
			String value = sp == null ? null : sp.getString(key, null);
			if (value == null || value.length() == 0) {
				return new String[0];
			}
			return value.split(";");
		}

		/** The same list for old platforms (read with a commit-free path; same storage). */
		public static String[] readUrlsLegacy(String key) {
			return readUrls(key);
		}

		static void addUrl(String key, String url, boolean first) {
			SharedPreferences sp = prefs();
			if (sp == null) {
				return;
			}
			Set<String> urls = new LinkedHashSet<String>();
			if (first) {
				urls.add(url);
			}
			urls.addAll(Arrays.asList(readUrls(key)));
			urls.add(url);
			StringBuilder sb = new StringBuilder();
			for (String u : urls) {
				if (sb.length() > 0) {
					sb.append(';');
				}
				sb.append(u);
			}
			sp.edit().putString(key, sb.toString()).apply();
		}
	}
}
