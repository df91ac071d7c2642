/*
 * Reads and writes typed values in one private SharedPreferences file obtained from the
 * Application held by AppContext. Each getter returns the caller's default when no Application is
 * set yet or no preferences object comes back, and each setter does nothing in those cases;
 * dumpAll has no such guard.
 */
package kr.co.sysavan.ssutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.util.Map;

public class Prefs {
	/**
	 * Every read, write and dump uses this one file name, so keys from all callers share a single
	 * namespace.
	 */
	private static String prefsName = "SSPreferrence";

	/**
	 * Returns a primitive float, so the boxed default is unboxed on each return path.
	 */
	public static float getFloat(String key, Float defValue) {
		if (AppContext.getApp() == null)
			return defValue;

		SharedPreferences prefs = AppContext.getApp().getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);
		if (prefs == null) {
			return defValue;
		}

		return prefs.getFloat(key, defValue);
	}

	/**
	 * No Application or no preferences object means defValue comes back unchanged.
	 */
	public static int getInt(String key, int defValue) {
		if (AppContext.getApp() != null) {
			SharedPreferences prefs = AppContext.getApp().getSharedPreferences(
					prefsName, Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getInt(key, defValue);
			}
		}

		return defValue;
	}

	public static Boolean getBoolean(String key, Boolean defValue) {
		if (AppContext.getApp() != null) {
			SharedPreferences prefs = AppContext.getApp().getSharedPreferences(
					prefsName, Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean(key, defValue);
			}
		}

		return defValue;
	}

	public static String getString(String key, String defValue) {
		if (AppContext.getApp() != null) {
			SharedPreferences prefs = AppContext.getApp().getSharedPreferences(
					prefsName, Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getString(key, defValue);
			}
		}

		return defValue;
	}

	public static void dumpAll() {
		SharedPreferences prefs = AppContext.getApp().getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);
		StringBuilder sb = new StringBuilder();
		sb.append("Dumping shared preferences...\n");
		// Each entry is logged as "(key)=(value)(Type)": a Float 0.5 under "volume" becomes
		// "(volume)=(0.5)(Float)", and a null value prints "(null)" with no type.
		Map<String, ?> map = prefs.getAll();
		for (Map.Entry<String, ?> e : map.entrySet()) {
			Object v = e.getValue();
			if (v == null)
				sb.append(String.format("(%s)=(null)%n", e.getKey()));
			else
				sb.append(String.format("(%s)=(%s)(%s)%n",
						e.getKey(),
						String.valueOf(v),
						v.getClass().getSimpleName()));
		}
		sb.append("Dump complete\n");
		Log.d("SSPreference", sb.toString());
	}

	public static void putInt(String key, int val) {
		if (AppContext.getApp() == null)
			return;

		SharedPreferences prefs = AppContext.getApp().getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor e = prefs.edit();
			if (e != null) {
				e.putInt(key, val);
				// commit writes synchronously on the calling thread; each put opens and commits
				// its own editor, so several puts mean several separate writes.
				e.commit();
			}
		}
	}

	public static void putBoolean(String key, Boolean val) {
		if (AppContext.getApp() == null)
			return;

		SharedPreferences prefs = AppContext.getApp().getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor e = prefs.edit();
			if (e != null) {
				e.putBoolean(key, val);
				e.commit();
			}
		}
	}

	public static void putFloat(String key, Float val) {
		if (AppContext.getApp() == null)
			return;

		SharedPreferences prefs = AppContext.getApp().getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor e = prefs.edit();
			if (e != null) {
				e.putFloat(key, val);
				e.commit();
			}
		}
	}

	public static void putString(String key, String val) {
		if (AppContext.getApp() == null)
			return;

		SharedPreferences prefs = AppContext.getApp().getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor e = prefs.edit();
			if (e != null) {
				e.putString(key, val);
				e.commit();
			}
		}
	}
}
