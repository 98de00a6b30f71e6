package com.welvilio.fps;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.welvilio.agent.android.comm.data.ActivityResultBean;
import com.welvilio.agent.android.comm.data.FpsInfoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts and stops frame listening on the main thread and hands out the low-FPS windows seen
 * during a page visit.
 */
public class LagMonitor {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean listening;

    public boolean start() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || listening) {
            return listening;
        }
        listening = true;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // a stop that came before this ran wins
                if (listening) {
                    FpsCollector.getInstance().startListening();
                }
            }
        });
        return true;
    }

    public boolean stop() {
        if (!listening) {
            return true;
        }
        listening = false;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!listening) {
                    FpsCollector.getInstance().stopListening();
                }
            }
        });
        return true;
    }

    public boolean isListening() {
        return listening;
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /**
     * Drains the low-FPS windows seen since the last call: with interaction results collected at
     * each upload, these are the windows of the page visit being uploaded.
     */
    public List<FpsInfoBean> collectLagResult(ActivityResultBean activity) {
        List<FpsInfoBean> result = new ArrayList<>();
        FpsCollector collector = FpsCollector.getInstance();
        synchronized (collector.fpsQueue) {
            while (!collector.fpsQueue.isEmpty()) {
                FpsCollector.FpsBean bean = collector.fpsQueue.poll();
                result.add(new FpsInfoBean(bean.mOccurTimeUs, bean.mFpsValue));
            }
        }
        return result;
    }
}
