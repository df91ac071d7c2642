/*
 * Intro screen that applies fade transitions and runs its startup steps in a fixed order in
 * setupScreen, then moves on to the dummy activity.
 */
package kr.co.sysavan.comicomen;

import android.os.Bundle;
import android.os.Handler;

import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.ui.DeveloperOptionActivity;
import kr.co.sysavan.comicomen.googlemarket.R;

public class IntroActivity extends kr.co.sysavan.comico.ui.IntroActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.activity_fade_in,
				R.anim.activity_fade_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		overridePendingTransition(R.anim.activity_fade_in,
				R.anim.activity_fade_out);
	}

	@Override
	public void setupScreen() {
		setContentView(R.layout.act_intro);
		overridePendingTransition(R.anim.activity_fade_in,
				R.anim.activity_fade_out);
		handleAppJump();
		readPushMessage();
		initPatchCallbacks();
		initSdks();
		DeveloperOptionActivity.applyServerHost();
		// With analytics enabled, as ComicoApplication sets it, the dummy activity opens at once.
		// Otherwise it opens after a 2 * 1000 ms delay.
		if (AppConfig.analyticsEnabled) {
			goToDummy();
		} else {
			startMainDelayed();
		}
	}

	public void startMainDelayed() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				goToDummy();
			}
		}, 2 * 1000);
	}

}
