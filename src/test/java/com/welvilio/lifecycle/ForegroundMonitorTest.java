/*
 * Checks ForegroundMonitor's delayed background notice on Robolectric's main looper; the listener
 * sits in a static list, so it is removed at the end. Trace: the page is hidden and stopped, then
 * visible again after 10 s, and 40 s later no notice has come. It is hidden and stopped again:
 * still no notice at 29 s, one by 31 s, and AppLifecycle then reports background.
 */
package com.welvilio.lifecycle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, manifest = Config.NONE)
public class ForegroundMonitorTest {
    @Test
    public void backgroundIsToldAfterThirtySecondsAndAQuickReturnCancelsIt() {
        final List<String> told = new ArrayList<>();
        ForegroundListener l = new ForegroundListener() {
            @Override public void applicationForegrounded() { told.add("fg"); }
            @Override public void applicationBackgrounded() { told.add("bg"); }
        };
        ForegroundMonitor.addListener(l);
        String page = "com.example.Main";
        ForegroundMonitor.onActivityVisible(page);
        // Runs the work that becoming visible posted, before the page is hidden.
        shadowOf(Looper.getMainLooper()).idle();
        ForegroundMonitor.onActivityHidden(page);
        ForegroundMonitor.onActivityStopped();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Back within 10 s, so the pending background notice is cancelled and stays so through a
        // further 40 s.
        ForegroundMonitor.onActivityVisible(page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertFalse(told.contains("bg"));
        ForegroundMonitor.onActivityHidden(page);
        ForegroundMonitor.onActivityStopped();
        // 29 s after the stop is still short of the delay; the next 2 s pass it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(told.contains("bg"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(told.contains("bg"));
        assertTrue(AppLifecycle.isBackground());
        ForegroundMonitor.removeListener(l);
    }
}
