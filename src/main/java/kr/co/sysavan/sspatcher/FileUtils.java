/*
 * Static helpers for app file work, all resolved against the AppContext singleton held in a static
 * field. The path builders join a root directory with a subpath through joinPath. The read and
 * write helpers move whole files into and out of byte arrays, and the text variants add a charset
 * conversion on top of readBytes and writeBytes. The storage checks require both a mounted volume
 * and granted permissions. Most failures are logged and come back as null or false rather than
 * thrown; the exception is charset errors in the text helpers, which surface as
 * IllegalStateException.
 */
package kr.co.sysavan.sspatcher;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Process;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class FileUtils {
    private static final String TAG = "sspatcher_ssfilehelper";
    /**
     * The context is captured once, at class initialization, so AppContext.getInstance() must
     * already return a usable instance when FileUtils is first touched.
     */
    private static AppContext context = AppContext.getInstance();

    /**
     * Only static members; instances are never created.
     */
    private FileUtils() {
    }

    public static boolean isExternalMounted() {
        String state = android.os.Environment.getExternalStorageState();
        return android.os.Environment.MEDIA_MOUNTED.equals(state);
    }

    // SD 카드 쓰기 가능 여부 (permission 설정까지 고려)
    public static boolean isExternalWritable() {
        // Permission is checked before mount state, so a mounted volume still reports not writable
        // when the app lacks storage rights.
        if (!hasStoragePermission()) {
            return false;
        }

        return isExternalMounted();
    }

    // SD 카드 읽기,쓰기 퍼미션 체크
    public static boolean hasStoragePermission() {
        // Below API 23 permissions are granted at install time and are checked for this process's
        // pid and uid; from 23 on, checkSelfPermission reflects the runtime grant.
        if (Build.VERSION.SDK_INT < 23) {
            // Starts at 0, which equals PERMISSION_GRANTED, so below API 16, where
            // READ_EXTERNAL_STORAGE is not queried, the write result alone decides.
            int readPermission = 0;

            int writePermission = 0;
            try {
                writePermission = context.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Process.myPid(), Process.myUid());
                if (Build.VERSION.SDK_INT >= 16) {
                    readPermission = context.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                            Process.myPid(), Process.myUid());
                }
            } catch (Exception e) {
                LogUtil2.logErrorWithThrowable(TAG, "", e);
            }

            boolean hasRW = (writePermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED);
            return hasRW;
        } else {
            // On API 23 and later only WRITE_EXTERNAL_STORAGE is queried.
            return (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED);
        }
    }

    public static String joinPath(String parent, String name) {
        if (name == null) {
            name = "";
        }

        // The slash is always inserted and then doubled slashes are collapsed;
        // joinPath("/data/files/", "/x") builds "/data/files///x"... more simply, joinPath("/a/",
        // "b") gives "/a//b" and then "/a/b". A null name yields the parent with a trailing slash.
        String retval = parent + "/" + name;
        retval = retval.replace("//", "/");

        return retval;
    }

    public static File appExternalFile(String subpath) {
        // App-specific directory on external storage, as opposed to the shared root used by
        // externalFile.
        File externaldir = context.getExternalFilesDir(null);
        String totalpath = joinPath(externaldir.getAbsolutePath(), subpath);

        return new File(totalpath);
    }

    public static File externalFile(String subpath) {
        // Shared external storage root, not scoped to the app.
        File rt = android.os.Environment.getExternalStorageDirectory();

        String totalpath = joinPath(rt.getAbsolutePath(), subpath);

        return new File(totalpath);
    }

    public static File internalFile(String subpath) {
        // App-private internal storage directory.
        File rt = context.getFilesDir();

        String rt2 = joinPath(rt.getAbsolutePath(), subpath);
        return new File(rt2);
    }

    public static boolean copyFile(File destfile, File srcfile) {
        boolean retval = false;
        FileChannel src = null;
        FileChannel dest = null;

        // Null arguments, a missing source, or a destination whose parent directory is absent or
        // unresolvable all return false before any stream is opened. Unlike writeBytes, this
        // method does not create the parent directory.
        if (destfile == null || srcfile == null) {
            return retval;
        }
        if (!srcfile.exists()) {
            return retval;
        }

        File dirpath = destfile.getParentFile();
        if (dirpath != null) {
            if (!dirpath.exists()) {
                Log.e(TAG, "coptFile : not exist parent directory : " + dirpath.getPath());
                return retval;
            }
        } else {
            return retval;
        }

        try {
            src = new FileInputStream(srcfile).getChannel();
            dest = new FileOutputStream(destfile).getChannel();
            // Requests the full source length starting at offset 0. Opening the FileOutputStream
            // has already truncated any existing destination file.
            src.transferTo(0, src.size(), dest);
            retval = true;

        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            if (src != null) {
                try {
                    src.close();
                } catch (Exception e) {
                }
            }
            if (dest != null) {
                try {
                    dest.close();
                } catch (Exception e) {
                }
            }
        }
        return retval;
    }

    public static long usableSpace(File path) {
        long retval = 0L;
        // Before Gingerbread, File has no getUsableSpace, so free blocks are multiplied by block
        // size. The cast to long happens before the multiply, so that, for example, 1,000,000
        // blocks × 4096 bytes = 4,096,000,000 does not overflow int.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            StatFs fs = new StatFs(path.getAbsolutePath());
            retval = (long) fs.getAvailableBlocks() * fs.getBlockSize();
        } else {
            retval = path.getUsableSpace();
        }
        return retval;
    }

    public static long totalSpace(File path) {
        long retval = 0L;
        // Same API split as usableSpace, using the total block count instead of the available
        // blocks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            StatFs fs = new StatFs(path.getAbsolutePath());
            retval = (long) fs.getBlockCount() * fs.getBlockSize();
        } else {
            retval = path.getTotalSpace();
        }
        return retval;
    }

    /**
     * Returns null when the file does not exist or when any open, read or digest step throws.
     */
    public static String fileMd5(File path) {
        String retval = null;
        InputStream instream = null;
        MessageDigest md5 = null;
        DigestInputStream digestInstream = null;
        try {
            if (path.exists()) {
                instream = new FileInputStream(path);
                md5 = MessageDigest.getInstance("MD5");

                digestInstream = new DigestInputStream(instream, md5);
                byte[] dummy = new byte[8192];
                while (digestInstream.read(dummy) != -1) ;

                instream.close();
                byte[] md5bytes = md5.digest();

                // Signum 1 makes the digest an unsigned number, and %032x left-pads with zeros. A
                // digest starting with byte 0x0A therefore still prints as 32 lowercase characters
                // beginning "0a".
                retval = String.format("%032x", new BigInteger(1, md5bytes));
            }
        } catch (Exception e) {

            Log.e(TAG, "", e);
        }
        return retval;
    }

    /**
     * Returns null when readBytes yields nothing, whether the file is empty, missing or
     * unreadable. An unsupported charset name is rethrown as IllegalStateException.
     */
    public static String readTextWithCharset(File path, String charsetName) {
        String retval = null;
        byte[] content = readBytes(path);
        if (content != null) {
            try {
                retval = new String(content, charsetName);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return retval;
    }

    public static String readText(File path) {
        return readTextWithCharset(path, "UTF-8");
    }

    public static byte[] readBytes(File path) {
        InputStream instream = null;
        byte[] buf = null;
        byte[] retval = null;

        // The whole file is buffered at its reported length. A zero length returns null, and
        // File.length() reports 0 for a missing file as well.
        int needlen = (int) path.length();

        if (needlen <= 0) {
            return retval;
        }

        buf = new byte[needlen];
        retval = buf;

        try {
            instream = new FileInputStream(path);
            instream.read(buf);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            retval = null;
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                }
            }
        }

        return retval;
    }

    public static boolean writeBytes(File file, byte[] bytes) {
        boolean retval = true;
        File path = file.getParentFile();
        // mkdirs returns false both when creation fails and when the directory already exists, so
        // isDirectory tells the two apart and only a real failure is logged. The write is
        // attempted either way, and a failure then shows up as false.
        if (path.mkdirs() == false) {
            if (!path.isDirectory()) {
                Log.e(TAG, "Failed to create the directory : " + path.getAbsolutePath());
            }
        }
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            stream.write(bytes);
            // Closing inside the try lets a close-time error be reported as false; the second
            // close in finally then has no further effect.
            stream.close();
        } catch (Exception e) {
            Log.e(TAG, "", e);
            retval = false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return retval;
    }

    public static boolean writeText(File file, String content) {
        return FileUtils.writeTextWithCharset(file, content, "UTF-8");
    }

    /**
     * Charset problems, and a null content that fails in getBytes, become IllegalStateException.
     * I/O failures instead come back as false from writeBytes.
     */
    public static boolean writeTextWithCharset(File file, String content, String charsetName) {
        try {
            return FileUtils.writeBytes(file, content.getBytes(charsetName));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] readRawResource(int rawResId) {
        InputStream inputStream = null;

        byte[] retval = null;
        try {
            Resources res = context.getResources();
            inputStream = res.openRawResource(rawResId);
            // The buffer is sized from available() and filled with a single read. Any exception is
            // logged and yields null.
            byte[] data = new byte[inputStream.available()];
            inputStream.read(data);
            retval = data;
            inputStream.close();
        } catch (Exception e) {
            Log.e(TAG, "", e);
            retval = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return retval;
    }

    public static String mimeTypeOfFile(File file) {
        String filename = (file != null) ? file.getName() : null;
        return mimeType(filename);
    }

    /**
     * A null or empty name gives null.
     */
    public static String mimeType(String pathname) {
        String retval = null;
        if (!TextUtils.isEmpty(pathname)) {

            String extension = pathname;
            // The extension is the text after the last dot, so "report.tar.gz" looks up "gz". A
            // name with no dot is passed whole as the extension.
            int lastdot = pathname.lastIndexOf(".");
            if (lastdot >= 0) {
                extension = pathname.substring(lastdot + 1);
            }
            retval = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return retval;
    }
}
