/*
 * ImageView whose three standard constructors go straight to the parent, plus applyColorFilter as
 * one overridable place to tint the image.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/** ImageView (R.styleable.SSImageView holds ImageView's attributes) whose tint subclasses set by applyColorFilter
 */
public class SSImageView extends ImageView {
	public SSImageView(Context context) {
		super(context);
	}

	public SSImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SSImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Replaces any earlier color filter with color under the given PorterDuff mode.
	 */
	public void applyColorFilter(int color, PorterDuff.Mode mode) {
		setColorFilter(color, mode);
	}
}
