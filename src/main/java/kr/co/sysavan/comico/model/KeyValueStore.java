/*
 * Keeps string pairs in one SQLite table keyed by _key, behind a process-wide instance that init
 * must create before getInstance returns anything but null. Each access method is synchronized on
 * that instance, opens the database, runs a parameterized statement and closes it. Writes use
 * insert or replace, so a key holds one value, and prefix lookups use LIKE.
 */
package kr.co.sysavan.comico.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;

import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.sspatcher.LogUtil2;
import kr.co.sysavan.sspatcher.StoragePaths;

public class KeyValueStore extends SQLiteOpenHelper {
	public static final String TABLE_NAME = "key_val";
	private static final String DB_NAME = "ComicoDB";

	private static KeyValueStore instance = null;
	/**
	 * DB_NAME names this logger and tags the debug logs, while the database file itself is named
	 * by AppConfig.dbName.
	 */
	public static final StoragePaths logger = new StoragePaths(DB_NAME);
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;

	private KeyValueStore(Context context) {
		super(context, AppConfig.dbName, null, 1);
	}

	public static KeyValueStore getInstance() {
		return instance;
	}

	public static void init(Context context) {
		instance = new KeyValueStore(context);
	}

	public static StoragePaths getLogger() {
		return logger;
	}

	synchronized public String getValue(String key) {
		SQLiteDatabase db = getReadableDatabase();
		String data = readValue(db, key);
		db.close();
		return data;
	}

	/**
	 * Returns the first column of the matching row, or null when the key is absent; with a primary
	 * key at most one row matches.
	 */
	private String readValue(SQLiteDatabase db, String key) {
		Cursor cursor = db.rawQuery(String.format("SELECT _val FROM %s WHERE _key = ?", TABLE_NAME), new String[] { key });
		String data = null;
		if (cursor.moveToNext()) {
			data = cursor.getString(0);
		}
		cursor.close();
		return data;
	}

	synchronized public boolean putValue(String key, String value) {
		return putValueIfMissing(key, value, false);
	}

	/**
	 * With setIfNull true, an existing key is left untouched and false is returned; otherwise the
	 * value is written, replacing any old one, and true is returned.
	 */
	synchronized public boolean putValueIfMissing(String key, String value, boolean setIfNull) {
		LogUtil2.logDebug(DB_NAME, "SetValue : " + key + " = " + value);
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		// Reads through the database held here so it stays open for the transaction.
		if (setIfNull && readValue(db, key) != null) {
			db.endTransaction();
			return false;
		} else {
			db.execSQL(String.format("insert or replace into %s (_key,_val) values (?,?)", TABLE_NAME), new Object[] { key, value });
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			return true;
		}
	}

	synchronized public ArrayList<String> getValuesByPrefix(String prefix) {
		ArrayList<String> ret = new ArrayList<String>();
		SQLiteDatabase db = getReadableDatabase();
		// Appending % makes this a prefix match; a % or _ inside prefix also acts as a wildcard,
		// and SQLite's LIKE ignores ASCII case by default.
		Cursor c = db.rawQuery(String.format("SELECT _val FROM %s WHERE _key like ?", TABLE_NAME), new String[] { prefix + '%' });
		while (c.moveToNext()) {
			String data = c.getString(0);
			ret.add(data);
		}
		c.close();
		db.close();
		return ret;
	}

	/**
	 * Returns a list with at most one pair, empty when no key matches; with no ORDER BY, the row
	 * taken is whichever one SQLite yields first.
	 */
	synchronized public ArrayList<Pair<String, String>> getFirstPairByPrefix(String prefix) {
		ArrayList<Pair<String, String>> ret = new ArrayList<Pair<String, String>>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT _key,_val FROM %s WHERE _key like ?", TABLE_NAME), new String[] { prefix + '%' });
		if (c.moveToNext()) {
			ret.add(new Pair<String, String>(c.getString(0), c.getString(1)));
		}
		c.close();
		db.close();
		return ret;
	}

	synchronized public void removeValue(String key) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(String.format("delete from %s where _key = ?", TABLE_NAME), new Object[] { key });
		db.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(String.format("CREATE TABLE %s ( _key TEXT PRIMARY KEY, _val TEXT );", TABLE_NAME));
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	/**
	 * Drops the table and rebuilds it, so every stored pair is lost on a version change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS key_val");
		onCreate(db);
	}

}
