/*
 * Draws a progress bar from two bitmaps, a track and a fill, each split into a left cap, a
 * stretched middle and a right cap of edgeWidth source pixels. onDraw lets ProgressBar draw first,
 * then paints the track across the full width and the fill up to the progress position.
 */
package kr.co.sysavan.comico.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import kr.co.sysavan.comico.R;

public class ImageProgressBar extends ProgressBar {

	/**
	 * Width in pixels of each end cap, used both for the source bitmap slices and for the
	 * on-screen slices.
	 */
	public int edgeWidth = 6;
	public Bitmap trackBitmap = null;
	public Bitmap fillBitmap = null;

	public ImageProgressBar(Context context) {
		super(context);
		loadBitmaps();
	}

	public ImageProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadBitmaps();
	}

	public ImageProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadBitmaps();
	}

	public void loadBitmaps() {
		trackBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.seekbar_bg);
		fillBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.seekbar_full);
	}

	public void drawProgress(Canvas canvas) {
		Paint paint = new Paint();
		int ww = getWidth();
		int h = getHeight();

		// Treats progress as a percentage of the view width regardless of getMax, so progress 50
		// on a 200-pixel view fills to x = 100.
		int curTarget = (int) ((float) getProgress() * ww / 100f);

		int ew = trackBitmap.getWidth();
		int eh = trackBitmap.getHeight();

		// 배경 먼저
		// left
		canvas.drawBitmap(trackBitmap, new Rect(0, 0, edgeWidth, eh), new Rect(
				0, 0, edgeWidth, h), paint);
		// center
		canvas.drawBitmap(trackBitmap, new Rect(edgeWidth, 0, ew - edgeWidth,
				eh),
				new Rect(edgeWidth, 0, ww - edgeWidth, h), paint);
		// right
		canvas.drawBitmap(trackBitmap, new Rect(ew - edgeWidth, 0, ew, eh),
				new Rect(ww - edgeWidth, 0, ww, h), paint);		

		ew = fillBitmap.getWidth();
		eh = fillBitmap.getHeight();

		// Picks how many slices fit: below one cap width only a clipped left cap; below two caps
		// the left cap plus a partial piece; otherwise the left cap, a middle stretched from a
		// single source column, and a right cap ending at curTarget.
		if (curTarget < edgeWidth) {
			// left
			canvas.drawBitmap(fillBitmap,
					new Rect(0, 0, curTarget, eh), new Rect(0, 0, curTarget,
							h), paint);
		} else if (curTarget >= edgeWidth && curTarget < edgeWidth * 2) {
			// left
			canvas.drawBitmap(fillBitmap, new Rect(0, 0, edgeWidth, eh),
					new Rect(0, 0, edgeWidth, h), paint);

			// center
			canvas.drawBitmap(fillBitmap, new Rect(ew - edgeWidth, 0,
					(ew - edgeWidth) + (curTarget - edgeWidth), eh),
					new Rect(edgeWidth, 0, curTarget, getHeight()), paint);
		} else {
			// left
			canvas.drawBitmap(fillBitmap, new Rect(0, 0, edgeWidth, eh),
					new Rect(0, 0, edgeWidth, h), paint);

			// center
			canvas.drawBitmap(fillBitmap, new Rect(edgeWidth,
					0, (edgeWidth) + 1, eh), new Rect(edgeWidth, 0, curTarget
					- edgeWidth, h), paint);

			// right
			canvas.drawBitmap(fillBitmap, new Rect(ew - edgeWidth, 0, ew, eh),
					new Rect(curTarget - (edgeWidth), 0, curTarget, h),
					paint);
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawProgress(canvas);
	}
}
