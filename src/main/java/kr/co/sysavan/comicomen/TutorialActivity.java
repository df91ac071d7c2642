/*
 * Shows a tutorial as a sequence of full-screen images, one page per tap on vw_touch, and finishes
 * the activity once every page in pageIds has been shown. Two image views take turns: each page is
 * decoded into the view not holding the previous page, faded in and brought to the front.
 * pageIndex moves on only when a fade ends, so a tap during a fade shows the same page again and
 * restarts its fade.
 */
package kr.co.sysavan.comicomen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comicomen.googlemarket.R;
import kr.co.sysavan.halib.BitmapPool;
import kr.co.sysavan.halib.ImageDecoder;

public class TutorialActivity extends Activity {
	private boolean canAdvance = true;
	private int pageIndex = 0;
	private int pageIds[] = new int[] {};
	
	private void bindTouchListener() {
		findViewById(R.id.vw_touch).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showNextPage();
			}
		});
	}
	
	private void showNextPage() {
		// Once pageIndex reaches the page count the activity closes; with an empty pageIds this
		// happens on the call from onCreate.
		if (pageIndex >= pageIds.length) {
			finish();
			return;
		}
		
		ImageDecoder drawable = ImageDecoder.createFromResource(BitmapPool.getInstance(), getResources(), pageIds[pageIndex], false, true);
		Animation animation = new AlphaAnimation(0, 1);
		// Page 0 appears at once with a zero-length fade, and each later page fades in over 500
		// ms.
		animation.setDuration(pageIndex == 0 ? 0 : 500);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				canAdvance = true;
				// The index advances at the end of the fade, not on the tap, so the next tap
				// decodes the following page.
				pageIndex++;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				canAdvance = false;
			}
			
		});
		ImageView imageView = null;
		// Even pages go to iv_tutorial1 and odd pages to iv_tutorial2. For example, page 2
		// replaces page 0 in iv_tutorial1 while page 1 stays visible underneath in iv_tutorial2.
		if ((pageIndex % 2)==0) {
			imageView = (ImageView)findViewById(R.id.iv_tutorial1);
		} else {
			imageView = (ImageView)findViewById(R.id.iv_tutorial2);
		}
		imageView.setImageDrawable(drawable);
		imageView.startAnimation(animation);
		// Raising the fading view above the other one lets the previous page show through until
		// the new page is opaque.
		imageView.bringToFront();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.act_tutorial);
        
        bindTouchListener();
        // Page 0 is shown before any tap, so the first tap brings page 1.
        showNextPage();
        
        ComicoUtils.showToast(R.string.tutorial_welcome);
	}
	
	@Override protected void onPause() {
		super.onPause();
		// The same fade pair is set on both pause and resume, so entering and leaving this screen
		// both cross-fade.
		overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
	}
	
	@Override protected void onResume() {
		super.onResume();
		overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
	}
}
