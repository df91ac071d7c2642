/*
 * Runs the app's main tabbed screen, where each tab shows content from an intent built by
 * WebViewActivity.startIntent, taken from the shared TabManager list and keyed here by tab title.
 * onCreate registers the static instance, builds each tab's indicator view and intent (initTabs)
 * and adds them to the TabHost (setupTabs). It then runs the startup work: the tutorial, badge and
 * user-info sync, and the storage check, followed by either the "mycomic" screen or the
 * version-update and session-restore dialogs. A URL meant for a tab is loaded at once if the tab's
 * WebViewActivity exists; otherwise it is parked in the TabManager as a pending url.
 * saveCurrentUrl records the last position, in statics or in Preferences, and onResume reopens it.
 */
package kr.co.sysavan.comico.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import java.util.LinkedHashMap;

import kr.co.sysavan.comico.ActivityRegistry;
import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comico.Preferences;
import kr.co.sysavan.comico.R;
import kr.co.sysavan.comico.TapjoyManager;
import kr.co.sysavan.comico.control.BadgeManager;
import kr.co.sysavan.comico.control.ComicoWebView;
import kr.co.sysavan.comico.control.DownloadManager;
import kr.co.sysavan.comico.control.StoragePaths;
import kr.co.sysavan.comico.control.UserInfoManager;
import kr.co.sysavan.sspatcher.LogUtil2;
import kr.co.sysavan.sspatcher.UpdatePatcher;

public class MainFrame extends AdLibMainFrameBase implements TabHost.OnTabChangeListener{
	static final String TAG = "MainFrame";
	public static final String TAB_KEY = "tabkey";
	public static final String PENDING_URL = "pendingurl";
	/**
	 * Set in onCreate and cleared in onDestroy, or in onPause when finishing; onCreate throws if
	 * it is already set while LogUtil2.enabled is on.
	 */
	private static MainFrame instance = null;
	/**
	 * Static, so the storage check in checkStorageSpace runs once per process, not once per
	 * activity instance.
	 */
	private static boolean extraSpaceChecked = false;
	
	/**
	 * An empty string means unset, so getLastUrl and getLastTab fall back to Preferences.
	 */
	private static String lastUrl = "";
	private static String lastTab = "";
	
	/**
	 * Keyed by tab title in insertion order, which setupTabs relies on so that tab positions match
	 * each TabManager.tabIndex; a duplicate title replaces the earlier value but keeps its
	 * position.
	 */
	LinkedHashMap<String, TabManager> tabs = new LinkedHashMap<String, TabManager>();
	
			
	/**
	 * Returns the same intent for chaining; setupTabs and onResume read these extras back from the
	 * launching intent.
	 */
	public static Intent putTabExtras(Intent intent, String tabKey, String pendingUrl) {
		intent.putExtra(TAB_KEY, tabKey);
		intent.putExtra(PENDING_URL, pendingUrl);
		return intent;
	}

