/*
 * Keeps the user's channel list in the SQLite table channel, using an OpenHelper that each
 * ChannelDao builds for itself. Every statement goes through SQLiteInstrumentation whenever the
 * database object is non-null, because the instanceof test is then true. addCache and
 * clearFeedTable write whole lists inside one transaction. Before each insert they stamp the
 * item's orderId from its list position and set its selected flag, so the caller's items are
 * changed in place. deleteCache, updateCache and viewCache close the database when done, while the
 * other methods leave it open. The read methods turn each row into a map from column name to
 * string, and SQL NULL becomes an empty string.
 */
package com.android.jsbcmasterapp.sort;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.jsbcmasterapp.model.ChannelItem;
import com.android.jsbcmasterapp.utils.db.OpenHelper;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 相关操作数据库
 */
@Instrumented
public class ChannelDao {
    /**
     * Every method gets its database from this helper, which is created once per DAO from the
     * Context given to the constructor.
     */
    private OpenHelper helper = null;

    // 构造
    public ChannelDao(Context context) {
        helper = new OpenHelper(context);
    }

    /**
     * 增
     * 添加多条
     *
     * @param list data
     * @return true[成功] false[失败]
     */
    public boolean addCache(List<ChannelItem> list) {
        // flag starts false, so an empty list returns false even though its empty transaction
        // still commits. Each insert overwrites flag, so the result reflects only the last row.
        // For example, with three items where the second insert returns -1 and the third succeeds,
        // the method returns true.
        boolean flag = false;
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < list.size(); i++) {
                ChannelItem channelItem = list.get(i);
                // The list position becomes orderId (0, 1, 2 and so on) and every item is marked
                // selected = 1. These setters change the caller's objects as well as the stored
                // row.
                channelItem.setOrderId(i);
                channelItem.setSelected(1);
                // 组装数据
                ContentValues values = new ContentValues();
                values.put("name", channelItem.getName());
                values.put("id", channelItem.getId());
                values.put("orderId", channelItem.getOrderId());
                values.put("selected", channelItem.getSelected());
                values.put("nodetype", channelItem.getNodeType());
                values.put("nodepic", channelItem.getNodePic());
                values.put("url", channelItem.getUrl());
                // ratio is stored as its String.valueOf text, so the read methods return it as a
                // string like any other column.
                values.put("ratio", String.valueOf(channelItem.getRatio()));
                values.put("articleType", channelItem.getArticleType());
                values.put("articleId", channelItem.getArticleId());
                values.put("bannerStyle", channelItem.bannerStyle);
                values.put("buttonRowCount", channelItem.buttonRowCount);
                values.put("buttonColumnCount", channelItem.buttonColumnCount);
                // 数据库操作经由 SQLiteInstrumentation 以便监控
                long rs = !(db instanceof SQLiteDatabase)
                        ? db.insert("channel", null, values)
                        : SQLiteInstrumentation.insert(db, "channel", null, values);
                flag = (rs != -1);
            }
            db.setTransactionSuccessful(); // 设置事务完成。要不然就回滚事务，不执行插入数据。
        } catch (Exception e) {
            e.printStackTrace();
            // An exception ends the loop early. Because setTransactionSuccessful has not run,
            // endTransaction in the finally block rolls back every row inserted so far, and the
            // method returns false.
            flag = false;
        } finally {
            if (db != null) {
                // endTransaction commits only if setTransactionSuccessful ran. The database itself
                // stays open after this method.
                db.endTransaction();
            }
        }
        return flag;
    }

    /**
     * Deletes every row of channel outside any transaction and leaves sqlite_sequence alone,
     * unlike clearFeedTable.
     */
    public void clearAll() {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("delete from channel");
        } else {
            SQLiteInstrumentation.execSQL(db, "delete from channel");
        }
    }

    /**
     * 修改名字
     * @param id
     * @param name
     */
    public void updateNameById(int id,String name){
        // Renames each row whose id equals the given id, which is bound as a string to the id=?
        // placeholder. When no row matches, nothing happens and nothing is reported.
        ContentValues values = new ContentValues();
        values.put("name", name);
        String[] whereArgs = new String[]{String.valueOf(id)};
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!(db instanceof SQLiteDatabase)) {
            db.update("channel", values, "id=?", whereArgs);
        } else {
            SQLiteInstrumentation.update(db, "channel", values, "id=?", whereArgs);
        }
    }

    /**
     * 删
     *
     * @param whereClause where
     * @param whereArgs   where args
     * @return true[成功] false[失败]
     */
    public boolean deleteCache(String whereClause, String[] whereArgs) {
        // Returns true only when at least one row was removed. A clause that matches nothing, or
        // any exception, gives false, and the exception is swallowed without logging. A null
        // whereClause makes SQLiteDatabase.delete remove every row.
        boolean flag = false;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            long rs = !(db instanceof SQLiteDatabase)
                    ? db.delete("channel", whereClause, whereArgs)
                    : SQLiteInstrumentation.delete(db, "channel", whereClause, whereArgs);
            flag = (rs > 0);
        } catch (Exception e) {
        } finally {
            if (db != null) {
                // The database is closed after the single call, so a caller cannot keep using it
                // afterwards.
                db.close();
            }
        }

        return flag;
    }


    /**
     * 修改
     *
     * @param values       values
     * @param whereClause where
     * @param whereArgs   where args
     * @return true[成功] false[失败]
     */
    public boolean updateCache(ContentValues values, String whereClause, String[] whereArgs) {
        // Follows the same contract as deleteCache: true when at least one row changed, false when
        // nothing matched or an exception was swallowed. The keys in values must be column names
        // of channel.
        boolean flag = false;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            long rs = !(db instanceof SQLiteDatabase)
                    ? db.update("channel", values, whereClause, whereArgs)
                    : SQLiteInstrumentation.update(db, "channel", values, whereClause, whereArgs);
            flag = (rs > 0);
        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return flag;
    }

    /**
     * 查一条
     *
     * @param whereClause where
     * @param whereArgs   where args
     * @return Map data
     */
    public Map<String, String> viewCache(String whereClause, String[] whereArgs) {
        // Builds one map from every matching row of a DISTINCT query, the true first argument.
        // When several rows match, each later row overwrites the same keys, so the map ends up
        // holding the last row's values. No match, or an exception, gives an empty map and never
        // null.
        Map<String, String> data = new HashMap();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            cursor = !(db instanceof SQLiteDatabase)
                    ? db.query(true, "channel",
                    null, whereClause, whereArgs,
                    null, null, null, null)
                    : SQLiteInstrumentation.query(db, true, "channel",
                    null, whereClause, whereArgs,
                    null, null, null, null);
            int columnsCount = cursor.getColumnCount();
            String columnsName, columnsValue;
            while (cursor.moveToNext()) {
                for (int lie = 0; lie < columnsCount; lie++) {
                    columnsName = cursor.getColumnName(lie);
                    // getColumnIndex on the name just read resolves back to lie. getString returns
                    // null for SQL NULL, and the next line turns that into an empty string.
                    columnsValue = cursor.getString(cursor.getColumnIndex(columnsName));
                    columnsValue = (columnsValue == null) ? "" : columnsValue;
                    data.put(columnsName, columnsValue);
                }
            }
        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.close();
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return data;
    }


    /**
     * 查多条数据
     *
     * @param whereClause where
     * @param whereArgs   where args
     * @return List data
     */
    public List<Map<String, String>> listCache(String whereClause, String[] whereArgs) {
        // Returns one map per matching row, in the order SQLite yields them, since no orderBy is
        // given. Unlike viewCache, the query is not DISTINCT. An exception is logged, and the rows
        // read before it are still returned. The readable database is left open.
        List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            db.beginTransaction();

            cursor = !(db instanceof SQLiteDatabase)
                    ? db.query(false, "channel",
                    null, whereClause, whereArgs,
                    null, null, null, null)
                    : SQLiteInstrumentation.query(db, false, "channel",
                    null, whereClause, whereArgs,
                    null, null, null, null);
            int columnsCount = cursor.getColumnCount();
            String columnsName, columnsValue;
            while (cursor.moveToNext()) {
                Map<String, String> data = new HashMap();
                for (int lie = 0; lie < columnsCount; lie++) {
                    columnsName = cursor.getColumnName(lie);
                    columnsValue = cursor.getString(cursor.getColumnIndex(columnsName));
                    columnsValue = (columnsValue == null) ? "" : columnsValue;
                    data.put(columnsName, columnsValue);
                }
                datas.add(data);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.endTransaction();
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return datas;
    }


    /**
     * 清空频道表并添加新数据
     *
     * @param selectList   必要参数
     * @param otherList 必要参数
     */
    public void clearFeedTable(List<ChannelItem> selectList, List<ChannelItem> otherList) {
        // Replaces the whole table in one transaction: the delete, the sequence reset and both
        // insert loops. Any exception therefore rolls all of them back and the previous rows
        // survive. The result of each insert is ignored, so an insert that returns -1 instead of
        // throwing does not stop the commit.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // 清空表
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("DELETE FROM channel;");
            } else {
                SQLiteInstrumentation.execSQL(db, "DELETE FROM channel;");
            }
            // 重置自增长序列
            if (!(db instanceof SQLiteDatabase)) {
                // If channel uses an AUTOINCREMENT key, setting its seq to 0 makes the next
                // generated key 1. When no sqlite_sequence row names channel, the update changes
                // nothing.
                db.execSQL("update sqlite_sequence set seq=0 where name='channel'");
            } else {
                SQLiteInstrumentation.execSQL(db, "update sqlite_sequence set seq=0 where name='channel'");
            }
            // 添加数据
            // Selected items get selected = 1 and orderId 0..n-1. The items in otherList below
            // get selected = 0, and their orderId also restarts at 0. orderId is therefore unique
            // only within one selected value.
            for (int i = 0; i < selectList.size(); i++) {
                ChannelItem channelItem = selectList.get(i);
                channelItem.setOrderId(i);
                channelItem.setSelected(1);
                ContentValues values = new ContentValues();
                values.put("name", channelItem.getName());
                values.put("id", channelItem.getId());
                values.put("orderId", channelItem.getOrderId());
                values.put("selected", channelItem.getSelected());
                values.put("url", channelItem.getUrl());
                values.put("nodepic", channelItem.getNodePic());
                values.put("nodetype", channelItem.getNodeType());
                values.put("ratio", String.valueOf(channelItem.getRatio()));
                values.put("articleType", channelItem.getArticleType());
                values.put("articleId", channelItem.getArticleId());
                values.put("bannerStyle", channelItem.bannerStyle);
                values.put("buttonRowCount", channelItem.buttonRowCount);
                values.put("buttonColumnCount", channelItem.buttonColumnCount);
                long rs = !(db instanceof SQLiteDatabase)
                        ? db.insert("channel", null, values)
                        : SQLiteInstrumentation.insert(db, "channel", null, values);
            }
            // Unselected items are inserted after all the selected ones with selected = 0, using
            // the same column set as the loop above.
            for (int i = 0; i < otherList.size(); i++) {
                ChannelItem channelItem = otherList.get(i);
                channelItem.setOrderId(i);
                channelItem.setSelected(0);
                ContentValues values = new ContentValues();
                values.put("name", channelItem.getName());
                values.put("id", channelItem.getId());
                values.put("orderId", channelItem.getOrderId());
                values.put("selected", channelItem.getSelected());
                values.put("url", channelItem.getUrl());
                values.put("nodepic", channelItem.getNodePic());
                values.put("nodetype", channelItem.getNodeType());
                values.put("ratio", String.valueOf(channelItem.getRatio()));
                values.put("articleType", channelItem.getArticleType());
                values.put("articleId", channelItem.getArticleId());
                values.put("bannerStyle", channelItem.bannerStyle);
                values.put("buttonRowCount", channelItem.buttonRowCount);
                values.put("buttonColumnCount", channelItem.buttonColumnCount);

                long rs = !(db instanceof SQLiteDatabase)
                        ? db.insert("channel", null, values)
                        : SQLiteInstrumentation.insert(db, "channel", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.endTransaction();
        }
    }

    private void revertSeq() {
    }
}
