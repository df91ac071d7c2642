/*
 * Per-process string storage built on SharedPreferences. getString and putString touch only the
 * calling process's file, while getAllValues scans the shared_prefs directory for the other
 * processes' files and reads one key from each.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * String values that each process of the app keeps for itself and that the other processes can
 * read: every process writes its own preferences file "ssipdp_&lt;process name&gt;".
 */
public class SSInterProcessDataProvider {
	private static final String PREFIX = "ssipdp_";

	public static class ProcessValue {
		public final String process;
		public final String value;

		ProcessValue(String process, String value) {
			this.process = process;
			this.value = value;
		}
	}

	private static String ownName(Context context) {
		String process = Application.getProcessName();
		// Characters other than letters, digits, dot and underscore become underscores: process
		// "a.b:sync" gives "ssipdp_a.b_sync". Without a process name the package name is used.
		return PREFIX + (process != null ? process : context.getPackageName()).replaceAll("[^A-Za-z0-9._]", "_");
	}

	@SuppressWarnings("deprecation")
	private static SharedPreferences prefs(Context context, String name) {
		// MODE_MULTI_PROCESS makes each getSharedPreferences call recheck a file another process
		// may have changed.
		return context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
	}

	public static String getString(Context context, String key, String defValue) {
		return prefs(context, ownName(context)).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		// commit writes synchronously, so the value is on disk before another process looks.
		prefs(context, ownName(context)).edit().putString(key, value).commit();
	}

	/** The values stored under key by the app's other processes. */
	public static List<ProcessValue> getAllValues(Context context, String key) {
		List<ProcessValue> values = new ArrayList<ProcessValue>();
		String own = ownName(context);
		String[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").list();
		// list() gives null when the directory is missing or unreadable; the result is then an
		// empty list.
		if (files == null) {
			return values;
		}
		for (String file : files) {
			if (!file.startsWith(PREFIX) || !file.endsWith(".xml")) {
				continue;
			}
			// Strips ".xml": "ssipdp_a.b_sync.xml" gives name "ssipdp_a.b_sync" and process
			// "a.b_sync", the sanitised form, not the raw process name.
			String name = file.substring(0, file.length() - 4);
			if (name.equals(own)) {
				continue;
			}
			String value = prefs(context, name).getString(key, null);
			if (value != null) {
				values.add(new ProcessValue(name.substring(PREFIX.length()), value));
			}
		}
		return values;
	}
}
