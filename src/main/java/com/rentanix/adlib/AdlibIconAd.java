/*
 * A data holder: options with reloadable off by default, and a dravibexFrame that starts as null.
 */
package com.rentanix.adlib;

import com.rentanix.adlib.platform.dravibex.AdlibAdDravibexFrame;

/**
 * A 3D icon ad in a corner of the screen: its options and the frame that shows it.
 */
public class AdlibIconAd {

    public static class Options {
        /** Reloaded after its plays end; its requests then use mode 1. */
        public boolean reloadable = false;
    }

    /**
     * Each ad gets its own Options, so changing one ad's options leaves others unchanged.
     */
    public Options options = new Options();

    public AdlibAdDravibexFrame dravibexFrame = null;
}
