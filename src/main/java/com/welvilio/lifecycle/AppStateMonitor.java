/*
 * Tracks whether the app is in the foreground from visibility callbacks keyed by an activity name
 * string, and reports changes to registered listeners through a handler on the main looper.
 * onActivityVisible and onActivityHidden update a weak reference to the latest visible name, and
 * refreshState derives currentState from it. scheduleStateCheck then posts, delays or cancels a
 * single message; its delivery calls notifyListeners with whatever state is current at that
 * moment. isInForeground reports the last delivered state. A separate start/stop counter records
 * when the number of started activities reached zero, for getBackgroundDuration.
 */
package com.welvilio.lifecycle;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;
import com.welvilio.trace.TraceRecorder;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class AppStateMonitor {
  private static final String TAG = "AppStateMonitor";
  private static final Logger logger = LoggerFactory.getLogger();
  /**
   * Holds only the name of the most recently visible activity; null or a cleared reference means
   * nothing is visible, and refreshState treats that as background.
   */
  private Reference<String> activityRef;
  /**
   * Both states start as foreground, so the first onActivityVisible with a name leaves
   * currentState unchanged and sends no notification. currentState is the raw state; notifiedState
   * is the one listeners last heard.
   */
  private ForegroundState currentState = ForegroundState.IN_FOREGROUND;
  private ForegroundState notifiedState = ForegroundState.IN_FOREGROUND;
  private List<ForegroundListener> listeners = new CopyOnWriteArrayList<ForegroundListener>();
  /**
   * Changed only by onActivityStarted and onActivityStopped; backgroundSince is 0 while starts are
   * uncounted by stops, else the wall-clock ms when the count fell to zero.
   */
  private long activeCount = 0;
  private long backgroundSince = 0;
  /**
   * Bound to the main looper, so listener callbacks run on the main thread whichever thread
   * reported the change.
   */
  private AppStateMonitor.ForegroundHandler handler = new AppStateMonitor.ForegroundHandler(Looper.getMainLooper());

  static AppStateMonitor getInstance() {
    return AppStateMonitor.InstanceHolder.INSTANCE;
  }

  private AppStateMonitor() {
    LoggerFactory.getLogger().info("Application state monitor has started");
  }

  
  /**
   * Counts the start before replacing the reference; a null name gives a reference whose get() is
   * null, so the state computes as background.
   */
  public void onActivityVisible(String activity) {
    this.onActivityStarted();
    if (activityRef != null) {
      activityRef.clear();
    }
    boolean delayNotification = true;
    activityRef = new WeakReference<String>(activity);
    refreshState(delayNotification);
  }

  public void onActivityHidden(String activity) {
    //过滤无效通知
    if (activity == null) {
      return;
    }
    logger.info("onActivityNotVisible activity:" + activity);

    boolean delayNotification = true;
    // These two names mean the whole UI went away, so the reference is dropped whatever it held
    // and the background notice is posted with no 30 s delay.
    if (activity.equals("ACTION_SCREEN_OFF") || activity.equals("TRIM_MEMORY_UI_HIDDEN")) {
      delayNotification = false;
      if (activityRef != null) {
        activityRef.clear();
        activityRef = null;
      }
    } else {
      //在当前引用中设置状态
      if (activityRef != null) {
        // A hidden event for any other name, e.g. one already replaced by a newer visible
        // activity, leaves the reference and the state untouched.
        if (activity.equals(activityRef.get())) {
          activityRef.clear();
          activityRef = null;
        }
      }
    }
    refreshState(delayNotification);
  }

  
  /**
   * Reflects only delivered notifications, so during the 30 s delay after going hidden it still
   * returns true.
   */
  public Boolean isInForeground() {
    return notifiedState == ForegroundState.IN_FOREGROUND;
  }

  /**
     * 如果状态被改变，无论前台状态的新状态是什么，都发送一个状态改变的通知。
   */
  private boolean refreshState(boolean delayNotification) {
    ForegroundState previous = currentState;
    // Returns true when the state flipped and a message was posted or cancelled, false otherwise.
    currentState = (activityRef != null && activityRef.get() != null) ? ForegroundState.IN_FOREGROUND : ForegroundState.NOT_IN_FOREGROUND;
    if (currentState != previous) {
      scheduleStateCheck(delayNotification);
      return true;
    }
    return false;
  }

  /**
     * 影响当前状态的应用程序将通知状态变化
   */
  private void notifyListeners(ForegroundState state) {
    synchronized (listeners) {
      boolean isInForeground = state.equals(ForegroundState.IN_FOREGROUND);
      if (isInForeground) {
        logger.info("Application appears to have gone to the foreground");
        TraceRecorder.getInstance().record("Application appears to have gone to the foreground");
        notifiedState = ForegroundState.IN_FOREGROUND;
      } else {
        logger.info("Application appears to have gone to the background");
        TraceRecorder.getInstance().record("Application appears to have gone to the background");
        notifiedState = ForegroundState.NOT_IN_FOREGROUND;
      }
      for (ForegroundListener listener : listeners) {
        if (isInForeground) {
          listener.applicationForegrounded();
        } else {
          listener.applicationBackgrounded();
        }
      }
    }
  }

  /**
       * 根据当前的前台状态，维持或取消之前调度的状态改变通知。如果没有安排状态改变，
     *现在就安排。如果当前状态是前台状态，则立即发送通知，而不是前台状态，在一段时间后发送。
   */
  private void scheduleStateCheck(boolean delayNotification) {
    // A pending message means the state flipped back before delivery, e.g. hidden then visible
    // within 30 s; removing it and posting nothing means listeners hear neither change, and
    // currentState again matches notifiedState.
    if (handler.hasMessages(AppStateMonitor.ForegroundHandler.APP_FOREGROUND_STATE_CHANGE)) {
      logger.debug(TAG + " Validation Failed: Throwing out app foreground state change notification");
      handler.removeMessages(AppStateMonitor.ForegroundHandler.APP_FOREGROUND_STATE_CHANGE);
    } else {

      //只在后台过程中延迟通知，当在前台时，立即通知。
      if (currentState != ForegroundState.IN_FOREGROUND && delayNotification) {
        // 1 * 30 * 1000 = 30000 ms before the background notice is delivered.
        handler.sendEmptyMessageDelayed(AppStateMonitor.ForegroundHandler.APP_FOREGROUND_STATE_CHANGE, AppStateMonitor.ForegroundHandler.APP_BACKGROUNDED_DURATION);
      } else {
        handler.sendEmptyMessage(AppStateMonitor.ForegroundHandler.APP_FOREGROUND_STATE_CHANGE);
      }
    }
  }

  
  /**
   * An equal listener added again is ignored, so it is not called twice per notification.
   */
  public void addListener(ForegroundListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  
  public void removeListener(ForegroundListener listener) {
    listeners.remove(listener);
  }

  
  /**
   * Reaching zero stamps backgroundSince; onActivityHidden does not call this, so the counter
   * moves only through these two methods and onActivityVisible.
   */
  public void onActivityStopped() {
    --activeCount;
    if (activeCount == 0) {
      backgroundSince = System.currentTimeMillis();
    }
  }

  
  public void onActivityStarted() {
    ++activeCount;
    if (activeCount == 1) {
      backgroundSince = 0;
    }
  }

  public enum ForegroundState {
    IN_FOREGROUND,
    NOT_IN_FOREGROUND
  }

  private static class InstanceHolder {
    public static final AppStateMonitor INSTANCE = new AppStateMonitor();
  }

  private class ForegroundHandler extends Handler {
    static final int APP_FOREGROUND_STATE_CHANGE = 1; // 发送到主线程处理程序的消息
    static final int APP_BACKGROUNDED_DURATION = 1 * 30 * 1000; // 1/2分钟

    private ForegroundHandler(Looper alooper) {
      super(alooper);
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case APP_FOREGROUND_STATE_CHANGE:
          // Reads currentState at delivery time, not the state at scheduling time.
          logger.debug(TAG + " App just changed foreground state to: " + currentState);
          notifyListeners(currentState);
          break;
        default:
          super.handleMessage(msg);
      }
    }
  }

  /**
   * E.g. stamped at 1000 ms and called at 31000 ms, this returns 30000.
   */
  public long getBackgroundDuration() {
    if (backgroundSince == 0) {
      return 0;
    } else {
      return System.currentTimeMillis() - backgroundSince;
    }
  }
}
