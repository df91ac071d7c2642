/*
 * Draws a bitmap decoded once from an app resource, stretched to whatever bounds the drawable has.
 * It reports the width and height passed to the constructor as its intrinsic size, not the
 * bitmap's own.
 */
package kr.co.sysavan.comico.viewer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

class ResourceBitmapDrawable extends Drawable
{
	private static final int PAINT_FLAGS = Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG;

	Bitmap bitmap = null;
	int intrinsicWidth, intrinsicHeight;
	/**
	 * Shared by draw, setAlpha and setColorFilter, so alpha and filter changes apply to every
	 * later draw.
	 */
	protected Paint paint = new Paint(PAINT_FLAGS);
	Rect bounds = new Rect();
	
	public ResourceBitmapDrawable(Resources res, int id, int intrinsicWidth, int intrinsicHeight)
	{
		this.intrinsicWidth = intrinsicWidth;
		this.intrinsicHeight = intrinsicHeight;
		bitmap = BitmapFactory.decodeResource(res, id);
	}

	@Override
	public void draw(Canvas canvas)
	{
		if (bitmap != null)
		{
			// Reuses one Rect, so draw allocates nothing; a null source rect draws the whole
			// bitmap.
			copyBounds(bounds);
			canvas.drawBitmap(bitmap, null, bounds, paint);
		}
	}

	@Override
	public int getIntrinsicHeight()
	{
		return intrinsicHeight;
	}

	@Override
	public int getIntrinsicWidth()
	{
		return intrinsicWidth;
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha)
	{
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		paint.setColorFilter(cf);
	}

}
