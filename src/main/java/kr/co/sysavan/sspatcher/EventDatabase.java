/*
 * SQLite helper for sspatcher_event.db; other code opens it and reads or writes the table named by
 * getTableName.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Exposure state of the patcher's event pop-ups: one row per event id.
 */
public class EventDatabase extends SQLiteOpenHelper {
	private static final String TABLE_NAME = "event";

	public EventDatabase(Context context) {
		super(context, "sspatcher_event.db", null, 1);
	}

	public static String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _event_id is the primary key, so a plain second insert of the same id is rejected.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (_event_id TEXT PRIMARY KEY, _data TEXT, _attime TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
