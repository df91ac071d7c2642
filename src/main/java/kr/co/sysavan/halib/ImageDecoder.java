/*
 * A Drawable that shows one pooled bitmap. Each factory builds a pool key from the image source
 * together with a loader that decodes that source. The bitmap comes either through the pool's
 * fetch, which may return null and calls onBitmapLoaded later, or through a direct load, depending
 * on trackInCache. Cached sizes (pixel, density-scaled, target and crop) steer draw,
 * drawWithMatrix and the intrinsic size. Each instance holds one pool reference, which release
 * hands back once, called directly or from finalize.
 */
package kr.co.sysavan.halib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.LogUtil2;

public class ImageDecoder extends Drawable {

    private static final int PAINT_FLAGS = Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG;

    public BitmapPool.CacheEntry cacheEntry;
    protected BitmapPool manager;

    /**
     * Passed to releaseEntry as canRecycle; when set, the last release frees the bitmap at once.
     */
    protected boolean recycleOnRelease = false;

    /**
     * Makes getBitmap use fetchBitmap, which does not block and calls back, instead of loadBitmap,
     * which decodes on the calling thread.
     */
    protected boolean trackInCache = false;

    protected Paint paint = new Paint(PAINT_FLAGS);

    /**
     * Once set, getBitmap returns null, so nothing is drawn.
     */
    protected boolean released = false;

    /**
     * Density for the intrinsic size; getScaledWidth converts the bitmap from its own density to
     * this one.
     */
    private int density = DisplayMetrics.DENSITY_DEFAULT;
    /**
     * 원본 이미지의 영역.
     */
    private Rect sourceRect = null;

    private final Rect boundsRect = new Rect();

    /**
     * -1 means unknown: no bitmap has been measured yet, or a lazy factory deferred sizing.
     */
    private int bitmapWidth = -1;
    private int bitmapHeight = -1;
    private int scaledWidth = -1;
    private int scaledHeight = -1;
    /**
     * -1 means no target size; setSize sets it.
     */
    private int targetWidth = -1;
    private int targetHeight = -1;

    /**
     * Scratch objects reused by draw and drawWithMatrix so no frame allocates them.
     */
    Rect scaledSourceRect = new Rect();
    Matrix drawMatrix = new Matrix();

    /**
     * Takes over the one reference on entry that a factory obtained; release gives it back.
     */
    public ImageDecoder(BitmapPool cacheManager, BitmapPool.CacheEntry entry, boolean patInCache, boolean recycleOnRelease) {
        this.manager = cacheManager;
        this.cacheEntry = entry;
        this.trackInCache = patInCache;
        this.recycleOnRelease = recycleOnRelease;
    }

    /**
     * Sets the density from the display so the intrinsic size follows the screen. Reading sizes
     * calls getBitmap, which with trackInCache starts a load and leaves sizes at -1 until
     * onBitmapLoaded; without it, the resource is decoded on this thread.
     */
    public static ImageDecoder createFromResource(final BitmapPool manager, final Resources resources, final int resId, boolean trackInCache, boolean recycleOnRelease) {
        BitmapPool.CacheEntry entry = manager.obtainEntry("@res:" + resId, new BitmapPool.BitmapLoader() {
            @Override
            public Bitmap load(BitmapPool.CacheEntry cacheEntry, BackgroundTask<Long, Long, Long> task) {
                LogUtil2.logDebug("SSImageDrawable", "LoadFromResource " + resId);
                return BitmapFactory.decodeResource(resources, resId);
            }
        });

        ImageDecoder result = new ImageDecoder(manager, entry, trackInCache, recycleOnRelease);
        result.setDensity(resources.getDisplayMetrics().densityDpi);
        result.updateBitmapSize();

        return result;
    }

    public static ImageDecoder createFromResourceSampled(final BitmapPool manager, final Resources resources, final int resId, boolean trackInCache, boolean recycleOnRelease, final int factor, boolean lazy) {
        return createFromResourceSampledWithKey(manager, resources, resId, trackInCache, recycleOnRelease, factor, lazy, "");
    }

