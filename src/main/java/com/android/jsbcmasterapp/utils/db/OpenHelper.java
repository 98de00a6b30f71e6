/*
 * Creates and upgrades the app's SQLite database, which holds search history, messages, viewing
 * history, live appointments and channels, and runs the search-history operations on it. Table and
 * column names are public constants, and quote turns values into escaped SQL string literals, so
 * other classes such as the appointment DAO can build SQL against the same schema. The instance
 * methods work on the db field, which is set only in onCreate and onOpen. getWritableDatabase or
 * getReadableDatabase must therefore have been called on this helper before addSearchHistory,
 * clearSearchHistory or querySearchHistory.
 */
package com.android.jsbcmasterapp.utils.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.jsbcmasterapp.utils.JsonUtils;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class OpenHelper extends SQLiteOpenHelper{
    /**
     * File name of the database; a different name opens a different, empty file instead of the
     * existing one.
     */
    public static final String DBNAME = "jsbcmast.db";
    public Context context;

    public static final String TABLE_MESSAGE = "message";

    public static final String TABLE_SEARCH = "search";
    /**
     * Set by onCreate and onOpen from the connection SQLiteOpenHelper passes in; null until one of
     * them has run.
     */
    SQLiteDatabase db;

    public static final String TABLE_VIEWHISTORY = "viewhistory";

    public static final String TABLE_LIVE_APPOINTMENT = "live_appointment"; //频道预约表

    /**
     * The column-name constants below belong to the channel table; BOTTOMROWCOUNT and
     * BOTTOMCOLUMNCOUNT map to buttonRowCount and buttonColumnCount.
     */
    public static final String TABLE_CHANNEL = "channel"; //频道列表
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String ORDERID = "orderId";
    public static final String ARTICLETYPE = "articleType";
    public static final String BANNERSTYLE = "bannerStyle";
    public static final String ARTICLEID = "articleId";
    public static final String NODETYPE = "nodetype";
    public static final String NODEPIC = "nodepic";
    public static final String RATIO = "ratio";
    public static final String BOTTOMROWCOUNT = "buttonRowCount";
    public static final String BOTTOMCOLUMNCOUNT = "buttonColumnCount";
    public static final String URL = "url";
    public static final String SELECTED = "selected";

    public OpenHelper(Context context) {
        // Version 1 is passed here; onUpgrade runs only when this number is raised above the
        // version stored in an existing database file.
        super(context, DBNAME, null, 1);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    // Quotes a value as an SQL string literal, escaping embedded quotes
    static String quote(String value) {
        // String.valueOf maps null to the text null, so a null value becomes the literal 'null'
        // rather than SQL NULL; a value it's becomes 'it''s'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        this.db = db;
        // Each create statement uses if not exists, so onCreate does not fail when a table is
        // already present.
        String searchTab = "create table if not exists " + TABLE_SEARCH + "(searchtext text,time text)";
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(searchTab);
        } else {
            SQLiteInstrumentation.execSQL(db, searchTab);
        }

        String messageTab = "create table if not exists " + TABLE_MESSAGE + "(uid text,messageId text," + "status" + " text)";
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(messageTab);
        } else {
            SQLiteInstrumentation.execSQL(db, messageTab);
        }

        String historyTab = "create table if not exists " + TABLE_VIEWHISTORY + "(" +
                "globalid TEXT," +
                "articleType TEXT," +
                "showType Integer," +
                "title TEXT," +
                "summary TEXT," +
                "photo TEXT," +
                "photo2 TEXT," +
                "photo3 TEXT," +
                "belongchannel TEXT," +
                "docfrom TEXT," +
                "viewtime TEXT" +
                ")";
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(historyTab);
        } else {
            SQLiteInstrumentation.execSQL(db, historyTab);
        }

        // Layout the appointment DAO reads: f_id and nid are its two lookup keys and live_value
        // holds the JSON text it parses back into EPGDetailBean.
        String mytypeTable = "create table if not exists "+TABLE_LIVE_APPOINTMENT+"(f_id text,nid text,live_value text)";
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(mytypeTable);
        } else {
            SQLiteInstrumentation.execSQL(db, mytypeTable);
        }

        // The _id column is an autoincrement primary key, separate from the id column named by the
        // ID constant.
        String channelTable = "create table if not exists " + TABLE_CHANNEL + "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + ID + " INTEGER , " + NAME + " TEXT , " + ORDERID + " INTEGER, "
                + ARTICLETYPE + " INTEGER , " + BANNERSTYLE + " INTEGER , " + ARTICLEID + " INTEGER, "
                +NODETYPE + " INTEGER , " + NODEPIC + " NODEPIC , "
                +RATIO + " TEXT , "
                + BOTTOMROWCOUNT + " INTEGER , "
                + BOTTOMCOLUMNCOUNT + " INTEGER , "
                + URL + " INTEGER ,  TEXT , "
                + SELECTED + " SELECTED)";
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(channelTable);
        } else {
            SQLiteInstrumentation.execSQL(db, channelTable);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //删除原来的
        String drop1 = "DROP TABLE IF EXISTS " + TABLE_SEARCH;
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(drop1);
        } else {
            SQLiteInstrumentation.execSQL(db, drop1);
        }

        String drop2 = "DROP TABLE IF EXISTS " + TABLE_CHANNEL;
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(drop2);
        } else {
            SQLiteInstrumentation.execSQL(db, drop2);
        }

        String drop3 = "DROP TABLE IF EXISTS " + TABLE_VIEWHISTORY;
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(drop3);
        } else {
            SQLiteInstrumentation.execSQL(db, drop3);
        }

        // 消息
        String drop4 = "DROP TABLE IF EXISTS " + TABLE_MESSAGE;
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(drop4);
        } else {
            SQLiteInstrumentation.execSQL(db, drop4);
        }

        // 预约
        String drop5 = "DROP TABLE IF EXISTS " + TABLE_LIVE_APPOINTMENT;
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(drop5);
        } else {
            SQLiteInstrumentation.execSQL(db, drop5);
        }
        //创建表格
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Captures the connection each time the database is opened, so the search-history methods
        // also work on databases that already existed and skipped onCreate.
        this.db = db;
    }

    /**
     * Deletes earlier rows for the same text before inserting, so a repeated search replaces its
     * old row and moves to the top of querySearchHistory; the time is stored as millisecond text.
     */
    public void addSearchHistory(String str) {
        try {
            clearSearchHistory(str);
            // 添加该记录
            String sql = "insert into " + TABLE_SEARCH + " values(" + quote(str) + ",'" + System.currentTimeMillis() + "')";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sql);
            } else {
                SQLiteInstrumentation.execSQL(db, sql);
            }
        } catch (Exception e) {
            // If clearing or the first insert threw, the insert is tried once more on its own; a
            // second exception is swallowed and the search is not recorded.
            try {
                // 添加该记录
                String sql = "insert into " + TABLE_SEARCH + " values(" + quote(str) + ",'" + System.currentTimeMillis() + "')";
                if (!(db instanceof SQLiteDatabase)) {
                    db.execSQL(sql);
                } else {
                    SQLiteInstrumentation.execSQL(db, sql);
                }
            } catch (Exception ex) {
            }
        }

    }

    public void clearSearchHistory(String str) {
        String sql = "delete from " + TABLE_SEARCH;
        // When JsonUtils.checkStringIsNull(str) is true, only rows with exactly that text are
        // removed; otherwise the where clause is left off and the whole search table is emptied.
        if (JsonUtils.checkStringIsNull(str)) {
            sql += " where searchtext=" + quote(str);
        }
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sql);
        } else {
            SQLiteInstrumentation.execSQL(db, sql);
        }
    }

    public List<String> querySearchHistory() {
        // time holds millisecond text, so the descending sort is by text; it matches numeric order
        // while all stored values have the same number of digits.
        String sql = "select * from " + TABLE_SEARCH + " order by time desc";
        Cursor cursor;
        if (!(db instanceof SQLiteDatabase)) {
            cursor = db.rawQuery(sql,null);
        } else {
            cursor = SQLiteInstrumentation.rawQuery(db,sql,null);
        }
        List<String> list = new ArrayList<>();
        try {
            // The cursor is used without a null check and closed in finally even if reading a row
            // throws.
            while (cursor.moveToNext()) {
                String str = cursor.getString(cursor.getColumnIndex("searchtext"));
                list.add(str);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
