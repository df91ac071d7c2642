/*
 * Shows a bitmap as a popup sized to the largest scale that fits the display, shrunk by fitRatio.
 * Callers can overlay clickable hotspots given in bitmap pixels. The constructor computes scale
 * before setupView, which needs it for the layout size. addHotspot applies the same scale and
 * ratio so each hotspot lines up with the drawn image.
 */
package kr.co.sysavan.sspatcher.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import kr.co.sysavan.sspatcher.LogUtil2;

@SuppressLint("ViewConstructor")
public class ImagePopupView extends RelativeLayout {
	private static final String logTag = "DefaultImagePopupView";
	/**
	 * Leaves a 5% margin inside the display.
	 */
	private static final float fitRatio = 0.95f;

	/**
	 * Ratio of display to bitmap on the tighter axis, or 1.0 if the display lookup fails.
	 */
	protected float scale;

	public ImagePopupView(Context context, Bitmap bitmap) {
		super(context);
		this.scale = computeScale(bitmap);
		setupView(bitmap);
	}

	private void setupView(Bitmap bitmap) {
		setBackgroundColor(Color.TRANSPARENT);

		ImageView iv = new ImageView(getContext());
		iv.setImageBitmap(bitmap);
		// Stretching is harmless because the view keeps the bitmap's aspect ratio, apart from int
		// truncation.
		iv.setScaleType(ImageView.ScaleType.FIT_XY);

		this.addView(iv, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Example: a 1000x500 bitmap on a 1080x1920 display gets scale 1.08, giving a 1026x513
		// view.
		this.setLayoutParams(new RelativeLayout.LayoutParams((int) (bitmap.getWidth() * scale * fitRatio), //
				(int) (bitmap.getHeight() * scale * fitRatio)));
	}

	@SuppressWarnings("deprecation")
	private float computeScale(final Bitmap bitmap) {
		float s = 1.0f;
		try {
			Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			float scaleX;
			float scaleY;
			// Older API levels read size through the deprecated getters, because Display.getSize
			// needs API 13.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
				scaleX = (float) display.getWidth() / bitmap.getWidth();
				scaleY = (float) display.getHeight() / bitmap.getHeight();
			} else {
				Point size = new Point();

				display.getSize(size);

				scaleX = (float) size.x / bitmap.getWidth();
				scaleY = (float) size.y / bitmap.getHeight();
			}
			s = Math.min(scaleX, scaleY);
		} catch (Exception e) {
			LogUtil2.logError(logTag, e.toString());
		}

		return s;
	}

	public void addHotspot(Rect posRect, OnClickListener listener) {
		View hotspotView = new View(getContext());
		hotspotView.setOnClickListener(listener);
		// Converts the rectangle from bitmap pixels to the pixels of the image as drawn.
		float s = scale * fitRatio;
		// Example: with s = 1.026, the rectangle (100,50,300,150) becomes (102,51,307,153) after
		// truncation.
		Rect rect = new Rect((int) (posRect.left * s), (int) (posRect.top * s), (int) (posRect.right * s), (int) (posRect.bottom * s));
		// The margins place the hotspot relative to this layout's top-left corner.
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(rect.width(), rect.height());
		layoutParams.leftMargin = rect.left;
		layoutParams.topMargin = rect.top;
		this.addView(hotspotView, layoutParams);
	}
}
