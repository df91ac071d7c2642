/*
 * Typed static reads and writes over one SharedPreferences file named by PREF_NAME, opened through
 * the Application stored by setApplication, which must run before any other method. Each call
 * reopens the file by name, and each write goes through its own editor and commit, so the value is
 * stored before the method returns. Keys are read with the type they were written with.
 */
package kr.co.sysavan.comico;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	static final String PREF_NAME = "comicsPref";
	
	/**
	 * Null until setApplication runs; every getter and setter throws NullPointerException before
	 * then.
	 */
	private static Application application = null;
	
	/**
	 * Extract from SharedPreference
	 * @param aName name
	 * @param aDefaultValue default value
	 */
	static public float getFloat(String aName, Float aDefaultValue) {
		// The Float default is unboxed, so a null default throws; reading a key stored with
		// another type throws ClassCastException.
		SharedPreferences prefs = application.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return prefs.getFloat(aName, aDefaultValue);
	}
	static public int getInt(String aName, int aDefaultValue) {
		SharedPreferences prefs = application.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(aName, aDefaultValue);
	}
	static public long getLong(String aName, long aDefaultValue) {
		SharedPreferences prefs = application.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return prefs.getLong(aName, aDefaultValue);
	}
	/**
	 * A null Boolean default throws when unboxed, and the same happens in putBoolean and putFloat
	 * for a null value.
	 */
	static public Boolean getBoolean(String aName, Boolean aDefaultValue) {
		SharedPreferences prefs = application.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(aName, aDefaultValue);
	}
	static public String getString(String aName, String aDefaultValue) {
		SharedPreferences prefs = application.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return prefs.getString(aName, aDefaultValue);
	}
	
	static public void setApplication(Application app) {
		application = app;
	}
	
	/**
	 * Save int to SharePreferences
	 */
	static public void putInt(String aName, int aValue) {
		SharedPreferences prefs = application.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(aName, aValue);
		// commit writes synchronously on the calling thread; its success result is not used.
		editor.commit();
	}
	/**
	 * Save long to SharePrefs. 
	 */
	static public void putLong(String aName, long aTime) {
		SharedPreferences prefs = application.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putLong(aName, aTime);
		editor.commit();
	}
	/**
	 * Save boolean to SharePreferences.
	 */
	static public void putBoolean(String aName, Boolean aValue) {
		SharedPreferences prefs = application.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(aName, aValue);
		editor.commit();
	}
	/**
	 * Save float to SharePreferences.
	 */
	static public void putFloat(String aName, Float aValue) {
		SharedPreferences prefs = application.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(aName, aValue);
		editor.commit();
	}
	/**
	 * Save String to SharePreferences.
	 */
	static public void putString(String aName, String aValue) {
		SharedPreferences prefs = application.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(aName, aValue);
		editor.commit();
	}
	
}
