/*
 * Collects monitoring snapshots, turns them into serialized upload payloads, sends them and passes
 * the response to UploadResultHandler. addNewUploadData, addNewCrashUploadData and
 * addStoredCrashUploadData push UploadDataBean snapshots into uploadDatasQueue. uploadByType
 * drains that queue, and executeUpload picks the requests to build for each upload type: a batch
 * of the queued snapshots, a fresh single snapshot, or both. prepareUploadData trims interaction
 * data and stamps ids and times on each snapshot. mergeUploadRequests serializes each request into
 * uploadRequestQueue under a 10-entry and KB cap tracked by queueSizeKb, and sendRequests checks
 * the network, sends the whole queue and recounts the size. pendingMethods carries lifecycle
 * methods from one snapshot to a later one.
 */
package com.welvilio.agent.android.comm.upload;

import android.os.SystemClock;

import com.welvilio.agent.android.comm.data.ActivityResultBean;
import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.agent.android.comm.data.DefinedCrashLogBean;
import com.welvilio.agent.android.comm.data.DefinedLogBean;
import com.welvilio.agent.android.comm.data.InteractResultBean;
import com.welvilio.agent.android.comm.data.MemoryCpuInfoBean;
import com.welvilio.agent.android.comm.data.MethodInfoBean;
import com.welvilio.agent.android.comm.data.SessionBean;
import com.welvilio.agent.android.comm.data.ThreadInfoBean;
import com.welvilio.agent.android.comm.data.WebviewCrashBean;
import com.welvilio.agent.android.comm.transfer.SDKRequestBean;
import com.welvilio.agent.android.comm.transfer.SDKResponseBean;
import com.welvilio.agent.android.comm.transfer.UploadDataBean;
import com.welvilio.agent.android.comm.transfer.UploadDataRequestBean;
import com.welvilio.agent.android.net.backup.BackupManager;
import com.welvilio.agent.android.util.FileUtils;
import com.welvilio.agent.android.util.PreferenceUtils;
import com.welvilio.base.AgentConfig;
import com.welvilio.base.AgentImpl;
import com.welvilio.config.AgentContext;
import com.welvilio.config.ConfigResponse;
import com.welvilio.crash.CrashCollector;
import com.google.gson.Gson;
import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UploadExecutor {
	/**
	 * Set only by the exit upload type. While it is true, sendRequests writes the whole request
	 * queue as JSON to the exit file before sending. No assignment in this class sets it back to
	 * false.
	 */
	private boolean isExiting = false;
	private Logger logger = null;
	private AgentImpl agentImpl;
	/**
	 * Supplies the config response and the request sender. isTraceAllowed and the crash upload
	 * path allow for it being null; the other paths call it directly.
	 */
	private AgentContext configExecutor;
	/**
	 * Its isUploaded and needsTrace results gate uploads, and its response code becomes the upload
	 * result.
	 */
	private UploadResultHandler uploadHelper;
	/**
	 * Copied into every request. When it is false, prepareUploadDatas strips custom events and
	 * custom activity results from batch snapshots. The constructor sets it to true, and no code
	 * in this class sets it to false.
	 */
	private boolean hasActionResult = false;
	/**
	 * Snapshots waiting for the next batch upload. drainUploadDatas and clearUploadDatas empty it
	 * under a lock on the queue object, while adds rely only on the concurrent queue.
	 */
	private Queue<UploadDataBean> uploadDatasQueue = new ConcurrentLinkedQueue<UploadDataBean>();

	/**
	 * Serialized payloads waiting to be sent, oldest first. mergeUploadRequests and
	 * offerSavedPayloads cap it at 10 entries, and mergeUploadRequests also caps it by
	 * getMaxQueueSizeKb.
	 */
	private Queue<UploadPayload> uploadRequestQueue = new ConcurrentLinkedQueue<UploadPayload>();

	/**
	 * Running sum of payload sizes in whole KB, with each payload rounded down separately. For
	 * example, payloads of 1500 and 2600 bytes count as 1 + 2 = 3 KB, and one under 1024 bytes
	 * counts as 0.
	 */
	private int queueSizeKb = 0;

	/**
	 * Simple method names treated as lifecycle calls when matched against the part after the last
	 * "/" of a method name such as "MainActivity/onCreate".
	 */
	private List<String> lifecycleMethodNames = Arrays.asList(
			new String[] { "onCreate", "onCreateView", "onStart", "onResume" });
	/**
	 * Lifecycle methods that fell outside the activity they were checked against. They persist
	 * across snapshots so that restorePendingMethods can attach them to a later matching activity.
	 * An entry is removed only when it is restored.
	 */
	private List<MethodInfoBean> pendingMethods = new ArrayList<MethodInfoBean>();

	/**
	 * Built once by getUploadKey and reused for every payload; it is not rebuilt if the identifier
	 * or the state id changes later.
	 */
	private String cachedUploadKey = null;

	public UploadExecutor(AgentImpl agentImpl, AgentContext configExecutor) {
		this.logger = LoggerFactory.getLogger();
		this.agentImpl = agentImpl;
		this.configExecutor = configExecutor;

		this.uploadHelper = new UploadResultHandler(this);

		uploadDatasQueue = new ConcurrentLinkedQueue<UploadDataBean>();
		// Starts true, so requests carry action results and prepareUploadDatas keeps custom event
		// data.
		hasActionResult = true;
		uploadRequestQueue = new ConcurrentLinkedQueue<UploadPayload>();
	}

	/**
	 * Checks the persisted "safeGuard" preference on every call, so a stored flag allows uploads
	 * whatever the config says.
	 */
	public boolean isUploadAllowed() {
		// 是否触发了安全保护机制 OR {上传成功 and 数据追踪允许}
		if (PreferenceUtils.getBoolean(agentImpl.getContext(), "CrashSafeGuard", "safeGuard")) {
			return true;
		} else if (uploadHelper.isUploaded() && uploadHelper.needsTrace()) {
			return true;
		}

		// Reached only when neither shortcut holds, so both config switches must be on. For
		// example, upload enabled but trace disabled gives false.
		return configExecutor.isUploadEnabled() && configExecutor.isTraceEnabled();
	}

	/**
	 * 检查Upload和Config返回的trace状态
	 */
	public boolean isTraceAllowed() {
		// With no config executor, tracing is allowed. Otherwise both the config trace flag and
		// the handler's needsTrace must be true.
		if (configExecutor == null) {
			logger.debug("Network is not available, mConfigExecutor == null");
			return true;
		}
		if (configExecutor.isTraceEnabled() && uploadHelper.needsTrace()) {
			return true;
		}
		logger.warn("No need to trace from Config or Upload");
		return false;
	}

	/**
	 * 执行上报
	 */
	public int uploadByType(int uploadType) {
		// -1 is the common "nothing sent" result, shared with every failure path of sendRequests.
		if (!AgentConfig.getInstance().isStarted()) {
			return -1;
		}
		if (!isUploadAllowed()) {
			logger.warn("Timer, clear saved datas and return");
			// Discards the queued snapshots so they do not pile up while uploads are blocked.
			// Payloads already in the request queue are kept.
			clearUploadDatas();
			return -1;
		}
		if(AgentConfig.getInstance().isDebugLogEnabled()) {
			logger.debug("****************************************timer uploading****************************************");
		}

		// The queue is drained first, so snapshots added while this upload runs wait for the next
		// call.
		List<UploadDataBean> datas = drainUploadDatas();

		agentImpl.getWebviewCollector().prepareUpload();

		// Returns the handler's response code after a send, or -1 when nothing was sent.
		return executeUpload(datas, uploadType);
	}

	public void clearUploadDatas() {
		// Locks on the queue object so that a concurrent drainUploadDatas cannot interleave with
		// the clearing.
		synchronized (uploadDatasQueue) {
			while (!uploadDatasQueue.isEmpty()) {
				uploadDatasQueue.poll();
			}
		}
	}

	public void clearUploadRequests() {
		synchronized (uploadRequestQueue) {
			while (!uploadRequestQueue.isEmpty()) {
				uploadRequestQueue.poll();
			}
			// The counter is reset inside the same lock so it matches the now-empty queue.
			queueSizeKb = 0;
		}
	}

	/**
	 * 上报前的数据整理及处理
	 */
	private int executeUpload(List<UploadDataBean> totalDataList,
			int uploadType) {
		List<UploadDataRequestBean> uploadRequestBeanList = new ArrayList<UploadDataRequestBean>();

		// Any queued snapshot means a batch request. A single fresh snapshot is built when
		// needSingleMonitorData is set or nothing is queued. Every type except exit clears
		// needSingleMonitorData, so only an exit upload sends both a batch and a single request.
		int totalSizePreUpload = totalDataList.size();
		boolean needMultiMonitorData = totalSizePreUpload > 0;
		boolean needSingleMonitorData = true;
		boolean needNetStates = false;
		boolean needInteractData = false;
		boolean needCheckNetState = false;
		boolean needSessionandActivityResult = false;
		switch (uploadType) {
		// Crash type. When crash tracing is not allowed, a request is created (config executor
		// built first if missing) and -1 is returned. The snapshots uploadByType drained are then
		// neither sent nor queued again.
		case 5:
			AgentConfig.sdkLogger.info("UPLOAD_TYPE_CRASH");
			logger.debug("UPLOAD_TYPE_CRASH");
			if (!agentImpl.getDeviceState().isCrashTraceAllowed()) {
				if (configExecutor == null) {
					configExecutor = new AgentContext(agentImpl);
				}
				configExecutor.getRequestSender().createRequest();
				return -1;
			}
			needSingleMonitorData = false;
			break;
		// Timer type. Example: with 3 queued snapshots, only a batch request is built. With 0, a
		// single fresh snapshot with interaction data is built. In both cases network quality is
		// checked before sending.
		case 3:
			AgentConfig.sdkLogger.info("UPLOAD_TYPE_TIMER");
			logger.debug("UPLOAD_TYPE_TIMER");
			needSingleMonitorData = false;
			needCheckNetState = true;
			if (totalSizePreUpload == 0) {
				needInteractData = true;
			}
			break;
		// Background type. The last batch snapshot has its first custom activity result marked as
		// quit. When nothing is queued, the single snapshot includes net states and interaction
		// data.
		case 2:
			AgentConfig.sdkLogger.info("UPLOAD_TYPE_BACKGROUND");
			logger.debug("UPLOAD_TYPE_BACKGROUND");
			needSingleMonitorData = false;
			needSessionandActivityResult = true;
			if (totalSizePreUpload == 0) {
				needNetStates = true;
				needInteractData = true;
			}
			break;
		// Exit type. Example: with 2 queued snapshots, both a batch request and a single snapshot
		// with net states and interaction data are built, and the queue is saved to the exit file.
		case 1:
			AgentConfig.sdkLogger.info("UPLOAD_TYPE_EXIT");
			logger.debug("UPLOAD_TYPE_EXIT");
			isExiting = true;
			needNetStates = true;
			needInteractData = true;
			break;
		case 4:
			AgentConfig.sdkLogger.info("UPLOAD_TYPE_IMDTLY");
			logger.debug("UPLOAD_TYPE_IMDTLY");
			needSingleMonitorData = false;
			needCheckNetState = true;
			break;
		// Any other type skips the network quality check and builds either the batch request or,
		// when nothing is queued, a single snapshot without net states or interaction data.
		default:
			needSingleMonitorData = false;
			break;
		}

		if (needMultiMonitorData) {
			// ===============================================================
			// 接口： uploadData 批量上传
			// ===============================================================
			logger.debug("uploadExecute multiUpload");

			UploadDataRequestBean multiUploadRequestBean = new UploadDataRequestBean();
			// Snapshots are prepared in place, so the queued beans themselves are changed.
			multiUploadRequestBean.mUploadDatas = prepareUploadDatas(
					totalDataList, needSessionandActivityResult);
			multiUploadRequestBean.mHasActionResult = hasActionResult;
			multiUploadRequestBean.mTrafficUsage = agentImpl.getTrafficMonitor()
					.getTrafficUsage();

			uploadRequestBeanList.add(multiUploadRequestBean);
		}
		// createSingleRequest returns null when the agent is not started, and the list then holds
		// only the batch request, if any.
		if (needSingleMonitorData || !needMultiMonitorData) {
			// ===============================================================
			// 接口： uploadData 单条上传
			// ===============================================================
			logger.debug("uploadExecute singleUpload");

			UploadDataRequestBean singleUploadRequestBean = createSingleRequest(
					needNetStates, needInteractData);
			if (singleUploadRequestBean != null) {
				uploadRequestBeanList.add(singleUploadRequestBean);
			}
		}
		// Backup settings are refreshed before each send while backup is enabled.
		if (AgentConfig.getInstance().isBackupEnabled()) {
			BackupManager.getInstance().update(AgentConfig.getInstance().getBackupConfig());
		}
		return sendRequests(uploadRequestBeanList, needCheckNetState);
	}

	private int sendRequests(List<UploadDataRequestBean> uploadRequestBeanList,
			boolean needCheckNetState) {

		if (uploadRequestBeanList == null) {
			AgentConfig.sdkLogger.debug(
					"UploadExecutor send uploadRequestBeanList == null");
		}
		if (agentImpl == null) {
			AgentConfig.sdkLogger.debug(
					"UploadExecutor send mAgentImpl == null");
		}

		logger.debug("dataNeedToSendList send uploadRequestBeanList size="
				+ uploadRequestBeanList.size());
		// Merged before the exit save, so the saved JSON includes the payloads just built.
		mergeUploadRequests(uploadRequestBeanList);

		// The exit file is written before the network checks, so the queue is stored even when
		// offline. A failure to write is logged and the upload continues.
		if (isExiting) {
			try {
				String exitInfo = new Gson().toJson(getUploadRequestQueue());
				if(AgentConfig.getInstance().isDebugLogEnabled()) {
					logger.warn("The need to save info: " + exitInfo);
				}
				
				FileUtils.write(agentImpl.getContext(), AgentImpl.EXIT_FILE,
						exitInfo + "\n");
			} catch (Throwable e) {
				logger.warn("exit upload save throwable: " + e);
			}
		}

		// Without network the payloads stay in the request queue and are sent with a later call.
		if (!agentImpl.getDeviceState().isNetworkAvailable()) {
			logger.debug("No network access or not available, upload next time");
			return -1;
		}
		// Only the timer and immediate types check network quality. On a poor network, MSG_RETRY
		// is scheduled 600000 ms (10 minutes) later and nothing is sent. On a good network, any
		// pending MSG_RETRY is removed.
		if (needCheckNetState) {
			logger.debug("uploadexcutor needCheckNetState");
			if (!agentImpl.getDeviceState().isNetworkGood()) {
				logger.warn(
						"Network poor, start checking network timely");
				startNetworkCheckTimer();
				return -1;
			} else {
				cancelNetworkCheckTimer();
			}
		}

		// One call sends the whole queue, including payloads left over from earlier failed
		// attempts.
		SDKResponseBean sdkResponseBean = null;
		try {
			sdkResponseBean = configExecutor.getRequestSender().sendUploadQueue(getUploadRequestQueue());
		} catch (Throwable throwable) {
			// On an exception the size counter is not recounted and -1 is returned.
			logger.exception("Throwable , return",
					throwable);
			AgentConfig.sdkLogger.exception("Upload Throwable , return",
					throwable);
			return -1;
		}
		// The sender removed what it sent from the queue, so the running size is counted again.
		queueSizeKb = 0;
		// Example: remaining payloads of 3000 and 900 bytes give 2 + 0 = 2 KB.
		for (UploadPayload payload : uploadRequestQueue) {
			queueSizeKb += payload.getDataLength() / 1024;
		}
		// A null response still returns -1 after the recount.
		if (sdkResponseBean == null) {
			logger.error("receive dataReponse null!!!!!!!!!!!");
			return -1;
		}
		if (sdkResponseBean.mUploadDataResponse == null) {
			logger.error("receive data UploadDataResponse null!!!!!!!!!!!");
			return -1;
		}

		// The managers are told only when the response carries upload data.
		agentImpl.getCustomDataManager().onUploadComplete();
		agentImpl.getCrashManager().onUploadComplete();

		uploadHelper.handleResponse(sdkResponseBean.mUploadDataResponse);
		// Only codes 19 or 80 after an exit upload delete the saved exit file; any other code
		// leaves it on disk.
		if (isExiting && (uploadHelper.getResponseCode() == 19
				|| uploadHelper.getResponseCode() == 80)) {// 成功上报
			FileUtils.delete(agentImpl.getContext(), AgentImpl.EXIT_FILE);
			logger.warn("exit upload success! delete the save info!");
		}
		return uploadHelper.getResponseCode();
	}

	public UploadResultHandler getUploadHelper() {
		// Lazily creates a handler if none exists; the constructor normally sets one.
		if (uploadHelper == null) {
			uploadHelper = new UploadResultHandler(this);
		}
		return uploadHelper;
	}

	/**
	 * MSG_RETRY re-triggers the network check after 600000 ms.
	 */
	private void startNetworkCheckTimer() {
		// Each call posts its own delayed message, and cancelNetworkCheckTimer removes all pending
		// ones at once. Nothing happens when the agent has no handler.
		if (this.agentImpl.getHandler() != null) {
			this.agentImpl.getHandler().sendEmptyMessageDelayed(
					AgentImpl.MSG_RETRY,
					600000L);
		}
	}

	private void cancelNetworkCheckTimer() {
		if (this.agentImpl.getHandler() != null) {
			this.agentImpl.getHandler().removeMessages(AgentImpl.MSG_RETRY);
		}
	}

	/**
	 * Returns the live queue, not a copy, so the sender and the Gson save see and change the same
	 * entries.
	 */
	private Queue<UploadPayload> getUploadRequestQueue() {
		return uploadRequestQueue;
	}

	/**
	 * 将请求体数据放到队列，准备上报
	 */
	private Queue<UploadPayload> mergeUploadRequests(
			List<UploadDataRequestBean> uploadRequestBeans) {
		// A null or empty list leaves the queue as it is.
		if (uploadRequestBeans != null && uploadRequestBeans.size() > 0) {
			logger.debug("UploadExecutor mergeUploadRequestInfoQueue yes");

			// A single request bean is reused. Its mUploadDataRequest is swapped before each
			// serialization, so each byte array holds one upload request.
			SDKRequestBean sdkRequestBean = configExecutor.getRequestSender()
					.createRequest();

			if (sdkRequestBean != null) {
				for (UploadDataRequestBean requestBean : uploadRequestBeans) {
					// Requests with no snapshots have no key and are skipped.
					String uploadRequestKey = buildRequestKey(requestBean);
					if (uploadRequestKey == null) {
						continue;
					}
					sdkRequestBean.mUploadDataRequest = requestBean;
					byte[] sdkReqBeanBytes = configExecutor.getRequestSender().serializeRequest(sdkRequestBean);

					if (sdkReqBeanBytes != null && sdkReqBeanBytes.length != 0) {
						UploadPayload uploadRequest = new UploadPayload(
								getUploadKey(), uploadRequestKey,
								sdkReqBeanBytes);

						// The new payload is counted before eviction. Example: with a 100 KB cap
						// and the counter at 90, a new 30 KB payload makes it 120, and the oldest
						// payloads are polled until it is 100 or less. The loop also polls while
						// 10 entries are queued, so after the offer at most 10 remain.
						int uploadReqBytesSize = sdkReqBeanBytes.length / 1024;
						queueSizeKb += uploadReqBytesSize;
						// 超出缓存上限或条数达到10条时，丢弃最早的请求
						while ((agentImpl.getSettings().getMaxQueueSizeKb() < queueSizeKb
								&& !uploadRequestQueue.isEmpty())
								|| uploadRequestQueue.size() >= 10) {
							UploadPayload removedUploadRequest = uploadRequestQueue
									.poll();
							// Guards the poll, since the size check and the poll are separate
							// steps on the concurrent queue.
							if (removedUploadRequest != null) {
								queueSizeKb -= removedUploadRequest
										.getDataLength() / 1024;
								if (AgentConfig.getInstance().isDebugLogEnabled()) {
									logger.warn(
											"mergeUploadRequestInfoQueue remove uploadRequest:"
													+ removedUploadRequest
															.getDataLength()
													/ 1024
													+ "KB");
								}
							}
						}
						uploadRequestQueue.offer(uploadRequest);

						if (AgentConfig.getInstance().isDebugLogEnabled()) {
							logger.debug(
									"mergeUploadRequestInfoQueue add uploadRequest, mUDReqQueue.size() = "
											+ uploadRequestQueue.size()
											+ ", mUDReqQueueSize = "
											+ queueSizeKb + "KB");
						}
					} else {
						logger.debug("uploadExecute sdkReqBeanBytes is null");
					}
				}
			}
		}
		return uploadRequestQueue;
	}

	/**
	 * 组装时间戳 + statemain
	 */
	private String buildRequestKey(UploadDataRequestBean requestBean) {
		// The key is the statmain id, "_" and the last snapshot's monitor time. For example, id 7
		// with a last monitor time of 123456 gives "7_123456". Null when there are no snapshots.
		if (requestBean != null) {
			List<UploadDataBean> uploadDatas = requestBean.mUploadDatas;
			if (uploadDatas != null && uploadDatas.size() > 0) {
				return "" + configExecutor.getConfigResponse()
						.getStatMainId() + "_"
						+ uploadDatas.get(uploadDatas.size() - 1).mMonitorTime;
			}
		}
		return null;
	}

	private String getUploadKey() {
		// Identifier and device state id joined by "_", built on the first call.
		if (cachedUploadKey == null) {
			cachedUploadKey = agentImpl.getSettings().getIdentifier()
					+ "_" + agentImpl.getDeviceState().getStateId();
		}
		return cachedUploadKey;
	}

	private List<UploadDataBean> prepareUploadDatas(
			List<UploadDataBean> totalDataList, boolean needCheckExitSession) {
		// Each bean is prepared in place and added to a new list in the same order.
		int totalSizePreUpload = totalDataList.size();
		logger.debug("datas size = " + totalSizePreUpload);

		List<UploadDataBean> uploadDataBeanList = new ArrayList<UploadDataBean>();
		for (int i = 0; i < totalSizePreUpload; i++) {
			UploadDataBean uploadDataBean = totalDataList.get(i);
			prepareUploadData(uploadDataBean);

			// Only on background uploads, and only for the last snapshot, is its first custom
			// activity result marked as quit.
			if (needCheckExitSession && i == totalSizePreUpload - 1) {
				if (uploadDataBean.mCustomActivityResult != null
						&& uploadDataBean.mCustomActivityResult.size() > 0) {
					uploadDataBean.mCustomActivityResult.get(0).mIsQuit = true;
				}
			}
			// When action results are off, custom events and activity results are removed even
			// from the last snapshot that was just marked.
			if (!hasActionResult) {
				logger.warn(
						"clear sessions and actionActivityResult "
								+ uploadDataBean.mStatmainId);
				uploadDataBean.mCustomEventResult = null;
				uploadDataBean.mCustomActivityResult = null;
			}
			uploadDataBeanList.add(uploadDataBean);
		}
		return uploadDataBeanList;
	}

	/**
	 * 创建当前请求实体
	 */
	public UploadDataRequestBean createSingleRequest(boolean needNetStates,
			boolean needInteractData) {
		// Null when the agent is not started.
		if (!AgentConfig.getInstance().isStarted()) {
			return null;
		}

		// The fresh snapshot goes straight into the request and is not added to uploadDatasQueue.
		UploadDataBean uploadDataBean = createUploadData(needNetStates,
				needInteractData);
		UploadDataRequestBean uploadRequestBean = new UploadDataRequestBean();
		if(AgentConfig.getInstance().isDebugLogEnabled()) {
			logger.debug("*****************************************uploading single data*****************************************");
		}
		
		prepareUploadData(uploadDataBean);
		uploadRequestBean.mUploadDatas = new ArrayList<UploadDataBean>();
		uploadRequestBean.mUploadDatas.add(uploadDataBean);
		uploadRequestBean.mHasActionResult = hasActionResult;
		uploadRequestBean.mTrafficUsage = agentImpl.getTrafficMonitor()
				.getTrafficUsage();
		return uploadRequestBean;
	}

	/**
	 * Interaction data is trimmed before the view check, so the check sees the trimmed method
	 * list. The check only logs.
	 */
	private void prepareUploadData(UploadDataBean uploadDataBean) {
		// 去掉无效数据
		trimInteractResult(uploadDataBean);

		// view一致性检测
		checkViewConsistency(uploadDataBean);

		ConfigResponse respBean = configExecutor.getConfigResponse();
		// Replaces the empty statmain id set when the snapshot was created.
		uploadDataBean.mStatmainId = respBean.getStatMainId();
		long configMonitorTime = respBean.getMonitorTime();
		// Digit counts are compared to tell a relative time from an absolute one. Example: a time
		// of 5000 (4 digits) with a config time of 1000000000000 (13 digits) becomes 1000005000,
		// and the config time is recorded. Equal digit counts leave both fields unchanged.
		if (String.valueOf(uploadDataBean.mMonitorTime).length() != String
				.valueOf(configMonitorTime).length()) {
			uploadDataBean.mMonitorTime = uploadDataBean.mMonitorTime
					+ configMonitorTime;
			uploadDataBean.mConfigMonitorTime = configMonitorTime;
		}
	}

	/**
	 * 过滤交互数据不全或时长不足的无效过程
	 */
	private void trimInteractResult(UploadDataBean uploadData) {
		// Activity times start at 0 and the name starts empty, so a snapshot without an activity
		// result still goes through the checks below.
		ActivityResultBean activity = uploadData.mActivityResult;
		long activityStartTime = 0;
		long activityEndTime = 0;
		long activityLaunchTime = 0;
		String activityName = "";
		if (activity != null) {
			activityStartTime = activity.mStartTimeUs;
			activityEndTime = activity.mEndTimeUs;
			activityName = activity.mActivityName;
			// When launch time is disabled, it is zeroed on the bean itself, not just locally.
			if (!AgentConfig.getInstance().isLaunchTimeEnabled()) {
				uploadData.mActivityResult.mLaunchTimeUs = 0;
				activityLaunchTime = 0;
			} else {
				activityLaunchTime = uploadData.mActivityResult.mLaunchTimeUs;
			}
		}
		InteractResultBean interactResultData = uploadData.mInstractResult;
		/*
		 * 交互数据为null, 直接返回
		 */
		if (interactResultData == null) {
			return;
		}

		/*
		 * 如果统计线程数据，方法栈数据，性能数据有任意为零，则丢弃
		 */
		if (interactResultData.mThreadInfo == null
				|| interactResultData.mThreadInfo.size() == 0
				|| interactResultData.mMethodInfo == null
				|| interactResultData.mMethodInfo.size() == 0
				|| interactResultData.mMemoryCpuInfo == null
				|| interactResultData.mMemoryCpuInfo.size() == 0) {
			uploadData.mInstractResult = null;
			return;
		}

		// Reduces a qualified name such as "a.b.MainActivity" to "MainActivity", the prefix used
		// in method names.
		String trimmedName = activityName;
		if (trimmedName.contains(".")) {
			String[] nameSplit = trimmedName.split("\\.");
			if (nameSplit.length > 0) {
				trimmedName = nameSplit[nameSplit.length - 1];
			}
		}
		// findMethodStartTime matches by substring, so "/onCreate" also matches an "/onCreateView"
		// entry.
		long onCreateTime = findMethodStartTime(interactResultData,
				trimmedName, "/onCreate");
		long onStartTime = findMethodStartTime(interactResultData, trimmedName,
				"/onStart");
		long onResumeTime = findMethodStartTime(interactResultData, trimmedName,
				"/onResume");
		ActivityResultBean activityData = uploadData.mActivityResult;
		// When no lifecycle call for this activity is found, pending methods from earlier
		// snapshots are tried. If none can be restored, the interaction result is left untrimmed.
		if (onCreateTime == 0 && onStartTime == 0
				&& onResumeTime == 0 && activityData != null) {
			boolean restorationSuccess = restorePendingMethods(
					interactResultData, activityData);
			if (!restorationSuccess) {
				return;
			} else {
				onCreateTime = findMethodStartTime(interactResultData,
						trimmedName, "/onCreate");
				onStartTime = findMethodStartTime(interactResultData,
						trimmedName, "/onStart");
				onResumeTime = findMethodStartTime(interactResultData,
						trimmedName, "/onResume");
			}
		}

		// The earliest of onStart and onCreate moves the start earlier. Example: an activity start
		// of 5000 with onCreate at 4200 becomes 4200. onResume never moves it.
		if (onStartTime > 0 && onStartTime < activityStartTime) {
			activityStartTime = onStartTime;
		}
		if (onCreateTime > 0 && onCreateTime < activityStartTime) {
			activityStartTime = onCreateTime;
		}
		// The new start is written back only if it is still before the end. The locals are then
		// reloaded from the bean, so they match what is stored.
		if (activityData != null) {
			if (activityStartTime < activityEndTime) {
				uploadData.mActivityResult.mStartTimeUs = activityStartTime;
			}
			activityStartTime = uploadData.mActivityResult.mStartTimeUs;
			activityEndTime = uploadData.mActivityResult.mEndTimeUs;
		}
		/**
		 * 如果过程页面总时长小于采集配置的时间, 直接丢弃
		 */
		if ((activityEndTime - activityStartTime) <= AgentConfig.getInstance()
				.getMinInteractDuration()) {
			uploadData.mInstractResult = null;
			return;
		}

		filterMemoryCpuInfo(interactResultData, activityStartTime);

		// Methods outside the activity window are removed here, and lifecycle ones among them are
		// parked in pendingMethods.
		filterMethodInfo(interactResultData, activityData);

		if (interactResultData.mMethodInfo == null
				|| interactResultData.mMethodInfo.size() == 0
				|| interactResultData.mMemoryCpuInfo == null
				|| interactResultData.mMemoryCpuInfo.size() == 0) {
			uploadData.mInstractResult = null;
			return;
		}
		// The last sample's start is moved up to the last method's end when it is earlier.
		// Example: a sample at 9000 and a method end at 9500 give 9500. "Last" is by list
		// position.
		int memoryCpuSize = interactResultData.mMemoryCpuInfo.size();
		int methodSize = interactResultData.mMethodInfo.size();
		long memoryCpuLastStartTimeUs = interactResultData.mMemoryCpuInfo
				.get(memoryCpuSize - 1).mStartTimeUs;
		long lastMethodEndUs = interactResultData.mMethodInfo
				.get(methodSize - 1).mEndTimeUs;
		if (memoryCpuLastStartTimeUs < lastMethodEndUs) {
			interactResultData.mMemoryCpuInfo.get(memoryCpuSize - 1).mStartTimeUs = lastMethodEndUs;
		}
		long maxMemoryCpuTime = interactResultData.mMemoryCpuInfo.get(0).mStartTimeUs;
		for (MemoryCpuInfoBean memoryCpuInfoBean : interactResultData.mMemoryCpuInfo) {
			if (memoryCpuInfoBean.mStartTimeUs > maxMemoryCpuTime) {
				maxMemoryCpuTime = memoryCpuInfoBean.mStartTimeUs;
			}
		}

		// Thread ids recorded in the snapshot. Methods on threads not listed here are dropped
		// below.
		List<Long> allThreadIds = new ArrayList<Long>();
		for (ThreadInfoBean threadInfo : interactResultData.mThreadInfo) {
			allThreadIds.add(threadInfo.mId);
		}

		// Insertion order keeps the methods in their original list order.
		Map<Integer, MethodInfoBean> qualifiedMethodMap = new LinkedHashMap<Integer, MethodInfoBean>();
		for (int i = 0; i < methodSize; i++) {
			MethodInfoBean methodInfo = interactResultData.mMethodInfo.get(i);
			// A method must last strictly longer than the minimum interaction duration.
			if (methodInfo.mEndTimeUs
					- methodInfo.mStartTimeUs > AgentConfig.getInstance()
							.getMinInteractDuration()) {
				qualifiedMethodMap.put(i, methodInfo);
			}
		}

		if (qualifiedMethodMap.size() <= 0) {
			uploadData.mInstractResult = null;
			return;
		}
		List<MethodInfoBean> allMethodInfoList = interactResultData.mMethodInfo;
		List<MethodInfoBean> qualifiedMethodList = new ArrayList<MethodInfoBean>();
		Set<Integer> qualifiedKeySet = qualifiedMethodMap.keySet();
		for (Integer key : qualifiedKeySet) {
			MethodInfoBean methodInfo = qualifiedMethodMap.get(key);
			if (allThreadIds.contains(methodInfo.mThreadId)) {
				qualifiedMethodList.add(methodInfo);
			}
		}

		// The list is replaced only when some methods were dropped. If none qualify, the
		// interaction result is removed.
		if (qualifiedMethodList.size() > 0) {
			int size = qualifiedMethodList.size();
			if (size < allMethodInfoList.size()) {
				interactResultData.mMethodInfo = qualifiedMethodList;
			}
			return;
		} else {
			uploadData.mInstractResult = null;
		}

	}

	private void filterMemoryCpuInfo(InteractResultBean interactResultData,
			long activityStartTime) {

		if (interactResultData == null) {
			return;
		}
		List<MemoryCpuInfoBean> memoryCpuInfos = interactResultData.mMemoryCpuInfo;
		if (memoryCpuInfos == null) {
			return;
		}
		List<MemoryCpuInfoBean> qualifiedCpuInfos = new ArrayList<MemoryCpuInfoBean>();
		// Samples starting before the activity start are dropped; a sample at exactly the start is
		// kept.
		for (MemoryCpuInfoBean memoryCpuInfo : memoryCpuInfos) {
			if (memoryCpuInfo.mStartTimeUs < activityStartTime) {
				continue;
			}
			qualifiedCpuInfos.add(memoryCpuInfo);
		}
		// The list is replaced only when something was dropped, so an unchanged list keeps its
		// identity.
		if (qualifiedCpuInfos.size() < memoryCpuInfos.size()) {
			interactResultData.mMemoryCpuInfo = qualifiedCpuInfos;
		}
	}

	private void filterMethodInfo(InteractResultBean interactResultData,
			ActivityResultBean activityData) {
		if (interactResultData == null) {
			return;
		}
		List<MethodInfoBean> allMethodList = interactResultData.mMethodInfo;
		if (allMethodList == null || activityData == null) {
			return;
		}
		List<MethodInfoBean> qualifiedMethodList = new ArrayList<MethodInfoBean>();
		long activityStartTimeUs = activityData.mStartTimeUs;
		long activityEndTimeUs = activityData.mEndTimeUs;
		String activityName = activityData.mActivityName;
		for (MethodInfoBean methodInfo : allMethodList) {
			String methodName = methodInfo.mName;
			if (methodName == null) {
				continue;
			}
			// Names have the form "Class/method". The first segment is the class and the last is
			// the method, and a name without "/" gives the same string for both.
			String[] splits = methodName.split("/");
			String simpleMethodName = splits[splits.length - 1];
			String simpleClassName = splits[0];
			// 不属于当前页面的生命周期方法暂存，留待后续页面恢复
			if (methodInfo.mEndTimeUs < activityStartTimeUs
					|| methodInfo.mStartTimeUs > activityEndTimeUs
					|| !activityName.endsWith(simpleClassName)) {
				if (lifecycleMethodNames.contains(simpleMethodName)) {
					pendingMethods.add(methodInfo);
				}
				continue;
			}
			// Clamps into the window in place. Example: with a window of 1000 to 5000, a method
			// from 800 to 6000 becomes 1000 to 5000.
			if (methodInfo.mStartTimeUs < activityStartTimeUs) {
				methodInfo.mStartTimeUs = activityStartTimeUs;
				if (methodInfo.mEndTimeUs > activityEndTimeUs) {
					methodInfo.mEndTimeUs = activityEndTimeUs;
				}
			}
			if (methodInfo.mEndTimeUs > activityEndTimeUs) {
				methodInfo.mEndTimeUs = activityEndTimeUs;
				if (methodInfo.mStartTimeUs < activityStartTimeUs) {
					methodInfo.mStartTimeUs = activityStartTimeUs;
				}
			}
			// After clamping, a method longer than the collector's maximum duration is dropped.
			if (methodInfo.mEndTimeUs
					- methodInfo.mStartTimeUs > agentImpl.getInteractCollector().getMaxMethodDuration()) {
				continue;
			}

			qualifiedMethodList.add(methodInfo);
		}
		if (qualifiedMethodList.size() < allMethodList.size()) {
			interactResultData.mMethodInfo = qualifiedMethodList;
		}
	}

	private boolean restorePendingMethods(
			InteractResultBean interactResultData, ActivityResultBean activityData) {
		if (activityData.mActivityName == null) {
			return false;
		}
		List<MethodInfoBean> restoredMethods = new ArrayList<MethodInfoBean>();
		// A pending method is restored when its class is a suffix of the activity name and its
		// start lies within 200000 of the activity start, in mStartTimeUs units. Example: an
		// activity start of 1000000 and a method start of 900000 give an offset of -100000, so the
		// method is restored.
		for (MethodInfoBean methodInfo : pendingMethods) {
			if (!methodInfo.mName.contains("/")) {
				continue;
			}
			String className = methodInfo.mName.split("/")[0];
			long startTimeOffset = methodInfo.mStartTimeUs
					- activityData.mStartTimeUs;
			if (activityData.mActivityName.endsWith(className)
					&& Math.abs(startTimeOffset) < 200000) {
				restoredMethods.add(methodInfo);
			}
		}

		if (restoredMethods.size() <= 0) {
			return false;
		}

		List<MethodInfoBean> updatedMethodList = interactResultData.mMethodInfo;
		// Appends to the existing method list in place before the sorted copy replaces it.
		updatedMethodList.addAll(restoredMethods);
		MethodInfoBean[] methodArray = new MethodInfoBean[updatedMethodList
				.size()];
		updatedMethodList.toArray(methodArray);
		// Back in the list's own order, the order the methods finished in.
		Arrays.sort(methodArray, (a, b) -> Long.compare(a.mEndTimeUs, b.mEndTimeUs));
		interactResultData.mMethodInfo = new ArrayList<MethodInfoBean>(Arrays.asList(methodArray));
		// Restored methods leave the pending list, so they cannot be restored twice.
		pendingMethods.removeAll(restoredMethods);
		return true;
	}

	private long findMethodStartTime(InteractResultBean interactResultData,
			String className, String methodKeyword) {
		long matchingStartTime = 0;
		List<MethodInfoBean> allMethods = interactResultData.mMethodInfo;
		// Returns the first match in list order. 0 means not found, and callers treat 0 as absent.
		for (MethodInfoBean methodInfo : allMethods) {
			String name = methodInfo.mName;
			if (!name.contains(methodKeyword)) {
				continue;
			}
			if (!name.startsWith(className + "/")) {
				continue;
			}

			matchingStartTime = methodInfo.mStartTimeUs;
			break;
		}

		return matchingStartTime;
	}

	/**
	 * 检查onCreate等生命周期方法与view是否一致
	 */
	private void checkViewConsistency(UploadDataBean uploadDataBean) {
		if (uploadDataBean == null || uploadDataBean.mActivityResult == null) {
			return;
		}
		String activityName = uploadDataBean.mActivityResult.mActivityName;
		// Uses the text after the last "." of the activity name for comparison with method class
		// names.
		String[] activityNameStrArr = activityName.split("\\.");
		String activityNameStr = activityNameStrArr[activityNameStrArr.length
				- 1];

		InteractResultBean interactResult = uploadDataBean.mInstractResult;
		if (interactResult == null)
			return;
		List<MethodInfoBean> methodInfoList = interactResult.mMethodInfo;

		if (methodInfoList == null || methodInfoList.size() <= 0) {
			return;
		}
		if (methodInfoList != null && methodInfoList.size() > 0) {
			List<String> methodViewList = new ArrayList<String>();
			// Collects the class segment of every lifecycle method in the list.
			for (MethodInfoBean methodInfoBean : methodInfoList) {
				String methodName = methodInfoBean.mName;
				String[] methodNameStrArr = methodName.split("/");
				methodName = methodNameStrArr[methodNameStrArr.length - 1];
				if (lifecycleMethodNames.contains(methodName)) {
					methodViewList.add(methodNameStrArr[0]);
				}
			}
			if (methodViewList.size() == 0) {
				if (AgentConfig.getInstance().isDebugLogEnabled()) {
					// 如果没有 "onCreate()/onCreateView()/onStart()/onResume()"方法
					logger.error("-------------------------ERROR-----methodView.size() == 0-----ERROR----------------------------");
					logger.error(uploadDataBean.toString());
					logger.error("------------------------------------------------------------------------------");
				}
				return;
			}
			boolean isInconsistentView = false;
			// A single lifecycle method from another class marks the snapshot inconsistent. This
			// only logs in debug mode, and the data is left unchanged.
			for (String method : methodViewList) {
				if (!method.equals(activityNameStr)) {
					isInconsistentView = true;
					break;
				}
			}
			if (isInconsistentView) {
				if (AgentConfig.getInstance().isDebugLogEnabled()) {
					// 如果生命周期方法所属的view与当前页面不一致
					logger.error("-------------------------ERROR-----differentView-----ERROR----------------------------");
					logger.error(uploadDataBean.toString());
					logger.error("------------------------------------------------------------------------------");
				}
				return;
			}
		}
	}

	/**
	 * 添加需要上报的agent数据进队列
	 */
	public void addNewUploadData(boolean needNetStates,
			boolean needInteractData) {
		try {
			logger.debug("uploadExecuter addNewUploadData");
			// createUploadData never returns null, so each call queues one snapshot.
			UploadDataBean uploadDataBean = createUploadData(needNetStates,
					needInteractData);
			if (uploadDataBean != null) {
				uploadDatasQueue.add(uploadDataBean);
			}
			logger.debug("uploadExecuter mUploadDatasQueue size = "
					+ uploadDatasQueue.size());
		} catch (Throwable e) {
			logger.exception("have set uploadDataBean != null, but still throw error!!!",
					e);
		}
	}

	/**
	 * Synchronized on the executor, so it cannot overlap with createCrashUploadData.
	 */
	private synchronized UploadDataBean createUploadData(boolean needNetStates,
			boolean needInteractData) {
		if (AgentConfig.getInstance().isDataLogEnabled()) {
			logger.debug("****************************************************************************");
			logger.debug("************************** print UploadData infos **************************");
			logger.debug("****************************************************************************");
		}
		UploadDataBean uploadDataBean = new UploadDataBean();
		try {
			uploadDataBean.mStatmainId = "";
			// Example: a session of 60000 ms with a running time of 75000 gives a diff of 15000,
			// so the monitor time is 60000 + 14000 = 74000. With a running time of 65000 the diff
			// is 5000, at most 10000, so the monitor time stays 60000.
			long sessionDuration = (SystemClock.uptimeMillis()
					- agentImpl.getSettings().getStartUptime());
			long monitorTimeDiff = AgentConfig
					.getRunningTime() - sessionDuration;
			uploadDataBean.mMonitorTime = sessionDuration + (monitorTimeDiff > 10000 ? monitorTimeDiff - 1000 : 0);
			if (AgentConfig.getInstance().isDataLogEnabled()) {
				logger.debug("statmainid { " + uploadDataBean.mStatmainId + " }");
				logger.debug("monitorTime { " + uploadDataBean.mMonitorTime + " }");
			}
			CrashLogBean crashLogBean = agentImpl.getCrashManager()
					.getCrashLog();
			if (crashLogBean != null) {
				uploadDataBean.mCrashLog = crashLogBean;
			}
			List<DefinedCrashLogBean> customCrashLogs = agentImpl.getCustomDataManager()
					.getCustomCrashLogs();
			if (customCrashLogs != null && customCrashLogs.size() > 0) {
				uploadDataBean.mCustomCrashLogs = customCrashLogs;
			}
			List<DefinedLogBean> definedLogs = agentImpl.getCustomDataManager()
					.getCustomLogs();
			if (definedLogs != null && !definedLogs.isEmpty()) {
				uploadDataBean.mCustomLogs = definedLogs;
			}

			// Net states are collected only when the caller asked for them.
			uploadDataBean.mActivityResult = agentImpl.getActivityCollector()
					.collect(needNetStates);
			// With interaction collection off, mInstractResult stays null and trimming returns
			// early.
			if (agentImpl.getSettings().isInteractEnabled()) {
				uploadDataBean.mInstractResult = agentImpl.getInteractCollector()
						.collectResult(uploadDataBean.mActivityResult, needInteractData);
			}

			if (agentImpl.getSettings().isCustomEventEnabled() && agentImpl.getEventTracker().isTracking()) {
				List<SessionBean> customEvents = agentImpl.getCustomDataManager()
						.getCustomEvents();
				logger.debug("onEvent session : " + customEvents);
				uploadDataBean.mCustomEventResult = customEvents;
				uploadDataBean.mCustomActivityResult = agentImpl.getCustomDataManager()
						.getCustomActivityResults(needNetStates);
			}

			if (AgentConfig.getInstance().isNetEnabled()) {
				uploadDataBean.mNetResult = (agentImpl.getNetCollector()
						.collectNetResults());
			} else {
				uploadDataBean.mNetResult = new ArrayList<>();
			}
			List<WebviewCrashBean> webviewCrashs = agentImpl.getWebviewCollector()
					.getWebviewCrashs();
			if (webviewCrashs != null && !webviewCrashs.isEmpty()) {
				uploadDataBean.mWebviewCrashs = webviewCrashs;
			}
			uploadDataBean.mWebviewResult = agentImpl.getWebviewCollector()
					.getWebviewResult();
			uploadDataBean.mWebViewInfos = agentImpl.getWebviewCollector()
					.getWebViewInfos();
			// Webview infos are cleared right after they are read, and the collector is reset
			// after all webview data is taken.
			agentImpl.getWebviewCollector().clearWebViewInfos();
			uploadDataBean.mWebViewErrors = agentImpl.getWebviewCollector()
					.getWebViewErrors();
			uploadDataBean.mDefinedInfoBeans = agentImpl.getCustomDataManager()
					.getDefinedInfos();
			agentImpl.getWebviewCollector().reset();
		} catch (Throwable throwable) {
			logger.exception("UploadExecutor createUploadData throwable:",
					throwable);
		}
		return uploadDataBean;
	}

	/**
	 * 将捕获到的crash日志添加到群传数据队列当中
	 */
	public void addNewCrashUploadData() {
		try {
			logger.debug("uploadExecuter addNewCrashUploadData");
			UploadDataBean uploadDataBean = createCrashUploadData();
			if (uploadDataBean != null) {
				uploadDatasQueue.add(uploadDataBean);
			}
		} catch (Throwable thr) {
			logger.exception("have set uploadDataBean != null, but still throw error!!!",
					thr);
		}
	}

	/** Crashes an earlier run stored but did not send: one snapshot each, sent with the next upload. */
	public void addStoredCrashUploadData(List<CrashLogBean> crashes) {
		// Stored crashes carry only the crash log and crash monitor time, with no activity, net or
		// custom data.
		for (CrashLogBean crash : crashes) {
			UploadDataBean uploadDataBean = new UploadDataBean();
			uploadDataBean.mCrashLog = crash;
			uploadDataBean.mStatmainId = "";
			uploadDataBean.mMonitorTime = AgentConfig.getCrashMonitorTime();
			uploadDatasQueue.add(uploadDataBean);
		}
	}

	private synchronized UploadDataBean createCrashUploadData() {
		// Returns null when no crash is pending, and addNewCrashUploadData then queues nothing.
		CrashLogBean crashLogBean = CrashCollector
				.getPendingCrash();
		UploadDataBean uploadDataBean = new UploadDataBean();
		if (AgentConfig.getInstance().isDataLogEnabled()) {
			logger.debug("**************************          crash        ***************************");
			logger.debug("****************************************************************************");
			logger.debug("************************** print Crash UploadData infos **************************");
			logger.debug("****************************************************************************");
		}

		if (crashLogBean == null) {
			logger.error("Crash builder null!");
			return null;
		}
		uploadDataBean.mCrashLog = crashLogBean;
		uploadDataBean.mStatmainId = "";
		uploadDataBean.mMonitorTime = AgentConfig.getCrashMonitorTime();
		if (AgentConfig.getInstance().isDataLogEnabled()) {
			logger.debug("statmainid { "
					+ uploadDataBean.mStatmainId + " }");
			logger.debug("monitorTime { "
					+ uploadDataBean.mMonitorTime + " }");
		}
		// Crash snapshots always collect activity data with net states.
		uploadDataBean.mActivityResult = agentImpl.getActivityCollector()
				.collect(true);
		if (AgentConfig.getInstance().isNetEnabled()) {
			uploadDataBean.mNetResult = (agentImpl.getNetCollector()
					.collectNetResults());
		} else {
			uploadDataBean.mNetResult = new ArrayList<>();
		}
		List<DefinedLogBean> definedLogs = agentImpl.getCustomDataManager()
				.getCustomLogs();
		if (definedLogs != null && !definedLogs.isEmpty()) {
			uploadDataBean.mCustomLogs = definedLogs;
		}
		List<DefinedCrashLogBean> customCrashs = agentImpl.getCustomDataManager()
				.getCustomCrashLogs();
		if (customCrashs != null && customCrashs.size() > 0) {
			uploadDataBean.mCustomCrashLogs = customCrashs;
		}
		logger.debug("Get user saved crash records : " + (customCrashs == null ? 0 : customCrashs.size()));
		return uploadDataBean;
	}

	private List<UploadDataBean> drainUploadDatas() {
		List<UploadDataBean> uploadDatas = new ArrayList<UploadDataBean>();
		// Polling under the same lock as clearUploadDatas keeps the snapshots in arrival order.
		synchronized (uploadDatasQueue) {
			while (!uploadDatasQueue.isEmpty()) {
				uploadDatas.add(uploadDatasQueue.poll());
			}
		}
		return uploadDatas;
	}

	/**
	 * Puts payloads saved in "exit_upload" by the last run back in the request queue (at most 10
	 * kept, the newest win), so the next upload sends them first.
	 */
	public void offerSavedPayloads(List<UploadPayload> payloads) {
		for (UploadPayload payload : payloads) {
			if (payload == null || payload.getDataLength() == 0) {
				continue;
			}
			// Only the 10-entry cap applies here; the KB cap is not checked. The size is at least
			// 10 when polling, so the poll returns an entry.
			while (uploadRequestQueue.size() >= 10) {
				UploadPayload removed = uploadRequestQueue.poll();
				queueSizeKb -= removed.getDataLength() / 1024;
			}
			uploadRequestQueue.offer(payload);
			queueSizeKb += payload.getDataLength() / 1024;
		}
	}

	/**
	 * Depends only on the handler's needsTrace, not on the config switches used by
	 * isUploadAllowed.
	 */
	public boolean canUploadNow() {
		return uploadHelper.needsTrace();
	}

	public void cancelTimeoutCheck() {
		// Returns quietly when there is no agent or handler.
		if (getAgentImpl() == null
				|| getAgentImpl().getHandler() == null) {
			return;
		}
		// Removes a pending MSG_UPLOAD_TIMER, if a handler exists.
		getAgentImpl()
				.getHandler()
				.removeMessages(
						AgentImpl.MSG_UPLOAD_TIMER);
	}

	public AgentImpl getAgentImpl() {
		return agentImpl;
	}

	public boolean isHasActionResult() {
		return hasActionResult;
	}
}