    /**
     * extraKey keeps different sample factors of one resource apart; without it they would share
     * one cached bitmap. factor is BitmapFactory's inSampleSize: 2 decodes at half width and half
     * height.
     */
    public static ImageDecoder createFromResourceSampledWithKey(final BitmapPool manager, final Resources resources, final int resId, boolean trackInCache, boolean recycleOnRelease, final int factor, boolean lazy, String extraKey) {
        BitmapPool.CacheEntry entry = manager.obtainEntry("@res:" + resId + extraKey, new BitmapPool.BitmapLoader() {
            @Override
            public Bitmap load(BitmapPool.CacheEntry cacheEntry, BackgroundTask<Long, Long, Long> task) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = true;
                options.inTempStorage = new byte[16 * 1024];
                options.inSampleSize = factor;
                return BitmapFactory.decodeResource(resources, resId, options);
            }
        });

        ImageDecoder result = new ImageDecoder(manager, entry, trackInCache, recycleOnRelease);
        // Lazy creation skips getBitmap, so nothing loads until the first draw; the -1 values
        // match the field defaults.
        if (!lazy) {
            result.updateBitmapSize();
        } else {
            result.bitmapWidth = -1;
            result.bitmapHeight = -1;
            result.scaledWidth = -1;
            result.scaledHeight = -1;
        }

