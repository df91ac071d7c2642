/*
 * Static settings and cleanup for the 3D platform: pakPath is filled by AdlibPlatformManager.init,
 * deleteFiles removes that folder recursively, and deleteResources removes engine folders of other
 * versions. The singleton instance carries no state, as every member is static.
 */
package com.rentanix.adlib.dravibex.util;

import android.content.Context;

import com.rentanix.adlib.platform.AdlibPlatformManager;

import java.io.File;

/**
 * Where the dravibex 3D ad files are kept and how the 3D engine is loaded.
 */
public final class DravibexConfig {

    /** Folder of the downloaded 3D ad packages; the platform manager puts it in the app's files folder. */
    public static String pakPath = null;

    /** True when the 3D engine ships inside the app instead of being downloaded; this app ships none. */
    private static boolean localMode = false;

    private static DravibexConfig instance = null;

    public static synchronized DravibexConfig getInstance() {
        if (instance == null) {
            instance = new DravibexConfig();
        }
        return instance;
    }

    public static boolean isLocalMode() {
        return localMode;
    }

    /** Deletes the downloaded 3D ad packages. */
    public static void deleteFiles() {
        // Does nothing until init has set pakPath.
        if (pakPath != null) deleteTree(new File(pakPath));
    }

    /** Deletes the 3D engines ("tridadrra<version>" in the files folder) other than the one on offer. */
    public static void deleteResources(Context context) {
        // For example, with engine version 3 only "tridadrra3" is kept and "tridadrra2" is
        // removed.
        String current = "tridadrra" + AdlibPlatformManager.getInstance().engineInfo.getEngineVersion();
        File[] files = context.getFilesDir().listFiles();
        // listFiles returns null when the folder can't be read; nothing is deleted then.
        if (files == null) return;
        for (File file : files) {
            if (file.getName().startsWith("tridadrra") && !file.getName().equals(current)) deleteTree(file);
        }
    }

    /**
     * Children go first, because File.delete fails on a folder that isn't empty; a failed delete
     * is ignored and the walk goes on.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }
}
