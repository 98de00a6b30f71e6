/*
 * Collects Java exceptions, native crashes and ANRs, turns each into a CrashLogBean and decides
 * whether to store it, upload it or shut the agent down. The constructor registers this collector
 * as listener on all three monitors. Each monitor's report type is passed as a CrashRecord into
 * buildCrashLog, which fills the shared fields, and a type-specific builder then adds its own
 * fields. reportCrash hands records to CrashStore. threadId and threadName must be set through
 * their setters before a crash is built, or exception logs carry -1 and an empty name and no
 * thread is left out of the other-thread dump.
 */
package com.welvilio.crash;

import android.os.SystemClock;

import com.welvilio.activity.ActivityMonitor;
import com.welvilio.activity.ActivityTrail;
import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.comm.data.ANRLogBean;
import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.agent.android.comm.data.OtherThreadBean;
import com.welvilio.agent.android.util.ContextHolder;
import com.welvilio.agent.android.util.FileUtils;
import com.welvilio.agent.android.util.PreferenceUtils;
import com.welvilio.agent.android.util.TimeoutRunner;
import com.welvilio.anr.AnrReport;
import com.welvilio.anr.AnrMonitor;
import com.welvilio.base.AgentConfig;
import com.welvilio.base.AgentImpl;
import com.welvilio.base.MonitorBase;
import com.welvilio.device.NetworkMonitor;
import com.welvilio.exception.ExceptionInfo;
import com.welvilio.exception.ExceptionMonitor;
import com.welvilio.log.LoggerFactory;
import com.welvilio.nativecrash.NativeMonitor;
import com.welvilio.nativecrash.NativeCrashInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

public class CrashCollector extends MonitorBase {
	private NativeMonitor nativeMonitor;

	private ExceptionMonitor exceptionMonitor;

	private AnrMonitor anrMonitor = AnrMonitor.getInstance();

	private long threadId = -1;

	private String threadName = "";

	public CrashCollector(AgentImpl impl) {
		super(impl);
		// The ANR monitor is a process-wide singleton, so each new collector replaces the previous
		// collector as its listener.
		anrMonitor.setListener(this);
		nativeMonitor = new NativeMonitor();
		nativeMonitor.setListener(this);
		exceptionMonitor = new ExceptionMonitor();
		exceptionMonitor.setListener(this);
	}
	
	/**
	 * Reads the store's last crash without clearing it, unlike getCrashInfo.
	 */
	public static CrashLogBean getPendingCrash() {
		return CrashStore.getInstance().getLastCrash();
	}

	public static void setCrashSession(String mSession) {
		// Static; it only forwards the session to the ANR singleton and needs no collector
		// instance.
		AnrMonitor.getInstance().setSession(mSession);
	}

	/**
	 * Starts the exception and native monitors and the ANR watchdog, which reports only while the
	 * config's ANR switch is on.
	 */
	public boolean startCollecting() {
		if (AgentConfig.getInstance().isDebugEnabled()) {
			logger.debug("Crash started...");
		}

		exceptionMonitor.start();
		nativeMonitor.start();
		anrMonitor.start();

		return true;

	}

	public boolean stopCollecting() {
		if (AgentConfig.getInstance().isDebugEnabled()) {
			logger.debug("Crash stopped...");
		}
			nativeMonitor.stop();
			exceptionMonitor.stop();
			anrMonitor.stop();
		return true;
	}

	public boolean start() {
		return startCollecting();
	}

	public boolean stop() {
		return stopCollecting();
	}

	public NativeMonitor getNativeMonitor() {
		return nativeMonitor;
	}

	public ExceptionMonitor getExceptionMonitor() {
		return exceptionMonitor;
	}

	public boolean isHookReady() {
		return nativeMonitor.isHookReady();
	}

	public CrashLogBean getCrashLog() {
		return getCrashInfo();
	}

	/** An upload was answered: the stored crashes went out with it. */
	public void onUploadComplete() {
		clearStoredCrashes();
	}

	public void stopNativeMonitor() {
		nativeMonitor.stop();
	}
	
	public void startExceptionMonitor(){
		exceptionMonitor.start();
	}

	public void startAnrMonitor() {
		anrMonitor.start();
	}

	public void stopAnrMonitor() {
		anrMonitor.stop();
	}

	public void startNativeMonitor() {
		nativeMonitor.start();
	}