        return result;
    }

    public static ImageDecoder createFromAsset(final BitmapPool manager, final Resources resources, final String assetName, boolean trackInCache, boolean recycleOnRelease) {
        BitmapPool.CacheEntry entry = manager.obtainEntry("@asset:" + assetName, new BitmapPool.BitmapLoader() {
            @Override
            public Bitmap load(BitmapPool.CacheEntry cacheEntry, BackgroundTask<Long, Long, Long> task) {
                Bitmap result = null;
                LogUtil2.logDebug("SSImageDrawable", "loadFromAsset " + assetName);
                try {
                    InputStream in = resources.getAssets().open(assetName);
                    result = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (IOException e) {
                    result = null;
                }
                if (result == null) {
                    result = createPlaceholderBitmap();
                }
                return result;
            }
        });
        ImageDecoder result = new ImageDecoder(manager, entry, trackInCache, recycleOnRelease);
        result.updateBitmapSize();

        return result;
    }

    public static ImageDecoder createFromFile(final BitmapPool manager, final String filePath, boolean trackInCache, boolean recycleOnRelease) {

        BitmapPool.CacheEntry entry = manager.obtainEntry("@file:" + filePath, new BitmapPool.BitmapLoader() {
            @Override
            public Bitmap load(BitmapPool.CacheEntry cacheEntry, BackgroundTask<Long, Long, Long> task) {
                Bitmap result = BitmapFactory.decodeFile(filePath);
                if (result == null) {
                    result = createPlaceholderBitmap();
                }
                return result;
            }
        });
        ImageDecoder result = new ImageDecoder(manager, entry, trackInCache, recycleOnRelease);
        result.updateBitmapSize();

        return result;
    }

    public static ImageDecoder createFromFileSampled(final BitmapPool manager, final String filePath, boolean trackInCache, boolean recycleOnRelease, final int sampleSize, boolean lazy) {
        return createFromFileSampledWithKey(manager, filePath, trackInCache, recycleOnRelease, sampleSize, lazy, "");
    }

    public static ImageDecoder createFromFileSampledWithKey(final BitmapPool manager, final String filePath, boolean trackInCache, boolean recycleOnRelease, final int sampleSize, boolean lazy, String extraKey) {
        BitmapPool.CacheEntry entry = manager.obtainEntry("@file:" + filePath + extraKey, new BitmapPool.BitmapLoader() {
            @Override
            public Bitmap load(BitmapPool.CacheEntry cacheEntry, BackgroundTask<Long, Long, Long> task) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = true;
                options.inTempStorage = new byte[16 * 1024];
                options.inSampleSize = sampleSize;
                Bitmap result = BitmapFactory.decodeFile(filePath, options);
                if (result == null) {
                    result = createPlaceholderBitmap();
                }
                return result;
            }
        });

        ImageDecoder result = new ImageDecoder(manager, entry, trackInCache, recycleOnRelease);
        if (!lazy) {
            result.updateBitmapSize();
        } else {
            result.bitmapWidth = -1;
            result.bitmapHeight = -1;
            result.scaledWidth = -1;
            result.scaledHeight = -1;
        }
        return result;
    }

    /**
     * Keys by the MD5 of the content, so equal arrays share one entry; the array's identity hash
     * stays the key only if the MD5 lookup throws.
     */
    public static ImageDecoder createFromBytes(final BitmapPool manager, final byte[] bytes, boolean trackInCache, boolean recycleOnRelease) {
        String hexString = String.valueOf(bytes.hashCode());

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(bytes);

            // %032x pads the 128-bit digest to 32 hex digits, keeping leading zeros.
            hexString = String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            // impossible
        }
        BitmapPool.CacheEntry entry = manager.obtainEntry("@byte_array:" + hexString, new BitmapPool.BitmapLoader() {
            @Override
            public Bitmap load(BitmapPool.CacheEntry cacheEntry, BackgroundTask<Long, Long, Long> task) {
                Bitmap result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (result == null) {
                    result = createPlaceholderBitmap();
                }
                return result;
            }
        });

        ImageDecoder result = new ImageDecoder(manager, entry, trackInCache, recycleOnRelease);
        result.updateBitmapSize();

        return result;
    }

    /**
     * One transparent pixel (ARGB 0), used when decoding fails.
     */
    private static Bitmap createPlaceholderBitmap() {
        Bitmap result = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        result.setPixel(0, 0, 0);
        return result;
    }

    /**
     * May return null after release, while a load is pending, or when a direct load fails.
     */
    public final Bitmap getBitmap() {
        Bitmap result;
        if (released) {
            result = null;
        } else {
            if (trackInCache) {
                result = manager.fetchBitmap(cacheEntry, this);
            } else {
                result = manager.loadBitmap(cacheEntry, null);
            }
        }
        return result;
    }

    /**
     * A canvas density of 0 means none is set and is treated as 160, the default density. Sizes
     * are read again only when the bitmap is ready.
     */
    public void setDensity(int density) {
        if (density == 0) {
            density = 160;
        }
        this.density = density;
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            updateBitmapSize();
        }
    }

    /**
     * Redraws only on a real change. A target size rescales drawWithMatrix and the crop in draw,
     * and is the image size when no crop is set.
     */
    public void setSize(int width, int height) {
        boolean changed = targetWidth != width || targetHeight != height;
        targetWidth = width;
        targetHeight = height;
        if (changed) {
            invalidateSelf();
        }
    }

    /**
     * Called twice per fetched load: first with updateOnly=true from the load task to refresh
     * sizes, then with false from its completion step to redraw. The bitmap argument is unused;
     * sizes are read again through getBitmap.
     */
    public void onBitmapLoaded(Bitmap bitmap, boolean updateOnly) {
        if (updateOnly) {
            updateBitmapSize();
        } else {
            LogUtil2.logDebug("image", "invalidateSelf() " + cacheEntry.toString());
            invalidateSelf();
        }
    }

    public void setDensityFromCanvas(Canvas canvas) {
        setDensity(canvas.getDensity());
    }

    /**
     * Pre-operations apply in reverse order: the bitmap is first scaled to the target size, then
     * shifted by the crop origin, then patMatrix applies. A bitmap 200 wide with target 100 is
     * scaled by 0.5. The paint argument is used, not the field.
     */
    public void drawWithMatrix(Canvas canvas, Matrix patMatrix, Paint paint) {
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            drawMatrix.set(patMatrix);
            if (sourceRect != null) {
                drawMatrix.preTranslate(-sourceRect.left, -sourceRect.top);
            }
            if (targetWidth != -1) {
                drawMatrix.preScale((float) targetWidth / (float) this.bitmapWidth, (float) targetHeight / (float) this.bitmapHeight);
            }
            canvas.drawBitmap(bitmap, drawMatrix, paint);

        }
    }

    public void setCropRect(Rect sourceRect) {
        this.sourceRect = new Rect(sourceRect);
    }

    public void setDensityFromMetrics(DisplayMetrics metrics) {
        this.density = metrics.densityDpi;
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            updateBitmapSize();
        }
    }

    public void setAntiAlias(boolean value) {
        paint.setAntiAlias(value);
    }

    /**
     * Frees the bitmap now but keeps the reference, so the next getBitmap loads it again.
     */
    public void evict() {
        manager.recycleEntry(cacheEntry);
    }

    /**
     * Clearing the callback makes invalidateSelf from a later load do nothing; a second call
     * throws.
     */
    public void release() {
        if (released) {
            throw new IllegalStateException("Already released");
        }
        released = true;
        setCallback(null);
        manager.releaseEntry(cacheEntry, recycleOnRelease);
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * With a target size and a crop, the crop is given in target units and scaled to bitmap
     * pixels: bitmap 400 wide, target 200 and crop left 50 give source left 100. Otherwise the
     * crop, or the whole bitmap when it is null, is drawn into the bounds as is.
     */
    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            copyBounds(boundsRect);
            float scaleX = 1f;
            float scaleY = 1f;

            if (targetWidth != -1 && sourceRect != null) {
                scaleX = (float) bitmapWidth / (float) targetWidth;
                scaleY = (float) bitmapHeight / (float) targetHeight;

                scaledSourceRect.set(
                        (int) (sourceRect.left * scaleX),
                        (int) (sourceRect.top * scaleY),
                        (int) (sourceRect.right * scaleX),
                        (int) (sourceRect.bottom * scaleY)
                );
                canvas.drawBitmap(bitmap, scaledSourceRect, boundsRect, paint);
            } else {
                canvas.drawBitmap(bitmap, sourceRect, boundsRect, paint);
            }
        }
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations();
    }

    /**
     * Stores raw and density-scaled sizes, or -1 for all four while no bitmap is available.
     */
    public void updateBitmapSize() {
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            bitmapWidth = -1;
            bitmapHeight = -1;
            scaledWidth = -1;
            scaledHeight = -1;
        } else {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            scaledWidth = bitmap.getScaledWidth(density);
            scaledHeight = bitmap.getScaledHeight(density);
        }
    }

    /**
     * The crop wins over the target size, which wins over the raw bitmap width; -1 when nothing is
     * known.
     */
    public int getImageWidth() {
        int result;
        if (sourceRect != null) {
            result = sourceRect.width();
        } else if (targetWidth != -1) {
            result = targetWidth;
        } else {
            result = bitmapWidth;
        }
        return result;
    }

    /**
     * The density-scaled size, which stays -1 until the bitmap is measured; for a Drawable, -1
     * means no intrinsic size.
     */
    @Override
    public int getIntrinsicHeight() {
        return scaledHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return scaledWidth;
    }

    @Override
    public int getOpacity() {
        // Reported opaque whatever the bitmap's alpha.
        return PixelFormat.OPAQUE;
    }

    @Override
    protected void finalize() throws Throwable {
        // Hands back the pool reference if release was never called.
        if (!released) {
            release();
        }
        super.finalize();
    }

    /**
     * Same precedence as getImageWidth.
     */
    public int getImageHeight() {
        int result;
        if (sourceRect != null) {
            result = sourceRect.height();
        } else if (targetHeight != -1) {
            result = targetHeight;
        } else {
            result = bitmapHeight;
        }
        return result;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public void setDither(boolean dither) {
        paint.setDither(dither);
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        paint.setFilterBitmap(filter);
    }
}
