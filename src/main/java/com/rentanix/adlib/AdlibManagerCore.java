/*
 * Holds one key, a test flag and the platform classes resolved from AdlibConfig; AdlibManager
 * reads platforms when filling a banner container and AdlibDravibexAd reads the key on each load.
 * onCreate hands the key to the shared AdlibPlatformManager, and onDestroy empties the platform
 * list.
 */
package com.rentanix.adlib;

import android.content.Context;

import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.util.LogUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * One ad key inside the library: the key, test mode and the ad platforms bound for it.
 */
public class AdlibManagerCore {

    public boolean testMode = false;

    private String adlibKey;

    /** The bound platform classes that could be loaded, in binding order. */
    final ArrayList<Class<?>> platforms = new ArrayList<Class<?>>();

    public AdlibManagerCore(String adlibKey) {
        this.adlibKey = adlibKey;
    }

    public String getAdlibKey() {
        return adlibKey;
    }

    void setAdlibKey(String adlibKey) {
        this.adlibKey = adlibKey;
    }

    public void setAdlibTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    /** Loads the platform classes bound in AdlibConfig by name; one that can't be loaded is passed over. */
    public void bindPlatforms() {
        // Cleared first, so calling this again, as each setAdlibKey does, reflects the current
        // bindings without duplicates.
        platforms.clear();
        for (Map.Entry<String, String> platform : AdlibConfig.getInstance().getPlatforms().entrySet()) {
            try {
                platforms.add(Class.forName(platform.getValue()));
            } catch (ClassNotFoundException | LinkageError e) {
                LogUtil.getInstance().info(getClass(), "platform " + platform.getKey() + " passed over: " + e);
            }
        }
    }

    public void onCreate(Context context) {
        // Only the key held at this moment reaches the platform; a null key leaves the platform's
        // key unchanged.
        AdlibPlatformManager.getInstance().init(context, adlibKey);
    }

    public void onDestroy(Context context) {
        platforms.clear();
    }
}
