/*
 * A process-wide singleton holding platform bindings that AdlibManagerCore.bindPlatforms later
 * loads by class name.
 */
package com.rentanix.adlib;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's ad settings: the ad platforms it binds by name to the classes that show their ads.
 */
public final class AdlibConfig {

    /** Corner of the screen for an icon ad. */
    public enum IconAlign {
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    private static AdlibConfig instance = null;

    /**
     * A LinkedHashMap keeps the binding order, which decides which platform view is tried first;
     * binding a name again replaces its class but keeps its first position.
     */
    private final Map<String, String> platforms = new LinkedHashMap<String, String>();

    public static synchronized AdlibConfig getInstance() {
        if (instance == null) {
            instance = new AdlibConfig();
        }
        return instance;
    }

    public void bindPlatform(String name, String className) {
        platforms.put(name, className);
    }

    /** Platform name to class name, in the order they were bound. */
    Map<String, String> getPlatforms() {
        // Returns the map itself, not a copy, so callers see later bindings.
        return platforms;
    }
}
