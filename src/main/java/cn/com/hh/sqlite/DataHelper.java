/*
 * Wraps one writable connection to a local SQLite database and reads, checks, updates, inserts and
 * deletes rows of its "school" table, matched by the schoolid column. The constructor opens the
 * connection at once, so every method expects it to be open, and Close must come last.
 */
package cn.com.hh.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import com.evdano.domian.SchoolInfo;

import java.util.ArrayList;
import java.util.List;

public class DataHelper {

	private static String DB_NAME = "dating.db";
	private static int DB_VERSION = 2;

	private SQLiteDatabase db;
	private SqliteHelper dbHelper;

	public DataHelper(Context context) {
		dbHelper = new SqliteHelper(context, DB_NAME, null, DB_VERSION);

		db = dbHelper.getWritableDatabase();
	}

	public void Close() {
		db.close();
		dbHelper.close();
	}

	/**
	 * Columns are read by position: column 1 becomes id and column 2 becomes name, in _id order.
	 * The loop stops at the end or at the first row whose column 1 is null, so later rows are
	 * dropped. An empty table gives an empty list.
	 */
	public List<SchoolInfo> GetSchoolList(Boolean isSimple) {
		List<SchoolInfo> list = new ArrayList<SchoolInfo>();
		Cursor c = db.query("school", null, null, null, null, null, "_id ASC");
		c.moveToFirst();
		while (!c.isAfterLast() && c.getString(1) != null) {
			SchoolInfo schoolInfo = new SchoolInfo();
			schoolInfo.id = c.getString(1);
			schoolInfo.name = c.getString(2);
			list.add(schoolInfo);
			c.moveToNext();

		}
		c.close();
		return list;
	}

	public Boolean HaveSchoolInfo(String SchoolId) {
		Log.e("HaveSchoolInfo", "in");
		Boolean result = false;
		Cursor c = db.query("school", null, "schoolid=?",
				new String[] { String.valueOf(SchoolId) }, null, null, null);
		Log.e("HaveSchoolInfo", "1");
		// moveToFirst is true exactly when at least one row has this schoolid.
		result = c.moveToFirst();
		Log.e("HaveSchoolInfo", "2");
		Log.e("HaveSchoolInfo", result.toString());
		c.close();
		return result;
	}

	public int UpdateSchoolInfo(String schoolName, Bitmap userIcon,
			String SchoolId) {
		ContentValues cv = new ContentValues();
		cv.put("schoolname", schoolName);
		// Only schoolname is written; the result is the number of rows changed, 0 when no row
		// matches.
		int re = db.update("school", cv, "schoolid=?",
				new String[] { String.valueOf(SchoolId) });
		Log.e("UpdateSchoolInfo2", re + "");

		return re;
	}

	public int UpdateSchoolInfo(SchoolInfo schoolInfo) {
		ContentValues cv = new ContentValues();
		cv.put("schoolid", schoolInfo.id);
		cv.put("schoolname", schoolInfo.name);
		int re = db.update("school", cv, "schoolid=?",
				new String[] { String.valueOf(schoolInfo.id) });
		Log.e("UpdateSchoolInfo", re + "");

		return re;
	}

	public Long SaveSchoolInfo(SchoolInfo schoolinfo) {
		ContentValues cv = new ContentValues();
		cv.put("schoolid", schoolinfo.id);
		cv.put("schoolname", schoolinfo.name);
		// The result is the new row id, or -1 when the insert fails.
		Long uid = db.insert("school", "_id", cv);
		Log.e("SaveSchoolInfo", "" + uid);
		return uid;
	}

	public int DelSchoolInfo(String SchoolId) {
		int re = db.delete("school", "schoolid=?",
				new String[] { String.valueOf(SchoolId) });
		Log.e("DelSchoolInfo", re + "");

		return re;

	}
}
