/*
 * SQLite helper for ssweblog.db; callers queue and fetch rows through the table named by
 * getTableName.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Queue of web log entries waiting for upload; _status is 'queueing' or 'sending'.
 */
public class LogDatabase extends SQLiteOpenHelper {
	private static final String TABLE_NAME = "log";

	public LogDatabase(Context context) {
		super(context, "ssweblog.db", null, 1);
	}

	public static String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No key column is declared, so identical rows can coexist and are told apart only by
		// SQLite's rowid.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (_status TEXT, _data TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
