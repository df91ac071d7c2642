/*
 * Rebuilds the device's local notifications from a list of PushItem. Every stored one is
 * cancelled, then each future item is scheduled with its message and an action payload.
 */
package kr.co.sysavan.comico;

import android.app.Application;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

import kr.co.sysavan.comico.viewer.SettingActivity;
import kr.co.sysavan.sspatcher.LogUtil2;
import kr.co.sysavan.sspush.LocalPushItem;
import kr.co.sysavan.sspush.SSLocalPush;

/**
 * Replaces the local pushes with the server's list. The data carries {"action":..}, which
 * DummyActivity reads back from the notification's "localpushinfo".
 */
public class PushScheduler {
	static final String TAG = "PushScheduler";

	public static void scheduleAll(Application app, ArrayList<PushItem> items) {
		// Cancelling runs before the setting check, so with local push turned off every pending
		// one is still cleared.
		for (LocalPushItem old : SSLocalPush.loadAll(app)) {
			SSLocalPush.cancel(app, old.requestCode);
		}
		if (!SettingActivity.isLocalPushEnabled(app)) {
			return;
		}
		SimpleDateFormat fmt = new SimpleDateFormat(LocalPushItem.DATE_FORMAT_PATTERN);
		// fireTime is read as GMT whatever the device's own time zone.
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		long now = System.currentTimeMillis();
		for (int i = 0; i < items.size(); i++) {
			PushItem item = items.get(i);
			try {
				Calendar cal = Calendar.getInstance();
				cal.setTime(fmt.parse(item.fireTime));
				if (cal.getTimeInMillis() <= now) {
					continue;
				}
				JSONObject data = new JSONObject();
				data.put("action", item.action);
				// Request codes follow list position, 1 to n, so a skipped item leaves its number
				// unused.
				SSLocalPush.schedule(app, i + 1, cal, item.message, data.toString());
			} catch (Exception e) {
				// A failure on one item, such as a fireTime that does not parse, drops only that
				// item; the rest are still scheduled.
				LogUtil2.logErrorWithThrowable(TAG, "bad push item " + item.fireTime, e);
			}
		}
	}
}
