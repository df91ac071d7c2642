/*
 * Shares decoded bitmaps among drawables by string key, counting references per entry and keeping
 * a running total of stored pixels. Callers take an entry with obtainEntry and hand it back with
 * releaseEntry. In between they get its bitmap either at once through loadBitmap, or through
 * fetchBitmap, which starts one load task per entry and later notifies each waiting ImageDecoder.
 * Before each load, once the pixel total reaches the limit, eviction passes run in order: entries
 * accessed long ago, then entries with no references, then everything. Where locks nest, the pool
 * is taken before an entry and an entry before its drawables set.
 */
package kr.co.sysavan.halib;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.LogUtil2;
import kr.co.sysavan.sspatcher.StoragePaths;

public class BitmapPool {

    public static final String TAG = "SSImageManager";

    /**
     * Passed as the executor for each load task started by fetchBitmap; its pool size is set once
     * when the class loads.
     */
    public static final StoragePaths logger = new StoragePaths(TAG);

    static {
        logger.setPoolSize(3);
    }

    /**
     * One cached image: its key, its bitmap, the load task in progress, the decoders waiting on
     * it, a reference count and the last access time used by recycleOldEntries. The entry's own
     * monitor guards these fields.
     */
    public static class CacheEntry {

        public String key;
        public Bitmap bitmap = null;
        public BackgroundTask<Long, Long, Long> loadTask = null;
        /**
         * Decoders to notify when a load finishes. They are held weakly, so a dropped decoder
         * leaves the set without any call, and only the keys matter: values are always null.
         */
        public WeakHashMap<ImageDecoder, Object> drawables = new WeakHashMap<ImageDecoder, Object>();
        /**
         * Starts at 1 for the caller of obtainEntry, rises by one for each later obtainEntry and
         * falls by one per releaseEntry. A decode that finishes at zero is recycled at once
         * instead of being kept.
         */
        public int refCount;
        public long lastAccessTime;

        public BitmapLoader loader;

        public Object cookie = null;

        public CacheEntry(String key, BitmapLoader loader) {
            super();
            this.key = key;
            this.refCount = 1;
            this.lastAccessTime = System.currentTimeMillis();
            this.loader = loader;
        }

        public void updateAccessTime() {
            lastAccessTime = System.currentTimeMillis();
        }

        /**
         * Cancels an unfinished load task, then recycles and drops the bitmap. It leaves refCount
         * and the pool's pixel total alone, which is why BitmapPool.recycleEntry subtracts the
         * pixels before calling it.
         */
        public void recycle() {
            synchronized (this) {
                if (loadTask != null) {
                    if (loadTask.getStatus() != BackgroundTask.Status.FINISHED) {
                        LogUtil2.logDebug(TAG, "Task Canceled! " + key + " " + loadTask.getStatus());
                        loadTask.cancel(true);
                    }
                }
                loadTask = null;
                if (bitmap != null && bitmap.isRecycled() == false) {
                    bitmap.recycle();
                }
                bitmap = null;
            }
        }

