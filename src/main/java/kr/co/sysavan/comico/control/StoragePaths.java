/*
 * Builds absolute paths under the app's external Downloads files dir or external cache dir, and
 * falls back to the internal files or cache dir when external storage is missing. It also creates
 * the parent directory of each path it returns. setApplication must run first, because every
 * method except getParentPath dereferences application.
 */
package kr.co.sysavan.comico.control;

import android.app.Application;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StoragePaths {

    static Application application = null;

    public StoragePaths() {

    }

    /**
     * Cuts at the last separator, so "/a/b/c.png" gives "/a/b"; a path without any separator makes
     * substring(0, -1) throw.
     */
    public static String getParentPath(String processingPath) {
        return processingPath.substring(0, processingPath.lastIndexOf(File.separator));
    }

    public static void setApplication(Application app) {
        application = app;
    }

    public static boolean isExternalStorageAvailable() {
        if (application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) != null) {
            return true;

        } else {
            return false;
        }
    }

    public static long getAvailableExternalBytes() {
        long result = 0;

        File rootPathFile = application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (rootPathFile != null) {
            long blockSize, availableBlocks;
            StatFs stat = new StatFs(getParentPath(rootPathFile.getAbsolutePath()));
            availableBlocks = stat.getAvailableBlocks();
            blockSize = stat.getBlockSize();

            // Both operands are long, so for example 1000 blocks of 4096 bytes give 4096000
            // without int overflow; with no external dir the result stays 0.
            result = availableBlocks * blockSize;
        }

        return result;
    }

    public static String ensureDirectory(String path) {
        // Collapses repeated separators, so a filePath starting with "/" turns "root//img/a.png"
        // into "root/img/a.png". Only the parent directory is created, and the last segment is
        // treated as a file name.
        path = path.replaceAll(String.format("[%s]{2,}", File.separator), File.separator);

        String filePath = getParentPath(path);
        File f = new File(filePath);
        if (!f.exists()) {
            f.mkdirs();
        }

        return path;
    }

    public static String getCachePath(String filePath) {
        File rootPath = application.getExternalCacheDir();
        if (rootPath == null) {
            rootPath = application.getCacheDir();
        }

        String path = rootPath.getAbsolutePath() + File.separator + filePath;
        return ensureDirectory(path);
    }

    public static String getFilesPath(String filePath) {
        File r = application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (r == null) {
            r = application.getFilesDir();
        }
        String path = r.getAbsolutePath() + File.separator + filePath;
        return ensureDirectory(path);
    }

}
