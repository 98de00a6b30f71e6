/*
 * Stores and reads channel appointments in the live_appointment table of the database opened
 * through MyApplication.helper, each row holding two lookup keys (f_id and nid) and the programme
 * as JSON text. addAppointment guards its insert with hasAppointment, which runs queryAppointment;
 * both count a row as matching when either its f_id or its nid equals the given value. Reads turn
 * each live_value back into an EPGDetailBean with HomBiz.gson and then overwrite its nid with the
 * column value.
 */
package com.android.jsbcmasterapp.utils.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.jsbcmasterapp.application.MyApplication;
import com.android.jsbcmasterapp.model.home.HomBiz;
import com.android.jsbcmasterapp.model.tvlive.EPGDetailBean;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;

@Instrumented
public class AppointmentDBDao {
	
	/**
	 * Opened once per DAO instance when it is constructed, so MyApplication.helper must already
	 * exist by then.
	 */
	SQLiteDatabase db = MyApplication.helper.getWritableDatabase();
	
	/**
	 * Returns false when it inserted a new row and true when a matching row already existed and
	 * nothing was written; values go in through OpenHelper.quote, which turns null into the text
	 * null.
	 */
	public boolean addAppointment(String id,String nid,String liveValue){
		if(!hasAppointment(id, nid)){
			String sql = "insert into "+OpenHelper.TABLE_LIVE_APPOINTMENT+" values("+OpenHelper.quote(id)+","+OpenHelper.quote(nid)+","+OpenHelper.quote(liveValue)+")";
            // The instrumented branch is taken whenever db is non-null, since instanceof is then
            // always true.
            if(!(db instanceof SQLiteDatabase)){
                db.execSQL(sql);
            }else {
                SQLiteInstrumentation.execSQL(db,sql);
            }
			return false;
		}else {
			return true;
		}
	}
	
	public boolean hasAppointment(String id,String nid){
		ArrayList<EPGDetailBean> list = queryAppointment(id, nid);
		return !(list == null || list.isEmpty());
	}
	
	/**
	 * Removes every row whose f_id or nid matches, so one call can delete rows that share only one
	 * of the two keys.
	 */
	public void deleteAppointment(String id,String nid){
		String sql = "delete from "+OpenHelper.TABLE_LIVE_APPOINTMENT+" where ";
		sql += "f_id="+OpenHelper.quote(id);
		sql += " or ";
		sql += "nid="+OpenHelper.quote(nid);
		if(!(db instanceof SQLiteDatabase)){
            db.execSQL(sql);
        }else {
            SQLiteInstrumentation.execSQL(db,sql);
        }
	}
	
	public ArrayList<EPGDetailBean> queryAppointment(String id,String nid){
		ArrayList<EPGDetailBean> list = new ArrayList<>();
		Cursor cursor = null;
		try {
			String sql = "select * from "+OpenHelper.TABLE_LIVE_APPOINTMENT;
			// With both keys null the filter is skipped and every row is returned; with only one
			// null, that side is compared against the text null.
			if(id != null || nid != null){
				sql += " where ";
				sql += "f_id="+OpenHelper.quote(id);
				sql += " or ";
				sql += "nid="+OpenHelper.quote(nid);
			}
            if(!(db instanceof SQLiteDatabase)){
                cursor = db.rawQuery(sql,null);
            }else {
                cursor = SQLiteInstrumentation.rawQuery(db,sql,null);
            }
			if(cursor != null){
				// Any exception while reading or parsing a row ends the loop early; the rows
				// already parsed are still returned and the cursor is closed in finally.
				while(cursor.moveToNext()){
					String value = cursor.getString(cursor.getColumnIndex("live_value"));
					EPGDetailBean obj = HomBiz.gson.fromJson(value, EPGDetailBean.class);
					obj.nid = cursor.getString(cursor.getColumnIndex("nid"));
					list.add(obj);
				}
			}
		} catch (Exception e) {
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return list;
	}
	
	public ArrayList<EPGDetailBean> queryAllAppointment(){
		ArrayList<EPGDetailBean> list = new ArrayList<>();
		Cursor cursor = null;
		try {
			String sql = "select * from "+OpenHelper.TABLE_LIVE_APPOINTMENT;
            if(!(db instanceof SQLiteDatabase)){
                cursor = db.rawQuery(sql,null);
            }else {
                cursor = SQLiteInstrumentation.rawQuery(db,sql,null);
            }
			if(cursor != null){
				while(cursor.moveToNext()){
					String value = cursor.getString(cursor.getColumnIndex("live_value"));
					EPGDetailBean obj = HomBiz.gson.fromJson(value, EPGDetailBean.class);
					obj.nid = cursor.getString(cursor.getColumnIndex("nid"));
					list.add(obj);
				}
			}
		} catch (Exception e) {
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return list;
	}
	
	/**
	 * Returns the nid of the last matching row, or null when no row has this f_id.
	 */
	public String queryNidByEpgId(String id){
		String coid = null;
		String sql = "select nid from "+OpenHelper.TABLE_LIVE_APPOINTMENT+" where f_id="+OpenHelper.quote(id);
        Cursor cursor;
        if(!(db instanceof SQLiteDatabase)){
            cursor = db.rawQuery(sql,null);
        }else {
            cursor = SQLiteInstrumentation.rawQuery(db,sql,null);
        }
		if(cursor != null){
			try {
				while(cursor.moveToNext()){
					coid = cursor.getString(cursor.getColumnIndex("nid"));
				}
			} finally {
				cursor.close();
			}
		}
		return coid;
	}
}
