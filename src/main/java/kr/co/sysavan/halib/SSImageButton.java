/*
 * An image view that tints its picture by drawable state. Enabled and pressed gives the touch
 * tint, enabled and selected gives the selected tint, enabled alone gives the normal tint, and not
 * enabled gives the disabled tint. Tints start from built-in defaults and can be overridden by the
 * tint attributes in a layout or by setTintColor. A tint of 0 removes the color filter; any other
 * value is applied with SRC_ATOP.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

/** Status 에 따라 이미지 색깔 조정
 */
public class SSImageButton extends SSImageView {
	/**
	 * These state constants also serve as indexes into tintColors.
	 */
	public static final int STATE_NORMAL = 0;
	public static final int STATE_TOUCH = 1;
	public static final int STATE_DISABLED = 2;
	public static final int STATE_SELECTED = 3;
	
	public SSImageButton(Context context) {
		super(context);
	}
	
	public SSImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SSImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs!=null) {
			// When attrs is null, the tints stay at their defaults.
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SSTintState, defStyle, 0);
			// The defaults below are used when an attribute is absent.
			setTintColor(STATE_NORMAL, array.getColor(R.styleable.SSTintState_tintNormal, getTintColor(STATE_NORMAL)));
			setTintColor(STATE_TOUCH, array.getColor(R.styleable.SSTintState_tintTouch, getTintColor(STATE_TOUCH)));
			setTintColor(STATE_DISABLED, array.getColor(R.styleable.SSTintState_tintDisabled, getTintColor(STATE_DISABLED)));
			setTintColor(STATE_SELECTED, array.getColor(R.styleable.SSTintState_tintSelected, getTintColor(STATE_SELECTED)));
			array.recycle();
		}
	}

	/**
	 * This field and the block below run after the superclass constructor returns but before the
	 * attribute reads, so the getTintColor fallbacks there return these defaults.
	 */
	int[] tintColors = new int[4];
	
	{
		// A tint of 0 means no filter is applied.
		tintColors[STATE_NORMAL] = 0x00;
		// Black at alpha 0x66 (about 40 percent) darkens the image while it is pressed; the
		// disabled tint is grey at alpha 0xaa.
		tintColors[STATE_TOUCH] = 0x66000000;
		tintColors[STATE_DISABLED] = 0xaaa0a0a0;
		tintColors[STATE_SELECTED] = 0x00;
	};
	
	public int getTintColor(int state) { return tintColors[state]; }
	/**
	 * Changing a tint recomputes the state at once, so the new color shows without waiting for the
	 * next state change.
	 */
	public void setTintColor(int state, int colorValue) { tintColors[state] = colorValue; drawableStateChanged(); }
	
	/**
	 * Despite its name, this holds the last tint color applied, not a state constant. It starts at
	 * 0, which matches the normal default.
	 */
	int currentState = STATE_NORMAL;
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		int[] states = getDrawableState();
		int newState = STATE_NORMAL;
		boolean stateEnabled = false;
		boolean stateTouch = false;
		boolean stateSelected = false;
		for (int state : states) {
			if (state==android.R.attr.state_enabled) {
				stateEnabled = true;
			} else if (state==android.R.attr.state_pressed) {
				stateTouch = true;
			} else if (state==android.R.attr.state_selected) {
				stateSelected = true;
			}
		}
		// Pressing outranks selection, and a disabled button ignores both pressed and selected.
		newState = stateEnabled ? (stateSelected ? STATE_SELECTED : STATE_NORMAL) : STATE_DISABLED;
		if (stateEnabled && stateTouch) {
			newState = STATE_TOUCH;
		}
		
		int newColor = getTintColor(newState);
		// For example, releasing a press with the default normal tint gives newColor 0, which
		// differs from 0x66000000, so the filter is cleared.
		if (currentState!=newColor) {
			if (newColor==0) {
				setColorFilter(null);
			} else {
				// SRC_ATOP draws the tint only over the image's own pixels, so transparent areas
				// stay transparent.
				applyColorFilter(getTintColor(newState), PorterDuff.Mode.SRC_ATOP);
			}
		}
		
		currentState = newColor;
	}
}
