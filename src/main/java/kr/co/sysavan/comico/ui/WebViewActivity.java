/*
 * Hosts a ComicoWebView page whose URL, navigation-bar title, buttons and optional layout come
 * from intent extras built by the static factory methods. onCreate reads those extras and links
 * the screen to MainFrame's tab with the same tag. A URL queued on that tab takes precedence over
 * the intent's, and the screen then loads the page and wires the nav buttons. The web view reports
 * back through the listener methods: history changes swap the back and Tapjoy buttons, and a login
 * inside the login tab closes the screen with REQUEST_LOGIN_BACK.
 */
package kr.co.sysavan.comico.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;

import kr.co.sysavan.comico.ActivityRegistry;
import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comico.R;
import kr.co.sysavan.comico.TapjoyManager;
import kr.co.sysavan.comico.control.ComicoWebView;
import kr.co.sysavan.comico.control.BookManager;

/** 공용 웹뷰 화면 */
public class WebViewActivity extends Activity implements ComicoWebView.ComicoWebViewListener {
	public static final String KEY_URL = "url"; 
	public static final String KEY_NAV_TITLE_RES_ID = "navTitleResId";
	public static final String KEY_CANCEL_BTN = "cancelBtn";
	public static final String KEY_GO_MY_COMICS_BTN = "goMyComicsBtn";
	public static final String KEY_TAB_TAG = "tabtag";
	public static final String KEY_CONTENT_VIEW = "contentview"; //!< 다른 레이아웃을 사용할 경우 이 값을 넣어서 인텐트를 생성한다.
	
	/** 로그인창에서 취소를 눌렀을 때 */
	public static final int REQUEST_CANCEL = 101;
	
	/** 로그인 탭으로 열린 창이 닫힐 때 */
	public static final int REQUEST_LOGIN_BACK = 102;
	
	public ComicoWebView webView = null;
	public boolean showCancelButton = false;
	public boolean showMyComicsButton = true;
	public int navTitleResId = 0;
	public String tabTag = null;
	
	public String currentUrl = "";

	public static Intent startIntent(Context context,
			String url, String tabTag, int navTitleResId,
			boolean cancelBtn, boolean goMyComicsBtn) {
		// The target class is looked up under the "webview" key in ActivityRegistry, so the
		// started screen may be a registered subclass rather than this class.
		Class<? > cls = ActivityRegistry.getInstance().getScreen("webview");
		Intent intent = new Intent(context, cls);
		intent.putExtra(KEY_URL, url);
		intent.putExtra(KEY_NAV_TITLE_RES_ID, navTitleResId);
		intent.putExtra(KEY_CANCEL_BTN, cancelBtn);
		intent.putExtra(KEY_GO_MY_COMICS_BTN, goMyComicsBtn);
		intent.putExtra(KEY_TAB_TAG, tabTag);
		
		return intent;
	}
	
	/** contentView 를 지정하는 웹뷰 인텐트 생성 */
	public static Intent startIntentWithContentView(Context context,
			String url, String tabTag, int navTitleResId,
			boolean cancelBtn, boolean goMyComicsBtn, int contentView) {
		Intent intent = startIntent(context, url, tabTag, navTitleResId, cancelBtn, goMyComicsBtn);
		intent.putExtra(KEY_CONTENT_VIEW, contentView);
		return intent;
	}

	/** 로그인 창 인텐트 생성 */
	public static Intent loginIntent(Context context, boolean cancelBtn, boolean goMyComicsBtn) {
		// Uses the "login" tab tag that shouldNavigateAfterLogin checks to close the screen after
		// a login.
		return startIntent(context, AppConfig.getLoginUrl(), "login",
				R.drawable.navbar_title_login, cancelBtn, goMyComicsBtn);
	}
	
