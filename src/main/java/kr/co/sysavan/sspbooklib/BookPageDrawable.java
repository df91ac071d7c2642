/*
 * Drawable that wraps a primary and an optional secondary ImageDecoder and registers itself as
 * their callback, so their invalidations redraw it. It draws the secondary once that has a bitmap
 * and the primary otherwise, while intrinsic and image sizes come only from the primary. Alpha,
 * colour filter, target density and bounds set on it are passed to both images. release ends its
 * use: it releases both images, drops them, and setSecondaryImage or a second release then throw;
 * finalize calls release if it was never called.
 */
package kr.co.sysavan.sspbooklib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import kr.co.sysavan.halib.ImageDecoder;

/**
 * 기본 이미지와 보조 이미지를 가지고, 보조 이미지가 준비되어 있으면 보조 이미지를,
 * 아니면 기본 이미지를 그려주는 Drawable이다.
 */
public class BookPageDrawable extends Drawable implements Drawable.Callback {

	/**
	 * Used only on the clip-rect paths of drawBitmap; without a clip the image draws with its own
	 * settings.
	 */
	private static final int PAINT_FLAGS = Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG
			| Paint.DITHER_FLAG;

	ImageDecoder primaryImage = null;
	ImageDecoder secondaryImage = null;

	/**
	 * Once true, both image references are null.
	 */
	protected boolean released = false;

	/**
	 * Kept so a secondary image set later gets the same density as the primary.
	 */
	private int density = DisplayMetrics.DENSITY_DEFAULT;

	protected Paint paint = new Paint(PAINT_FLAGS);

	/**
	 * Source rect in the primary image's full-size coordinates, the same scale as getImageWidth.
	 */
	protected Rect clipRect = null;
	/** 드로잉 중에 쓰는 좌표값을 재사용하기 위해 클라스 속성으로 만들었다 */
	private final Rect destRect = new Rect();
	/**
	 * Computed once on the first primary draw with a clip and reused; it is not recomputed if the
	 * bitmap width changes later.
	 */
	private Rect scaledClipRect = null;

	/**
	 * @param primaryImage
	 *            Must not null
	 * */
	public BookPageDrawable(ImageDecoder primaryImage) {
		// The primary must not be null: the size getters, draw fallback and getBitmap call it
		// without a check.
		this.primaryImage = primaryImage;
		attachImages();
	}

	/**
	 * @param primaryImage
	 *            Must not null
	 * @param secondaryImage
	 *            Can be null
	 * */
	public BookPageDrawable(ImageDecoder primaryImage, ImageDecoder secondaryImage) {
		this.primaryImage = primaryImage;
		this.secondaryImage = secondaryImage;
		attachImages();
	}

	public BookPageDrawable(ImageDecoder primaryImage, ImageDecoder secondaryImage, Rect clip) {
		this(primaryImage, secondaryImage);
		this.clipRect = clip;
	}

	/**
	 * Each present image gets this drawable as its callback so its invalidate and schedule
	 * requests come back here.
	 */
	private void attachImages() {
		if (primaryImage != null)
			primaryImage.setCallback(this);
		if (secondaryImage != null)
			secondaryImage.setCallback(this);
	}

	@Override
	public int getChangingConfigurations() {
		return super.getChangingConfigurations();
	}

	/**
	 * Primary ImageDecoder를 반환한다. 
	 * */
	public ImageDecoder getPrimaryImage() {
		return primaryImage;
	}

	/**
	 * Returns the height of the primary image.
	 * 
	 * @see #getImageWidth()
	 */
	public int getImageHeight() {
		return primaryImage.getImageHeight();
	}
	
	public int getImageWidth() {
		return primaryImage.getImageWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return primaryImage.getIntrinsicHeight();
	}

	
	@Override
	public int getIntrinsicWidth() {
		return primaryImage.getIntrinsicWidth();
	}

	
	@Override
	public int getOpacity() {
		// Reported as opaque whatever alpha is set.
		return PixelFormat.OPAQUE;
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		// Invalidate, schedule and unschedule requests from an image all just redraw this
		// drawable; the runnable and time are not passed on.
		invalidateSelf();
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		invalidateSelf();
	}

