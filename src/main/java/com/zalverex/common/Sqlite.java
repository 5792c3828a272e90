/*
 * Wraps one SQLite database with three tables created by sql_create. Each query or write closes
 * the previously opened connection and opens a new one, so a Cursor from exec_cursor is usable
 * only until the next call on the same object. Write failures can be logged through
 * MyApp.err_logs_set under the table name.
 */
package com.zalverex.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Sqlite
{
	final String db_name = "qlv77_love_db";
	SQLiteDatabase db;
	DatabaseHelper dbHelper;
	
	public Sqlite(Context context)
	{
		dbHelper = new DatabaseHelper(context, db_name, 9);
	}
	
	public void sql_create()
	{
		try
		{
			db = dbHelper.getReadableDatabase();
			db.execSQL("create table if not exists notifys(id integer primary key autoincrement,"
					+ "user_id integer," 
					+ "notify_type integer,"
					+ "content varchar," 
					+ "open_loveid integer," 
					+ "tab varchar," 
					+ "created_at varchar," 
					+ "is_show integer)");
			db.execSQL("create table if not exists memorial_days(id integer primary key autoincrement,"
					+ "service_id integer," 
					+ "love_id integer," 
					+ "title varchar," 
					+ "db_date varchar," 
					+ "desc varchar," 
					+ "y_m integer,"
					+ "last_tip_time varchar,"
					+ "status integer)");
			db.execSQL("create table if not exists errors(id integer primary key autoincrement,"
					+ "user_id varchar," 
					+ "version integer," 
					+ "network integer," 
					+ "title varchar," 
					+ "body varchar," 
					+ "created_at varchar)");
		}catch (Exception e)
		{
			e.printStackTrace();
		}finally{
			if(db != null) db.close();
		}
	}
	/**
	 * Returns null if the query fails; on success the database stays open because the returned
	 * cursor reads from it.
	 */
	public Cursor exec_cursor(String sql)
	{
		Cursor cursor = null;
		try
		{
			if(db != null){
				db.close();
			}
			db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(sql, null);
		} catch (Exception e)
		{
			db.close();
			MyApp.log("exec_cursor_ex", sql);
			e.printStackTrace();
		}
		return cursor;
	}

	public void exec_writable(String sql)
	{
		exec_writable(sql, true);
	}
	/**
	 * When err is true, a failed statement is cut down to its table name before logging: "delete
	 * from notifys where id=1" gives "notifys", "insert into errors(title) values(...)" gives
	 * "errors", and "update memorial_days set ..." gives "memorial_days". Passing false logs only
	 * to MyApp.log.
	 */
	public void exec_writable(String sql, boolean err)
	{
		try
		{
			if(db != null){
				db.close();
			}
			db = dbHelper.getWritableDatabase();
			db.execSQL(sql);
		}catch (Exception e)
		{
			if(err){
				if(sql.indexOf("delete from ") > -1){
					sql = sql.replace("delete from ", "");
					if(sql.indexOf(" ") > 0){
						sql = sql.substring(0, sql.indexOf(" "));
					}
				}else if(sql.indexOf("insert into ") > -1){
					sql = sql.replace("insert into ", "");
					if(sql.indexOf("(") > 0){
						sql = sql.substring(0, sql.indexOf("("));
					}
				}else if(sql.indexOf("update ") > -1){
					sql = sql.replace("update ", "");
					if(sql.indexOf(" ") > 0){
						sql = sql.substring(0, sql.indexOf(" "));
					}
				}
				MyApp.err_logs_set(sql, e.toString());
			}
			MyApp.log("exec_writable_ex", sql);
			e.printStackTrace();
		}finally
		{
			if(db != null) db.close();
		}
	}
	
	public void deleteDB(Context context) {
		context.deleteDatabase(db_name);
		
	}

	/**
	 * Closes both the open connection and the helper.
	 */
	public void close()
	{
		if(db != null){
			db.close();
		}
		if(dbHelper != null){
			dbHelper.close();
		}
	}
}
