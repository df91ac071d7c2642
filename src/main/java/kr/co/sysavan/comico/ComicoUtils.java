/*
 * Static helpers shared by the app, built around one Application reference that setApplication
 * stores and that dpToPx, showToast, getString and isSmallScreen read, so setApplication must run
 * before any of them. getNetworkType sorts the active connection into none, Wi-Fi or mobile, and
 * runWithNetworkCheck uses that result to run an "ok" or "cancel" callback, asking the user first
 * on mobile data. confirmFinish keeps a static deadline between calls to build a
 * press-twice-to-leave back button. The rest are stand-alone helpers for maps, JSON, files, toasts
 * and an MD5 file checksum.
 */
package kr.co.sysavan.comico;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

import kr.co.sysavan.sspatcher.LogUtil2;

public class ComicoUtils {
	
	/**
	 * Null until setApplication runs; every helper here that reads it throws NullPointerException
	 * before then.
	 */
	private static Application application = null;
	
	/**
	 * Pixel limit that isSmallScreen compares with the shorter side of the display.
	 */
	public static final int MAX_SMALL_SCREEN_SIZE = 480;         // screen size w/h
	
	/**
	 * Results of getNetworkType; NETWORK_NONE also stands for missing system services, unknown
	 * mobile subtypes and any connection type other than Wi-Fi or mobile.
	 */
	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_MOBILE = 2;
	
	public static int dpToPx(float dps) {
		Resources r = application.getResources();
		// Adding 0.5 before the int cast rounds to the nearest pixel for positive input: 3 dp at
		// density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
		return (int) (dps * r.getDisplayMetrics().density + 0.5);
	}
	
	static public Application getApplication() {
        return application;
    }
	
	public static String pushMessage = null;
	
	/**
	 * Only each package's lowercased name goes into the set, so names that differ only in case
	 * collapse into one entry.
	 */
	public static HashSet<String> getInstalledApps(Context ctx) {
		HashSet<String> summaries = new HashSet<String>();		
		List<PackageInfo> pinfos = ctx.getPackageManager().getInstalledPackages(0);
		for( int i=0; i<pinfos.size(); ++i ) {
			PackageInfo pinfo = pinfos.get(i);		
			String pkgName = pinfo.packageName.toLowerCase();			
			String ver = pinfo.versionName;
			int verCode = pinfo.versionCode;		
			summaries.add(pkgName);
		}		
		return summaries;
	}
	
	/**
	 * Pairs consecutive arguments as key and value: makeMap("a", 1, "b", 2) gives {a=1, b=2}, no
	 * arguments give an empty map, and a repeated key keeps its last value.
	 */
	public static Map<Object, Object> makeMap(Object... params) {
		if( params.length%2 != 0 ) {
			throw new IllegalStateException("parameter count must be even!");
		}
		
		Map<Object, Object> m = new HashMap<Object, Object>();
		for( int i=0; i<params.length; i=i+2 ) {
			m.put(params[i], params[i+1]);
		}
		
		return m;
	}
	
	public static int getNetworkType(Context ctx) {		
		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager telephony = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);		
		if( cm == null || telephony == null ) {
			return NETWORK_NONE;
		}
		
		NetworkInfo info = cm.getActiveNetworkInfo();
		if( info == null ) {
			return NETWORK_NONE;
		}
		
		int type = info.getType();
		int subtype = info.getSubtype();
		
