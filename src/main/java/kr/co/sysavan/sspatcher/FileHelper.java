package kr.co.sysavan.sspatcher;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 더 이상 사용하지 마세요!
 * {@link FileUtils}로 대신하세요.
 */
@Deprecated
public class FileHelper {
    /**
     * Lazily created with no synchronization, so concurrent first calls may each build their own
     * instance; all instances behave the same because they hold no per-call state.
     */
    private static FileHelper instance = null;
    /**
     * Captured once at construction; if the application is set later, this field keeps whatever
     * getInstance() returned at that moment.
     */
    private AppContext app = AppContext.getInstance();

    public static FileHelper getInstance() {
        if (instance == null) {
            instance = new FileHelper();
        }
        return instance;
    }

    @Deprecated
    public int toInt(long value) {
        // Rejects values outside the 32-bit range instead of truncating, e.g. a 3,000,000,000-byte
        // length throws rather than turning negative.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException
                    (value + " cannot be cast to int without changing its value.");
        }
        return (int) value;
    }

    /**
     * 더 이상 사용하지 마세요!
     * Get a text file in the res/raw/ directory.
     */
    @Deprecated
    public String readStringById(int resId) {
        String str = null;

        // Only checks the captured context; the resource is read through FileUtils, and a missing
        // resource gives null instead of an empty string.
        if (app != null) {
            byte[] raw = FileUtils.readRawResource(resId);
            if (raw != null)
                str = new String(raw);
        }

        return str;
    }

    /**
     * 더 이상 사용하지 마세요!
     * "#" 으로 시작하는 경로는 절대 경로로, 나머지는 외부 저장소 기준의 상대 경로로 처리합니다.
     */
    @Deprecated
    public String resolvePath(String path, String filename) {
        String rel = FileUtils.joinPath(path, filename);
        // A leading "#" marks an absolute path, so "#/data/x" resolves to "/data/x"; the check
        // runs on the joined string, so only a "#" at the very start counts.
        if (rel.startsWith("#")) {
            // 절대 경로
            return rel.substring(1);
        } else {
            // 상대 경로
            if (Build.VERSION.SDK_INT < 23)
                return FileUtils.externalFile(rel).getAbsolutePath();
            else
                return FileUtils.appExternalFile(rel).getAbsolutePath();
        }
    }

    public void init(final Application application) {
        AppContext.setApplication(application);
    }

    /**
     * external storage 에 디렉토리 생성합니다.
     * 이미 해당 디렉토리가 있을 경우, 아무 작업도 하지 않고 true 를 리턴합니다.
     *
     * @param path path
     * @return path 가 이미 존재하거나 mkdirs() 가 성공할 경우 true 를, 아니면 false 를 리턴합니다.
     */
    @Deprecated
    public boolean ensureExternalDir(final String path) {
        // An empty file name makes the resolved path point at the directory itself.
        final String fullPath = resolvePath(path, "");
        File f = new File(fullPath);
        if (!f.exists()) {
            // mkdirs() also creates missing parents; it returns false if the path cannot be
            // created.
            return f.mkdirs();
        }
        return true;
    }

    /**
     * 주어진 byte[] 바이트 배열을 저장하는 유틸 메서드입니다.
     *
     * @param data         저장할 데이터
     * @param relativePath 저장하고 싶은 path를 root로 부터의 상대 path 스트링으로 적어주세요.
     * @return 성공 여부를 리턴합니다.
     */
    @Deprecated
    public boolean writeBytes(final byte[] data, final String relativePath) {
        // Despite the class's external-path helpers, this always writes under internal storage.
        final String fullPath = internalPath(relativePath);
        return FileUtils.writeBytes(new File(fullPath), data);
    }

    /**
     * <p>
     * Checks if external storage is available for read and write.
     * </p>
     */
    @Deprecated
    public boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * <p>
     * internal storage 에 디렉토리 생성하는 유틸 메서드입니다.
     * 이미 해당 디렉토리가 있을 경우, 아무 작업도 하지 않고 true 를 리턴합니다.
     * </p>
     *
     * @param relativePath path
     * @return path 가 이미 존재하거나 mkdirs() 가 성공할 경우 true 를, 아니면 false 를 리턴합니다.
     * @see #ensureExternalDir(String)
     */
    @Deprecated
    public boolean ensureInternalDir(final String relativePath) {
        // Uses the same existence check as ensureExternalDir; an existing file with the same name
        // also counts as success.
        final String fullPath = internalPath(relativePath);
        File f = new File(fullPath);
        if (!f.exists()) {
            return f.mkdirs();
        }
        return true;
    }

    /**
     * external storage 의 파일을 삭제하는 유틸 메서드입니다.
     *
     * @param path     외부저장장치에 저장 경로
     * @param filename File name
     * @return 삭제 성공 여부
     */
    @Deprecated
    public boolean deleteExternalFile(String path, String filename) {
        final String fullPath = resolvePath(path, filename);
        File f = new File(fullPath);
        // A missing file reports false, the same as a failed delete, so callers cannot tell the
        // two cases apart.
        if (f.exists()) {
            return f.delete();
        }
        return false;
    }

    /**
     * <p>
     * internal storage 의 free space 크기를 bytes 단위로 리턴하는 유틸 메서드입니다.
     * </p>
     *
     * @return free space 의 크기를 bytes 단위로 리턴합니다.
     */
    @Deprecated
    @SuppressLint("NewApi")
    public long getInternalFreeSpace() {
        // The statistics describe the filesystem that holds the app files directory, not any
        // particular file.
        StatFs stat = new StatFs(app.getFilesDir().getAbsolutePath());
        long availSpace = 0;
        // Before API 18 only the int-based block getters exist; both are widened to long before
        // multiplying so the product cannot overflow int.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long availBlocks = stat.getAvailableBlocks();
            long blockSize = stat.getBlockSize();
            availSpace = availBlocks * blockSize;
        } else {
            // API 18 and later report free bytes directly.
            availSpace = stat.getAvailableBytes();
        }
        return availSpace;
    }

    @Deprecated
    public String internalPath(final String relativePath) {
        return FileUtils.internalFile(relativePath).getAbsolutePath();
    }

    @Deprecated
    public boolean fileExists(final String path, final String filename) {
        String fullPath = resolvePath(path, filename);
        File f = new File(fullPath);
        return f.exists();
    }

    /**
     * External storage 에 저장되어 있는 파일의 크기를 리턴합니다.
     *
     * @param path     external storage 에서의 경로
     * @param fileName 파일 이름
     * @return 파일이 존재하지 않으면 0을 리턴합니다.
     */
    @Deprecated
    public int getFileSize(final String path, final String fileName) {
        final String fullPath = resolvePath(path, fileName);
        File f = new File(fullPath);
        if (f.exists()) {
            // Throws IllegalArgumentException for files of 2 GiB or more instead of returning a
            // wrapped size.
            return toInt(f.length());
        }

        return 0;
    }

    /**
     * <p>
     * external storage 의 free space 크기를 bytes 단위로 리턴하는 유틸 메서드입니다.
     * </p>
     *
     * @return free space 의 크기를 bytes 단위로 리턴합니다.
     */
    @Deprecated
    @SuppressLint("NewApi")
    public long getExternalFreeSpace() {
        // getExternalFilesDir(null) can return null when external storage is unavailable, and this
        // line would then throw.
        StatFs stat = new StatFs(app.getExternalFilesDir(null).getAbsolutePath());
        long availSpace = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long availBlocks = stat.getAvailableBlocks();
            long blockSize = stat.getBlockSize();
            availSpace = availBlocks * blockSize;
        } else {
            availSpace = stat.getAvailableBytes();
        }
        return availSpace;
    }

    /**
     * internal storage 의 파일을 삭제하는 유틸 메서드입니다.
     *
     * @param filename File name
     * @return 삭제 성공 여부이며, 삭제할 파일이 존재하지 않으면 false 를 리턴합니다.
     */
    @Deprecated
    public boolean deleteInternalFile(String filename) {
        final String fullPath = internalPath(filename);
        File f = new File(fullPath);
        if (f.exists()) {
            return f.delete();
        }
        return false;
    }

    /**
     * 내부 저장소에 파일이 있는지 확인하는 유틸 메서드입니다.
     *
     * @param filename File name
     * @return 존재 여부
     */
    @Deprecated
    public boolean internalFileExists(String filename) {
        final String fullPath = internalPath(filename);
        File f = new File(fullPath);
        return f.exists();
    }

    /**
     * internal storage 에 데이터를 저장하는 convenience method 입니다.
     *
     * @param data     text 데이터
     * @param filename String 리터럴을 입력해주세요. 경로를 포함할 수 있습니다.
     * @return 성공 여부를 리턴합니다.
     */
    @Deprecated
    public boolean writeString(String data, String filename) {
        return writeBytes(data.getBytes(), filename);
    }

    /**
     * internal storage 에 있는 파일의 크기를 리턴합니다.
     *
     * @return 파일이 존재하지 않는 등의 실패 시에는 0을 리턴합니다.
     */
    @Deprecated
    public int getInternalFileSize(String filename) {
        final String fullPath = internalPath(filename);
        File f = new File(fullPath);
        if (f.exists()) {
            // Same int limit as getFileSize: files of 2 GiB or more throw.
            return toInt(f.length());
        }
        return 0;
    }

    /**
     * 텍스트를 읽어옵니다. 예외 발생의 경우 error level 로그만 찍습니다.
     *
     * @param relativePath internal storage 에서의 경로
     * @param encoding     텍스트 스트링 변환에 사용할 인코딩입니다.
     * @return 텍스트를 읽어올 수 없는 경우 길이가 0인 스트링({@link String} str.length() == 0)을 리턴합니다.
     */
    @Deprecated
    public String readText(final String relativePath, final String encoding) {
        final byte[] b = readInternalBytes(relativePath);
        // Null and empty reads both fall through to "", so an empty file and a missing file look
        // the same to callers.
        if (b != null && b.length > 0) {
            try {
                // An unsupported encoding name is caught and logged, and "" is returned.
                return new String(b, encoding);
            } catch (Exception e) {
                Log.e("ssfilehelper", "", e);
            }
        }

        return "";
    }

    /**
     * 외부저장장치에 있는 파일을 읽어옵니다.
     *
     * @param path     외부저장장치 내의 경로
     * @param filename 파일이름
     * @return 결과가 없는 경우 길이가 0 인 스트링({@link String} str.length() == 0)을 리턴합니다.
     */
    @Deprecated
    public String readExternalText(String path, String filename) {
        final String fullPath = resolvePath(path, filename);
        String text = FileUtils.readText(new File(fullPath));
        return text == null ? "" : text;
    }

    /**
     * internal storage 에 있는 파일을 읽어오는 유틸 메서드입니다.
     * 파일이 없거나 비어 있으면 null 을 리턴하고, 읽는 도중의 예외는 무시합니다.
     *
     * @param relativePath internal storage 에서의 경로
     * @return 리턴값이 null 인 경우가 있을 수 있으므로 다루실 때 유의해 주시기 바랍니다.
     */
    @Deprecated
    public byte[] readInternalBytes(final String relativePath) {
        FileInputStream s = null;
        byte[] b = null;
        // The buffer is sized from the file length measured beforehand, so a size of 0 means
        // missing or empty, and both return null.
        final int size = getInternalFileSize(relativePath);
        if (size > 0) {
            b = new byte[size];
            try {
                // The stream opens the same internalPath file that the size came from.
                s = new FileInputStream(internalPath(relativePath));
                // A single read() call may fill only part of the buffer; any unread tail stays
                // zero, and read errors are silently ignored.
                s.read(b);
            } catch (Exception e) {
            } finally {
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return b;
    }

    /**
     * UTF-8 텍스트를 읽어옵니다. 예외 발생의 경우 error level 로그만 찍습니다.
     *
     * @param relativePath internal storage 에서의 경로
     * @return 텍스트를 읽어올 수 없는 경우 length == 0 인 스트링({@link String} str.length() == 0)을 리턴합니다.
     */
    @Deprecated
    public String readUtf8Text(final String relativePath) {
        return readText(relativePath, "UTF-8");
    }

    /**
     * internal storage 에 있는 파일을 읽어옵니다.
     *
     * @param relativePath internal storage 에서의 경로
     * @return length == 0 인 스트링({@link String} str.length() == 0)을 리턴할 수 있습니다.
     */
    @Deprecated
    public String readInternalText(String relativePath) {
        final String fullPath = internalPath(relativePath);
        String text = FileUtils.readText(new File(fullPath));
        return text == null ? "" : text;
    }

}
