/*
 * Tests CrashStore's de-duplication and expiry against real SharedPreferences. setUp gives the
 * store the application context and a keep time of 3600. crash builds a record from an error name
 * and dump only, and age moves every stored time in a preference file back to stand for elapsed
 * time. "WelvilioCrashedStore" is aged to cross the duplicate window, and "WelvilioCrashStore" to
 * cross the keep time.
 */
package com.welvilio.crash;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.agent.android.util.ContextHolder;
import com.welvilio.agent.android.util.FileUtils;
import com.welvilio.agent.android.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

/** CrashStore's rules: the same crash is kept once per five minutes; stored crashes expire after the keep time. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, manifest = Config.NONE)
public class CrashStoreTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(context);
        // The keep time reads as seconds: a crash aged 3500 s still loads, and one aged 3600 s is
        // gone.
        PreferenceUtils.put(context, "CrashKeepTime", "crashKeepTime", 3600);
    }

    private static CrashRecord crash(String name, String dump) {
        CrashLogBean log = new CrashLogBean();
        log.mErrorName = name;
        log.mErrorDump = dump;
        CrashRecord record = new CrashRecord();
        record.setPendingLog(log);
        return record;
    }

    /** Moves every stored time of a preference file back by ms, as if that much time had passed. */
    private void age(String file, long ms) {
        SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            // Long entries are bare times. Other entries are taken as text, SEPARATOR and a
            // millisecond time, and only that time is moved.
            if (e.getValue() instanceof Long) {
                editor.putLong(e.getKey(), (Long) e.getValue() - ms);
            } else {
                String[] v = ((String) e.getValue()).split(FileUtils.SEPARATOR);
                editor.putString(e.getKey(), v[0] + FileUtils.SEPARATOR + (Long.parseLong(v[1]) - ms));
            }
        }
        // commit writes synchronously, so the store's next read sees the aged times.
        editor.commit();
    }

    @Test
    public void theSameCrashIsSavedOncePerFiveMinutes() {
        // Trace: the first IllegalStateException is saved and the same one again is refused. A
        // NullPointerException with the same dump is saved, so the name counts in the match. After
        // 3 minutes the repeat is still refused; after 5 minutes in all it is saved, leaving 3
        // records.
        CrashStore store = CrashStore.getInstance();
        assertTrue(store.saveCrash(crash("java.lang.IllegalStateException", "at a.B.c(B.java:1)")));
        assertFalse(store.saveCrash(crash("java.lang.IllegalStateException", "at a.B.c(B.java:1)")));
        assertTrue(store.saveCrash(crash("java.lang.NullPointerException", "at a.B.c(B.java:1)")));
        age("WelvilioCrashedStore", 3 * 60 * 1000);
        assertFalse(store.saveCrash(crash("java.lang.IllegalStateException", "at a.B.c(B.java:1)")));
        age("WelvilioCrashedStore", 2 * 60 * 1000);
        assertTrue(store.saveCrash(crash("java.lang.IllegalStateException", "at a.B.c(B.java:1)")));
        assertEquals(3, store.loadCrashRecords().size());
    }

    @Test
    public void storedCrashesExpireAfterTheKeepTime() {
        CrashStore store = CrashStore.getInstance();
        assertTrue(store.saveCrash(crash("java.lang.IllegalStateException", "at a.B.c(B.java:1)")));
        // 3500 s is under the 3600 s keep time, so the record still loads.
        age("WelvilioCrashStore", 3500 * 1000); // kept for an hour
        assertEquals("java.lang.IllegalStateException", store.loadCrashRecords().get(0).takePendingLog().mErrorName);
        age("WelvilioCrashStore", 100 * 1000);
        // At 3600 s the record is dropped on load. The next assertion checks that it is also
        // removed from the preference file.
        assertTrue(store.loadCrashRecords().isEmpty());
        assertTrue(context.getSharedPreferences("WelvilioCrashStore", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