        /**
         * Cancels any load and frees the bitmap when the entry itself is collected.
         */
        @Override
        protected void finalize() throws Throwable {
            synchronized (this) {
                recycle();
            }
            super.finalize();
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "[%s] ref:%d", key, this.refCount);
        }

    }

    private static BitmapPool instance = null;

    /**
     * Lazily creates one shared pool on first call; the constructor is public, so separate pools
     * can also exist.
     */
    public static BitmapPool getInstance() {
        if (instance == null) {
            instance = new BitmapPool();
        }
        return instance;
    }

    /**
     * Key to entry, guarded by the pool's monitor. Entries leave only through recycleAll and
     * recycleUnreferenced, and only at refCount zero.
     */
    HashMap<String, CacheEntry> entries = new HashMap<String, CacheEntry>();
    /** Access times are compared as times since this pool was made. */
    final long createdAt = System.currentTimeMillis();
    /**
     * Compared against usedPixels; loadBitmap starts evicting once the total reaches it. The
     * default is 5 * 1024 * 1024 = 5242880.
     */
    int maxCacheBytes = 5 * 1024 * 1024;
    /**
     * Sum of width * height of the bitmaps stored by loadBitmap, reduced by recycleEntry. It is
     * atomic because loads update it outside the pool lock.
     */
    AtomicInteger usedPixels = new AtomicInteger(0);

    Handler handler = null;

    public BitmapPool() {
        // A no-argument Handler binds to the calling thread's Looper, so the pool must be built on
        // a thread that has one.
        handler = new Handler();
    }

    /**
     * Returns the cached bitmap at once when it is live. Otherwise it registers sender for
     * notification, starts a load task if none is running and returns null. Callers that ask while
     * a task runs just join the drawables set, so they share that one task.
     */
    public Bitmap fetchBitmap(final CacheEntry entry, final ImageDecoder sender) {
        synchronized (entry) {
            Bitmap result = null;
            if (entry.bitmap != null && !entry.bitmap.isRecycled()) {
                entry.updateAccessTime();
                result = entry.bitmap;
            } else {
                result = entry.bitmap;
                if (sender != null) {
                    synchronized (entry.drawables) {
                        entry.drawables.put(sender, null);
                    }
                }
                if (result == null || result.isRecycled()) {
                    if (entry.loadTask == null) {
                        entry.loadTask = new BackgroundTask<Long, Long, Long>() {
                            @Override
                            protected Long doInBackground(Long... params) {
                                LogUtil2.logDebug(TAG, "loadBitmap key=" + entry.key + " is loading on thread");

                                // Loads, evicting first if needed, then tells each waiting decoder
                                // with updateOnly=true so it can refresh its cached sizes.
                                Bitmap bitmap = loadBitmap(entry, this);
                                Set<ImageDecoder> successorCopy;
                                // Copies the weak set under its lock so the callbacks run without
                                // holding it while the set changes.
                                synchronized (entry.drawables) {
                                    successorCopy = new HashSet<ImageDecoder>(entry.drawables.keySet());
                                }

                                for (ImageDecoder drawable : successorCopy) {
                                    drawable.onBitmapLoaded(bitmap, true);
                                }
                                successorCopy.clear();

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Long result2) {
                                super.onPostExecute(result2);
                                // Clears loadTask so a later fetch on a recycled bitmap can start
                                // a new load, then notifies decoders with updateOnly=false so they
                                // invalidate and redraw.
                                synchronized (entry) {
                                    entry.loadTask = null;
                                    Set<ImageDecoder> successorCopy;
                                    synchronized (entry.drawables) {
                                        successorCopy = new HashSet<ImageDecoder>(entry.drawables.keySet());
                                    }
                                    for (ImageDecoder drawable : successorCopy) {
                                        LogUtil2.logDebug(TAG, "onloadedBitmap " + entry.key);
                                        drawable.onBitmapLoaded(entry.bitmap, false);
                                    }
                                    successorCopy.clear();
                                }
                            }

                        };

                        entry.loadTask.executeOnExecutor(logger);
                    }
                    // Null tells the caller the image is not ready; it is drawn after the decoder
                    // is notified.
                    result = null;
                }
            }
            return result;
        }
    }

    /**
     * Returns the entry's bitmap, decoding it with the entry's loader when it is absent or
     * recycled. Up to two decode attempts are made, and after a thrown failure the eviction passes
     * run before the second try. It returns null if the entry has no references left or both
     * attempts fail. The task argument is handed to the loader and may be null.
     */
    public Bitmap loadBitmap(CacheEntry entry, BackgroundTask<Long, Long, Long> task) {

        // Eviction escalates: old entries first, then unreferenced ones if nothing was freed or
        // the total is still at the limit, then everything. With the default limit, a total of
        // 5242880 pixels or more triggers it.
        if (usedPixels.get() >= maxCacheBytes) {
            synchronized (this) {
                int recycled = recycleOldEntries();
                if (recycled == 0 || usedPixels.get() >= maxCacheBytes) {
                    recycled = recycleUnreferenced();
                    if (recycled == 0 || usedPixels.get() >= maxCacheBytes) {
                        recycled = this.recycleAll();
                    }
                }
            }
        }

        Bitmap bitmap = null;
        for (int i = 0; i < 2; i++) {
            boolean success = false;
            synchronized (entry) {
                bitmap = entry.bitmap;
                entry.updateAccessTime();
                // Another caller may have stored the bitmap meanwhile; it is reused without
                // decoding.
                if (bitmap != null && !bitmap.isRecycled()) {
                    break;
                }
                // No holder is left, so nothing is decoded.
                if (entry.refCount == 0) {
                    bitmap = null;
                    break;
                }
            }
            // The loader runs outside the entry lock, so a slow decode does not block fetchBitmap
            // or releaseEntry on this entry.
            try {
                bitmap = entry.loader.load(entry, task);
                success = true;
            } catch (OutOfMemoryError e) {
                LogUtil2.logErrorWithThrowable(TAG, "OutofMemory", e);
                bitmap = null;
                success = false;
            } catch (Exception e) {
                LogUtil2.logErrorWithThrowable(TAG, "Unknown error", e);
                bitmap = null;
                success = false;
            }

            synchronized (entry) {
                entry.bitmap = bitmap;
                if (entry.bitmap != null) {
                    usedPixels.addAndGet(entry.bitmap.getWidth() * entry.bitmap.getHeight());
                }
                // Every reference was dropped during the decode, so the new bitmap is recycled at
                // once and its pixels are subtracted again.
                if (entry.refCount == 0 && bitmap != null) {
                    recycleEntry(entry);
                    break;
                }
            }
            // A loader that returns null without throwing still counts as success, so there is no
            // retry.
            if (success) {
                break;
            }
            // Reached only after a thrown error: memory is freed before the second attempt.
            synchronized (this) {
                if (recycleOldEntries() == 0) {
                    if (recycleUnreferenced() == 0) {
                        recycleAll();
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * Returns the entry for key, creating it with refCount 1 or adding a reference to an existing
     * one. The newest loader replaces the old one, so the next decode of a shared key uses the
     * last caller's loader. Each call must be matched by one releaseEntry.
     */
    public CacheEntry obtainEntry(String key, BitmapLoader loader) {
        synchronized (this) {
            CacheEntry entry = entries.get(key);
            if (entry != null) {
                synchronized (entry) {
                    entry.refCount++;
                    entry.updateAccessTime();
                    entry.loader = loader;
                }
            } else {
                LogUtil2.logDebug("SSBitmapCacheManager", "Alloc :" + key);
                entry = new CacheEntry(key, loader);
                entries.put(key, entry);
            }
            return entry;
        }
    }

    public void setMaxCacheBytes(int maxCacheBytes) {
        this.maxCacheBytes = maxCacheBytes;
    }

    /**
     * Subtracts the bitmap's pixels from the total before recycling it, then lets the entry cancel
     * its task and drop the bitmap. A missing or already recycled bitmap changes no count.
     */
    protected void recycleEntry(CacheEntry entry) {
        synchronized (entry) {
            if (entry.bitmap != null && !entry.bitmap.isRecycled()) {
                usedPixels.addAndGet(-entry.bitmap.getWidth() * entry.bitmap.getHeight());
                entry.bitmap.recycle();
            }
            entry.recycle();
        }
    }

    /**
     * Drops one reference. With canRecycle, the last release frees the bitmap at once; otherwise
     * the entry keeps it until an eviction pass. The entry stays in the map either way.
     */
    public void releaseEntry(CacheEntry entry, boolean canRecycle) {
        synchronized (entry) {
            entry.refCount--;
            if (canRecycle && entry.refCount == 0) {
                recycleEntry(entry);
            }
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public void logEntries() {
        synchronized (this) {
            for (Map.Entry<String, CacheEntry> elem : entries.entrySet()) {
                CacheEntry entry = elem.getValue();
                synchronized (entry) {
                    LogUtil2.logInfo(TAG, entry.toString());
                }
            }
        }
    }

    /**
     * Frees every live bitmap whatever its references and unmaps entries at refCount zero.
     * Referenced entries stay mapped and load again on next fetch. Returns how many bitmaps were
     * freed.
     */
    public int recycleAll() {
        int count = 0;
        // Keys are collected and removed after the loop, because removing while iterating the
        // entry set would throw ConcurrentModificationException.
        ArrayList<String> removeList = new ArrayList<String>();
        synchronized (this) {
            for (Map.Entry<String, CacheEntry> elem : entries.entrySet()) {
                CacheEntry entry = elem.getValue();
                synchronized (entry) {
                    if (entry.bitmap != null && !entry.bitmap.isRecycled()) {
                        recycleEntry(entry);
                        count++;
                    }
                    if (entry.refCount == 0) {
                        removeList.add(elem.getKey());
                    }
                }
            }
            for (String key : removeList) {
                entries.remove(key);
            }
        }
        LogUtil2.logDebug(TAG, "recycleAll() - recycled cnt =" + count + " usedPixel=" + usedPixels);

        return count;
    }

    /**
     * Frees and unmaps entries that hold a bitmap object but have no references. An entry with a
     * null bitmap stays mapped even at refCount zero, and one whose bitmap is already recycled is
     * unmapped without being counted.
     */
    public int recycleUnreferenced() {
        int count = 0;
        ArrayList<String> removeList = new ArrayList<String>();
        synchronized (this) {

            for (Map.Entry<String, CacheEntry> elem : entries.entrySet()) {
                CacheEntry entry = elem.getValue();
                synchronized (entry) {
                    if (entry.bitmap != null) {
                        if (entry.refCount == 0) {
                            if (!entry.bitmap.isRecycled()) {
                                recycleEntry(entry);
                                count++;
                            }
                            removeList.add(elem.getKey());
                        }
                    }
                }
            }

            for (String key : removeList) {
                entries.remove(key);
            }
        }

        LogUtil2.logDebug(TAG, "recycleNonRef() - recycled cnt =" + count + " usedPixel=" + usedPixels);

        return count;
    }

    /**
     * The threshold is 0.8 times the reference-weighted mean access time of live entries, in ms
     * since the pool was made. For example, entries at times 1000 (1 ref) and 2000 (3 refs)
     * give a mean of 7000 / 4 = 1750 and a threshold of 1400, so the first entry is recycled.
     * Entries stay in the map.
     */
    public int recycleOldEntries() {
        int count = 0;
        ArrayList<String> removeList = new ArrayList<String>();
        synchronized (this) {
            long totalSum = 0;
            long totalRef = 0;
            for (Map.Entry<String, CacheEntry> elem : entries.entrySet()) {
                CacheEntry entry = elem.getValue();
                synchronized (entry) {
                    // Only live, referenced bitmaps shape the average, each weighted by its
                    // refCount.
                    if (entry.bitmap != null && entry.refCount > 0 && !entry.bitmap.isRecycled()) {
                        totalRef += entry.refCount;
                        totalSum += (entry.lastAccessTime - createdAt) * entry.refCount;
                    }
                }
            }

            if (totalRef > 0) {
                long avg = totalSum / totalRef;
                // Integer division truncates: a mean of 1749 gives a threshold of 1399.
                long threshold = (avg * 8) / 10;

                for (Map.Entry<String, CacheEntry> elem : entries.entrySet()) {
                    CacheEntry entry = elem.getValue();
                    synchronized (entry) {
                        // This test ignores refCount, so a referenced but old entry is freed too
                        // and loads again on its next fetch.
                        if (entry.bitmap != null && !entry.bitmap.isRecycled()
                                && entry.lastAccessTime - createdAt < threshold) {
                            recycleEntry(entry);
                            count++;
                        }
                    }
                }
            }
        }

        LogUtil2.logDebug(TAG, "recycleOlds() - recycled cnt =" + count + " usedPixel=" + usedPixels);

        return count;
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees all bitmaps when the pool itself is collected.
        recycleAll();
        super.finalize();
    }

    /**
     * Decodes the bitmap for an entry; loadBitmap calls it outside the entry lock. A thrown
     * Exception or OutOfMemoryError is logged and counts as a failed attempt.
     */
    public static interface BitmapLoader {
        public Bitmap load(CacheEntry entry, BackgroundTask<Long, Long, Long> task);
    }

}
