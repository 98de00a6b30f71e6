package com.welvilio.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvilio.action.DataRecorder;
import com.welvilio.activity.ActivityCollector;
import com.welvilio.agent.android.comm.upload.CrashUploader;
import com.welvilio.agent.android.comm.upload.UploadExecutor;
import com.welvilio.agent.android.comm.upload.UploadPayload;
import com.welvilio.agent.android.util.AgentHandlerThread;
import com.welvilio.agent.android.util.ContextHolder;
import com.welvilio.agent.android.util.FileUtils;
import com.welvilio.agent.android.util.PreferenceUtils;
import com.welvilio.agent.android.webview.WebviewCollector;
import com.welvilio.agent.android.webview.WebviewDataCenter;
import com.welvilio.config.AgentContext;
import com.welvilio.config.ConfigResponse;
import com.welvilio.crash.CrashCollector;
import com.welvilio.crash.CrashSettings;
import com.welvilio.device.DeviceManager;
import com.welvilio.exception.ExceptionMonitor;
import com.welvilio.fps.LagMonitor;
import com.welvilio.interact.InteractCollector;
import com.welvilio.lifecycle.ForegroundListener;
import com.welvilio.lifecycle.ForegroundMonitor;
import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;
import com.welvilio.nativecrash.NativeMonitor;
import com.welvilio.netdata.NetCollector;

import java.util.List;

/**
 * The agent hub: creates every monitor and collector, hands them out, and runs the config and
 * upload cycles on its worker thread ("WelvilioAgent").
 * <p>
 * Worker messages: 1 start, 3 periodic upload (cancelled by UploadExecutor when the server turns
 * tracing off), 5 config refresh (every mNextConfigCycle seconds), 6 background upload, 7 upload
 * after collected webview data, 8 retry on a poor network, 9 exit upload (the last activity was
 * destroyed: the queue is sent and saved to "exit_upload" for the next start).
 */
public class AgentImpl implements AgentCore, ForegroundListener {
	static final int MSG_START = 1;
	public static final int MSG_UPLOAD_TIMER = 3;
	static final int MSG_CONFIG = 5;
	static final int MSG_BACKGROUND = 6;
	static final int MSG_DATA = 7;
	public static final int MSG_RETRY = 8;
	static final int MSG_EXIT = 9;

	/** Upload period while the config gives none, and config retry delay after a failed fetch. */
	static final long DEFAULT_UPLOAD_CYCLE_MS = 60000L;
	static final long CONFIG_RETRY_MS = 60000L;
	public static final String EXIT_FILE = "exit_upload";

	private static volatile String lastAppVersion;

	private final Logger logger = LoggerFactory.getLogger();
	private final Context context;
	private final AgentConfig settings = AgentConfig.getInstance();

	private final DeviceManager deviceManager;
	private final CrashSettings crashSettings;
	private final CrashCollector crashCollector;
	private final NetCollector netCollector;
	private final WebviewCollector webviewCollector;
	private final WebviewDataCenter webviewData;
	private final InteractCollector interactCollector;
	private final DataRecorder dataRecorder;
	private final ActivityCollector activityCollector;
	private final LagMonitor lagMonitor;
	private final PingManager pingManager;
	private final MonitorManager monitorManager;
	private final TrafficMonitor trafficMonitor;
	private final EventTracker eventTracker;
	private final AppLifecycleGuard lifecycle;
	private final PageRecorder recorder;
	private final AgentContext agentContext;
	private final UploadExecutor uploadExecutor;

	private HandlerThread workerThread;
	private volatile Handler handler;
	private volatile boolean running;