	@Override
	public void onBookshelfSelected(int bookId) {
		BookManager.getInstance().downloadAndRead(this, bookId, false, null, true);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	public String getTabTag() {
		return tabTag;
	}

	public void loadUrl(String url) {
		webView.loadUrl(url, true);
	}

	public void setCancelButtonVisible(boolean visible) {
		findViewById(R.id.btn_cancel).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public boolean isBackButtonVisible() {
		return (findViewById(R.id.btn_back).getVisibility() == View.VISIBLE);
	}

	/** 네비바 관련된 초기화 */
	public void setupNavButtons() {
		// 바 이미지 설정
		if (navTitleResId > 0) {
			((ImageView)findViewById(R.id.navbar_title)).setImageResource(navTitleResId);
		}

		// 마이코믹스 네비바 버튼
		findViewById(R.id.btn_mycomic_in_nav).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves MainFrame's URL and starts MyComicActivity from MainFrame when it exists,
				// otherwise from this activity.
				MainFrame mainFrame = MainFrame.getInstance();
				Activity activity = mainFrame;
				if (activity != null) {
					mainFrame.saveCurrentUrl(false);
				}
				MyComicActivity.start( activity != null ? activity : WebViewActivity.this );
			}
		});

		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(REQUEST_CANCEL); //!< 'REQUEST_CANCEL' 을 넣어보면 어디에서 처리할 수 있는지 검색해볼 것.
				finish();
			}
		});
		// This only ever shows the cancel button; when it is not requested, the button keeps its
		// visibility from the layout.
		if ( showCancelButton ) {
			findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.goBack();
			}
		});
		if ( ! showMyComicsButton ) {
			findViewById(R.id.btn_mycomic_in_nav).setVisibility(View.INVISIBLE);
		}

		// 탭죠이 버튼
		final View tapjoyBtn = findViewById(R.id.btn_tapjoy);
		if (tapjoyBtn != null) {
			// Shown only when a Tapjoy app key is set.
			tapjoyBtn.setVisibility((TapjoyManager.appKey.length() > 0) ? View.VISIBLE : View.GONE);
			tapjoyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TapjoyManager.getInstance().showOffers2();
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 컨텐트 뷰의 레이아웃이 다르면 인텐트로 넣어서 변경해준다.
		int contentView = getIntent().getIntExtra(KEY_CONTENT_VIEW, R.layout.act_webview);
		// Falls back to act_webview; a substitute layout still needs comicowebview and the nav
		// button ids that setupNavButtons wires without null checks.
		setContentView( contentView );

		webView = (ComicoWebView) findViewById(R.id.comicowebview);

		navTitleResId = getIntent().getIntExtra(KEY_NAV_TITLE_RES_ID, 0);
		showCancelButton = getIntent().getBooleanExtra(KEY_CANCEL_BTN, false);
		showMyComicsButton = getIntent().getBooleanExtra(KEY_GO_MY_COMICS_BTN, true);
		tabTag = getIntent().getStringExtra(KEY_TAB_TAG); // 로그인 관련 처리를 위해.
		
		String urlToLoad = getIntent().getStringExtra(KEY_URL);

		// 탭과 연결
		MainFrame mainFrame = MainFrame.getInstance();
		if (mainFrame != null) {
			TabManager tm = mainFrame.getTab(tabTag);
			if (tm != null) {
				tm.host = this;
				// A URL queued on the tab overrides the intent's, and clearing it means it is
				// loaded only once.
				if (! ComicoUtils.isEmpty(tm.url)) {
					urlToLoad = tm.url;
					tm.url = null;
				}
			}
		}

		webView.setComicoWebViewListener(this);

		if (! ComicoUtils.isEmpty(urlToLoad)) {
			webView.loadUrl(urlToLoad, true);
		} 
		// currentUrl is assigned only here, so onResume always hands DailyComicGate this first
		// URL, not pages reached later.
		currentUrl = urlToLoad;
		
		setupNavButtons();
		TapjoyManager.getInstance().setActivity(this);
	}

	@Override
	protected void onPause() {
		// CookieSyncManager is used only below API 21; sync stops here before pausing and restarts
		// in onResume.
		if (Build.VERSION.SDK_INT < 21) {
			CookieSyncManager.getInstance().stopSync();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		if (Build.VERSION.SDK_INT < 21) {
			CookieSyncManager.getInstance().startSync();
		}
		DailyComicGate.setReferrer(currentUrl);
		super.onResume();
	}

	@Override
	public void onMyComicClick() {
		MainFrame mainFrame = MainFrame.getInstance();
		if (mainFrame != null) {
			mainFrame.saveCurrentUrl(false);
		}
		MyComicActivity.start(this);
	}

	@Override
	public void onHistoryChanged(boolean canGoBack) {
		// When the cancel button is in use, back and Tapjoy visibility are left alone. Otherwise
		// the back button shows while there is history, and Tapjoy takes its place when there is
		// none.
		if (! showCancelButton) {
			View btnBack = findViewById(R.id.btn_back);
			if (btnBack != null) {
				btnBack.setVisibility(canGoBack ? View.VISIBLE : View.GONE);
			}
			View btnTapjoy = findViewById(R.id.btn_tapjoy);
			if (btnTapjoy != null) {
				btnTapjoy.setVisibility(canGoBack ? View.GONE : View.VISIBLE);
			}
		}
	}

	/**
	 * Only the login tab returns false, after setting REQUEST_LOGIN_BACK and finishing; every
	 * other tab returns true.
	 */
	@Override
	public boolean shouldNavigateAfterLogin(String url) {
		// 로그인 탭으로 열린 창이면 결과를 넘기고 닫는다.
		if ( "login".equals(getTabTag()) ) {
			setResult(REQUEST_LOGIN_BACK);
			finish();
			return false;
		} else {
			return true;
		}
	}

}