	public List<CrashLogBean> getStoredCrashes() {
		List<CrashRecord> records = CrashStore.getInstance().loadCrashRecords();
		// Returns null rather than an empty list when nothing is stored. Each record's pending log
		// is taken out of it.
		if (records != null && records.size() > 0) {
			List<CrashLogBean> retLst = new ArrayList<CrashLogBean>();
			for (int i = 0; i < records.size(); ++i) {
				retLst.add(records.get(i).takePendingLog());
			}
			return retLst;
		}
		return null;
	}

	public CrashLogBean getCrashInfo() {
		CrashLogBean mCrashInfo = CrashStore.getInstance().getLastCrash();

		if (mCrashInfo != null) {
			logger.debug("CrashCollecter getCrashInfo has crash data");

			// This is a one-shot read: the last crash is cleared before returning, so a second
			// call gets null until saveCrash stores another crash.
			CrashStore.getInstance().clearLastCrash();

			if (AgentConfig.getInstance().isDebugEnabled()) {
				logger.debug(mCrashInfo.toString());
			}
		} else {
			logger.debug("CrashCollecter getCrashInfo no crash data");
		}

		return mCrashInfo;
	}

	public CrashLogBean recordAnr(AnrReport mAnrReport) {
		// AnrReport goes in as a CrashRecord, so its crash time and session time fill the shared
		// fields before the ANR bean is attached.
		CrashLogBean bean = buildCrashLog(mAnrReport);
		ANRLogBean anrInfo = new ANRLogBean();
		anrInfo.mAnrMessage = mAnrReport.longMessage;
		anrInfo.mAnrThread = mAnrReport.anrThreadInfo;
		anrInfo.mAnrType = mAnrReport.shortMessage;
		anrInfo.mCausedBy = mAnrReport.causedBy;
		anrInfo.mAnrPart = mAnrReport.anrPart;
		anrInfo.mAnrTrace = mAnrReport.anrTraceInfo;
		bean.mAnrLog = anrInfo;
		return bean;
	}

	private CrashLogBean buildCrashLog(CrashRecord crash) {
		CrashLogBean mCrashLogInfo = new CrashLogBean();
		mCrashLogInfo.mCrashTime = crash.crashTime;
		// Each built log gets a fresh random id, separate from the CrashRecord's own UUID that
		// keys the saved entry in CrashStore.
		mCrashLogInfo.mCrashId = UUID.randomUUID().toString();
		mCrashLogInfo.mAppVersion = AgentImpl.getAppVersion();
		mCrashLogInfo.mSdkVersion = Agent.VERSION;
		mCrashLogInfo.mLastAppVersion = AgentImpl.getLastAppVersion();
		mCrashLogInfo.mAccessMode = settings.getDeviceInfo().getAccessMode();
		mCrashLogInfo.mDeviceStateInfo = settings.getDeviceInfo()
				.getDeviceStateInfo();
		// The trail is built from the record's session time, which is read from AgentConfig when
		// the record is constructed.
		mCrashLogInfo.mCrashTrail = ActivityTrail.buildTrail(crash.sessionTime);
		mCrashLogInfo.mUserTrack = ActivityMonitor.getInstance().takeTracks();
		mCrashLogInfo.mNetworkStandard = NetworkMonitor.getInstance(
				settings.getContext()).getNetworkSubtypeName();
		// Logcat and other-thread dumps are filled only when their config switches are on;
		// otherwise these fields stay unset.
		if (AgentConfig.getInstance().isLogcatEnabled()) {
			mCrashLogInfo.mLogcatInfo = FileUtils.readLogcat(1000);
		}
		if (AgentConfig.getInstance().isOtherThreadsEnabled()) {
			mCrashLogInfo.mOtherThreadsInfo = collectOtherThreads();
		}
		return mCrashLogInfo;
	}

