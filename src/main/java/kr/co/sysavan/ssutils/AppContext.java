/*
 * Keeps the Application passed to init and offers static helpers around it: dp and pixel
 * conversion, screen metrics, toasts posted to the UI thread through PatcherUtils, locale and
 * layout overrides, view layer queries and small string utilities. init must run before any helper
 * that reads app, since those use it without a null check.
 */
package kr.co.sysavan.ssutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import kr.co.sysavan.sspatcher.PatcherUtils;

@SuppressLint("NewApi")
public class AppContext {

	/**
	 * Adding 0.5 before truncating rounds non-negative results to the nearest pixel: 3dp at
	 * density 1.5 gives 4.5 + 0.5 = 5.0, so 5 pixels.
	 */
	public static int dpToPx(float dp) {
		return (int) (dp
				* app.getResources().getDisplayMetrics().density + 0.5);
	}

	private static Application app = null;

	public static Application getApp() {
		return app;
	}

	public static View findContentView(Activity actv) {
		View v = null;
		if (actv != null) {
			// Failures here are swallowed, so callers get null both for a null activity and for
			// any exception in the lookup.
			try {
				v = actv.getWindow()
						.getDecorView()
						.findViewById(android.R.id.content);
			} catch (Exception ee) {
			}
		}
		return v;
	}

	public static String stackTraceToString(Throwable thr) {
		String desc = "";
		if (thr != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The trace is written to an in-memory buffer and decoded with the platform
				// default charset; a null throwable or any failure yields an empty string.
				PrintStream ps = new PrintStream(baos);
				thr.printStackTrace(ps);
				baos.flush();
				desc = new String(baos.toByteArray());
			} catch (Exception ee) {
			}
		}
		return desc;
	}

	public static String join(Collection<?> col, String delim) {
		StringBuilder sb = new StringBuilder();
		Iterator<?> iterator = col.iterator();
		while (iterator.hasNext()) {
			sb.append(iterator.next());
			// Stops before adding a delimiter after the last element, so [a, b, c] with "," gives
			// "a,b,c" and an empty collection gives "".
			if (!iterator.hasNext())
				break;
			sb.append(delim);
		}
		return sb.toString();
	}

	public static void showToast(final int resId) {
		// Posting through PatcherUtils lets any thread call this; the string is resolved only when
		// the runnable runs.
		PatcherUtils.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(app, app.getString(resId),
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void init(Application application) {
		app = application;
		PatcherUtils.setApplication(app);
	}

	public enum ViewLayerType {
		Hardware, Sofeware, Unknown
	}

	public static void setSoftwareLayer(View v) {
		if (Build.VERSION.SDK_INT >= 11)
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public static void showToast(final String message) {
		PatcherUtils.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(app, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void setLocale(String lang, boolean forceSmall) {

		Resources res = app.getResources();
		// Change locale settings in the app.
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();
		// A null or empty lang keeps the current language; country and variant are always taken
		// from the current locale.
		if (lang != null && !lang.equals("")) {
			conf.locale = new Locale(lang, conf.locale.getCountry(),
					conf.locale.getVariant());
		}
		if (forceSmall) {
			int sizeMask = conf.screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK;
			// Any size bucket below XLARGE, including an undefined one, is replaced by XLARGE and
			// density is pinned to the 160 dpi baseline, so one dp equals one pixel; devices
			// already XLARGE keep their metrics.
			if (sizeMask < Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				conf.screenLayout = (conf.screenLayout & ~Configuration.SCREENLAYOUT_SIZE_MASK)
						| Configuration.SCREENLAYOUT_SIZE_XLARGE;
				dm.density = 1.0f;
				dm.densityDpi = 160;
				dm.scaledDensity = 1.0f;
			}
		}
		// The changed metrics belong to the shared app resources, so later dpToPx, pxToDp and
		// screen size calls see the new density.
		res.updateConfiguration(conf, dm);
	}

	public static DisplayMetrics getDisplayMetrics() {
		return app.getResources().getDisplayMetrics();
	}

	public static String getStringById(int resId) {
		return app.getString(resId);
	}

	public static ViewLayerType getLayerType(View view) {
		// Below API 11, and for LAYER_TYPE_NONE, the result is Unknown.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			int type = view.getLayerType();
			if (type == View.LAYER_TYPE_HARDWARE) {
				return ViewLayerType.Hardware;
			} else if (type == View.LAYER_TYPE_SOFTWARE) {
				return ViewLayerType.Sofeware;
			}
		}
		return ViewLayerType.Unknown;
	}

	public static void applySoftwareLayer(Activity activity) {
		View cv = AppContext.findContentView(activity);
		if (cv != null) {
			setSoftwareLayer(cv);
		}
	}

	public static boolean isBlank(String text) {
		return (text == null) || (text.trim().length() == 0);
	}

	public static float pxToDp(int pixel) {
		// Inverse of dpToPx without rounding: 5 pixels at density 1.5 gives about 3.33.
		return pixel / app.getResources().getDisplayMetrics().density;
	}

	public static int getScreenWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return getDisplayMetrics().heightPixels;
	}

	public static boolean isDebuggable() {
		boolean di = false;
		try {
			// Any exception, including app not yet set, leaves the result false.
			di = (0 != (getApp().getApplicationInfo().flags
					& ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (Exception ee) {
		}
		return di;
	}

	public static boolean isTelevision() {
		if (Build.VERSION.SDK_INT >= 21) {
			return app.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_LEANBACK);
		} else {
			return false;
		}
	}
}
