/*
 * A static helper that treats null and empty strings alike; its singleton instance holds no state.
 */
package com.rentanix.adlib.dravibex.util;

/**
 * Falls back to a default for missing text.
 */
public final class StringDefaults {

    private static StringDefaults instance = null;

    public static synchronized StringDefaults getInstance() {
        if (instance == null) {
            instance = new StringDefaults();
        }
        return instance;
    }

    /** value, or def when value is null or empty. */
    public static String orDefault(String value, String def) {
        // A string of spaces is kept, since only length zero counts as empty.
        return (value == null || value.length() == 0) ? def : value;
    }
}
