package cn.com.hh.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdano.domian.SchoolInfo;

public class SqliteHelper extends SQLiteOpenHelper {

	public static final String TB_SCHOOL = "school";

	public SqliteHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TB_SCHOOL + "(" + SchoolInfo.ID
				+ " integer primary key," + SchoolInfo.SCHOOLID + " varchar,"
				+ SchoolInfo.SCHOOLNAME + " varchar)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TB_SCHOOL);
		onCreate(db);
	}
}
