package com.soltedor.mystat;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single table t_stat. Each row holds one JSON behaviour record under a random t_id, with the
 * session id in t_key and the read time in seconds in t_time.
 */
@Instrumented
public class StatDB extends SQLiteOpenHelper {

    public static final String STAT_DB_NAME = "stat_db";
    public static final String T_NAME = "t_stat";
    public static final int VERSION = 1;

    /**
     * t_time is inserted as 0 and later set by updateStat.
     */
    public static final String CREATE_SQL = "create table if not exists t_stat(t_id text PRIMARY KEY,t_key text,t_content text,t_time integer,t_create_time text)";

    SQLiteDatabase db;

    public StatDB(Context context) {
        super(context, STAT_DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every later statement goes through the database handed in here.
        this.db = db;
        if(!(db instanceof SQLiteDatabase)){
            db.execSQL(CREATE_SQL);
        }else{
            SQLiteInstrumentation.execSQL((SQLiteDatabase)db,CREATE_SQL);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Each character is a letter of random case or a digit, so ids contain only [A-Za-z0-9].
     */
    public static String getStringRandom(int length) {
        String val = "";
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            String charOrNum = random.nextInt(2) % 2 == 0 ? "char" : "num";
            //输出字母还是数字
            if ("char".equalsIgnoreCase(charOrNum)) {
                //输出是大写字母还是小写字母
                int temp = random.nextInt(2) % 2 == 0 ? 65 : 97;
                val += (char) (random.nextInt(26) + temp);
            } else if ("num".equalsIgnoreCase(charOrNum)) {
                val += String.valueOf(random.nextInt(10));
            }
        }
        return val;
    }

    public String addStat(String key,String content) {
        System.out.println("jsbc_stat_addStat:"+content);
        String t_id = getStringRandom(10);
        // key and content are escaped with sqlEscapeString. t_id is inserted as is, since it holds
        // only letters and digits. t_create_time stores epoch millis as text.
        String sql = "insert into " + T_NAME + "(t_id,t_key,t_content,t_time,t_create_time) values('" + t_id + "'," + DatabaseUtils.sqlEscapeString(String.valueOf(key)) + "," + DatabaseUtils.sqlEscapeString(String.valueOf(content)) + ",0,'" + System.currentTimeMillis() + "')";
        if(!(db instanceof SQLiteDatabase)){
            db.execSQL(sql);
        }else{
            SQLiteInstrumentation.execSQL((SQLiteDatabase)db,sql);
        }
        return t_id;
    }

    public void updateStat(String t_id,int time) {
        System.out.println("jsbc_stat_updateStat:"+t_id+","+time);
        // t_id is placed inside quotes without escaping. Callers pass ids made by addStat.
        String sql = "update " + T_NAME + " set t_time=" +time +  " where t_id='" + t_id + "'";
        if(!(db instanceof SQLiteDatabase)){
            db.execSQL(sql);
        }else{
            SQLiteInstrumentation.execSQL((SQLiteDatabase)db,sql);
        }
    }

    /**
     * Returns an empty object when no row parses. Callers treat a missing "ids" as nothing to
     * send.
     */
    public JSONObject queryStat() {
        Cursor cursor;
        if(!(db instanceof SQLiteDatabase)){
            cursor = db.rawQuery("select * from " + T_NAME, null);
        }else{
            cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase)db,"select * from " + T_NAME, null);
        }

        JSONObject resultJsonObject = new JSONObject();
        JSONArray t_ids = new JSONArray();
        JSONArray contents = new JSONArray();
        while (cursor.moveToNext()) {
            try {
                // The id is added before the content is parsed. A row with unparseable content
                // still lands in ids, because the same array object is put, so a successful upload
                // deletes it as well.
                t_ids.put(getValue(cursor, "t_id"));
                JSONObject content = new JSONObject(getValue(cursor, "t_content"));
                // For behaviour 11, the read time stored in t_time replaces dbd.
                if(content.optJSONObject("d")!=null&&content.optJSONObject("d").optInt("dub")==11){
                    content.getJSONObject("d").put("dbd",getIntValue(cursor, "t_time"));
                }
                contents.put(content);
                resultJsonObject.put("ids", t_ids);
                resultJsonObject.put("contents", contents);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        cursor.close();
        return resultJsonObject;
    }

    public void deleteStat(JSONArray ids) {
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                try {
                    String t_id = ids.getString(i);
                    String sql = "delete from " + T_NAME + " where t_id='" +t_id + "'";
                    if(!(db instanceof SQLiteDatabase)){
                        db.execSQL(sql);
                    }else{
                        SQLiteInstrumentation.execSQL((SQLiteDatabase)db,sql);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    private String getValue(Cursor cursor, String key) {
        return cursor.getString(cursor.getColumnIndexOrThrow(key));
    }

    private int getIntValue(Cursor cursor, String key) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(key));
    }

}
