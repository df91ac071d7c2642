/*
 * Logs the time between consecutive calls as a "tts" event queued on WebLog; the first call only
 * records a start time.
 */
package kr.co.sysavan.comico.ui;

import kr.co.sysavan.sspatcher.WebLog;

import org.json.JSONException;
import org.json.JSONObject;

class TtsTimer {
	public static long lastReportTime = 0;
	
	public static void reportElapsed() {
		if (lastReportTime == 0) {
			lastReportTime = System.currentTimeMillis();
			return;
		}
		
		long currTime = System.currentTimeMillis();
		long stime = currTime - lastReportTime;
		lastReportTime = currTime;
		
		try {
			final JSONObject json = new JSONObject();
			json.put("event", "tts");
			json.put("time", WebLog.getTimestamp());
			// Whole seconds since the previous call, truncated: 2500 ms logs 2.
			json.put("stime", stime / 1000);
			WebLog.getInstance().enqueueLog(json.toString());
		} catch (JSONException e) {}
	}
}