	/**
	 * Starts the screen registered as "dummy" with CLEAR_TOP; startWithTab does the same but adds
	 * the tab and pending-url extras.
	 */
	public static void startDummy(Activity activity) {
		Class c = ActivityRegistry.getInstance().getScreen("dummy");
		Intent intent = new Intent(activity, c);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
	
	public static void startWithTab(Activity activity, String tabKey, String pendingUrl) {
		Class c = ActivityRegistry.getInstance().getScreen("dummy");
		Intent intent = new Intent(activity, c);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		putTabExtras(intent, tabKey, pendingUrl);
		activity.startActivity(intent);
	}
	
	public static MainFrame getInstance() {
		return instance;
	}
	private static boolean debugEnabled = false;
	
	/**
	 * Short-circuits, so allowDailyComicShow is not called when consumeFirstLaunch returns true.
	 */
	private boolean hasConnection() {
		return DailyComicGate.consumeFirstLaunch() || DailyComicGate.allowDailyComicShow();
	}

	private void showBannerIfConnected() {
		UpdatePatcher.NetworkType nt = UpdatePatcher.getInstance().getCurrentNetworkType();
	
		// Only 3G or Wi-Fi counts as a usable network here.
		boolean enable = nt == UpdatePatcher.NetworkType.ThreeG || nt == UpdatePatcher.NetworkType.Wifi;
		if(enable && hasConnection()){
			RelativeLayout root = (RelativeLayout) findViewById(R.id.layout_root);
		}
	}

	private Handler handler = null;

	public String previousTag = null;
	public String currentTag = null;
	private void initTabs() {
		
		// Overridable hook that runs before the TabManager list is read; it is empty in this
		// class.
		onTabsReady();
		for (int i= 0; i < TabManager.getInstance().tabs.size(); i++) {
			final TabManager tabManager = TabManager.getInstance().tabs.get(i);
			tabManager.tabIndex =i;
			
			RelativeLayout rl = new RelativeLayout(this);
			ImageView iv = new ImageView(this);
			// A positive position is used as a drawable resource id, and zero leaves the indicator
			// without an image.
			if (tabManager.position > 0)
				iv.setImageResource(tabManager.position);
			rl.addView(iv);
			rl.setGravity(Gravity.CENTER);
			tabManager.container = rl;
			
			// The default listener is installed only for tabs with a key and no preset listener;
			// every other tab gets its preset listener, which may be null.
			if(!ComicoUtils.isEmpty(tabManager.key) && tabManager.touchListener == null){
				tabManager.container.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							// Tapjoy keys consume the touch to show offers; other keys open the
							// tab's URL and return false, so the TabHost still handles the touch.
							if(tabManager.key.contains("tapjoy")){
								//tapjoy
								TapjoyManager.getInstance().showOffers2();
								return true;
							}else{
							//open tab contents url.
								openTabWithUrl(tabManager.title, tabManager.key);
							}
						}
						return false;
					}
				});
			}else{
				tabManager.container.setOnTouchListener(tabManager.touchListener);
			}
			
			// Built here because setupTabs uses this intent as the tab's content.
			tabManager.intent = WebViewActivity.startIntent(this, tabManager.key, tabManager.title, tabManager.weight, false, true);
			tabs.put(tabManager.title,  tabManager);
		}
	}

	
	private void openMarket() {
		// For app ids containing "_sss", pendingToken is opened as a URI in a viewer; otherwise
		// UpdatePatcher opens the store.
		if (AppConfig.appIdGoogle.contains("_sss")) {
			 final Intent intent = new Intent(Intent.ACTION_VIEW);
			 intent.setData(Uri.parse(AppConfig.pendingToken));
			 startActivity(intent);
		} else {
			UpdatePatcher.getInstance().openAppStore();
		}

	}

	/**
	 * Finishes, moves the task back and then kills the process, so no static state survives.
	 */
	private void exitApp() {
		finish();
		moveTaskToBack(true);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private boolean checkVersionUpdate() {
		boolean handled = false;
		UpdatePatcher.VersionInfo vi = UpdatePatcher.getInstance().getVersionInfo();
		if (vi != null) {
			try {
				String appVersionStr = getApplication().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				Log.i("Comico", "Version : " + appVersionStr);
				// A versionName such as "2.0" parses to 2.0; a value like "2.0.1" throws, is
				// caught below and leaves handled false.
				float appVersion = Float.parseFloat(appVersionStr);

				// Example: a server version of 2.1 against an app at 2.0 with a non-empty notice
				// shows a dialog; -1 marks an absent server version.
				if (vi.appVersion > -1 && vi.appVersion > appVersion && vi.appNotice.length() > 0) {
					handled = true;

					DialogInterface.OnClickListener goUpdate = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							openMarket();
						}
					};

					DialogInterface.OnClickListener goUpdateFinish = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							openMarket();
							exitApp();
						}
					};

					// A forced update exits after opening the market, and cancelling the dialog
					// also exits; the optional dialog's cancel just dismisses it.
					if (vi.forceUpdate) {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
						alertBuilder.setTitle(vi.appNotice).setPositiveButton(R.string.confirm, goUpdateFinish)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										exitApp();
									}
								}).show();
					} else {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
						alertBuilder.setTitle(vi.appNotice).setPositiveButton("업데이트", goUpdate)
								.setNegativeButton(R.string.cancel, null).show();
					}
				}

			} catch (Exception e) {
				LogUtil2.logErrorWithThrowable("Comico", "version check exception", e);
			}
		}
		return handled;
	}

	private boolean restoreSession() {
		boolean handled = false;

		// The activity is handed to UpdatePatcher only while showEvents runs, then cleared.
		UpdatePatcher.getInstance().setActivity(this);

		RelativeLayout root = (RelativeLayout) findViewById(R.id.layout_root);
		handled = UpdatePatcher.getInstance().showEvents(root);

		UpdatePatcher.getInstance().setActivity((Activity) null);

		// restore history
		if (!handled) {
			// Consulted only when no event was shown; a non-empty restore history triggers a
			// notice dialog.
			if (ComicoWebView.getRestoreHistory().size() > 0) {
				handled = true;

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(ComicoUtils.getString(R.string.notice)).setMessage(ComicoUtils.getString(R.string.notice_to_restore))
						.setPositiveButton(ComicoUtils.getString(R.string.confirm), null).show();
			}
		}

		return handled;
	}

	/**
	 * setupTabs calls this right after each addTab, so the last child is the tab just added and
	 * each badge lands on its own tab.
	 */
	public void addBadge(String key) {
	    final TabWidget tabWidget = getTabWidget();
	    final View badgeView = new BadgeManager.BadgeView(key,this);
		// the badge is attached to the last tab view
	    ViewGroup tabView = (ViewGroup) tabWidget.getChildTabViewAt(tabWidget.getChildCount()-1);
	    tabView.addView(badgeView);
	}
	
	/**
	 * The tag must name an existing tab, and a null url falls back to the tab's key. A second
	 * pending url before the first is consumed throws. Selecting the tab afterwards is what brings
	 * its activity up.
	 */
	public void openTabWithUrl(String tag, String url) {
		TabManager t = getTab(tag);
		if (url == null)
			url = t.key;
		
		if(t.host == null){
			if (t.url == null) {
				t.url = url;
			} else {
				throw new IllegalStateException("pending Url can't be set twice");
			}
		} else {
			t.host.loadUrl(url);
		}
		
		getTabHost().setCurrentTab(t.tabIndex);
	}
	
	/**
	 * persist writes to Preferences so the position survives process death; otherwise it lives
	 * only in the statics. Nothing is saved if the tab's activity is null.
	 */
	public void saveCurrentUrl(boolean persist) {
		String tag = getCurrentTabTag();
		WebViewActivity activity = getTab(tag).host;
		if (activity != null) {
			String url = activity.webView.getCurrentUrl();
			if (persist) {
				Preferences.putString("last_url", url);
				Preferences.putString("last_tab", tag);
			} else {
				lastUrl = url;
				lastTab = tag;
			}
		}
	}

	
	
	
	/**
	 * Tab 관련 함수 묶음
	 */
	public TabManager getTab(String tag) {
		// Returns null for an unknown tag.
		return tabs.get(tag);
	}
	
	public void selectTab(String tag){
		TabManager tab = getTab(tag);
		if(tab != null){
			getTabHost().setCurrentTab(tab.tabIndex);	
		}
	}
	
	public void setupTabs() {
		// =========================================
		// prepare tabs

		TabHost tabHost = getTabHost();
		TabWidget tabWidget = tabHost.getTabWidget();
		tabWidget.setBackgroundResource(R.drawable.tabbar_bg);
		// Turns off the strip, divider and side strips so only the tabbar_bg background shows.
		tabWidget.setStripEnabled(false);
		tabWidget.setDividerDrawable(null);
		tabWidget.setLeftStripDrawable(null);
		tabWidget.setRightStripDrawable(null);
		
		try{
		for (String key : tabs.keySet()) {
			TabManager tm = tabs.get(key);
			TabHost.TabSpec spec = tabHost.newTabSpec(key).setIndicator(tm.container).setContent(tm.intent);
			tabHost.addTab(spec);
			addBadge(key);
		}
		}catch(Exception e){
			LogUtil2.logErrorWithThrowable(TAG, "Badge add error", e);
		}
		
		tabHost.setOnTabChangedListener(this);
		tabHost.setCurrentTab(0);

		// =========================================
		// open pending url

		String pendingTag = getIntent().getStringExtra(TAB_KEY);
		// An explicit tab from the launching intent wins; otherwise onTabChanged is called so
		// currentTag is set for the first tab.
		if (pendingTag != null) {
			String pendingUrl = getIntent().getStringExtra(PENDING_URL);
			openTabWithUrl(pendingTag, pendingUrl);
		} else {
			onTabChanged("tab1");
		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The first back press is tracked and consumed on ACTION_DOWN. On ACTION_UP the web view
		// goes back if its back button is visible; otherwise a confirm dialog is shown, and its
		// yes button only finishes the activity.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				event.startTracking();
				return true;
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				String tabTag = getTabHost().getCurrentTabTag();
				TabManager tm = getTab(tabTag);
				if (tm != null && tm.host != null && tm.host.isBackButtonVisible()) {
					// don't exit
					tm.host.webView.goBack();
				} else {

					
					new AlertDialog.Builder(MainFrame.this)
							.setTitle("알림")
							.setMessage("프로그램을 종료하시겠습니까?")
							.setPositiveButton("예", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();

								}
							}).setNegativeButton("아니요", null).show();
				}
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}
	
	public String getCurrentTabTag(){
		return getTabHost().getCurrentTabTag();
	}

	public void onTabsReady()
	{
		
	}
	
	public String getLastUrl() {
		// The in-memory value wins, so a non-persisted save overrides the stored one until
		// cleared.
		return ComicoUtils.isEmpty(lastUrl) ? Preferences.getString("last_url", "") : lastUrl;
	}

	
	public String getLastTab() {
		return ComicoUtils.isEmpty(lastTab) ? Preferences.getString("last_tab", "") : lastTab;
	}
	

	/**
	 * Clears both the statics and Preferences, so neither getter returns the old position.
	 */
	public void clearLastPosition() {
		lastTab = "";
		lastUrl = "";
		Preferences.putString("last_url", "");
		Preferences.putString("last_tab", "");
	}
	
	void checkStorageSpace() {
		//check space
		if(!extraSpaceChecked) {
			extraSpaceChecked = true;
			
			long fSize, myFiles;
			if (StoragePaths.isExternalStorageAvailable()) {
				// Bytes to megabytes by two integer divisions, for example 73400320 bytes to 70
				// MB.
				fSize = StoragePaths.getAvailableExternalBytes() / 1024 / 1024;
				LogUtil2.logInfo(TAG, "checkAndShow_needExtraSpace() leftSpace: "+fSize);

				// Under 50 MB free, the space warning is shown and the download tally is skipped.
				if (fSize < 50) {
					
					new AlertDialog.Builder(this).setTitle(ComicoUtils.getString(R.string.notice)).setMessage(ComicoUtils.getString(R.string.nospace_notice)).setPositiveButton(ComicoUtils.getString(R.string.confirm), null).show();					
				} else {
					// Sums the sizes of all files known to DownloadManager, then converts the
					// total to MB.
					myFiles= 0;
					for (DownloadManager.FileInfo fInfo : DownloadManager.getInstance().getFileInfos()) {
						myFiles += fInfo.getFileSize();
					}
					
					myFiles /= 1024;
					myFiles /= 1024;
					LogUtil2.logInfo(TAG, "checkAndShow_needExtraSpace() myFiles: "+myFiles);
					
					//size at the previous alert
					long prev = Preferences.getLong("alert_need_space_last", 0L);
					
					// alert again each time usage grows past another 500 MB step
					if(myFiles > prev && myFiles/500 > prev/500){
						
						// Stores the size at this alert as the new baseline. Example: with prev
						// 480, 620 gives 1 > 0 and alerts; a later 900 gives 1 > 1 and stays
						// silent; 1010 gives 2 > 1 and alerts again.
						Preferences.putLong("alert_need_space_last", myFiles);
						
						String msg = String.format(ComicoUtils.getString(R.string.optimize_space), myFiles);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(MainFrame.this);
						builder.setTitle(ComicoUtils.getString(R.string.notice)).setMessage(msg).setPositiveButton(ComicoUtils.getString(R.string.confirm), null).show();
					}
				}
			} else {
				Toast.makeText(this, ComicoUtils.getString(R.string.please_install_sdcard), Toast.LENGTH_LONG).show();
			}
			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mainframe);

		// The duplicate-instance guard applies only when logging is enabled.
		if (instance != null && LogUtil2.enabled) {
			throw new IllegalStateException("gInstance must be null!");
		}
		
		instance = this;
		handler = new Handler();
		initTabs();
		setupTabs();
		// The tutorial defaults to on and is cleared once shown; when pushEnabled it is skipped
		// without clearing the flag. isTutorial also suppresses the banner later.
		boolean isTutorial = Preferences.getBoolean("tutorial", true);
		boolean isGcmActive = AppConfig.pushEnabled;
		if (isGcmActive)
			isTutorial = false;
		if (isTutorial) {
			Preferences.putBoolean("tutorial", false);
			TutorialActivity.start(this);
		}
		
		BadgeManager.getInstance().syncBadgeNumbers();
		UserInfoManager.getInstance().syncUserInfo();
		
		//check space
		checkStorageSpace();
		String subData  = getIntent().getStringExtra("subdata");
		// A "mycomic" subdata opens that screen after a 10 ms delay. Any non-blank subdata skips
		// the version and session checks.
		if(subData != null && subData.trim().length() > 0){
			if(subData.equalsIgnoreCase("mycomic")){
				// short delay for ui refresh
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Class<?> c = ActivityRegistry.getInstance().getScreen("mycomic");
						Intent intent = new Intent(MainFrame.this, c);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);						
					}
				}, 10);
			}
			
		}else{

			//additional setting for root_layout
			ComicoUtils.initialize(this);

			// app version check & update notice
			//no restore session if shows update info
			if(!checkVersionUpdate()){
				
				// 이전 화면 복원
				if( !restoreSession()) {
					// 배너 표시
					if(!isTutorial)
						showBannerIfConnected();
				}
				
			}
			
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only if it still points here, so a newer instance is not wiped.
		if (instance == this)
			instance = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		DeveloperOptionActivity.openFromMenuItem(item, this);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		UpdatePatcher.getInstance().removeOverlay((RelativeLayout) findViewById(R.id.layout_root));
		super.onPause();
		TtsTimer.reportElapsed();

		// When finishing, the tabs' web views are destroyed and the badge and user-info syncs are
		// cancelled.
		if (isFinishing()) {
			UpdatePatcher.getInstance().setActivity((Activity) null);
			if (instance == this)
				instance = null;

			for (TabManager tm : tabs.values()) {
				if (tm.host != null) {
					tm.host.webView.destroyWebView();
				}
			}
			
			BadgeManager.getInstance().cancelSync();
			UserInfoManager.getInstance().cancelSync();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		DeveloperOptionActivity.addMenuItem(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TtsTimer.reportElapsed();

		String lastUrl = getLastUrl();
		String lastTab = getLastTab();

		// Restores only when not launched with an explicit tab; the position is cleared first so
		// the next resume does not reopen it.
		if (getIntent().getStringExtra(TAB_KEY) == null && !ComicoUtils.isEmpty(lastUrl)) {
			clearLastPosition();
			openTabWithUrl(lastTab, lastUrl);
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		String tabTag = getTabHost().getCurrentTabTag();
		// The tags shift only when tabId differs from currentTag, and currentTag takes the host's
		// current tag rather than tabId.
		if(tabId != null && !tabId.equals(currentTag)) {
			previousTag = currentTag;
			currentTag = tabTag;
		}
		TabManager tm = getTab(tabTag);
		
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides any open soft keyboard when switching tabs.
		mgr.hideSoftInputFromWindow(getTabHost().getApplicationWindowToken(), 0);
		
		
		LogUtil2.logInfo(TAG, "onTabChanged " + tm.host);
		
		
	}
}
