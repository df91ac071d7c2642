/*
 * Main tabbed screen for this app. onCreate deletes all downloaded files, then gives each keyed
 * tab a touch handler that opens its URL through openTabWithUrl. onTabsReady defines five tabs,
 * and onTabChanged swaps the bottom bar image to match the selected tab. URLs containing "tapjoy"
 * show offers instead of loading a page. A back press first goes to the current tab's web history,
 * then to a review prompt or an exit confirmation.
 */
package kr.co.sysavan.comicomen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Hashtable;

import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comico.TapjoyManager;
import kr.co.sysavan.comico.control.DownloadManager;
import kr.co.sysavan.comico.ui.TabManager;
import kr.co.sysavan.comicomen.googlemarket.R;
import kr.co.sysavan.ssutils.Prefs;

public class MainFrame extends kr.co.sysavan.comico.ui.MainFrame {

	private void hasConnection() {
		for (int i = 0; i < TabManager.getInstance().tabs.size(); i++) {
			final TabManager tab = TabManager.getInstance().tabs.get(i);
			// Null tabs and tabs without a key get no handler.
			if (tab == null || ComicoUtils.isEmpty(tab.key)){
				continue;
			}
				tab.container.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// The tab opens when the finger lifts. For tapjoy keys, returning true
						// consumes the touch, so it goes no further.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							openTabWithUrl(tab.title, tab.key);
						}
						
						return (tab.key.contains("tapjoy")) ? true : false;
					}
				});
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		DownloadManager.getInstance().deleteAllFiles();
		hasConnection();
	}

	@Override
	protected void onResume() {
		super.onResume();
		overridePendingTransition(R.anim.activity_fade_in,
				R.anim.activity_fade_out);
	}

	@Override
	public void onTabsReady() {
		// Clearing first means repeated calls rebuild the same five tabs instead of appending
		// more.
		TabManager.getInstance().clearTabs();
		TabManager.getInstance().addTab("tab1", -1, -1,
				AppConfig.getDailyComicUrl());
		TabManager.getInstance().addTab("tab2", -1, -1,
				AppConfig.getStoreUrl());
		TabManager.getInstance().addTab("tab3", -1, -1,
				AppConfig.getCommunityUrl());
		TabManager.getInstance().addTab("tab4", -1, -1,
				AppConfig.getCommunityAltUrl());
		TabManager.getInstance().addTab("tab5", -1, -1,
				AppConfig.getChatUrl());
	}

	@Override
	public void onTabChanged(String s) {
		super.onTabChanged(s);

		Hashtable<String, Integer> imageArr = new Hashtable<String, Integer>();
		imageArr.put("tab1", R.drawable.bottom_tab1);
		imageArr.put("tab2", R.drawable.bottom_tab2);
		imageArr.put("tab3", R.drawable.bottom_tab3);
		imageArr.put("tab4", R.drawable.bottom_tab4);
		imageArr.put("tab5", R.drawable.bottom_tab5);

		// Tags with no matching image leave the current background as it is.
		if (imageArr.containsKey(s)) {
			this.getTabWidget().setBackgroundResource(imageArr.get(s));
		}
	} // end of onTabChanged

	@Override
	public void openTabWithUrl(String tabTitle, String url) {
		// Offers are shown, and no tab is switched or loaded.
		if (url != null && url.contains("tapjoy")){
			TapjoyManager.getInstance().showOffers2();
			return;
		}
		
		boolean calledOnTabChanged = false;

		TabManager tab = this.getTab(tabTitle);
		// A null URL opens the tab's own key page, and onTabChanged then runs after the switch so
		// the bar image follows.
		if (url == null) {
			url = tab.key;
			calledOnTabChanged = true;
		}
		// Before the tab's host exists, the URL is stored in tab.url as pending. A second pending
		// URL arriving before the host appears throws IllegalStateException.
		if (tab.host == null) {
			if (tab.url == null) {
				tab.url = url;
			} else {
				throw new IllegalStateException("pending Url can't be set twice");
			}
		} else {
			tab.host.loadUrl(url);
		}

		this.getTabHost().setCurrentTab(tab.tabIndex);

		if (calledOnTabChanged == true) {
			onTabChanged(tabTitle);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		final int keyCode = event.getKeyCode();

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press is tracked and consumed; repeats while the key is held fall
			// through to super. The action happens on release.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				event.startTracking();
				return true;
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				TabManager tab = getTab(this.getTabHost().getCurrentTabTag());
				if (tab != null && tab.host != null && tab.host.isBackButtonVisible()) {
					tab.host.webView.goBack();
					return true;
				}
				// The review prompt appears only while give_rating is false and a payment listener
				// is set. Its positive button sets give_rating to true so the prompt never
				// returns, opens the listener's intent and finishes. The neutral button finishes,
				// and the negative button only closes the dialog.
				if (!Prefs.getBoolean("give_rating", Boolean.valueOf(false)) && AppConfig.paymentListener != null) {
					new AlertDialog.Builder(this).setTitle("리뷰를 써주세요!")
							.setMessage("여러분의 리뷰가 앱을 발전시킵니다.")
							.setPositiveButton("리뷰 쓰러가기", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									Prefs.putBoolean("give_rating", Boolean.valueOf(true));
									startActivity(AppConfig.paymentListener.createIntent());
									MainFrame.this.finish();
								}
							}).setNeutralButton("앱 종료", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									MainFrame.this.finish();
								}
							}).setNegativeButton("취소", null).show();

					return true;
				}

				// Otherwise a plain yes/no exit confirmation is shown.
				new AlertDialog.Builder(this).setTitle("알림")
						.setMessage("프로그램을 종료하시겠습니까?")
						.setPositiveButton("예", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								MainFrame.this.finish();
							}
						}).setNegativeButton("아니요", null).show();

				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

} // end of class
