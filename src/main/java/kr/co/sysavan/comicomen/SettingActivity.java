/*
 * Settings screen that, after the parent's onCreate, swaps the background image and makes the
 * view-by-page option visible.
 */
package kr.co.sysavan.comicomen;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import kr.co.sysavan.comicomen.googlemarket.R;

public class SettingActivity extends kr.co.sysavan.comico.viewer.SettingActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ImageView bg = (ImageView)findViewById(R.id.bg);

		//*****[VIEWER SETTING] 이미지 변경
		bg.setImageResource(R.drawable.settings_navbar_bg);
		
		View layoutViewByPage = findViewById(R.id.layout_viewbypage);
		layoutViewByPage.setVisibility(View.VISIBLE);
	}
}
