/*
 * Edits the viewer settings kept in the "comicsPref" shared preferences: animated page moves, auto
 * scene advance and its interval, four-cut versus entire view, horizontal versus vertical reading,
 * volume-key paging and local push. onCreate copies stored values into fields; the on/off button
 * pairs and the seek bar change only those fields, and onPause writes all seven back.
 * refreshControls redraws every control from the fields after each change and on focus changes.
 * The public static getters let other screens read the same keys with the same defaults.
 */
package kr.co.sysavan.comico.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.R;
import kr.co.sysavan.sspatcher.WebLog;

public class SettingActivity extends Activity {
	/**
	 * Seek bar range; stored intervals lie in 0..MAX_PROGRESS and map linearly onto
	 * BASE_INTERVAL_SEC..MAX_INTERVAL_SEC seconds.
	 */
	static final int MAX_PROGRESS = 100;
	static final float BASE_INTERVAL_SEC = 1;
	static final float MAX_INTERVAL_SEC = 5;

	/**
	 * Default returned by isHorizontalMode only while no value has been stored; it is read at call
	 * time.
	 */
	public static boolean defaultHorizontal = false;

	ImageButton toVerticalBtn;
	ImageButton toHorizontalBtn;
	ImageButton fourcutBtn;
	ImageButton entireBtn;
	ImageButton aniOnBtn;
	ImageButton aniOffBtn;
	ImageButton autoSceneOnBtn;
	ImageButton autoSceneOffBtn;
	View autoSceneTimeLayout;
	ImageButton volumeKeyOnBtn;
	ImageButton volumeKeyOffBtn;
	ImageButton localPushOnBtn;
	ImageButton localPushOffBtn;

	SeekBar autoSceneSeekBar = null;
	ImageProgressBar autoSceneProgressBar = null;
	TextView balloonText = null;
	LinearLayout balloonLayout = null;

	/**
	 * Seek bar height taken in onCreate; used as the thumb's width and height and subtracted from
	 * the track width when placing the balloon.
	 */
	int thumbSize = 0;

	boolean autoSceneOn = false;
	boolean animationMoveEnabled = false;
	boolean fourcutMode = true;
	boolean horizontalMode = true;
	boolean volumeKeyMoveEnabled = true;
	int autoSceneInterval = 0;
	boolean localPushEnabled = true;

