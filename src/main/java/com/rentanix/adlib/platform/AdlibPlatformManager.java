/*
 * A process-wide singleton shared by all managers and ad sources. init stores the application
 * context and, when given, the key, and fixes the 3D package folder once; checkPlatform is the
 * gate before each request and runs init again. Stored values live in the "adlibPref" preferences
 * file, and downloaded ad media live under the cache folder, named by a hash of their URL.
 * handleClick opens an ad's link in a new task and logs a failure instead of throwing.
 */
package com.rentanix.adlib.platform;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.rentanix.adlib.dravibex.util.DravibexConfig;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The platform's shared state: the app it runs in, the 3D engine on offer, the order of the
 * interstitial sources, its stored values and ad files, and ad clicks.
 */
public final class AdlibPlatformManager {

    private static AdlibPlatformManager instance = null;

    private static final String PREFS = "adlibPref";

    public final EngineInfo engineInfo = new EngineInfo();

    /**
     * Interstitial sources in the order they are asked: 11 native, 21 exchange, 31 dravibex 3D.
     * The ad server's schedule would set the order per key; its stand-in sends none, so the
     * library asks its own sources in the order of their codes.
     */
    private final ArrayList<String> adList = new ArrayList<String>(Arrays.asList("11", "21", "31"));

    private Context context = null;
    private String adlibKey = null;

    public static synchronized AdlibPlatformManager getInstance() {
        if (instance == null) {
            instance = new AdlibPlatformManager();
        }
        return instance;
    }

    /** Sets the platform up in an app (and for a key, when one is given); 3D packages go under its files folder. */
    public void init(Context context, String adlibKey) {
        // The application context is kept rather than the caller's, so the singleton doesn't hold
        // on to an activity after it ends.
        this.context = context.getApplicationContext();
        // A null key keeps the previous one, so AdlibManagerCore.onCreate before setAdlibKey
        // doesn't erase a key.
        if (adlibKey != null) this.adlibKey = adlibKey;
        // Set only the first time; a pakPath already set elsewhere is kept.
        if (DravibexConfig.pakPath == null) DravibexConfig.pakPath = this.context.getFilesDir().getPath() + "/dravibex";
    }

    /**
     * The check before a request: true when the platform is set up for this key. Otherwise it is
     * set up now and false tells the caller to ask again a little later.
     */
    public boolean checkPlatform(Context context, String adlibKey) {
        // Ready is worked out before init, so the first call for a new key returns false even
        // though init then records it: with key A stored, a call with B gives false and switches
        // to B, and the next call with B gives true.
        boolean ready = this.context != null && adlibKey.equals(this.adlibKey);
        init(context, adlibKey);
        return ready;
    }

    /** A copy, so that a caller may change its own list. */
    public ArrayList<String> getAdList() {
        return new ArrayList<String>(adList);
    }

    /** Where downloads are restricted, they are allowed on Wi-Fi only. */
    public boolean isDownloadAllowed(Context context) {
        // Without a context nothing may be downloaded.
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only a connected Wi-Fi network passes; mobile data or no active network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public long getLong(Context context, String key) {
        // A key that was never stored reads as 0.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(key, 0);
    }

    public void putLong(Context context, String key, long value) {
        // commit writes to disk on the calling thread before returning.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
    }

    /** The local copy of a downloaded ad file (a native ad's image or video), or null before init. */
    public File getFile(String url) {
        if (context == null || url == null) return null;
        // The file name is the URL's hashCode in hex: a hash of 255 gives "ff", and a negative
        // hash such as -1 gives "ffffffff".
        return new File(context.getCacheDir(), "adlib/" + Integer.toHexString(url.hashCode()));
    }

    public boolean isFileSaved(String url) {
        File file = getFile(url);
        return file != null && file.exists();
    }

    /**
     * An ad was clicked: opens its link. platform, adType (100 icon, 5 banner, 6 interstitial, ...)
     * and clickType describe the click for the log.
     */
    public void handleClick(Context context, String url, String placementId, int platform, int adType, int clickType) {
        LogUtil.getInstance().info(getClass(), "click " + placementId + " " + platform + "/" + adType + "/" + clickType + " " + url);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the link start from a context that is not an activity, such as the
            // application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Failures such as no activity able to open the link are logged, not thrown.
            LogUtil.getInstance().exception(getClass(), e);
        }
    }
}