	public AgentImpl(Context context) {
		this.context = context;
		ContextHolder.setContext(context);
		rememberAppVersion(context);
		deviceManager = new DeviceManager(this);
		crashSettings = new CrashSettings();
		crashCollector = new CrashCollector(this);
		netCollector = new NetCollector(this);
		webviewCollector = new WebviewCollector(this);
		webviewData = new WebviewDataCenter(webviewCollector);
		interactCollector = new InteractCollector(this);
		dataRecorder = new DataRecorder(this);
		activityCollector = new ActivityCollector(this);
		lagMonitor = new LagMonitor();
		pingManager = new PingManager();
		monitorManager = new MonitorManager(this);
		trafficMonitor = new TrafficMonitor();
		eventTracker = new EventTracker();
		lifecycle = new AppLifecycleGuard(context);
		recorder = new PageRecorder();
		agentContext = new AgentContext(this);
		uploadExecutor = new UploadExecutor(this, agentContext);
	}

	// ------------------------------------------------------------------ start / stop

	@Override
	public void start() {
		if (running) {
			return;
		}
		running = true;
		workerThread = new AgentHandlerThread("WelvilioAgent");
		workerThread.start();
		handler = new Handler(workerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleWorkerMessage(msg.what);
			}
		};
		// Page callbacks must be in place before the first activity is created.
		monitorManager.startLaunchMonitor();
		ForegroundMonitor.addListener(this);
		if (context instanceof android.app.Application) {
			ForegroundMonitor.register((android.app.Application) context);
			((android.app.Application) context).registerActivityLifecycleCallbacks(new ExitWatcher());
		}
		handler.sendEmptyMessage(MSG_START);
	}

	private void handleWorkerMessage(int what) {
		try {
			switch (what) {
			case MSG_START:
				startOnWorker();
				break;
			case MSG_CONFIG:
				fetchConfig();
				break;
			case MSG_UPLOAD_TIMER:
				uploadExecutor.addNewUploadData(false, settings.isInteractEnabled());
				uploadExecutor.uploadByType(3);
				scheduleUpload();
				break;
			case MSG_BACKGROUND:
				uploadExecutor.addNewUploadData(true, settings.isInteractEnabled());
				uploadExecutor.uploadByType(2);
				break;
			case MSG_EXIT:
				uploadExecutor.uploadByType(1);
				break;
			case MSG_DATA:
			case MSG_RETRY:
				uploadExecutor.uploadByType(4);
				break;
			default:
				break;
			}
		} catch (Throwable e) {
			logger.error("agent worker message " + what, e);
		}
	}

	private void startOnWorker() {
		deviceManager.startMonitor();
		crashCollector.start();
		dataRecorder.start();
		// crashes an earlier run stored but did not send
		List<com.welvilio.agent.android.comm.data.CrashLogBean> stored = crashCollector.getStoredCrashes();
		if (stored != null && PreferenceUtils.getBoolean(context, "CrashSafeGuard", "safeGuard")) {
			new CrashUploader(context, logger).uploadCrashLogs(stored);
		} else if (stored != null) {
			uploadExecutor.addStoredCrashUploadData(stored);
		}
		agentContext.applyStoredConfig();
		resendExitUploads();
		fetchConfig();
	}

	/** One config request; on failure it is tried again later. */
	private void fetchConfig() {
		handler.removeMessages(MSG_CONFIG);
		boolean ok = agentContext.requestConfig();
		long next = ok ? PreferenceUtils.getLong(context, "ConfigInterval", "nextConfigInterval") * 1000L
				: CONFIG_RETRY_MS;
		if (next > 0) {
			handler.sendEmptyMessageDelayed(MSG_CONFIG, next);
		}
	}

	/**
	 * Called by ConfigResponse once a config was applied: starts the collectors the config turned on
	 * and (re)starts the upload timer.
	 */
	void onConfigReady() {
		if (settings.isInteractEnabled()) {
			interactCollector.startCollector();
		} else {
			interactCollector.stopCollector();
		}
		if (settings.isCustomEventEnabled()) {
			eventTracker.start();
		} else {
			eventTracker.stop();
		}
		String target = AgentConfig.getPingTarget();
		if (target != null) {
			deviceManager.pingHosts(new String[] {target});
		}
		scheduleUpload();
	}

	private void scheduleUpload() {
		Handler h = handler;
		if (h == null) {
			return;
		}
		h.removeMessages(MSG_UPLOAD_TIMER);
		h.sendEmptyMessageDelayed(MSG_UPLOAD_TIMER, getUploadCycleMs());
	}

	/** The first data back cycle of the config (seconds), else the default. */
	long getUploadCycleMs() {
		int[] cycle = agentContext.getConfigResponse().getDataBackCycle();
		if (cycle != null && cycle.length > 0 && cycle[0] > 0) {
			return cycle[0] * 1000L;
		}
		return DEFAULT_UPLOAD_CYCLE_MS;
	}

	/** Payloads saved on the last exit are put back in front and sent with the next upload. */
	private void resendExitUploads() {
		String saved = FileUtils.read(context, EXIT_FILE);
		if (FileUtils.isEmpty(saved)) {
			return;
		}
		try {
			List<UploadPayload> payloads = new Gson().fromJson(saved.trim(),
					new TypeToken<List<UploadPayload>>() { }.getType());
			if (payloads != null && !payloads.isEmpty()) {
				logger.info("resending " + payloads.size() + " saved exit uploads");
				uploadExecutor.offerSavedPayloads(payloads);
			}
			FileUtils.delete(context, EXIT_FILE);
		} catch (Throwable e) {
			logger.warn("saved exit uploads unreadable, dropped: " + e);
			FileUtils.delete(context, EXIT_FILE);
		}
	}

	/**
	 * Stops the agent. After a crash the pending crash is queued and sent first (synchronously).
	 */
	@Override
	public void shutdown() {
		if (!running) {
			return;
		}
		try {
			if (CrashCollector.getPendingCrash() != null) {
				uploadExecutor.addNewCrashUploadData();
			}
			uploadExecutor.uploadByType(5);
		} catch (Throwable e) {
			logger.error("shutdown upload", e);
		}
		running = false;
		ForegroundMonitor.removeListener(this);
		netCollector.stopCollector();
		interactCollector.stopCollector();
		lagMonitor.stop();
		webviewCollector.stop();
		deviceManager.stopMonitor();
		eventTracker.stop();
		settings.setStarted(false);
		Handler h = handler;
		handler = null;
		if (h != null) {
			h.removeCallbacksAndMessages(null);
		}
		if (workerThread != null) {
			workerThread.quit();
		}
	}

	/** The app went to the background: queue a snapshot and upload it on the worker. */
	@Override
	public void applicationBackgrounded() {
		Handler h = handler;
		if (h != null) {
			h.sendEmptyMessage(MSG_BACKGROUND);
		}
	}

	@Override
	public void applicationForegrounded() {
		scheduleUpload();
	}

	/** A page visit ended (on the activity monitor's thread): its snapshot is queued for the next upload. */
	public void onPageChanged() {
		if (running) {
			uploadExecutor.addNewUploadData(false, settings.isInteractEnabled());
		}
	}

	/** Counts live activities; when the last one is destroyed the exit upload runs. */
	private class ExitWatcher implements android.app.Application.ActivityLifecycleCallbacks {
		private int live;

		@Override
		public void onActivityCreated(android.app.Activity activity, android.os.Bundle state) {
			live++;
		}

		@Override
		public void onActivityDestroyed(android.app.Activity activity) {
			live--;
			Handler h = handler;
			if (live <= 0 && !activity.isChangingConfigurations() && h != null) {
				live = 0;
				h.sendEmptyMessage(MSG_EXIT);
			}
		}

		@Override
		public void onActivityStarted(android.app.Activity activity) {
		}

		@Override
		public void onActivityResumed(android.app.Activity activity) {
		}

		@Override
		public void onActivityPaused(android.app.Activity activity) {
		}

		@Override
		public void onActivityStopped(android.app.Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle state) {
		}
	}

	/** The native network hook could not start: network monitoring is switched off. */
	public void onHookFailed() {
		settings.setNetEnabled(false);
		netCollector.stopCollector();
	}

	/** Webview data (a JS crash) was collected: send it within 5 s, once for a burst. */
	public void onDataCollected() {
		Handler h = handler;
		if (h != null) {
			h.removeMessages(MSG_DATA);
			h.sendEmptyMessageDelayed(MSG_DATA, 5000);
		}
	}

	// ------------------------------------------------------------------ getters

	public Context getContext() {
		return context;
	}

	public AgentConfig getSettings() {
		return settings;
	}

	public Handler getHandler() {
		return handler;
	}

	public UploadExecutor getUploadExecutor() {
		return uploadExecutor;
	}

	public AgentContext getAgentContext() {
		return agentContext;
	}

	public DeviceManager getDeviceInfo() {
		return deviceManager;
	}

	public DeviceManager getDeviceManager() {
		return deviceManager;
	}

	public DeviceManager getDeviceStateMonitor() {
		return deviceManager;
	}

	public DeviceManager getDeviceState() {
		return deviceManager;
	}

	public CrashCollector getCrashManager() {
		return crashCollector;
	}

	public CrashCollector getCrashCollector() {
		return crashCollector;
	}

	public NativeMonitor getCrashMonitor() {
		return crashCollector.getNativeMonitor();
	}

	public ExceptionMonitor getExceptionMonitor() {
		return crashCollector.getExceptionMonitor();
	}

	public CrashSettings getCrashSettings() {
		return crashSettings;
	}

	public DataRecorder getCustomDataManager() {
		return dataRecorder;
	}

	public ActivityCollector getActivityCollector() {
		return activityCollector;
	}

	public InteractCollector getInteractCollector() {
		return interactCollector;
	}

	public LagMonitor getLagMonitor() {
		return lagMonitor;
	}

	public NetCollector getNetCollector() {
		return netCollector;
	}

	public NetCollector getNetMonitor() {
		return netCollector;
	}

	public WebviewCollector getWebviewCollector() {
		return webviewCollector;
	}

	public WebviewCollector getWebViewCollector() {
		return webviewCollector;
	}

	public WebviewCollector getWebViewMonitor() {
		return webviewCollector;
	}

	public WebviewDataCenter getWebviewData() {
		return webviewData;
	}

	public MonitorManager getMonitorManager() {
		return monitorManager;
	}

	public PingManager getPingManager() {
		return pingManager;
	}

	public TrafficMonitor getTrafficMonitor() {
		return trafficMonitor;
	}

	public EventTracker getEventTracker() {
		return eventTracker;
	}

	public AppLifecycleGuard getLifecycle() {
		return lifecycle;
	}

	public PageRecorder getRecorder() {
		return recorder;
	}

	// ------------------------------------------------------------------ statics

	/** Activity names the monitors follow: non-empty, and not the SDK's own classes. */
	public static boolean isValidName(String activityName) {
		return activityName != null && activityName.trim().length() > 0
				&& !activityName.startsWith("com.welvilio.");
	}

	/** The app's version as "versionName(versionCode)", "" when it cannot be read. */
	public static String getAppVersion() {
		Context ctx = ContextHolder.getContext();
		if (ctx == null) {
			return "";
		}
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			return (info.versionName == null ? "" : info.versionName) + "(" + info.versionCode + ")";
		} catch (Throwable e) {
			return "";
		}
	}

	/** The app version of the previous run (prefs "AppVersion"/"lastVersion"). */
	public static String getLastAppVersion() {
		return lastAppVersion == null ? getAppVersion() : lastAppVersion;
	}

	private static void rememberAppVersion(Context context) {
		String previous = PreferenceUtils.getString(context, "AppVersion", "lastVersion");
		String current = getAppVersion();
		lastAppVersion = previous == null ? current : previous;
		PreferenceUtils.putString(context, "AppVersion", "lastVersion", current);
	}
}
