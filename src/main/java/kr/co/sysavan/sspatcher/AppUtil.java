/*
 * Keeps one random UUID per installation in the "ssudid" preferences and caches it in a static
 * field after the first read.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AppUtil {
	private static String deviceId = null;

	/**
	 * An id for this installation: made once at random and kept in the app's preferences.
	 */
	public static synchronized String getDeviceId(Context context) {
		if (deviceId == null) {
			SharedPreferences pref = context.getSharedPreferences("ssudid", Context.MODE_PRIVATE);
			deviceId = pref.getString("udid", null);
			if (deviceId == null) {
				deviceId = UUID.randomUUID().toString();
				// commit writes before returning; clearing app data loses the id, and the next
				// call makes a new one.
				pref.edit().putString("udid", deviceId).commit();
			}
		}
		return deviceId;
	}
}