	public List<OtherThreadBean> collectOtherThreads() {
		List<OtherThreadBean> list = new ArrayList<OtherThreadBean>();
		StringBuilder sb = new StringBuilder();
		Iterator<Entry<Thread, StackTraceElement[]>> itr = Thread
				.getAllStackTraces().entrySet().iterator();
		while (itr.hasNext()) {
			OtherThreadBean mOtherThreadInfo = new OtherThreadBean();

			Entry<Thread, StackTraceElement[]> entry = itr.next();
			Thread thread = entry.getKey();
			// Skips the thread given to setThreadId. With the default -1 no thread is skipped,
			// since Java thread ids are positive.
			if (getThreadId() == thread.getId()) {
				continue;
			}

			StackTraceElement[] stack = entry.getValue();
			// One builder is reused across threads, so it has to be reset each time or the dumps
			// would run together.
			sb.setLength(0);

			// A thread with no Java frames gets one placeholder frame, so its dump is never empty.
			if (stack.length == 0) {
				sb.append("at dalvik.system.NativeStart.run(Native Method)");
			} else {
				for (StackTraceElement element : stack) {
					sb.append("at " + element.toString() + "\r\n");
				}
			}

			mOtherThreadInfo.mThreadId = thread.getId();
			mOtherThreadInfo.mThreadName = thread.getName();
			mOtherThreadInfo.mThreadDump = sb.toString();
			list.add(mOtherThreadInfo);
		}

		return list;

	}

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public CrashLogBean buildExceptionLog(ExceptionInfo mException) {
		// Without settings or an exception there is no log; the caller gets null.
		if (settings == null) {
			LoggerFactory.getInstance().warn("Error record crash");
			return null;
		}
		if (mException == null) {
			return null;
		}

		CrashLogBean exceptionInfo = buildCrashLog(mException);
		exceptionInfo.mCausedBy = mException.causedBy;
		exceptionInfo.mErrorName = mException.errorName;
		exceptionInfo.mErrorDump = mException.errorDump;
		// Thread id and name come from the setters, not from the exception itself.
		exceptionInfo.mThreadId = getThreadId();
		exceptionInfo.mThreadName = getThreadName();
		return exceptionInfo;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public CrashLogBean buildNativeLog(NativeCrashInfo mNativeCrashInfo) {
		CrashLogBean nativeInfo = buildCrashLog(mNativeCrashInfo);
		nativeInfo.mCausedBy = mNativeCrashInfo.causedBy;
		nativeInfo.mErrorName = mNativeCrashInfo.errorName;
		nativeInfo.mErrorDump = mNativeCrashInfo.errorDump;

		// Looks for either of two fixed marker strings in the native dump; errorDump must not be
		// null here.
		boolean safeGuardNativeCrash = mNativeCrashInfo.errorDump
				.contains("317844B0CDB0A832")
				|| mNativeCrashInfo.errorDump
						.contains("317844B0CDB0A833");
		if (safeGuardNativeCrash) {
			// With the safeguard switch on, this persists the safeGuard flag and the current app
			// version. reportCrash reads that flag, and while it is set it continues to the upload
			// step even when saving failed or uploads are not wanted.
			if (AgentConfig.getInstance().isSafeGuardEnabled()) {
				PreferenceUtils.putBoolean(ContextHolder.getContext(), "CrashSafeGuard", "safeGuard",
                        true);
				PreferenceUtils.putString(ContextHolder.getContext(), "AppVersion", "version",
						AgentImpl.getAppVersion());
			}
		}
		return nativeInfo;
	}

	public Map<String, Object> toCrashMap(CrashLogBean mCrashInfo) {
		// The keys are short codes. CrashStore relies on some of them: 'cg' is the key
		// saveNativeCrash stores under, and 'ed', 'en' and 'av' form its dedupe key. Only these
		// fifteen fields are copied; the ANR bean and the thread id and name are not.
		Map<String, Object> crashMap = new HashMap<String, Object>();
		crashMap.put("st", mCrashInfo.mCrashTime);
		crashMap.put("cb", mCrashInfo.mCausedBy);
		crashMap.put("en", mCrashInfo.mErrorName);
		crashMap.put("ed", mCrashInfo.mErrorDump);
		crashMap.put("av", mCrashInfo.mAppVersion);
		crashMap.put("sv", mCrashInfo.mSdkVersion);
		crashMap.put("lav", mCrashInfo.mLastAppVersion);
		crashMap.put("am", mCrashInfo.mAccessMode);
		crashMap.put("as", mCrashInfo.mCrashTrail);
		crashMap.put("cg", mCrashInfo.mCrashId);
		crashMap.put("sl", mCrashInfo.mLogcatInfo);
		crashMap.put("ds", mCrashInfo.mDeviceStateInfo);
		crashMap.put("ot", mCrashInfo.mOtherThreadsInfo);
		crashMap.put("ut", mCrashInfo.mUserTrack);
		crashMap.put("ns", mCrashInfo.mNetworkStandard);
		return crashMap;

	}

	public void clearStoredCrashes() {
		CrashStore.getInstance().clearAllCrashes();
	}

	public void reportCrash(CrashRecord crash) {
		if (settings == null) {
			if (AgentConfig.getInstance().isDebugEnabled()) {
				logger.error("Agent impl null!!!!!!!!!");
			}
			return;
		}

		// Before launch has completed, the crash is only kept in the store and the agent is not
		// shut down on this path.
		if (!AgentConfig.getInstance().isLaunched()) {
			if (AgentConfig.getInstance().isDebugEnabled()) {
				logger.error("Crash occurred too early to BRSDK had not launched completely.");
			}
			if (CrashStore.getInstance().saveCrash(crash)) {
				if (AgentConfig.getInstance().isDebugEnabled()) {
					logger.error("Saved successed! BRAgent exit!");
				}
			} else {
				if (AgentConfig.getInstance().isDebugEnabled()) {
					logger.error("None crash saved! BRAgent exit!");
				}
			}

			return;
		}

		// With crash collection disabled, nothing is saved and the agent is shut down.
		if (!settings.getCrashSettings().isEnabled()) {
			if (AgentConfig.getInstance().isDebugEnabled()) {
				logger.error("Discard crash! BRAgent exit!");
			}
			settings.shutdown();
			return;
		}
		try {
			// With reporting off, this returns without saving and without a shutdown.
			if (!AgentConfig.getInstance().isCrashReportEnabled()) {
				if (AgentConfig.getInstance().isDebugEnabled()) {
					logger.error("A crash has been detected but no need to report crash from configuration! Just for printing ...");
				}
				return;
			}

			// saveCrash also replaces the store's last crash and drops repeats seen within five
			// minutes, so ret can be false for a duplicate.
			boolean ret = CrashStore.getInstance().saveCrash(crash);
			if (!PreferenceUtils.getBoolean(settings.getContext(),
					"CrashSafeGuard", "safeGuard")) {
				// This branch runs only while the safeguard flag is unset: a failed save or no
				// wanted upload ends in shutdown.
				if (!ret || !settings.getCrashSettings().shouldUpload()) {
					if (AgentConfig.getInstance().isDebugEnabled()) {
						logger.error("No need upload  but need save.");
					}
					if (ret) {
						if (AgentConfig.getInstance().isDebugEnabled()) {
							logger.error("Save successed! BRAgent exit!");
						}
					} else {
						if (AgentConfig.getInstance().isDebugEnabled()) {
							logger.error("None crash saved! BRAgent exit!");
						}
					}
					settings.shutdown();
					return;
				}
			}

			long beginTime = SystemClock.uptimeMillis();
			if (AgentConfig.getInstance().isDebugEnabled()) {
				logger.error("Save successed! reporting ...");
			}

			// The exception monitor is stopped before the upload tracker is reset and the agent
			// shuts down.
			stopExceptionMonitor();

			// retryUpload runs through a TimeoutRunner given 2000. Settings and its collector are
			// checked again inside the callback.
			new TimeoutRunner(2000, new TimeoutRunner.Callback() {

				@Override
				public Object call() {
					 if (settings != null
                             && settings.getCrashCollector() != null) {
                         settings.getCrashCollector().retryUpload();
                     }
					 return null;
				}
			}).execute();
			settings.shutdown();

			if (AgentConfig.getInstance().isDebugEnabled()) {
				logger.debug("crash collection took "
						+ (SystemClock.uptimeMillis() - beginTime) + "ms");
			}
		} catch (Throwable e) {
			// Any failure while preparing the crash still ends in shutdown.
			logger.error(
					"Error encountered while preparing crash for Welvilio! BRAgent exit!",
					e);
			settings.shutdown();
		}
	}

	public void stopExceptionMonitor() {
		exceptionMonitor.stop();
	}

	/**
	 * Resets the upload tracker and sets its retry limit back to the default (5).
	 */
	public void retryUpload() {
		settings.getCrashSettings().getTracker().reset();
		settings.getCrashSettings().getTracker().setRetryLimit(CrashSettings.Tracker.DEFAULT_RETRY_LIMIT);
	}
}
