/*
 * Launches MainFrame through Start and checks its tabs' pages and headers, the badges and local
 * pushes from the server, and the bookshelf round trip back to the last page. It also checks the
 * back key's path from page history through the rating prompt to the exit confirmation, the
 * storage warnings and the developer server option. Links and page loads go through Pages, dialogs
 * are found as the latest showing alert, and screens started in turn are run with Pages.open.
 * MainFrame keeps a static extraSpaceChecked flag, so the storage test resets it by reflection
 * before each check.
 */
package kr.co.sysavan.comico.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import host.Start;
import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.Preferences;
import kr.co.sysavan.comico.R;
import kr.co.sysavan.comico.control.BadgeManager;
import kr.co.sysavan.comico.control.DownloadManager;
import kr.co.sysavan.comico.control.Pages;
import kr.co.sysavan.comico.control.StoragePaths;
import kr.co.sysavan.sspush.LocalPushItem;
import kr.co.sysavan.sspush.SSLocalPush;
import kr.co.sysavan.ssutils.Prefs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Pages.PageWebView.class, Pages.OfferWall.class })
public class MainFrameTest {

	@After
	public void stopServer() {
		Start.server.stop();
	}

	// A full back press: key down, then key up.
	static void back(Activity activity) throws InterruptedException {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Start.settle(100);
	}

	// Clicks a button of the showing alert; with no alert showing, dialog() is null and the call
	// throws.
	static void press(int button) throws InterruptedException {
		dialog().getButton(button).performClick();
		Start.settle(100);
	}

	static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when the latest dialog is not an AlertDialog or is no longer showing.
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	@Test
	public void tabsOpenTheirPagesShowTheServersBadgesAndPushesAndTheLastPageIsReopenedOnReturn() throws Exception {
		Pages.OfferWall.calls.clear();
		MainFrame main = (MainFrame) Start.launch();
		TabWidget tabs = main.getTabWidget();

		// One URL per tab, in order; null marks the third tab, which opens the offer wall and has
		// no page.
		String[] pages = { AppConfig.getDailyComicUrl(), AppConfig.getStoreUrl(), null, AppConfig.getCommunityAltUrl(), AppConfig.getChatUrl() };
		for (int i = 0; i < pages.length; i++) {
			Start.tap(tabs.getChildTabViewAt(i));
			Start.settle(200);
			if (pages[i] == null) {
				// the tapjoy tab opens the offer wall and stays on the tab before
				assertEquals(Arrays.asList("offers"), Pages.OfferWall.calls);
				assertEquals("tab2", main.getCurrentTabTag());
				continue;
			}
			// Index i has tag "tab" + (i + 1), so index 0 is tab1.
			assertEquals("tab" + (i + 1), main.getCurrentTabTag());
			WebView page = Pages.page(main);
			assertEquals(pages[i], shadowOf(page).getLastLoadedUrl());
			// Every tab's page load carries the two agent headers.
			assertEquals("men15gm", shadowOf(page).getLastAdditionalHttpHeaders().get("X-ComicoAgent"));
			assertEquals("19", shadowOf(page).getLastAdditionalHttpHeaders().get("X-ComicoAgentVersion"));
		}

		// badges.json: tab1 "2", tab2 0, tab3 "1", tab4 "0", tab5 5
		String[] badges = { "2", null, "1", null, "5" };
		for (int i = 0; i < badges.length; i++) {
			View badge = Start.find(tabs.getChildTabViewAt(i), BadgeManager.BadgeView.class);
			// Null when the tab has no BadgeView, as for tab2 with 0 and tab4 with "0".
			assertEquals(badges[i], badge == null ? null : ((TextView) badge.findViewById(R.id.tv_badge)).getText().toString());
		}

		// the server's local pushes, handed to PushScheduler
		List<String> pushes = new ArrayList<>();
		// Each push as its message and its data joined by a space.
		for (LocalPushItem item : SSLocalPush.loadAll(main)) pushes.add(item.message + " " + item.data);
		assertTrue(pushes.contains("Today's free episode is out. {\"action\":\"dailycomic\"}"));
		assertTrue(pushes.contains("Your bookshelf has new volumes. {\"action\":\"mycomic\"}"));

		// on tab4, a link in the page, then the bookshelf button: the frame closes for the bookshelf
		Start.tap(tabs.getChildTabViewAt(3));
		String link = AppConfig.baseUrl + "/setting/notice/3";
		Pages.follow(Pages.page(main), link);
		WebViewActivity tab4 = main.getTab("tab4").host;
		// The bookshelf button in tab4's WebViewActivity.
		tab4.findViewById(R.id.btn_mycomic_in_nav).performClick();
		assertEquals("kr.co.sysavan.comicomen.MyComicActivity", shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());

		// back from the bookshelf (its home button starts the dummy screen), the frame reopens tab4 at that page
		MainFrame.startDummy(tab4);
		MainFrame again = (MainFrame) Pages.open(shadowOf(tab4).getNextStartedActivity());
		assertNotSame(main, again);
		assertEquals("tab4", again.getCurrentTabTag());
		assertEquals(link, shadowOf(Pages.page(again)).getLastLoadedUrl());
	}

