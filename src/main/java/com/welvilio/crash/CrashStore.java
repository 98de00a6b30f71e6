/*
 * Persists crash logs in one SharedPreferences file and filters repeats using a second file. Each
 * saved value is Base64 of CodecUtils-encoded JSON, followed by a separator and a millisecond
 * time. Crash records are keyed by the record's UUID, and native maps by their 'cg' id.
 * loadCrashRecords turns these entries back into CrashRecords and drops any older than the
 * configured keep time. The dedupe file maps a hash-based crash key to the time that crash was
 * last accepted, which gives a five-minute window. The singleton also holds the last log taken by
 * saveCrash, which CrashCollector reads and clears.
 */
package com.welvilio.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.welvilio.agent.android.comm.data.ANRLogBean;
import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.agent.android.util.CodecUtils;
import com.welvilio.agent.android.util.ContextHolder;
import com.welvilio.agent.android.util.FileUtils;
import com.welvilio.agent.android.util.PreferenceUtils;
import com.welvilio.base.AgentConfig;
import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CrashStore {
	private static String logTag = "BRSDK-CS";

	private String crashStoreName = "WelvilioCrashStore";

	private String dedupeStoreName = "WelvilioCrashedStore";

	private Logger logger;

	private Context context;

	private static CrashStore crashStore;
	
	private CrashLogBean lastCrash;

	/**
	 * Seconds an entry may stay in the store; loadCrashRecords reads it again on every load.
	 */
	private int keepTimeSeconds;

	public static CrashStore getInstance() {
		// Rebuilt whenever ContextHolder's context is a different object from the cached one;
		// lastCrash is lost when that happens.
		if (crashStore == null || crashStore.context != ContextHolder.getContext()) {
			crashStore = new CrashStore();
		}
		return crashStore;
	}

	private CrashStore() {
		this.logger = LoggerFactory.getInstance();
		this.context = ContextHolder.getContext();
		this.keepTimeSeconds = PreferenceUtils.getInt(ContextHolder.getContext(), "CrashKeepTime", "crashKeepTime");
	}

	public CrashLogBean getLastCrash() {
		return lastCrash;
	}
	
	public void clearLastCrash() {
		lastCrash = null;
	}

	public boolean shouldSaveCrash(CrashLogBean crashInfo) {
		String key = buildCrashKey(crashInfo);
		if (key == null) {
			return false;
		}
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				dedupeStoreName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The default is 0 for a key never seen, so the first occurrence always passes.
		long lastCrashTime = sharedPreferences.getLong(key, 0);

		// wall-clock time, so the stored value stays comparable across reboots
		long now = System.currentTimeMillis();
		// A 300000 ms window measured from the last accepted occurrence; a rejected repeat doesn't
		// move it. For example, a crash saved at t is dropped again at t+120000 and saved again at
		// t+300000.
		if (now - lastCrashTime < 5 * 60 * 1000) {
			if (AgentConfig.getInstance().isDebugEnabled()) {
				logger.error("no need save the crash because it has the same crash in 5 minutes");
			}
			return false;
		} else {
			editor.putLong(key, now);
			editor.commit();
		}
		return true;
	}
	
	private int hashText(String text) {
		return FileUtils.isEmpty(text) ? 0 : text.hashCode();
	}
	
	private String buildCrashKey(CrashLogBean crashInfo) {
		if (crashInfo == null) {
			return null;
		}
		
		StringBuilder builder = new StringBuilder();
		int causedByHash = hashText(crashInfo.mCausedBy);
		int errorNameHash = hashText(crashInfo.mErrorName);
		int errorDumpHash = hashText(crashInfo.mErrorDump);
		// The key is the non-zero hashes of causedBy, error name and dump, joined as text. For
		// example, hashes 12 and -7 with an empty name give "12-7". When the three hashes sum to
		// zero, the ANR fields are used instead.
		if (causedByHash + errorNameHash + errorDumpHash != 0) {
			if (causedByHash != 0) {
				builder.append(causedByHash);
			}
			
			if (errorNameHash != 0) {
				builder.append(errorNameHash);
			}
			
			if (errorDumpHash != 0) {
				builder.append(errorDumpHash);
			}
			
			return builder.toString();
		}
		
		ANRLogBean anrLog = crashInfo.mAnrLog;
		if (anrLog == null) {
			return null;
		}
		
		int anrCausedByHash = hashText(anrLog.mCausedBy);
		int anrThreadHash = hashText(anrLog.mAnrThread);
		int anrTraceHash = hashText(anrLog.mAnrTrace);
		int anrMessageHash = hashText(anrLog.mAnrMessage);
		int anrTypeHash = hashText(anrLog.mAnrType);
		int anrPartHash = hashText(anrLog.mAnrPart);
		// With no usable ANR text either, there is no key, and shouldSaveCrash refuses the crash.
		if (anrCausedByHash + anrThreadHash + anrTraceHash + anrMessageHash
				+ anrTypeHash + anrPartHash == 0) {
			return null;
		}
		
		if (anrCausedByHash != 0) {
			builder.append(anrCausedByHash);
		}
		
		if (anrThreadHash != 0) {
			builder.append(anrThreadHash);
		}
		
		if (anrTraceHash != 0) {
			builder.append(anrTraceHash);
		}
		
		if (anrMessageHash != 0) {
			builder.append(anrMessageHash);
		}
		
		if (anrTypeHash != 0) {
			builder.append(anrTypeHash);
		}
		
		if (anrPartHash != 0) {
			builder.append(anrPartHash);
		}
		
		return builder.toString();
	}

	public boolean shouldSaveNativeCrash(Map<String, Object> crashInfo) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				dedupeStoreName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		StringBuffer buffer = new StringBuffer();
		// The key is made from the dump, name and app version hashes, so the same crash passes
		// again after a version change. 'ed' and 'en' must be Strings.
		String key = buffer
				.append(((String) (crashInfo.get("ed"))).hashCode() + "")
				.append(((String) (crashInfo.get("en"))).hashCode() + "")
				.append(crashInfo.get("av").hashCode() + "").toString();
		long lastTime = sharedPreferences.getLong(key, 0);
		// Here the window must be strictly more than five minutes, while shouldSaveCrash accepts a
		// gap of exactly five.
		if (System.currentTimeMillis() - lastTime > 5 * 60 * 1000) {
			editor.putLong(key, System.currentTimeMillis());
			editor.commit();
			return true;
		} else {
			if (AgentConfig.getInstance().isDebugEnabled()) {
				logger.debug("filter native crash");
			}
			return false;
		}
	}

	boolean saveCrash(CrashRecord crashRecord) {
		synchronized (this) {
			// Taking the log empties the record, and lastCrash is overwritten even with null
			// before any check.
			CrashLogBean log = crashRecord.takePendingLog();
			lastCrash = log;
			if (log == null) {
				return false;
			}
			try {
				if (!shouldSaveCrash(log)) {
					if (AgentConfig.getInstance().isDebugEnabled()) {
						logger.error("no need save crash in crashstore!");
					}
					return false;
				}
				SharedPreferences sharedPreferences = context
						.getSharedPreferences(crashStoreName,
								Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				byte[] datas = CodecUtils.encode(FileUtils.toJson(log));
				String value = Base64.encodeToString(datas, Base64.DEFAULT);
				// Stores crashTime/1000, which turns the record's microseconds into milliseconds.
				editor.putString(crashRecord.getCrashUuid().toString(), value
						+ FileUtils.SEPARATOR + crashRecord.crashTime / 1000);
				editor.commit();
				if (AgentConfig.getInstance().isDebugEnabled()) {
					logger.debug("save crash key : "
							+ crashRecord.getCrashUuid().toString());
					logger.debug("Save crash success.");
				}
				return true;
			} catch (Exception e) {
				logger.error("save crash exception", e);
			}
		}
		return false;
	}

	public boolean saveNativeCrash(Map<String, Object> info) {
		try {
			if (!shouldSaveNativeCrash(info)) {
				return false;
			}
			SharedPreferences sharedPreferences = context
					.getSharedPreferences(crashStoreName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			byte[] datas = CodecUtils.encode(FileUtils.toJson(info));
			String value = Base64.encodeToString(datas, Base64.DEFAULT);
			// Native entries are stamped with the current time in milliseconds.
			editor.putString((String) info.get("cg"), value + FileUtils.SEPARATOR
					+ System.currentTimeMillis());
			editor.commit();

			if (AgentConfig.getInstance().isDebugEnabled()) {
				logger.debug("save crash key : " + info.get("cg"));
				logger.debug("Save crash success.");
			}
			return true;
		} catch (Exception e) {
			logger.error(logTag, e);
		}
		return false;
	}

	public List<CrashRecord> loadCrashRecords() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				crashStoreName, Context.MODE_PRIVATE);
		List<CrashRecord> records = new ArrayList<CrashRecord>();
		Map<String, ?> map = sharedPreferences.getAll();
		keepTimeSeconds = PreferenceUtils.getInt(context, "CrashKeepTime", "crashKeepTime");
		Iterator<String> iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object obj = map.get(key);

			if (obj != null && obj instanceof String) {
				try {
					// info[0] is the Base64 payload and info[1] the millisecond time. An entry
					// that fails to split, parse or decode is logged and left in the store.
					String[] info = ((String) obj).split(FileUtils.SEPARATOR);
					long crashTime = Long.parseLong(info[1]);
					byte[] datas = Base64.decode(info[0], Base64.DEFAULT);
					// Age is compared in whole seconds. For example, with a keep time of 86400, an
					// entry saved 90000000 ms ago (90000 s) is removed and skipped.
					if (((System.currentTimeMillis() - crashTime) / 1000 >= keepTimeSeconds)) {
						removeCrash(key);
						continue;
					}
					CrashLogBean crashInfo = (CrashLogBean) FileUtils.fromJson(CodecUtils.decode(datas),
							CrashLogBean.class);
					// The constructor stamps the current time and a new UUID; both are then
					// replaced from the stored entry, while sessionTime keeps the current
					// session's value.
					CrashRecord record = new CrashRecord();
					record.setPendingLog(crashInfo);
					record.crashTime = crashTime;
					record.setCrashUuid(key);
					records.add(record);
				} catch (Exception e) {
					logger.error(
							"Exception encountered while deserializing crash",
							e);
					continue;
				}
			}
		}
		return records;
	}

	/**
	 * Clear the store.
	 */
	public void clearAllCrashes() {
		synchronized (this) {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences(crashStoreName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Empties only the crash file; the dedupe times remain, so repeats are still filtered
			// after a clear.
			editor.clear();
			editor.commit();
		}
	}

	/**
	 * Remove a crash from the store.
	 */
	private void removeCrash(String key) {
		synchronized (this) {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences(crashStoreName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove(key);
			editor.commit();
		}
	}
}