	/**
	 * Each setting has an on and an off button with one visible at a time, so a click on either
	 * flips the flag and refreshControls swaps which button shows.
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == aniOffBtn || v == aniOnBtn) {
				animationMoveEnabled = !animationMoveEnabled;
			} else if (v == autoSceneOnBtn || v == autoSceneOffBtn) {
				autoSceneOn = !autoSceneOn;
			} else if (v == fourcutBtn || v == entireBtn) {
				fourcutMode = !fourcutMode;
			} else if (v == toVerticalBtn || v == toHorizontalBtn) {
				horizontalMode = !horizontalMode;
			} else if (v == volumeKeyOnBtn || v == volumeKeyOffBtn) {
				volumeKeyMoveEnabled = !volumeKeyMoveEnabled;
			} else if (v == localPushOnBtn || v == localPushOffBtn) {
				localPushEnabled = !localPushEnabled;
			}

			refreshControls();
		}
	};

	private static void saveAutoSceneInterval(Context context, int interval) {
		// Clamps to 0..MAX_PROGRESS, so -5 is stored as 0 and 150 as 100.
		interval = Math.max(0, interval);
		interval = Math.min(MAX_PROGRESS, interval);
		SharedPreferences pref = context.getSharedPreferences("comicsPref",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt("AutoSceneInterval", interval);
		ed.commit();
	}

	private static void saveAnimationMoveEnabled(Context context, boolean b) {
		SharedPreferences pref = context.getSharedPreferences("comicsPref",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean("AnimationMoveEnabled", b);
		ed.commit();
	}

	public static boolean isAnimationMoveEnabled(Context context) {
		SharedPreferences pref = context.getSharedPreferences("comicsPref",
				Context.MODE_PRIVATE);
		return pref.getBoolean("AnimationMoveEnabled", true);
	}

	private static void saveAutoSceneEnabled(Context context, boolean b) {
		SharedPreferences pref = context.getSharedPreferences("comicsPref",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean("AutoSceneEnabled", b);
		ed.commit();
	}

	public static boolean isAutoSceneEnabled(Context context) {
		SharedPreferences pref = context.getSharedPreferences("comicsPref",
				Context.MODE_PRIVATE);
		return pref.getBoolean("AutoSceneEnabled", false);
	}

	public static int getAutoSceneIntervalMs(Context context) {
		int interval = getAutoSceneInterval(context);
		// Maps the stored value linearly: 0 gives 1000 ms, the default 50 gives 1 + 50 * 4 / 100 =
		// 3 s, or 3000 ms, and 100 gives 5000 ms.
		return (int) ((BASE_INTERVAL_SEC + interval
				* (MAX_INTERVAL_SEC - BASE_INTERVAL_SEC) / MAX_PROGRESS) * 1000);
	}

	private static void saveFourcutMode(Context context, boolean b) {
		SharedPreferences pref = context.getSharedPreferences("comicsPref",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean("FourcutMode", b);
		ed.commit();
	}

	private static void saveHorizontalMode(Context context, boolean b) {
		SharedPreferences pref = context.getSharedPreferences("comicsPref",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean("HorizontalMode", b);
		ed.commit();
	}

	public static boolean isFourcutMode(Context context) {
		SharedPreferences pref = context.getSharedPreferences("comicsPref",
				Context.MODE_PRIVATE);
		return pref.getBoolean("FourcutMode", true);
	}

	private static void saveVolumeKeyMoveEnabled(Context context, boolean b) {
		SharedPreferences pref = context.getSharedPreferences("comicsPref",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean("VolumeKeyMoveEnabled", b);
		ed.commit();
	}

	public static boolean isHorizontalMode(Context context) {
		SharedPreferences pref = context.getSharedPreferences("comicsPref",
				Context.MODE_PRIVATE);
		return pref.getBoolean("HorizontalMode", defaultHorizontal);
	}

	private static void saveLocalPushEnabled(Context context, boolean b) {
		SharedPreferences pref = context.getSharedPreferences("comicsPref",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean("LocalPushEnabled", b);
		ed.commit();
	}

	public static boolean isVolumeKeyMoveEnabled(Context context) {
		SharedPreferences pref = context.getSharedPreferences("comicsPref",
				Context.MODE_PRIVATE);
		return pref.getBoolean("VolumeKeyMoveEnabled", true);
	}

	public static boolean isLocalPushEnabled(Context context) {
		SharedPreferences pref = context.getSharedPreferences("comicsPref",
				Context.MODE_PRIVATE);
		return pref.getBoolean("LocalPushEnabled", true);
	}

	private static int getAutoSceneInterval(Context context) {
		SharedPreferences pref = context.getSharedPreferences("comicsPref",
				Context.MODE_PRIVATE);
		// Falls back to the midpoint, 50, which getAutoSceneIntervalMs turns into 3000 ms.
		return pref.getInt("AutoSceneInterval", MAX_PROGRESS / 2);
	}

	/**
	 * For each pair the visible button reflects the current flag; toVerticalBtn shows while
	 * horizontalMode is true.
	 */
	void refreshControls() {
		aniOnBtn.setVisibility(animationMoveEnabled ? View.VISIBLE
				: View.INVISIBLE);
		aniOffBtn.setVisibility(animationMoveEnabled ? View.INVISIBLE
				: View.VISIBLE);
		autoSceneOnBtn
				.setVisibility(autoSceneOn ? View.VISIBLE : View.INVISIBLE);
		autoSceneOffBtn
				.setVisibility(autoSceneOn ? View.INVISIBLE : View.VISIBLE);
		toVerticalBtn
				.setVisibility(horizontalMode ? View.VISIBLE : View.INVISIBLE);
		toHorizontalBtn
				.setVisibility(horizontalMode ? View.INVISIBLE : View.VISIBLE);
		fourcutBtn
				.setVisibility(fourcutMode ? View.VISIBLE : View.INVISIBLE);
		entireBtn
				.setVisibility(fourcutMode ? View.INVISIBLE : View.VISIBLE);
		volumeKeyOnBtn
				.setVisibility(volumeKeyMoveEnabled ? View.VISIBLE : View.INVISIBLE);
		volumeKeyOffBtn
				.setVisibility(volumeKeyMoveEnabled ? View.INVISIBLE : View.VISIBLE);

		
		localPushOnBtn.setVisibility(localPushEnabled ? View.VISIBLE
				: View.INVISIBLE);
		localPushOffBtn.setVisibility(localPushEnabled ? View.INVISIBLE
				: View.VISIBLE);
				
		// The seek bar stops taking input while auto scene is off, and the whole interval row is
		// hidden with GONE below.
		autoSceneSeekBar.setEnabled(autoSceneOn);
		autoSceneSeekBar.setProgress(autoSceneInterval);
		autoSceneProgressBar.setProgress(autoSceneInterval);

		// Integer arithmetic places the balloon over the thumb: width 400, thumb 40 and interval
		// 50 give 50 * 360 / 100 = 180 pixels of left padding. getWidth is 0 before layout, so the
		// offset is right only once this runs again after layout, as onWindowFocusChanged does.
		int lw = (autoSceneInterval
				* (autoSceneProgressBar.getWidth() - thumbSize) / MAX_PROGRESS);
		balloonLayout.setPadding(lw, 0, 0, 0);

		// Shows the same seconds value getAutoSceneIntervalMs computes, to one decimal place;
		// interval 25 gives 2.0.
		balloonText.setText(String
				.format("%.1f초",
						BASE_INTERVAL_SEC + autoSceneInterval
								* (MAX_INTERVAL_SEC - BASE_INTERVAL_SEC)
								/ MAX_PROGRESS));
		autoSceneTimeLayout.setVisibility(autoSceneOn ? View.VISIBLE
				: View.GONE);
	}

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_settings);
		ImageView bg = (ImageView) findViewById(R.id.bg);
		bg.setImageResource(AppConfig.useGuts19 ? R.drawable.navbar_bg19 : R.drawable.navbar_bg);

		balloonText = (TextView) findViewById(R.id.text_balloon);
		balloonLayout = (LinearLayout) findViewById(R.id.layout_balloon);

		autoSceneSeekBar = (SeekBar) findViewById(R.id.seekbar_autoscene_time);
		autoSceneProgressBar = (ImageProgressBar) findViewById(R.id.progress_autoscene_time);

		aniOnBtn = (ImageButton) findViewById(R.id.btn_ani_on);
		aniOffBtn = (ImageButton) findViewById(R.id.btn_ani_off);
		autoSceneOnBtn = (ImageButton) findViewById(R.id.btn_autoscene_on);
		autoSceneOffBtn = (ImageButton) findViewById(R.id.btn_autoscene_off);
		toVerticalBtn = (ImageButton) findViewById(R.id.btn_to_vertical);
		toHorizontalBtn = (ImageButton) findViewById(R.id.btn_to_horizontal);
		fourcutBtn = (ImageButton) findViewById(R.id.btn_fourcut);
		entireBtn = (ImageButton) findViewById(R.id.btn_entire);
		autoSceneTimeLayout = findViewById(R.id.layout_autoscene_time);
		volumeKeyOnBtn = (ImageButton) findViewById(R.id.btn_volumekeymove_on);
		volumeKeyOffBtn = (ImageButton) findViewById(R.id.btn_volumekeymove_off);
		localPushOnBtn = (ImageButton) findViewById(R.id.btn_localpush_on);
		localPushOffBtn = (ImageButton) findViewById(R.id.btn_localpush_off);

		aniOnBtn.setOnClickListener(buttonClickListener);
		aniOffBtn.setOnClickListener(buttonClickListener);
		autoSceneOnBtn.setOnClickListener(buttonClickListener);
		autoSceneOffBtn.setOnClickListener(buttonClickListener);
		toHorizontalBtn.setOnClickListener(buttonClickListener);
		toVerticalBtn.setOnClickListener(buttonClickListener);
		fourcutBtn.setOnClickListener(buttonClickListener);
		entireBtn.setOnClickListener(buttonClickListener);
		volumeKeyOnBtn.setOnClickListener(buttonClickListener);
		volumeKeyOffBtn.setOnClickListener(buttonClickListener);
		localPushOnBtn.setOnClickListener(buttonClickListener);
		localPushOffBtn.setOnClickListener(buttonClickListener);

		// Takes the height from layout params, which is a pixel size only when the layout sets a
		// fixed height, since MATCH_PARENT and WRAP_CONTENT are negative constants.
		thumbSize = autoSceneSeekBar.getLayoutParams().height;
		ResourceBitmapDrawable thumb = new ResourceBitmapDrawable(
				getResources(), R.drawable.seekbar_thumb, thumbSize, thumbSize);
		autoSceneSeekBar.setThumb(thumb);
		autoSceneSeekBar.setThumbOffset(0);

		autoSceneSeekBar.setMax(MAX_PROGRESS);
		autoSceneProgressBar.setMax(MAX_PROGRESS);

		autoSceneSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Updates the field only; the value reaches preferences in onPause.
						autoSceneInterval = progress;
						refreshControls();
					}
				});
		
		ImageButton doneBtn = (ImageButton)findViewById(R.id.btn_done_in_nav);
		doneBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		View vbp = findViewById(R.id.layout_viewbypage);
		// The view-by-page row is shown only when WebLog reports a tablet.
		vbp.setVisibility(WebLog.getInstance().isTablet(this) ? View.VISIBLE
				: View.GONE);

		// Fields are loaded last, and the controls are first drawn from them on the focus change,
		// not here.
		animationMoveEnabled = isAnimationMoveEnabled(this);
		autoSceneOn = isAutoSceneEnabled(this);
		autoSceneInterval = getAutoSceneInterval(this);
		fourcutMode = isFourcutMode(this);
		horizontalMode = isHorizontalMode(this);
		volumeKeyMoveEnabled = isVolumeKeyMoveEnabled(this);
		localPushEnabled = isLocalPushEnabled(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Every setting is written on each pause, changed or not; commit writes synchronously, so
		// getters called after this pause see the new values.
		saveAnimationMoveEnabled(this, animationMoveEnabled);
		saveAutoSceneEnabled(this, autoSceneOn);
		saveAutoSceneInterval(this, autoSceneInterval);
		saveFourcutMode(this, fourcutMode);
		saveHorizontalMode(this, horizontalMode);
		saveVolumeKeyMoveEnabled(this, volumeKeyMoveEnabled);
		saveLocalPushEnabled(this, localPushEnabled);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on both gain and loss of focus; the first call comes after layout, so the balloon
		// offset uses real widths.
		refreshControls();
		super.onWindowFocusChanged(hasFocus);
	}

}