		// A mobile connection whose subtype the telephony service reports as unknown is treated as
		// no network.
		if( type == ConnectivityManager.TYPE_WIFI ) {
			return NETWORK_WIFI;
		} else if( type == ConnectivityManager.TYPE_MOBILE ) {
			if( subtype != TelephonyManager.NETWORK_TYPE_UNKNOWN ) {
				return NETWORK_MOBILE;
			} else {
				return NETWORK_NONE;
			}			
		} else {
			return NETWORK_NONE;
		}
	}
	
	public static boolean isMainThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}
	
	public static void initialize(Context context) {        
    }
	
    /**
     * Each key is cast to String; a non-String key or a value JSONObject rejects jumps to the
     * catch, which ends the loop, so the object comes back holding only the entries put before it.
     */
    public static JSONObject toJson(Map<?, ?> map) {
    	JSONObject obj = new JSONObject();
        try {
        	for( Entry<?, ?> e : map.entrySet() ) {
        		obj.put((String) e.getKey(), e.getValue());
        	}
        } catch(Exception e) {
        	Log.d("Utils", "error makeJSonObjectFromMap");
        }
        return obj;
    }

    public static void showToast(String msg) {
        Toast.makeText(application, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resId) {
        Toast.makeText(application, application.getString(resId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the task to the background and then kills the current process, so the caller should
     * expect nothing after this call to run.
     */
    public static void exitApp(Activity activity) {
        activity.moveTaskToBack(true);
        // kill app
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
    
    /**
     * First call sets a deadline 2000 ms ahead, shows msg and returns false; a call before that
     * deadline finishes the activity, also exits the process when finishApp is set, and returns
     * true. Example: a call at t=1000 sets 3000, one at 2500 finishes, one at 3500 only shows the
     * toast again.
     */
    public static boolean confirmFinish(Activity activity, String msg, boolean finishApp) {
    	boolean ret = false;
        long curr = System.currentTimeMillis();
        if( curr < lastBackPressTime ) {
        	ret = true;
           	activity.finish();
           	if( finishApp ) {
           		exitApp(activity);
           	}
        } else {
        	lastBackPressTime = curr+2000;	// After 2 seconds
        	Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
        return ret;
    }
    
    /**
     * Static, so one deadline is shared by every activity that calls confirmFinish.
     */
    private static long lastBackPressTime = 0;

    public static void log(String msg) {
        LogUtil2.logDebug("ComicoUtils", msg);
    }

    /**
     * Runs when the dummy trampoline finishes after the main frame: it leaves with no animation,
     * as it came.
     */
    public static void onDummyResult(Activity activity) {
        activity.overridePendingTransition(0, 0);
    }

    public static void setApplication(Application app) {
        application = app;
    }
    
    public static boolean fileExists(String path) {
    	File f = new File(path);
    	return f.exists();
    }
    
    /**
     * Wi-Fi runs okRunnable at once, no network runs cancelRunnable at once, and mobile data asks
     * the user first; either runnable may be null and is then skipped.
     */
    public static void runWithNetworkCheck(final Context context, final Runnable okRunnable, final Runnable cancelRunnable) {
	    int networkState = getNetworkType(context);
        if (networkState == NETWORK_MOBILE) {
            // The dialog cannot be dismissed with the back key, so the user must choose one of the
            // two buttons, and the context has to be one that can show a dialog.
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.connected_3g))
                    .setMessage(context.getString(R.string.download_using_3g))
                    .setCancelable(false)
                    .setPositiveButton("예", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if( okRunnable != null ) {
                                okRunnable.run();
                            }
                        }
                    })
                    .setNegativeButton("아니요", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if( cancelRunnable != null ) {
                                cancelRunnable.run();
                            }
                        }
                    })
                    .show();
        } else if( networkState == NETWORK_NONE ) {
        	if( cancelRunnable != null ) {
        		cancelRunnable.run();
        	}
		} else {
			if( okRunnable != null ) {
				okRunnable.run();
			}
		}
    }

    static public boolean isSmallScreen() {
		DisplayMetrics dm = application.getResources().getDisplayMetrics();
		
		int w, h;
		w = dm.widthPixels;
		h = dm.heightPixels;
		
		// Uses the shorter side, so the answer does not change with orientation: 480x800 gives 480
		// <= 480, true; 720x1280 gives false.
		return (w < h ? w : h) <= MAX_SMALL_SCREEN_SIZE;
	}

    public static SharedPreferences getPreferences(Context mainActivity) {
        // This file name differs from the one Preferences uses, so values stored here are not seen
        // through Preferences.
        return mainActivity.getSharedPreferences("kr.co.sysavan", Context.MODE_PRIVATE);
    }

    public static String getString(int id) {
        return application.getString(id);
    }

    public static boolean isEmpty(String s) {
        // Whitespace-only strings count as empty as well as null and "".
        return s == null || s.trim().length() == 0;
    }
    
    /**
     * Returns false both when the file does not exist and when deletion fails.
     */
    public static boolean deleteFile(String filePath) {
		final File toDelete = new File(filePath);
		
		boolean deleted = false;
		if( toDelete.exists() ) {
			deleted = toDelete.delete();
		}
		return deleted;
    }
    
    /**
     * Returns "" when the file is missing or when anything throws; otherwise a lowercase hex MD5
     * digest.
     */
    public static String getFileMd5(String fileName) {
        String ret = "";
        try {
	        if (!fileExists(fileName)) return ret;
	        
	        FileInputStream fis = new FileInputStream(fileName);
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        DigestInputStream dis = new DigestInputStream(fis, md);
	        // Data read through the DigestInputStream is discarded, but each byte also updates md,
	        // so reading to end of stream is what computes the hash.
	        byte[] buffer = new byte[8192];
	        while (dis.read(buffer) != -1);
			fis.close();

		    /** get hash code string */
		    byte[] hash = md.digest();
		    // BigInteger with sign 1 keeps the digest positive, and %032x pads leading zeros so
		    // the result is always 32 hex characters.
		    ret = String.format("%032x",new BigInteger(1, hash));
		} catch (Exception ex) {
		}
        return ret;
	}
}
