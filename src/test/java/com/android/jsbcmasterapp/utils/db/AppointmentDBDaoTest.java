package com.android.jsbcmasterapp.utils.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.jsbcmasterapp.application.MyApplication;
import com.android.jsbcmasterapp.model.tvlive.EPGDetailBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppointmentDBDaoTest {

    /** A reminder for a programme is found, listed and deleted (the table comes from the app's start); each query closes its cursor. */
    @Test
    public void reminderAddedFoundListedDeleted() {
        AppointmentDBDao dao = new AppointmentDBDao();
        List<Cursor> cursors = new ArrayList<>();
        dao.db = SQLiteDatabase.openDatabase(dao.db.getPath(), (db, driver, table, query) -> {
            cursors.add(new SQLiteCursor(driver, table, query));
            return cursors.get(cursors.size() - 1);
        }, SQLiteDatabase.OPEN_READWRITE);
        assertFalse(dao.addAppointment("epg-7", "ch-1", "{\"nid\":\"ignored\"}"));
        assertTrue(dao.addAppointment("epg-7", "ch-1", "{}")); // already there
        assertTrue(dao.hasAppointment("epg-7", null));
        List<EPGDetailBean> all = dao.queryAllAppointment();
        assertEquals(1, all.size());
        assertEquals("ch-1", all.get(0).nid);
        assertEquals("ch-1", dao.queryNidByEpgId("epg-7"));
        dao.deleteAppointment("epg-7", "ch-1");
        assertFalse(dao.hasAppointment("epg-7", "ch-1"));
        assertNull(dao.queryNidByEpgId("epg-7"));
        assertEquals(7, cursors.size());
        for (Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    /** Searches of one start are listed newest first at the next start (a new helper as the app's start makes it). */
    @Test
    public void searchHistoryOutlivesAStart() throws InterruptedException {
        MyApplication.helper.addSearchHistory("traffic");
        Thread.sleep(5);
        MyApplication.helper.addSearchHistory("it's raining");
        Thread.sleep(5);
        MyApplication.helper.addSearchHistory("traffic");
        MyApplication.helper.close();

        OpenHelper next = new OpenHelper(RuntimeEnvironment.getApplication());
        next.onCreate(next.getWritableDatabase());
        assertEquals(Arrays.asList("traffic", "it's raining"), next.querySearchHistory());
        // a helper that only opens the existing file (its onCreate is not called) reads it too
        OpenHelper opened = new OpenHelper(RuntimeEnvironment.getApplication());
        opened.getReadableDatabase();
        assertEquals(Arrays.asList("traffic", "it's raining"), opened.querySearchHistory());
    }
}
