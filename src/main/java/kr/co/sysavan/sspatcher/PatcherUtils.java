/*
 * Two small helpers: one forwards the Application to AppContext, the other runs work on the main
 * thread.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class PatcherUtils {
	/**
	 * Bound to the main looper at class load, so any thread may post through it.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static void setApplication(Application application) {
		AppContext.setApplication(application);
	}

	/** Runs at once on the main thread, otherwise posts to it. */
	public static void runOnUiThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}
}