	@Test
	public void backKeyGoesBackInThePageThenAsksForARatingUntilAnsweredThenConfirmsTheExit() throws Exception {
		MainFrame main = (MainFrame) Start.launch();
		WebView page = Pages.page(main);
		String first = shadowOf(page).getLastLoadedUrl(), link = AppConfig.baseUrl + "/dailycomic/episode/3";
		// The first load has no history; the link and the second load add two entries, so one back
		// step is possible.
		Pages.loaded(page);
		Pages.follow(page, link);
		Pages.loaded(page, first, link);

		back(main);
		// One back press goes back in the page, not out of the frame.
		assertEquals(first, page.getUrl());
		assertFalse(main.getTab("tab1").host.isBackButtonVisible());
		assertFalse(main.isFinishing());

		// no history left, rating not answered: the prompt; "quit" ends the app and asks again next time
		back(main);
		// The neutral button is quit: the app ends and give_rating stays unset.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(main.isFinishing());
		assertFalse(Prefs.getBoolean("give_rating", false));

		// Opening DummyActivity leads on to a fresh MainFrame through the started intents.
		MainFrame next = (MainFrame) Pages.open(new Intent(main, kr.co.sysavan.comicomen.DummyActivity.class));
		back(next);
		// The positive button opens the app's market page and sets give_rating.
		press(AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf((Activity) next).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
		assertTrue(Prefs.getBoolean("give_rating", false));
		assertTrue(next.isFinishing());

		// rating answered: the exit confirmation
		MainFrame last = (MainFrame) Pages.open(new Intent(main, kr.co.sysavan.comicomen.DummyActivity.class));
		back(last);
		// With give_rating set, the back key shows the exit alert with this message.
		assertEquals("프로그램을 종료하시겠습니까?", shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(last.isFinishing());
	}

	/** A new run: the storage check has not been done yet. */
	static void newRun() throws Exception {
		// extraSpaceChecked is static, so it outlives a MainFrame; setting it to false lets the
		// next check run as in a new run.
		Field checked = MainFrame.class.getDeclaredField("extraSpaceChecked");
		checked.setAccessible(true);
		checked.set(null, false);
	}

	static String checkStorage(MainFrame main) throws Exception {
		newRun();
		Dialog before = ShadowDialog.getLatestDialog();
		// Called twice after the reset; the result is the latest showing alert's message, or null
		// when that is still the dialog from before the calls.
		main.checkStorageSpace();
		main.checkStorageSpace();
		return dialog() == null || dialog() == before ? null : shadowOf(dialog()).getMessage().toString();
	}

	@Test
	public void storageCheckWarnsOfLowSpaceAndOfEachFurther500MbOfTheAppsFiles() throws Exception {
		MainFrame main = (MainFrame) Start.launch();
		File downloads = main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		ShadowStatFs.registerStats(downloads.getParentFile(), 100000, 12000, 12000); // 4 KB blocks: 46 MB free
		assertEquals(main.getString(R.string.nospace_notice), checkStorage(main));

		// Worked: 12000 free blocks of 4096 bytes are 49,152,000 bytes, about 46.9 MB, and warn;
		// 13000 blocks are 53,248,000 bytes, about 50.8 MB, and pass.
		ShadowStatFs.registerStats(downloads.getParentFile(), 100000, 13000, 13000); // 50 MB free
		assertEquals(null, checkStorage(main));

		File book = new File(StoragePaths.getFilesPath("big.npk"));
		RandomAccessFile file = new RandomAccessFile(book, "rw");
		file.setLength(600L << 20);
		// The record makes big.npk one of the app's files counted by the check.
		DownloadManager.getInstance().new FileInfo("big.npk", book.getPath(), "{}").save();
		// 600 MB warns with 600 and stores 600 as alert_need_space_last.
		assertEquals(String.format(main.getString(R.string.optimize_space), 600), checkStorage(main));
		assertEquals(600L, Preferences.getLong("alert_need_space_last", 0L));

		file.setLength(999L << 20);
		// 999 MB lies in the same 500 MB step as 600 (at least 500, under 1000), so no warning;
		// 1000 MB reaches the next step and warns with 1000.
		assertEquals(null, checkStorage(main));
		file.setLength(1000L << 20);
		assertEquals(String.format(main.getString(R.string.optimize_space), 1000), checkStorage(main));
		file.close();

		ShadowEnvironment.setExternalStorageState("unknown"); // no external storage
		newRun();
		main.checkStorageSpace();
		assertEquals(main.getString(R.string.please_install_sdcard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void developerOptionServerChoiceIsSavedOnCloseAndIsTheBaseUrlAtTheNextStart() throws Exception {
		MainFrame main = (MainFrame) Start.launch();
		Menu menu = new RoboMenu(main);
		// Without the debuggable flag the menu stays empty.
		main.onPrepareOptionsMenu(menu);
		assertEquals(0, menu.size());

		main.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		main.onPrepareOptionsMenu(menu);
		// The first item opens DeveloperOptionActivity.
		main.onOptionsItemSelected(menu.getItem(0));
		Intent intent = shadowOf((Activity) main).getNextStartedActivity();
		ActivityController<DeveloperOptionActivity> option = Robolectric.buildActivity(DeveloperOptionActivity.class, intent).setup();
		((RadioButton) option.get().findViewById(R.id.rb_server_custom)).performClick();
		((TextView) option.get().findViewById(R.id.et_custom)).setText("http://custom-server.example");
		// Closing the option screen saves the custom choice, while this run's base URL stays the
		// guts server URL.
		option.pause().stop().destroy();
		assertEquals(AppConfig.gutsServerUrl, AppConfig.baseUrl);

		// The running server is stopped before the second launch; @After then stops whatever
		// Start.server holds.
		Start.server.stop();
		MainFrame next = (MainFrame) Start.launch();
		// The next start takes the saved URL: the daily comic page and the badge request both go
		// to it.
		assertEquals("http://custom-server.example", AppConfig.baseUrl);
		assertEquals("http://custom-server.example/dailycomic/", shadowOf(Pages.page(next)).getLastLoadedUrl());
		assertTrue(Start.server.requests.contains("GET http://custom-server.example/api/badge_number"));
	}
}
