/*
 * Checks that a started ExceptionMonitor gives an uncaught exception to its listener as a
 * CrashRecord, then passes it on to the default handler installed before it. The CrashCollector
 * subclass builds its log from the ExceptionInfo fields alone and collects reports in a list
 * instead of sending them. The original default handler is put back at the end.
 */
package com.welvilio.exception;

import static org.junit.Assert.*;

import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.crash.CrashCollector;
import com.welvilio.crash.CrashRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, manifest = Config.NONE)
public class ExceptionMonitorTest {
    @Test
    public void uncaughtExceptionIsRecordedThenPassedOn() throws Exception {
        final List<CrashRecord> reported = new ArrayList<>();
        final List<Throwable> passedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before m.start(), so the handler the monitor passes on to is this recorder.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        final CrashCollector c = new CrashCollector(null) {
            @Override public CrashLogBean buildExceptionLog(ExceptionInfo info) {
                CrashLogBean b = new CrashLogBean();
                b.mErrorName = info.errorName; b.mErrorDump = info.errorDump; b.mCausedBy = info.causedBy;
                b.mThreadId = getThreadId(); b.mThreadName = getThreadName();
                return b;
            }
            @Override public void reportCrash(CrashRecord r) { reported.add(r); }
        };
        ExceptionMonitor m = new ExceptionMonitor();
        m.setListener(c);
        m.start();
        // The cause chain is expected in mCausedBy, and the thread name and id are expected in the
        // log.
        Thread t = new Thread(() -> { throw new IllegalStateException("boom", new ArithmeticException("root")); }, "worker-1");
        t.start();
        // The JVM runs the uncaught-exception handler on the throwing thread before that thread
        // ends, so once join returns the report exists.
        t.join();
        m.stop();
        assertEquals(1, reported.size());
        CrashLogBean log = reported.get(0).takePendingLog();
        assertEquals("java.lang.IllegalStateException", log.mErrorName);
        assertTrue(log.mErrorDump.contains("boom"));
        assertTrue(log.mCausedBy.startsWith("java.lang.ArithmeticException: root"));
        assertEquals("worker-1", log.mThreadName);
        assertEquals(t.getId(), log.mThreadId);
        assertEquals(1, passedOn.size());
        Thread.setDefaultUncaughtExceptionHandler(before);
    }
}
