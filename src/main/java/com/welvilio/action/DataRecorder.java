/*
 * Static entry points check agent config switches and forward custom data to per-kind recorders:
 * the crash store, logs, events, activities and defined info. Instance methods later collect what
 * those recorders hold and convert it into upload beans. Logs and events are drained from their
 * queues when read. Activity collection keeps the newest record queued. Crash records stay stored
 * until onUploadComplete deletes the ones marked reported, or until they outlive the keep time.
 */
package com.welvilio.action;

import com.welvilio.agent.android.comm.data.ActionActivityBean;
import com.welvilio.agent.android.comm.data.ActionActivityResultBean;
import com.welvilio.agent.android.comm.data.DefinedContentBean;
import com.welvilio.agent.android.comm.data.DefinedCrashLogBean;
import com.welvilio.agent.android.comm.data.DefinedInfoBean;
import com.welvilio.agent.android.comm.data.DefinedLogBean;
import com.welvilio.agent.android.comm.data.NetStateInfoBean;
import com.welvilio.agent.android.comm.data.SessionBean;
import com.welvilio.agent.android.util.CodecUtils;
import com.welvilio.agent.android.util.FileUtils;
import com.welvilio.agent.android.util.PreferenceUtils;
import com.welvilio.base.AgentConfig;
import com.welvilio.base.AgentImpl;
import com.welvilio.base.MonitorBase;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class DataRecorder extends MonitorBase {
    public DataRecorder(AgentImpl agentImpl) {
        super(agentImpl);
    }

    public boolean start() {
        logger.debug("Action started...");
        return true;
    }

    public boolean stop() {
        logger.debug("Action stopped...");
        return true;
    }

    /**
     * Needs the agent running, custom data enabled and all three arguments non-null. The entry
     * goes to CrashStore, so it persists until getCrashLogs and onUploadComplete remove it.
     */
    public static void addDefinedLog(String event, String id, String content) {
        if (isRecordingDisabled()) {
            return;
        }
        if (event == null || id == null || content == null) {
            return;
        }
        CrashStore.getInstance().saveCrash(event, id, content);
    }

    public static void addLog(String logId, String label) {
        if (isRecordingDisabled()) {
            return;
        }
        LogRecorder.getInstance().addLog(logId, label);
    }

    /**
     * True when the agent is not running or custom data is off. Every static add method except
     * addDefinedInfo returns early on this.
     */
    private static boolean isRecordingDisabled() {
        return !AgentConfig.getInstance().isRunning() || !AgentConfig.getInstance().isCustomDataEnabled();
    }

    public static void addEvent(String id, String eventName) {
        // Null params mean the resulting SessionBean gets no key-value JSON.
        addEventWithParams(id, eventName, null);
    }

    public static void addEventWithParams(String id, String eventName, Map<String, Object> keyValue) {
        if (isRecordingDisabled()) {
            return;
        }
        // Events need this switch in addition to the custom-data switch.
        if (!AgentConfig.getInstance().isEventEnabled()) {
            return;
        }
        EventRecorder.getInstance().addEvent(id, eventName, keyValue);
    }

    public static void startActivity(String activityId, String activityName) {
        if (isRecordingDisabled()) {
            return;
        }
        if (!AgentConfig.getInstance().isActivityEnabled()) {
            return;
        }
        // The boolean result is ignored, so a null or empty activity name is silently dropped.
        ActivityRecorder.getInstance().startRecord(activityId, activityName);
    }

    public static void endActivity(String activityId, String activityName) {
        if (isRecordingDisabled()) {
            return;
        }
        if (!AgentConfig.getInstance().isActivityEnabled()) {
            return;
        }
        ActivityRecorder.getInstance().endRecord(activityId, activityName);
    }

    /**
     * Only the running check applies here; the custom-data switch is not consulted.
     */
    public static void addDefinedInfo(String id, String info, boolean flag) {
        if (!AgentConfig.getInstance().isRunning()) {
            return;
        }
        DefinedInfoRecorder.getInstance().addInfo(id, info, flag);
    }

    /**
     * Call after an upload succeeds. It deletes every crash handed out since the last completion
     * and clears the id set. If it is never called, those ids stay marked and getCrashLogs keeps
     * skipping them.
     */
    public void onUploadComplete() {
        for (String id : CrashStore.getInstance().reportedCrashIds) {
            CrashStore.getInstance().deleteCrash(id);
        }
        CrashStore.getInstance().reportedCrashIds.clear();
    }

    public List<DefinedCrashLogBean> getCrashLogs() {
        List<CrashStore.CrashRecord> crashRecords = loadSavedCrashes();
        logger.debug("Get user saved crash records : " + crashRecords.size());
        // Keep time is read from preferences in seconds; a missing or non-positive value falls
        // back to the default below.
        int maxAliveTime = PreferenceUtils.getInt(this.settings.getContext(), "CrashKeepTime", "crashKeepTime");
        List<DefinedCrashLogBean> logs = new ArrayList<>();
        // keep time in seconds, three days when not configured
        if (maxAliveTime <= 0) {
            maxAliveTime = 259200;
        }
        if (crashRecords != null && crashRecords.size() > 0) {
            CrashStore crashStore = CrashStore.getInstance();
            for (CrashStore.CrashRecord record : crashRecords) {
                // savedTime is in milliseconds, hence the division to seconds. With the default
                // 259200, a record saved 260000 seconds ago is deleted instead of returned.
                if ((System.currentTimeMillis() - record.savedTime) / 1000 >= maxAliveTime) {
                    crashStore.deleteCrash(record.id);
                } else {
                    try {
                        // Content is decoded and then parsed. A record that fails either step is
                        // skipped this round but stays stored.
                        String content = CodecUtils.decode(record.content);
                        DefinedCrashLogBean definedCrashLogBean = (DefinedCrashLogBean) FileUtils.parseJson(content, DefinedCrashLogBean.class);
                        // An id already returned is not returned again until onUploadComplete
                        // clears it.
                        if (!crashStore.reportedCrashIds.contains(definedCrashLogBean.mCrashId)) {
                            logs.add(definedCrashLogBean);
                            // Marking the id lets onUploadComplete delete it later and keeps it
                            // out of further results until then.
                            crashStore.markReported(definedCrashLogBean.mCrashId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return logs;
    }

    /**
     * Same list as getCrashLogs, including its side effect of marking the returned ids reported.
     */
    public List<DefinedCrashLogBean> getCustomCrashLogs() {
        return getCrashLogs();
    }

    /**
     * Drains the log queue through getDefinedLogs.
     */
    public List<DefinedLogBean> getCustomLogs() {
        return getDefinedLogs();
    }

    /**
     * Drains the event queue through getSessionBeans.
     */
    public List<SessionBean> getCustomEvents() {
        return getSessionBeans();
    }

    /**
     * Delegates to getActivityActions, which may close the open activity when isQuit is true.
     */
    public List<ActionActivityResultBean> getCustomActivityResults(boolean isQuit) {
        return getActivityActions(isQuit);
    }

    private List<CrashStore.CrashRecord> loadSavedCrashes() {
        return CrashStore.getInstance().loadCrashes();
    }

    /**
     * Each call empties the log queue, so a log is returned at most once and is lost if the caller
     * discards the list.
     */
    public List<DefinedLogBean> getDefinedLogs() {
        List<DefinedLogBean> logBeans = new ArrayList<>();
        Queue<LogRecorder.LogRecord> queue = LogRecorder.getInstance().getLogQueue();
        // Polling until empty also collects logs added by other threads during the drain.
        while (!queue.isEmpty()) {
            LogRecorder.LogRecord logRecord = queue.poll();
            DefinedLogBean logBean = new DefinedLogBean();
            logBean.mStartTimeUs = logRecord.startTimeUs;
            logBean.mDefineInfo = logRecord.info;
            logBean.mMemberId = logRecord.memberId;
            logBeans.add(logBean);
        }
        return logBeans;
    }

    public List<SessionBean> getSessionBeans() {
        List<SessionBean> sessionBeans = new ArrayList<>();
        Queue<EventRecorder.EventRecord> eventQueue = EventRecorder.getInstance().getEventQueue();
        while (!eventQueue.isEmpty()) {
            EventRecorder.EventRecord eventBean = eventQueue.poll();
            SessionBean sessionBean = new SessionBean();
            sessionBean.mEventId = eventBean.id;
            sessionBean.mEventName = eventBean.name;
            sessionBean.mEventStartTimeUs = eventBean.startTimeUs;
            if (eventBean.params != null) {
                sessionBean.mKeyValue = paramsToJson(eventBean.params);
            }
            // Network state is read at collection time for each bean, not when the event was
            // recorded.
            sessionBean.mDeviceNetStateInfo = this.settings.getDeviceInfo().getNetStateInfo();
            sessionBeans.add(sessionBean);
            // Logs each bean only when debug is enabled.
            if (AgentConfig.getInstance().isDebugEnabled()) {
                this.logger.debug(sessionBean.toString());
            }
        }
        return sessionBeans;
    }

    private String paramsToJson(Map<String, Object> keyValue) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : keyValue.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Strings and numbers go into the JSON as they are; any other value, null too, is
            // stored as its text.
            Object obj = (value instanceof String) || (value instanceof Number) ? value : String.valueOf(value);
            try {
                json.put(key, obj);
            } catch (JSONException e) {
                this.logger.error("event param error", e);
            }
        }
        return json.toString();
    }

    /**
     * Walks the queued activity records in order and emits a result bean for each record not yet
     * uploaded. Each bean is paired with the previous record as its last activity, so the chain
     * continues across calls.
     */
    public List<ActionActivityResultBean> getActivityActions(boolean isQuit) {
        List<ActionActivityResultBean> activityBeans = new ArrayList<>();
        Queue<ActivityRecorder.ActivityRecord> queue = ActivityRecorder.getInstance().getRecordQueue();
        // On quit with nothing queued but the record already reported, the still-open activity is
        // closed first, so len below includes it and it can be reported.
        if (isQuit && (queue.isEmpty() || queue.size() == 1 && queue.peek().uploaded)) {
            ActivityRecorder.getInstance().endCurrentRecord();
        }
        NetStateInfoBean netStateInfo = this.settings.getDeviceInfo().getNetStateInfo();
        ActionActivityBean lastActionActivityBean = null;
        // Taken after the possible endCurrentRecord, so the activity just closed is counted.
        int len = queue.size();
        ActivityRecorder.ActivityRecord activityRecord = null;
        // the most recent record stays queued so the next call can link to it
        for (int index = 0; index < len; index++) {
            // The first pass only peeks; each later pass polls the record peeked before. With
            // queue [A,B,C]: peek A; poll A, peek B; poll B, peek C. C remains queued, marked
            // uploaded.
            if (activityRecord != null) {
                queue.poll();
            }
            activityRecord = queue.peek();
            ActionActivityBean actionActivityBean = toActionActivityBean(activityRecord);
            // The retained record from the previous call emits nothing here but still becomes
            // lastActionActivityBean for the next one.
            if (!activityRecord.uploaded) {
                // Fetches the network state again if the first read returned null.
                if (netStateInfo == null) {
                    netStateInfo = this.settings.getDeviceInfo().getNetStateInfo();
                }
                ActionActivityResultBean activityResultBean = new ActionActivityResultBean();
                activityResultBean.mActionActivity = actionActivityBean;
                activityResultBean.mLastActionActivity = lastActionActivityBean;
                activityResultBean.mNetStateInfo = netStateInfo;
                // Only the final record of this batch carries the quit flag.
                if (isQuit && index == len - 1) {
                    activityResultBean.mIsQuit = isQuit;
                }
                activityRecord.uploaded = true;
                activityBeans.add(activityResultBean);
            }
            lastActionActivityBean = actionActivityBean;
        }
        return activityBeans;
    }

    /**
     * Copies ids, name and both microsecond timestamps; the uploaded flag is not carried over.
     */
    private ActionActivityBean toActionActivityBean(ActivityRecorder.ActivityRecord activityRecord) {
        ActionActivityBean activityBean = new ActionActivityBean();
        activityBean.mActivityId = activityRecord.activityId;
        activityBean.mActivityName = activityRecord.activityName;
        activityBean.mStartTimeUs = activityRecord.startTimeUs;
        activityBean.mEndTimeUs = activityRecord.endTimeUs;
        return activityBean;
    }

    /**
     * Builds one bean per customer key, with one content entry per stored info. Records flagged
     * oneShot are removed after being read, while the others are returned again on every call.
     */
    public List<DefinedInfoBean> getDefinedInfos() {
        List<DefinedInfoBean> infoBeans = new ArrayList<>();
        for (int i = 0; i < DefinedInfoRecorder.getInstance().keys.size(); i++) {
            String customer = DefinedInfoRecorder.getInstance().keys.get(i);
            List<DefinedInfoRecorder.InfoRecord> infos = DefinedInfoRecorder.getInstance().getInfos(customer);
            DefinedInfoBean infoBean = new DefinedInfoBean();
            List<DefinedContentBean> contents = new ArrayList<>();
            for (int index = 0; index < infos.size(); index++) {
                DefinedContentBean contentBean = new DefinedContentBean();
                DefinedInfoRecorder.InfoRecord info = infos.get(index);
                contentBean.mNetStateInfo = info.netStateInfo;
                contentBean.mBusniessContent = info.content;
                // Overwritten for each record, so the bean keeps the flag of the key's last
                // record; a key with no records gets none.
                infoBean.mCustomerUniqueFlag = info.customerFlag;
                contents.add(contentBean);
                if (info.oneShot) {
                    DefinedInfoRecorder.getInstance().removeInfo(info);
                }
            }
            infoBean.mDefinedContentBeans = contents;
            if (infoBean != null) {
                infoBeans.add(infoBean);
            }
        }
        return infoBeans;
    }
}
