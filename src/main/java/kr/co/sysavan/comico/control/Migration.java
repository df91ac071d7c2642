/*
 * Runs once, guarded by a preference flag: each downloaded file whose JSON tag has type "npk" and
 * names a book set that BookManager no longer holds is deleted, and then the flag is set.
 * DownloadManager.init must have run first, since getInstance is used without a null check.
 */
package kr.co.sysavan.comico.control;

import android.util.Log;

import kr.co.sysavan.comico.Preferences;
import kr.co.sysavan.sspatcher.LogUtil2;

import org.json.JSONObject;

public class Migration {
	static final String TAG = "Migration";

	public static void migrate() {
		BookManager db = BookManager.getInstance();

		if (!Preferences.getBoolean("migration20120522", false)) {
			Log.i(TAG, "Start Migration 20120522!");

			// Copied to an array because deleteFile removes entries from the manager's map.
			DownloadManager.FileInfo[] files = DownloadManager.getInstance()
					.getFileInfos().toArray(new DownloadManager.FileInfo[0]);
			for (DownloadManager.FileInfo file : files) {
				// An empty or non-JSON tag, or one without "type", throws; the error is logged and
				// that file is kept.
				if (file.tag != null) {
					try {
						boolean exist = false;
						JSONObject tag = new JSONObject(file.tag);
						String fileType = tag.getString("type");
						if (fileType.equals("npk")) {
							if (tag.has("booksetid")) {
								String bookSetId = tag.getString("booksetid");
								kr.co.sysavan.comico.model.Bookset set = db
										.getBookSet(bookSetId);
								exist = (set != null) ? true : false;
								LogUtil2.logInfo(TAG, "migration file - "
										+ file.localPath + " " + exist);
								if (exist == false) {
									file.deleteFile();
								}
							}
						}
					} catch (Exception e) {
						LogUtil2.logErrorWithThrowable(TAG, "", e);
					}
				}

			}
			
			// Set even when some entries failed, so they are not tried again.
			Preferences.putBoolean("migration20120522", true);
		}
	}

}
