/*
 * Tracks activity and fragment lifecycle timings in one process-wide instance. From them it builds
 * an activity result, a list of "time@name" action-chain strings and an ordered set of UserTrack
 * records. Lifecycle callbacks either call InteractCollector directly or post Messages to a
 * background HandlerThread, where ActivityHandler routes each `what` code to the activity
 * start/pause or fragment handlers. Fragment timings collect in fragmentResults by hash code, and
 * each FragmentResult opens and publishes tracks in userTracks; on activity pause, flushTracks
 * moves those tracks into trackStack, capped by the configured maximum. startHandler must run
 * before any message is posted, and initInstance must supply the agent, because the activity paths
 * return early or do nothing while agent is null.
 */
package com.welvilio.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.welvilio.action.ActionChainRecorder;
import com.welvilio.agent.android.comm.data.UserTrack;
import com.welvilio.agent.android.util.BaseHandler;
import com.welvilio.agent.android.util.BaseHandlerThread;
import com.welvilio.agent.android.util.PreferenceUtils;
import com.welvilio.base.AgentConfig;
import com.welvilio.base.AgentImpl;
import com.welvilio.interact.InteractCollector;
import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ActivityMonitor {
    /**
     * Set to true by the first onActivityLaunch, even when the agent is disabled; nothing in this
     * class resets it.
     */
    public boolean started = false;
    private Logger logger = null;
    private AgentImpl agent = null;
    private HandlerThread handlerThread = null;
    private Handler handler = null;
    /**
     * beginActivity pushes names here, and onActivityPause pops one only when the top equals the
     * name being paused.
     */
    private Stack<String> activityStack = null;
    private List<String> actionChain = null;
    /**
     * Holds fragment tracks, keyed by the fragment hash code while open and by a remapped key once
     * published. Insertion order becomes track order in the built arrays.
     */
    private LinkedHashMap<Integer, UserTrack> userTracks = null;
    // 需要生成的操作路径
    private Stack<UserTrack> trackStack = null;
    /**
     * Guards actionChain, lastActionTime and the whole body of onActivityPause.
     */
    private Lock lock = null;
    /**
     * Holds a timestampUs value. Zero means no activity is open: beginActivity acts only at zero,
     * and onActivityPause resets it to zero.
     */
    private long activityStartTime = 0;
    private long activityEndTime = 0;
    /**
     * Start time of the last appended action-chain entry. Zero tells appendActionChain there is no
     * earlier entry to rewrite.
     */
    private long lastActionTime = 0;
    /**
     * Defaults to "Launcher" until a start, create or resume callback supplies a name.
     */
    private String currentActivity = "Launcher";
    /**
     * createStart, resumeStart and pauseTime hold SystemClock.uptimeMillis values, with zero
     * meaning unset; computeStopDuration picks among them.
     */
    private long createStart;
    private long resumeStart;
    private long pauseTime;

    /**
     * Set by computeStopDuration and cleared to zero in the finally block of onActivityPause.
     */
    private long stopTime;

    /**
     * One shared object, reused and overwritten for each activity rather than created per
     * activity.
     */
    private ActivityResult activityResult;
    /**
     * Cleared at every activity pause, after flushTracks has read the fragment timings from it.
     */
    private LinkedHashMap<Integer, FragmentResult> fragmentResults;

    /**
     * Private, so the only instance is the one Holder creates. The handler thread is created here
     * but not started until startHandler.
     */
    private ActivityMonitor() {
        logger = LoggerFactory.getLogger();
        handlerThread = new BaseHandlerThread("ActivityHandler");
        activityResult = new ActivityResult();
        fragmentResults = new LinkedHashMap<>();
        activityStack = new Stack<>();
        actionChain = new ArrayList<>();
        userTracks = new LinkedHashMap<>();
        trackStack = new Stack<>();
        lock = new ReentrantLock();
    }

    /**
     * Leaves the stored agent unchanged, so it returns whatever initInstance configured earlier.
     */
    public static ActivityMonitor getInstance() {
        return initInstance(null);
    }

    /**
     * A non-null agent replaces the stored one. Null leaves it as is, which lets getInstance share
     * this path.
     */
    static ActivityMonitor initInstance(AgentImpl agent) {
        if (agent != null) {
            Holder.instance.agent = agent;
        }
        return Holder.instance;
    }

    /**
     * HandlerThread.getLooper waits until the thread's looper exists, so the handler is bound to
     * the new thread. A second call makes start throw; that is caught and logged, and the existing
     * handler stays in place.
     */
    public void startHandler() {
        try {
            handlerThread.start();
            handler = new ActivityHandler(handlerThread.getLooper());
            logger.info("Activity started successed!");
        } catch (Throwable e) {
            logger.error("ActivityHandler startHandler", e);
        }
    }

    /**
     * Takes the recorded action chain, clears it and builds the tracks from it.
     */
    public UserTrack[] takeTracks() {
        try {
            String activityStr = ActionChainRecorder.getInstance().getChain();
            ActionChainRecorder.getInstance().clear();
            return buildTracks(activityStr);
        } catch (Exception e) {
            return new UserTrack[0];
        }
    }

    /**
     * The result lists trackStack from earlier flushes first, then a synthetic -200 track for the
     * current activity, then the live userTracks in insertion order, all trimmed from the front to
     * the configured maximum. For example, with max 3, two stacked tracks and two live tracks, the
     * five entries lose the first two.
     */
    public UserTrack[] buildTracks(String method) {
        // Copies the stack, so building never changes trackStack or userTracks.
        List<UserTrack> tracks = new ArrayList<>(trackStack);
        UserTrack track = new UserTrack(-200);
        track.activityName = resolveActivityName();
        track.method = method == null ? "" : method;
        // Activity end minus start, kept as decimal text.
        track.stavingTime = (activityResult.endTimeUs - activityResult.startTimeUs) + "";
        tracks.add(track);
        for (Integer i : userTracks.keySet()) {
            tracks.add(userTracks.get(i));
        }
        //--默认tracks的缓存限制
        int max = AgentConfig.getConfig().getMaxTrackCount();
        // The size check inside the loop stops at an empty list, so a negative max empties the
        // list instead of looping forever.
        if (tracks.size() > max) {
            do {
                if (tracks.size() <= 0) {
                    break;
                }
                tracks.remove(0);
            } while (tracks.size() > max);
        }
        UserTrack[] result = new UserTrack[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            result[i] = tracks.get(i);
        }
        return result;
    }

    /**
     * Prefers the name recordActivity stored on activityResult; falls back to currentActivity when
     * that name is empty.
     */
    private String resolveActivityName() {
        if (activityResult == null || TextUtils.isEmpty(activityResult.activityName)) {
            return currentActivity;
        }
        return activityResult.activityName;
    }

    /**
     * Unlike takeTracks, this neither reads nor clears the ActionChainRecorder chain.
     */
    public UserTrack[] getTracks() {
        return buildTracks("");
    }

    public String getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Each call rebuilds the fragment array from the map. If the map is empty, the array keeps its
     * value, which is null after a pause. The returned object is the shared instance that later
     * callbacks keep changing.
     */
    public synchronized ActivityResult getActivityResult() {
        fillFragmentResults();
        return activityResult;
    }

    /**
     * Copies the map's values into the array in insertion order.
     */
    private void fillFragmentResults() {
        if (fragmentResults == null || fragmentResults.isEmpty()) {
            return;
        }
        activityResult.fragmentResults = new FragmentResult[fragmentResults.size()];
        int i = 0;
        for (Integer hashCode : fragmentResults.keySet()) {
            if (i <= activityResult.fragmentResults.length) {
                activityResult.fragmentResults[i] = fragmentResults.get(hashCode);
                i++;
            }
        }
    }

    public boolean isStarted() {
        return started;
    }

    public long getActivityStartTime() {
        return activityStartTime;
    }

    /**
     * Returns a new list under lock. When nothing has been recorded, it makes one entry from the
     * launch time and the recorder chain; for a launch time of 1000 and chain "x", that entry is
     * "1000@Launcher@x".
     */
    public List<String> getActionChain() {
        lock.lock();
        try {
            List<String> chain = new ArrayList<>();
            if (actionChain.size() > 0) {
                chain.addAll(actionChain);
            } else {
                long ts = AgentConfig.getLaunchTimeMs();
                String activityChain = ActionChainRecorder.getInstance().getChain();
                if (activityChain != null) {
                    chain.add(ts + "@Launcher@" + activityChain);
                } else {
                    chain.add(ts + "@Launcher");
                }
            }
            return chain;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Resetting lastActionTime stops the next appendActionChain from rewriting an entry that no
     * longer exists.
     */
    public void clearActionChain() {
        lock.lock();
        try {
            lastActionTime = 0;

            if (actionChain.size() > 0) {
                actionChain.clear();
            }

        } finally {
            lock.unlock();
        }
    }

    public long getCreateStart() {
        return createStart;
    }

    public long getResumeStart() {
        return resumeStart;
    }

    public long getStopTime() {
        return stopTime;
    }

    public long getPauseTime() {
        return pauseTime;
    }

    /**
     * Reached from handler message 8. A null or empty name is stored as "err", and nothing happens
     * without an agent or while the lifecycle is disabled.
     */
    public void onActivityStart(String activityName, long ts) {
        if (agent == null || !agent.getLifecycle().isEnabled()) {
            return;
        }
        if (activityName != null && activityName.length() > 0) {
            currentActivity = activityName;
        } else {
            currentActivity = "err";
        }
        beginActivity(currentActivity, ts);
    }

    /**
     * Acts only while activityStartTime is zero, so repeated starts without a pause between them
     * are ignored. The start time is set first because appendActionChain and recordActivity both
     * read it.
     */
    private void beginActivity(String activityName, long ts) {
        if (activityStartTime == 0) {
            activityStartTime = timestampUs(ts);
            pushActivityName(activityStack);
            appendActionChain(actionChain);
            recordActivity();
        }

    }

    /**
     * Never returns zero or less: a non-positive conversion becomes 10000, which keeps zero free
     * to mean unset in the time fields.
     */
    private long timestampUs(long ts) {
        ts = AgentConfig.toTimeUs(ts);
        if (ts <= 0) {
            ts = 10000;
        }
        return ts;
    }

    private void pushActivityName(Stack<String> chainStack) {
        chainStack.push(currentActivity);
    }

    /**
     * When an earlier entry exists, its text up to the first "@" is replaced by the elapsed time
     * since it began. For example, "5000@A@tap" with lastActionTime 5000 and a new start at 8000
     * becomes "3000@A@tap", and then "8000@B" is appended.
     */
    private void appendActionChain(List<String> chain) {
        lock.lock();
        try {
            // 更新前一条记录的duration
            if (lastActionTime != 0) {
                int lastIndex = chain.size() - 1;
                String data = chain.get(lastIndex);

                int cutPos = data.indexOf("@");
                data = (activityStartTime - lastActionTime) + "@" +
                        data.substring(cutPos + 1, data.length());

                chain.remove(lastIndex);
                chain.add(data);
            }
            String activityInfo = activityStartTime + "@" + currentActivity;
            lastActionTime = activityStartTime;
            chain.add(activityInfo);

        } catch (Exception e) {
            logger.warn("ActivityInfo -- update createACStream exception");
        } finally {

            lock.unlock();
        }
    }

    /**
     * An endTimeUs of zero marks the activity as still open until markActivityEnd sets it.
     */
    private void recordActivity() {
        activityResult.startTimeUs = activityStartTime;
        activityResult.endTimeUs = 0;
        activityResult.activityName = currentActivity;
        if (AgentConfig.getConfig().isDebugMode()) {
            logger.debug("ActivityInfo add record " + " activityName=" + currentActivity + "\n" + activityResult.toString());
        }
    }

    /**
     * Reached from handler message 9. The finally block clears the timers and activityStartTime
     * even on the early returns, so the next onActivityStart always opens a new activity.
     */
    public void onActivityPause(String activityName, long ts) {
        lock.lock();
        try {


            if (activityName == null) {
                logger.warn("activity name null!!!");
                return;
            }

            if (!agent.getLifecycle().isEnabled()) {
                return;
            }

            if (activityStartTime == 0) {
                return;
            }

            // End time is recorded only when the paused name matches the top of the stack; tracks
            // are flushed either way.
            if (activityStack.size() > 0) {
                String acName = activityStack.peek();
                if (acName.equals(activityName)) {
                    activityStack.pop();
                    markActivityEnd(acName, ts);
                    if (agent != null) {
                        agent.getLifecycle().checkSafeGuard();
                    }
                }

            } else {
                if (agent != null) {
                    agent.getLifecycle().checkSafeGuard();
                }
            }

            ActionChainRecorder actionChainRecorder = ActionChainRecorder.getInstance();
            String actionChain = actionChainRecorder.getChain();
            logger.info("acmeOnPause actionChain : " + actionChain);
            // Runs before fragmentResults is cleared below, because it reads the fragment timings
            // to fill in stay times.
            flushTracks(actionChain);
            ActionChainRecorder.getInstance().clear();

            // The local actionChain string shadows the field, so the list is reached through this.
            // A null chain leaves the last entry unchanged.
            int actionSize = this.actionChain.size();

            if (actionSize > 0) {
                String oldAction = this.actionChain.get(actionSize - 1);
                if (actionChain != null) {
                    this.actionChain.remove(oldAction);

                    // For example, "8000@B" with chain "tap" becomes "8000@B@tap".
                    String actionStream = oldAction + "@" + actionChain;
                    this.actionChain.add(actionStream);
                }
            }

            fragmentResults.clear();
            activityResult.fragmentResults = null;
        } catch (Exception e) {

        } finally {
            lock.unlock();

            createStart = 0;
            resumeStart = 0;

            activityStartTime = 0;
            stopTime = 0;
            pauseTime = 0;
        }
    }

    private void markActivityEnd(String activityName, long ts) {
        activityEndTime = timestampUs(ts);
        activityResult.endTimeUs = activityEndTime;

        if (AgentConfig.getConfig().isDebugMode()) {
            logger.debug(activityResult.toString());
        }

    }

    /**
     * First pass: tracks with no stay time ("", "null" or "0") that have a matching FragmentResult
     * get a stay time and a remapped key. Every track goes into a new ordered map. Second pass:
     * tracks are copied into trackStack according to how the count compares with max. userTracks
     * ends up empty.
     */
    private void flushTracks(String method) {
        //1缓存录制的操作路径
        UserTrack track;
        UserTrack modifyTrack;
        FragmentResult fragmentResult;
        // hashCode正负编码
        int negativeHashCode;
        // Taken before the rebuild, so the branch choice below uses the original count.
        int size = userTracks.size();
        int max = AgentConfig.getConfig().getMaxTrackCount();
        LinkedHashMap<Integer, UserTrack> sortUserTracks = new LinkedHashMap<>(userTracks.size());
        for (Iterator<Integer> it = userTracks.keySet().iterator(); it.hasNext(); ) {
            Integer key = it.next();
            modifyTrack = userTracks.get(key);
            if (modifyTrack != null && fragmentResults != null) {
                if (TextUtils.isEmpty(modifyTrack.stavingTime)
                        || "null".equals(modifyTrack.stavingTime)
                        || ("0").equals(modifyTrack.stavingTime)) {
                    fragmentResult = fragmentResults.get(modifyTrack.hashCode);
                    if (fragmentResult != null) {
                        if (fragmentResult.startTimeUs == 0) {
                            // Start falls back through pauseMs, startMs, pauseStartMs and then
                            // createdMs, taking the first non-zero value.
                            fragmentResult.startTimeUs = fragmentResult.pauseMs != 0 ?
                                    fragmentResult.pauseMs : fragmentResult.startMs != 0 ?
                                    fragmentResult.startMs : fragmentResult.pauseStartMs != 0 ?
                                    fragmentResult.pauseStartMs : fragmentResult.createdMs;
                        }

                        if (fragmentResult.endTimeUs == 0) {
                            // End falls back through resumeMs, resumeStartMs and resumedMs, and
                            // finally uses the current uptime.
                            fragmentResult.endTimeUs = fragmentResult.resumeMs != 0 ?
                                    fragmentResult.resumeMs : fragmentResult.resumeStartMs != 0 ?
                                    fragmentResult.resumeStartMs : fragmentResult.resumedMs != 0 ?
                                    fragmentResult.resumedMs : timestampUs(SystemClock.uptimeMillis());
                        }
                        long stayTime = fragmentResult.endTimeUs - fragmentResult.startTimeUs;

                        // A non-positive stay time is replaced by the constant 952700.
                        modifyTrack.stavingTime = (stayTime > 0 ? stayTime : 952700L) + "";
                        if (TextUtils.isEmpty(modifyTrack.activityName)) {
                            modifyTrack.activityName = resolveActivityName();
                        }

                        // 移除指定的元素
                        it.remove();
                        int index = 0;
                        negativeHashCode = Integer.MAX_VALUE - key;
                        while (true) {
                            key = negativeHashCode + index * (-2);
                            index++;
                            if (userTracks.get(key) == null || index >= 200) {
                                break;
                            }
                        }
                    }
                }
            }
            // Tracks that were not remapped keep their original key.
            sortUserTracks.put(key, modifyTrack);
        }

        userTracks.clear();
        userTracks = sortUserTracks;

        //同步录制的tracks到trackStack
        if (size > max) {
            trackStack.clear();
            List<UserTrack> container = new ArrayList<>();
            int index = 0;
            int cutSize = size - max;
            for (Iterator<Integer> it = userTracks.keySet().iterator(); it.hasNext(); ) {
                Integer key = it.next();
                if (index >= cutSize) {
                    container.add(userTracks.get(key));
                }
                index++;
            }
            trackStack.addAll(container);
        } else if (size == max) {
            for (Map.Entry<Integer, UserTrack> entry : userTracks.entrySet()) {
                trackStack.add(entry.getValue());
            }

        } else {
            //将当前activity信息补偿到trackStack
            track = new UserTrack(-200);
            track.activityName = resolveActivityName();
            track.method = method;
            track.stavingTime = (activityResult.endTimeUs - activityResult.startTimeUs) + "";
            trackStack.add(track);

            //同步userTracks到trackStack
            for (Map.Entry<Integer, UserTrack> entry : userTracks.entrySet()) {
                trackStack.add(entry.getValue());
            }
        }

        // Drops the oldest entries until the stack fits within max.
        if (trackStack.size() > max) {
            do {
                if (trackStack.size() <= 0) {
                    break;
                }
                trackStack.remove(0);
            } while (trackStack.size() > max);

        }
        //清空用于维护的集合
        userTracks.clear();
    }

    /**
     * createStart is recorded before the name check, so computeStopDuration sees it even for
     * rejected names. This path does not check whether the agent config is enabled.
     */
    public void onActivityCreateBegin(String activityName) {
        try {
            createStart = SystemClock.uptimeMillis();

            if (!isNameAllowed(activityName)) {
                return;
            }
            currentActivity = activityName;
            InteractCollector.startInteract(activityName, createStart);

        } catch (Exception e) {
            logger.error("ACSDK-ACI", e);
        }
    }

    private boolean isNameAllowed(String activityName) {
        return AgentImpl.isValidName(activityName);
    }

    void onActivityCreateEnd(String activityName) {
        try {

            if (!AgentConfig.getConfig().isEnabled()) {
                return;
            }

            if (!isNameAllowed(activityName)) {
                return;
            }

            InteractCollector.startInteractNow(activityName);
        } catch (Exception e) {
            logger.error("ACSDK-ACI", e);
        }
    }

    /**
     * Passes createStart, which onActivityCreateBegin set, and checks no name.
     */
    void onActivityStartEnd(String activityName) {

        try {

            if (!AgentConfig.getConfig().isEnabled()) {
                return;
            }
            InteractCollector.stopInteract(activityName, createStart);
        } catch (Exception e) {
            logger.error("ACSDK-ACI", e);
        }


    }

    void onActivityResumeEnd(String activityName) {

        try {

            if (!AgentConfig.getConfig().isEnabled()) {
                return;
            }
            InteractCollector.stopInteractNow(activityName);
        } catch (Exception e) {
            logger.error("ACSDK-ACI", e);
        }


    }


    /**
     * resumeStart is recorded before any check, so it is set even while disabled.
     */
    public void onActivityResumeBegin(String activityName) {
        try {

            resumeStart = SystemClock.uptimeMillis();
            if (!AgentConfig.getConfig().isEnabled()) {
                return;
            }
            if (!isNameAllowed(activityName)) {
                return;
            }
            currentActivity = activityName;
            InteractCollector.pauseInteract(activityName, resumeStart);
        } catch (Exception e) {
            logger.error("ACSDK-ACI", e);
        }

    }

    public void onActivityResumeFinish(String activityName) {
        try {

            if (!AgentConfig.getConfig().isEnabled()) {
                return;
            }
            if (!isNameAllowed(activityName)) {
                return;
            }
            InteractCollector.pauseInteractNow(activityName);

        } catch (Exception e) {
            logger.error("ACSDK-ACI", e);
        }
    }

    public void onActivityPauseBegin(String activityName) {

        try {


            if (!AgentConfig.getConfig().isEnabled()) {
                return;
            }
            if (!isNameAllowed(activityName)) {
                return;
            }


            InteractCollector.finishInteract(activityName, SystemClock.uptimeMillis());

        } catch (Exception e) {
            logger.error("ACSDK-ACI", e);
        }
    }

    /**
     * computeStopDuration runs before the checks, so stopTime and loadTimeUs update even when
     * disabled or the name is rejected.
     */
    void onActivityStopEnd(String activityName) {
        try {
            computeStopDuration();
            if (!AgentConfig.getConfig().isEnabled()) {
                return;
            }
            if (!isNameAllowed(activityName)) {
                return;
            }
            InteractCollector.resumeInteract(activityName, stopTime);
        } catch (Exception e) {
            logger.error("ACSDK-ACI", e);
        }
    }

    /**
     * Load time comes from the first non-zero mark among createStart, pauseTime and resumeStart,
     * or is 100 when none is set. It is multiplied by 1000 for loadTimeUs: with createStart 2000
     * and stop 2350, loadTimeUs becomes 350000. createStart is cleared so a later stop without a
     * new create falls back to the other marks.
     */
    private void computeStopDuration() {
        stopTime = SystemClock.uptimeMillis();
        long loadTimeMicro = 100;
        if (createStart != 0) {
            loadTimeMicro = stopTime - createStart;
        } else if (pauseTime != 0) {
            loadTimeMicro = stopTime - pauseTime;
        } else if (resumeStart != 0) {
            loadTimeMicro = stopTime - resumeStart;
        }
        activityResult.loadTimeUs = loadTimeMicro * 1000;
        createStart = 0;
    }

    void markPauseStart() {
        pauseTime = SystemClock.uptimeMillis();
    }

    /**
     * Posts message 9, which the handler thread runs as onActivityPause with this uptime.
     */
    void onActivityStopBegin(String activityName) {
        try {


            if (AgentConfig.getConfig().isEnabled() && agent != null) {
                if (!isNameAllowed(activityName)) {
                    return;
                }

                long ts = SystemClock.uptimeMillis();
                sendActivityStop(activityName, ts);
            }
        } catch (Exception e) {
            logger.error("ACSDK-ACI", e);
        }
    }

    private void sendActivityStop(String activityName, long ts) {
        sendActivityMessage(9, activityName, ts);
    }

    void flushRecords() {
        try {

            if (agent == null || !AgentConfig.getConfig().isEnabled()) {
                return;
            }
            agent.getRecorder().flush();

        } catch (Exception e) {
            logger.error("ACSDK-ACI", e);
        }
    }

    void onActivityDestroy(String activityName) {
        try {


            if (!AgentConfig.getConfig().isEnabled() || agent == null) {
                return;
            }
            if (!isNameAllowed(activityName)) {
                return;
            }

            agent.getRecorder().markEnd(activityName);

        } catch (Exception e) {
            logger.error("ACSDK-ACI", e);
        }
    }

    /**
     * Posts message 19, handled by handleFragmentCreateBegin; an empty fragment name is ignored.
     */
    void onFragmentCreateBegin(String activityName, String fragmentName, int hashCode) {
        if (!AgentConfig.getConfig().isEnabled() || !isNameAllowed(activityName)) {
            return;
        }
        try {

            if (TextUtils.isEmpty(fragmentName)) {
                return;
            }
            sendFragmentMessage(19, activityName, fragmentName, false, hashCode);
        } catch (Exception e) {
            logger.error("ACSDK-ACI fragmentOnCreateBegin : ", e);
        }
    }

    /**
     * Drops the event silently when startHandler has not run or the thread has died. The hash code
     * travels in arg1 and the names and flag in the Bundle.
     */
    private void sendFragmentMessage(int msgType, String activityName, String fragmentName, boolean isStart, int hashCode) {
        Handler mainHandler = getHandler();
        if (mainHandler == null || handlerThread == null || !handlerThread.isAlive()) {
            return;
        }

        Message fragmentMsg = Message.obtain(mainHandler);
        fragmentMsg.what = msgType;
        fragmentMsg.arg1 = hashCode;
        Bundle fragmentMsgData = new Bundle();
        fragmentMsgData.putBoolean("isStart", isStart);
        fragmentMsgData.putString("activityName", activityName);
        fragmentMsgData.putString("fragmentName", fragmentName);
        fragmentMsg.setData(fragmentMsgData);
        mainHandler.sendMessage(fragmentMsg);
    }

    /**
     * Posts message 21, handled by handleFragmentStart.
     */
    public void onFragmentEvent(String activityName, String fragmentName, boolean isStart, int hashCode) {
        if (!AgentConfig.getConfig().isEnabled() || !isNameAllowed(activityName)) {
            return;
        }
        sendFragmentMessage(21, activityName, fragmentName, isStart, hashCode);
    }

    /**
     * Posts message 20, handled by handleFragmentCreateEnd.
     */
    public void onFragmentCreateEnd(String activityName, String fragmentName, int hashCode) {
        try {


            if (!AgentConfig.getConfig().isEnabled() || !isNameAllowed(activityName)) {
                return;
            }
            sendFragmentMessage(20, activityName, fragmentName, false, hashCode);
        } catch (Exception e) {
            logger.error("ACSDK-ACI", e);
        }
    }

    /**
     * Posts message 22, handled by handleFragmentResume. Calls with isV4 true are ignored.
     */
    public synchronized void onFragmentStart(boolean isV4, String activityName, String fragmentName, boolean forward, int hashCode) {
        if (isV4) {
            return;
        }
        if (!AgentConfig.getConfig().isEnabled() || !isNameAllowed(activityName)) {
            return;
        }
        sendFragmentMessage(22, activityName, fragmentName, forward, hashCode);
    }

    /**
     * Posts message 23, handled by handleFragmentPauseEvent. Calls with isV4 true are ignored.
     */
    public synchronized void onFragmentStop(boolean isV4, String activityName, String fragmentName, boolean forward, int hashCode) {
        if (isV4) {
            return;
        }
        if (!AgentConfig.getConfig().isEnabled() || !isNameAllowed(activityName)) {
            return;
        }
        sendFragmentMessage(23, activityName, fragmentName, forward, hashCode);
    }

    /**
     * Posts message 10 only when the preference flag is false, the safe guard is enabled and the
     * handler thread is alive. Any exception is swallowed.
     */
    public void triggerSafeGuard() {
        try {

            if (agent == null || agent.getLifecycle() == null ||
                    agent.getContext() == null || agent.getLifecycle().getSafeGuard() == null) {
                return;
            }

            boolean isStopCrashGuard = PreferenceUtils.getBoolean(agent.getContext(), "CrashSafeGuard", "safeGuard");
            if (isStopCrashGuard) {
                return;
            }

            if (!agent.getLifecycle().getSafeGuard().isEnabled()) {
                return;
            }
            if (handler == null || !handler.getLooper().getThread().isAlive()) {
                return;
            }
            // Message.getData creates an empty Bundle when none is set, so handleMessage's null
            // check passes and case 10 runs.
            handler.sendEmptyMessage(10);

        } catch (Exception e) {

        }
    }

    /**
     * Acts only on an existing result: onResume fills a resume time, then onStop sets the end and
     * publishes the track.
     */
    private void handleFragmentCreateEnd(Message msg, Bundle msgData) {
        String activityName = msgData.getString("activityName");
        String fragmentName = msgData.getString("fragmentName");
        int hashCode = msg.arg1;
        FragmentResult result = findFragmentResult(activityName, fragmentName, hashCode, false);
        if (result == null) {
            return;
        }

        result.onResume();
        result.onStop();

    }

    /**
     * With create false, a missing result yields null. With create true, a new result is
     * registered under the hash code, and an empty activity name leaves its activityName null.
     */
    private FragmentResult findFragmentResult(String activityName, String fragmentName, int hashCode, boolean create) {
        FragmentResult result = fragmentResults.get(hashCode);
        if (create && result == null) {
            result = new FragmentResult();
            if (!TextUtils.isEmpty(activityName)) {
                result.activityName = activityName;
            }
            result.fragmentName = fragmentName;
            result.hashCode = hashCode;
            fragmentResults.put(hashCode, result);
        }
        return result;
    }

    private void handleFragmentCreateBegin(Message msg, Bundle msgData) {
        String activityName = msgData.getString("activityName");
        String fragmentName = msgData.getString("fragmentName");
        int hashCode = msg.arg1;
        FragmentResult result = findFragmentResult(activityName, fragmentName, hashCode, true);
        if (result == null) {
            return;
        }
        result.createBeginMs = timestampUs(SystemClock.uptimeMillis());
    }

    /**
     * isStart true creates the result if needed, records createdMs and opens a track through
     * onStart. isStart false acts only on an existing result, records resumedMs and publishes
     * through onStop.
     */
    private void handleFragmentResume(Message msg, Bundle msgData) {
        boolean isStart = msgData.getBoolean("isStart");
        String activityName = msgData.getString("activityName");
        String fragmentName = msgData.getString("fragmentName");
        int hashCode = msg.arg1;

        FragmentResult result = findFragmentResult(activityName, fragmentName, hashCode, isStart);
        if (result == null) {
            return;
        }

        if (isStart) {
            result.createdMs = timestampUs(SystemClock.uptimeMillis());
            result.onStart();

        } else {
            result.resumedMs = timestampUs(SystemClock.uptimeMillis());
            result.onStop();
        }
    }

    /**
     * Mirrors handleFragmentResume with the roles swapped: true records resumeStartMs and
     * publishes, while false records pauseStartMs and opens a track. Only true may create the
     * result.
     */
    private void handleFragmentPauseEvent(Message msg, Bundle msgData) {
        boolean isStart = msgData.getBoolean("isStart");
        String activityName = msgData.getString("activityName");
        String fragmentName = msgData.getString("fragmentName");
        int hashCode = msg.arg1;

        FragmentResult result = findFragmentResult(activityName, fragmentName, hashCode, isStart);
        if (result == null) {
            return;
        }
        if (isStart) {
            result.resumeStartMs = timestampUs(SystemClock.uptimeMillis());
            result.onStop();
        } else {
            result.pauseStartMs = timestampUs(SystemClock.uptimeMillis());
            result.onStart();
        }
    }

    /**
     * Always creates the result. A false flag runs onPause, which computes loadTimeUs, before
     * onStart; a true flag only records startMs.
     */
    private void handleFragmentStart(Message msg, Bundle msgData) {
        boolean isStart = msgData.getBoolean("isStart");
        String activityName = msgData.getString("activityName");
        String fragmentName = msgData.getString("fragmentName");
        int hashCode = msg.arg1;

        FragmentResult result = findFragmentResult(activityName, fragmentName, hashCode, true);
        if (result == null) {
            return;
        }

        if (!isStart) {
            result.onPause();
            result.onStart();
        } else {
            result.startMs = timestampUs(SystemClock.uptimeMillis());
        }
    }

    private void sendActivityStart(String activityName, long ts) {
        sendActivityMessage(8, activityName, ts);
    }

    /**
     * The keys "acName" and "acTimeMs" must match the ones ActivityHandler reads for codes 8 and
     * 9.
     */
    private void sendActivityMessage(int msgType, String activityName, long ts) {
        Handler mainHandler = getHandler();
        if (mainHandler == null || handlerThread == null || !handlerThread.isAlive()) {
            return;
        }

        Message msg = Message.obtain(mainHandler);
        msg.what = msgType;
        Bundle activityBundle = new Bundle();
        activityBundle.putString("acName", activityName);
        activityBundle.putLong("acTimeMs", ts);
        msg.setData(activityBundle);

        mainHandler.sendMessage(msg);
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Finishes any pending interaction and marks the recorder start, then posts message 8 so
     * onActivityStart runs on the handler thread with this uptime.
     */
    void onActivityLaunch(String activityName, String activityClass) {

        try {
            if (!started) {
                started = true;
                AgentConfig.logger.info("ACAgent running");
            }


            if (!AgentConfig.getConfig().isEnabled()) {
                return;
            }

            if (!isNameAllowed(activityName)) {
                return;
            }

            long ts = SystemClock.uptimeMillis();
            InteractCollector.finishInteract(activityName, ts);
            agent.getRecorder().markStart(activityName);
            sendActivityStart(activityName, ts);

        } catch (Exception e) {
            logger.error("ACSDK-ACI", e);
        }


    }

    // Processes activity and fragment lifecycle messages on the handler thread
    private class ActivityHandler extends BaseHandler {

        public ActivityHandler(Looper looper) {
            super(looper);
        }

        /**
         * Drops every message while no agent is set. Codes not listed fall through to the base
         * handler.
         */
        @Override
        public void handleMessage(Message msg) {

            if (agent == null) {
                return;
            }
            Bundle msgData = msg.getData();
            if (msgData == null) {
                return;
            }
            int type = msg.what;
            String activityName;
            long time;
            switch (type) {
                case 8:
                    activityName = msgData.getString("acName");
                    time = msgData.getLong("acTimeMs");
                    onActivityStart(activityName, time);
                    break;

                case 9:
                    activityName = msgData.getString("acName");
                    time = msgData.getLong("acTimeMs");
                    onActivityPause(activityName, time);
                    break;

                case 19:
                    handleFragmentCreateBegin(msg, msgData);
                    break;
                case 20:
                    handleFragmentCreateEnd(msg, msgData);
                    break;
                case 21:
                    handleFragmentStart(msg, msgData);
                    break;
                case 22:
                    handleFragmentResume(msg, msgData);
                    break;
                case 23:
                    handleFragmentPauseEvent(msg, msgData);
                    break;
                case 10:
                    agent.getLifecycle().setStatus(2);
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * The JVM initialises this nested class on first access, so the single instance is created
     * lazily and exactly once.
     */
    private static class Holder {
        private static final ActivityMonitor instance = new ActivityMonitor();
    }

    /**
     * Inner class whose single instance is reset by recordActivity for each activity.
     */
    public class ActivityResult {
        public String activityName;
        public long startTimeUs;
        public long endTimeUs;
        public long loadTimeUs;
        public FragmentResult[] fragmentResults;

        @Override
        public String toString() {
            return "ActivityResult{" +
                    "activityName='" + activityName + '\'' +
                    ", startTimeUs=" + startTimeUs +
                    ", endTimeUs=" + endTimeUs +
                    ", loadTimeUs=" + loadTimeUs +
                    ", fragmentResults=" + Arrays.toString(fragmentResults) +
                    '}';
        }
    }

    /**
     * The Ms-suffixed fields hold timestampUs results, and zero means unset. Methods here write to
     * the outer userTracks and call timestampUs and resolveActivityName.
     */
    public class FragmentResult {
        public String fragmentName;
        public long startTimeUs;
        public long endTimeUs;
        public long loadTimeUs;
        /**
         * Key into fragmentResults and, while the track is open, into userTracks.
         */
        public transient int hashCode;
        public transient String activityName;
        private long createBeginMs;// 创建 start 毫秒
        private long resumeMs;// 恢复 毫秒
        private long pauseMs;
        private long startMs;
        private long resumeStartMs;
        private long pauseStartMs;
        private long createdMs;
        private long resumedMs;

        /**
         * loadTimeUs is measured from createBeginMs, else from startMs; when neither is set it
         * stays unchanged.
         */
        public void onPause() {
            pauseMs = timestampUs(SystemClock.uptimeMillis());
            if (createBeginMs != 0) {
                loadTimeUs = pauseMs - createBeginMs;
            } else if (startMs != 0) {
                loadTimeUs = pauseMs - startMs;
            }
        }

        /**
         * Fills resumedMs the first time after createdMs is set; otherwise fills resumeStartMs the
         * first time after pauseStartMs is set.
         */
        public void onResume() {
            resumeMs = timestampUs(SystemClock.uptimeMillis());
            if (createdMs != 0 && resumedMs == 0) {
                resumedMs = resumeMs;
            } else if (pauseStartMs != 0 && resumeStartMs == 0) {
                this.resumeStartMs = resumeMs;
            }
        }

        /**
         * The start comes from createdMs, then pauseStartMs, then pauseMs. With none set, no track
         * is opened.
         */
        void onStart() {
            if (createdMs != 0) {
                startTimeUs = createdMs;
            } else if (pauseStartMs != 0) {
                startTimeUs = pauseStartMs;
            } else if (pauseMs != 0) {
                startTimeUs = pauseMs;
            } else {
                return;
            }
            updateTrack();
        }

        /**
         * 更新默认的track对象
         */
        private void updateTrack() {
            UserTrack track = userTracks.get(hashCode);
            if (track == null) {
                track = new UserTrack(hashCode);
                userTracks.put(hashCode, track);
            }

            track.fragmentName = fragmentName;
            track.activityName = resolveActivityName();
        }

        /**
         * The end comes from resumedMs, resumeStartMs or resumeMs, and finally from the current
         * uptime. Publishing is always attempted.
         */
        public void onStop() {
            if (resumedMs != 0) {
                endTimeUs = resumedMs;
            } else if (resumeStartMs != 0) {
                endTimeUs = resumeStartMs;
            } else if (resumeMs != 0) {
                endTimeUs = resumeMs;
            } else {
                endTimeUs = timestampUs(SystemClock.uptimeMillis());
            }
            publishTrack();
        }

        /**
         * 发布track对象
         */
        private void publishTrack() {
            UserTrack track = userTracks.get(hashCode);
            if (track == null) {
                return;
            }
            if (TextUtils.isEmpty(track.stavingTime) || track.stavingTime.equals("0")) {
                if (startTimeUs == 0) {
                    startTimeUs = pauseMs != 0 ? pauseMs : startMs != 0 ? startMs : pauseStartMs != 0 ? pauseStartMs : createdMs;
                }
                if (endTimeUs == 0) {
                    endTimeUs = resumeMs != 0 ? resumeMs : resumeStartMs != 0 ? resumeStartMs : resumedMs != 0 ? resumedMs : timestampUs(SystemClock.uptimeMillis());
                }
                long stayTime = endTimeUs - startTimeUs;
                // A non-positive stay time becomes 952700, the same replacement flushTracks uses.
                track.stavingTime = (stayTime > 0 ? stayTime : 952700L) + "";
                if (TextUtils.isEmpty(track.activityName)) {
                    track.activityName = resolveActivityName();
                }

                userTracks.remove(hashCode);
                int index = 0;
                int key;
                while (true) {
                    // Probes MAX_VALUE minus the hash code, then steps down by 2: hash 10 tries
                    // MAX_VALUE-10, then MAX_VALUE-12, for up to 200 keys.
                    key = Integer.MAX_VALUE - hashCode - index * 2;
                    index++;
                    if (userTracks.get(key) == null || index >= 200) {
                        break;
                    }
                }

                // 插入指定的元素
                userTracks.put(key, track);
            }
        }

        @Override
        public String toString() {
            return "FragmentResult{" +
                    "fragmentName='" + fragmentName +
                    "," +
                    "startTimeUs=" + startTimeUs +
                    ", endTimeUs=" + endTimeUs +
                    ", loadTimeUs=" + loadTimeUs +
                    ", hashCode=" + hashCode +
                    ", activityName='" + activityName +
                    '}';
        }
    }
}
