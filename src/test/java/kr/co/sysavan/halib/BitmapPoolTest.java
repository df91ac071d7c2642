/*
 * Checks the pool's eviction order. Three equal-sized bitmaps are loaded one after another under a
 * byte budget that cannot hold all of them. After the third load, only the entry used longest ago
 * has lost its bitmap.
 */
package kr.co.sysavan.halib;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapPoolTest {

	@Test
	public void overItsBudgetThePoolFreesTheBitmapUsedLongestAgoAndKeepsTheRecentOne() throws Exception {
		BitmapPool pool = new BitmapPool();
		pool.setMaxCacheBytes(2 * 100 * 100);
		// The loader ignores its entry and task and returns a new 100x100 ARGB_8888 bitmap on each
		// call, so every entry costs the same and only last-use time can decide which is freed.
		BitmapPool.BitmapLoader loader = (entry, task) -> Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		BitmapPool.CacheEntry old = pool.obtainEntry("old", loader);
		pool.loadBitmap(old, null);
		// The sleeps give the three entries distinct last-use times, so "old" is unambiguously the
		// one used longest ago when "next" pushes the pool over its budget.
		Thread.sleep(50);
		BitmapPool.CacheEntry recent = pool.obtainEntry("recent", loader);
		pool.loadBitmap(recent, null);
		Thread.sleep(50);
		BitmapPool.CacheEntry next = pool.obtainEntry("next", loader);
		pool.loadBitmap(next, null);

		assertNull(old.bitmap);
		assertNotNull(recent.bitmap);
		assertNotNull(next.bitmap);
	}
}