	/**
	 * @param secondaryImage
	 *            Can be null
	 * */
	public void setSecondaryImage(ImageDecoder secondaryImage) {
		if (released)
			throw new IllegalStateException("오잉? 이런상황이 들어오네?");
		this.secondaryImage = secondaryImage;
		attachImages();
		// A new secondary gets the current density and bounds at once so it lines up with the
		// primary without waiting for the next setTargetDensity or setBounds.
		if (this.secondaryImage != null) {
			this.secondaryImage.setDensity(density);
			this.secondaryImage.setBounds(getBounds());
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (secondaryImage != null && secondaryImage.getBitmap() != null) {
			drawBitmap(canvas, secondaryImage);
		} else {
			drawBitmap(canvas, primaryImage);
		}
	}

	public void drawWithMatrix(Canvas canvas, Matrix matrix, Paint paint) {
		if (secondaryImage != null && secondaryImage.getBitmap() != null) {
			secondaryImage.drawWithMatrix(canvas, matrix, paint);
		} else {
			primaryImage.drawWithMatrix(canvas, matrix, paint);
		}
	}

	void drawBitmap(Canvas canvas, ImageDecoder image) {
		Bitmap bmp = image.getBitmap();
		// Nothing is drawn while the chosen image has no bitmap loaded.
		if (bmp != null) {
			copyBounds(destRect);
			if (image.equals(primaryImage) && clipRect != null) {
				if (scaledClipRect == null) {
					// The primary bitmap may be decoded smaller than the image, so the clip is
					// scaled by bitmap width over image width: clip (100,200,300,400) with image
					// width 1000 and bitmap width 500 gives k 0.5 and source (50,100,150,200).
					float k = (float) bmp.getWidth()/(float) getImageWidth();
					scaledClipRect = new Rect((int)(clipRect.left*k), (int)(clipRect.top*k),
							(int)(clipRect.right*k), (int)(clipRect.bottom*k));
				}
				canvas.drawBitmap(bmp, scaledClipRect, destRect, paint);
			} else if (clipRect != null) {
				// Any other image uses the clip as given, in its own bitmap's pixels.
				canvas.drawBitmap(bmp, clipRect, destRect, paint);
			} else {
				// Without a clip the image draws itself, with its own crop rect and size.
				image.draw(canvas);
			}
		}
	}

	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		if (primaryImage != null) primaryImage.setAlpha(alpha);
		if (secondaryImage != null) secondaryImage.setAlpha(alpha);
	}

	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
		if (primaryImage != null) primaryImage.setColorFilter(cf);
		if (secondaryImage != null) secondaryImage.setColorFilter(cf);
	}

	/**
	 * Set the target density from the canvas.
	 */
	public void setTargetDensity(Canvas canvas) {
		this.setTargetDensity(canvas.getDensity());
	}

	/**
	 * Set the target density from the display metrics.
	 */
	public void setTargetDensity(DisplayMetrics metrics) {
		this.setTargetDensity(metrics.densityDpi);
	}

	/**
	 * Set the target density and pass it to the images.
	 */
	public void setTargetDensity(int density) {
		// A canvas without density reports 0, which falls back to the default density.
		this.density = density == 0 ? DisplayMetrics.DENSITY_DEFAULT : density;
		if (primaryImage != null)
			primaryImage.setDensity(this.density);
		if (secondaryImage != null)
			secondaryImage.setDensity(this.density);

	}

	public void setBounds(int left, int top, int right, int bottom) {
		// Both images get the same bounds as this drawable so either can draw itself in place when
		// no clip is set.
		if (secondaryImage != null) {
			secondaryImage.setBounds(left, top, right, bottom);
		}
		if (primaryImage != null) {
			primaryImage.setBounds(left, top, right, bottom);
		}
		super.setBounds(left, top, right, bottom);
	}

	public void setBounds(Rect bounds) {
		if (secondaryImage != null)
			secondaryImage.setBounds(bounds);
		if (primaryImage != null)
			primaryImage.setBounds(bounds);
		super.setBounds(bounds);
	}

	/**
	 * Secondary ImageDecoder를 반환한다.
	 *  */
	public ImageDecoder getSecondaryImage() {
		return secondaryImage;
	}

	/**
	 * 드로잉할 비트맵을 가져옴.
	 * */
	public final Bitmap getBitmap() {
		// Same choice as draw: the secondary bitmap when present, else the primary's.
		Bitmap bmp = secondaryImage != null ? secondaryImage.getBitmap() : null;// 드로잉할 비트맵으로
																				// 설정한다.
		if (bmp == null) {
			bmp = primaryImage.getBitmap();
		}
		return bmp;
	}

	/**
	 * 두 이미지를 회수한다.
	 * */
	public void recycleImages() {
		// Unlike release, this keeps both references and leaves released false, and does not check
		// whether an image is already released.
		if (secondaryImage != null) {
			secondaryImage.release();

		}
		if (primaryImage != null) {
			primaryImage.release();

		}
	}

	/** 두 이미지를 해제하고 참조를 끊는다. 해제 이후에는 사용할 수 없다. */
	public void release() {
		// A second release throws instead of releasing the images twice.
		if (released)
			throw new IllegalStateException("Already released");
		released = true;
		if (secondaryImage != null && !secondaryImage.isReleased())
			secondaryImage.release();
		if (primaryImage != null && !primaryImage.isReleased())
			primaryImage.release();
		secondaryImage = null;
		primaryImage = null;
		// Detaching the callback stops invalidations from reaching the host after release.
		setCallback(null);
	}

	public boolean isReleased() {
		return released;
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		invalidateSelf();
	}

	@Override
	protected void finalize() throws Throwable {
		// 아직 해제되지 않았으면 해제한다.
		if (!released)
			release();
		super.finalize();
	}
}
