/*
 * Builds ImageDecoders whose bitmap a BitmapPool loader decodes from an NPK archive path, plus
 * small dp and recycle helpers. When the archive file is not ready, the loader queues a retry on a
 * shared Handler one second later and stamps the entry's cookie with that time, so fetches before
 * then return null without reading. Queued retries are held per path in a static map guarded by
 * lock. init must run before any load succeeds, because the loader returns null while the map is
 * null; shutdown cancels every retry and clears the state so init can run again.
 */
package kr.co.sysavan.sspbooklib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.DisplayMetrics;

import java.util.HashMap;

import kr.co.sysavan.android_npk.NPK;
import kr.co.sysavan.android_npk.NpkInputStream;
import kr.co.sysavan.halib.BitmapPool;
import kr.co.sysavan.halib.ImageDecoder;
import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.LogUtil2;

class BookImageLoader {

	public static int dpToPx(Context context, int dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Adding 0.5 before truncating rounds to the nearest pixel: 15 dp at density 1.5 gives
		// 22.5 + 0.5 = 23.
		return (int) (dp * metrics.density + 0.5);
	}

	protected static ImageDecoder loadImage(final BitmapPool bmpPool, final String path,
			boolean highQuality, boolean autoRecycle) {
		return loadImage(bmpPool, path, highQuality, autoRecycle, null);
	}

	public static ImageDecoder loadImage(final BitmapPool bmpPool, final String path,
			boolean highQuality, boolean autoRecycle,
			final NpkInputStream.ReadListener pl) {
		BitmapPool.BitmapLoader loader = new BitmapPool.BitmapLoader() {

			@Override
			public Bitmap load(final BitmapPool.CacheEntry request, final BackgroundTask<Long, Long, Long> task) {
				Bitmap resultBmp = null;
				LogUtil2.logDebug("SSImageDrawable", "LoadFromSSE " + path);
				try {
					// 재시도 예정 시각이 없거나 지났을 때만 읽는다
					if (request.cookie == null
							|| (Long) request.cookie < System.currentTimeMillis()) {

						// A null map means init has not run or shutdown has run, so nothing is
						// read and no retry is queued.
						if (pendingReleases == null)
							return null;
						// A real read attempt replaces any queued retry for this path, taking its
						// callback off the handler.
						Runnable r = pendingReleases.get(path);
						if (r != null)
							cancelPendingRelease(path);

						if (NPK.isFileReady(path)) {
							long stime = System.currentTimeMillis();
							NpkInputStream npkStream = new NpkInputStream(path);
							// Each read callback yields for 1 ms and returns false once the
							// background task is cancelled.
							npkStream.setReadListener(new NpkInputStream.ReadListener() {

								@Override
								public boolean onRead(NpkInputStream stream) {
									try {
										Thread.sleep(1);
									} catch (Exception e) {
										// 무시
									}
									if (task != null && task.isCancelled()) {
										return false;
									}
									return true;
								}
							});
							resultBmp = BitmapFactory.decodeStream(npkStream);
							npkStream.close();
							long ttime = System.currentTimeMillis() - stime;
							LogUtil2.logDebug("SSImageDrawableSSE", request.key + " Result = " + resultBmp + " LoadTime = " + ttime);
							// Clearing the cookie lets later fetches of this entry read again at
							// once.
							request.cookie = null;
						} else {
							LogUtil2.logDebug("SSImageDrawableSSE", "Image is not ready");
							Long delay = 1000l;
							Runnable run = new Runnable() {

								@Override
								public void run() {
									// The retry asks the pool to fetch the same entry again with
									// no decoder, which runs this loader once more.
									bmpPool.fetchBitmap(request, (ImageDecoder) null);
								}
							};
							// The retry is posted only while the map exists; otherwise the cookie
							// stays unchanged and the next fetch tries at once.
							if (schedulePendingRelease(path, run)) {
								handler.postDelayed(run, delay);
								request.cookie = System.currentTimeMillis()
										+ delay;
							}
						}
					}
				} catch (Exception e) {
					// On an exception the error is logged and whatever resultBmp holds, null if
					// decoding never finished, is returned.
					LogUtil2.logErrorWithThrowable("SSImageDrawable_SSE", "onLoad() error", e);
				}
				return resultBmp;
			}

		};

		BitmapPool.CacheEntry request = bmpPool.obtainEntry("@sse:" + path, loader);
		ImageDecoder drwImage = new ImageDecoder(bmpPool, request, highQuality, autoRecycle);
		// The decoder's bitmap size is updated as soon as it is built, before it is returned to
		// the caller.
		drwImage.updateBitmapSize();

		return drwImage;
	}

	/**
	 * Guards handler and pendingReleases; every static method that touches them holds it.
	 */
	private static Object lock = new Object();

	/**
	 * Created by init with new Handler(), so it posts to the looper of the thread that called
	 * init.
	 */
	private static Handler handler = null;

	/**
	 * Path to its queued retry runnable; at most one per path, and null before init and after
	 * shutdown.
	 */
	public static HashMap<String, Runnable> pendingReleases = null;

	/** 시작 */
	public static void init() {
		synchronized (lock) {
			// A second init without shutdown in between throws.
			if (pendingReleases != null)
				throw new IllegalStateException("bug.");

			handler = new Handler();
			pendingReleases = new HashMap<String, Runnable>();
		}
	}

	public static void recycle(Object obj) {
		// Null and objects that are not Recyclable are ignored.
		if (obj != null && obj instanceof Recyclable) {
			((Recyclable) obj).recycle();
		}
	}

	public static void cancelPendingRelease(String path) {
		synchronized (lock) {
			if (pendingReleases != null) {
				Runnable run = pendingReleases.get(path);

				// The callback is removed before the map entry is dropped so the retry cannot run
				// afterwards.
				if (run != null)
					handler.removeCallbacks(run);

				pendingReleases.remove(path);
			}
		}
	}

	public static boolean schedulePendingRelease(String lastReqPath,
			Runnable run) {
		synchronized (lock) {
			if (pendingReleases != null) {
				// The nested call takes the same lock again, which Java allows, and drops any
				// earlier retry for the path.
				cancelPendingRelease(lastReqPath);
				pendingReleases.put(lastReqPath, run);
				return true;
			}
			// False tells the caller no retry was recorded, so it must not post one.
			return false;
		}
	}

	public static void cancelAllPending() {
		synchronized (lock) {
			for (Runnable run : pendingReleases.values()) {
				handler.removeCallbacks(run);
			}
			pendingReleases.clear();
		}
	}

	/** 종료 */
	public static void shutdown() {
		synchronized (lock) {
			// Retries are cancelled while the handler still exists; after the fields are nulled
			// the loader returns null until init runs again.
			cancelAllPending();
			handler = null;
			pendingReleases = null;
		}
	}
}
