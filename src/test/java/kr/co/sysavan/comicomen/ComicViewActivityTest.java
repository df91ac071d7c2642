/*
 * Drives ComicViewActivity in Robolectric through taps, keys and dialogs, as a user would. The
 * tests read a book page by page and cut by cut, open a book still downloading or one whose
 * download breaks off, change settings, and come back to the page last read. Helpers turn view
 * fractions into window touches, advance the main looper by app time, and poll with wall-clock
 * limits while background downloads come back. The one viewer under test is kept in the static
 * viewerScreen so that started can close it when a CLEAR_TOP intent replaces it and @After can
 * close what is left.
 */
package kr.co.sysavan.comicomen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Start;
import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comicomen.googlemarket.R;
import kr.co.sysavan.sspbooklib.BookPageView;
import kr.co.sysavan.sspbooklib.BookViewerController;
import kr.co.sysavan.sspbooklib.SSViewPagerHorz;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicViewActivityTest {
	/**
	 * Controller of the viewer now open, or null. started sets it, settings pauses it, done
	 * resumes it, and started or closeViewerAndStopServer tears it down.
	 */
	static ActivityController<ComicViewActivity> viewerScreen;

	@Before
	public void closeBookLeftOpen() {
		// as in a new process: the book controller (one for the process) that an earlier test left open is closed
		if (ComicViewActivity.bookViewer != null) {
			ComicViewActivity.bookViewer.destroy();
			ComicViewActivity.bookViewer = null;
		}
	}

	@After
	public void closeViewerAndStopServer() {
		// The test may already have destroyed the viewer itself, as the settings test does after
		// the back key.
		if (viewerScreen != null && !viewerScreen.get().isDestroyed()) {
			viewerScreen.get().finish();
			// Steps down through pause, stop and destroy in order, so every lifecycle handler
			// runs.
			viewerScreen.pause().stop().destroy();
		}
		viewerScreen = null;
		Start.server.stop();
	}

	/** A page's bookshelf link for the book, handed to the page's own WebViewClient; returns the viewer it starts, opened. */
	static ComicViewActivity open(Activity main, int bookId) throws Exception {
		WebView page = Start.find(((MainFrame) main).getTabHost().getCurrentView(), WebView.class);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "comico://?action=bookshelf&bid=" + bookId);
		return started(main);
	}

	/** The viewer that the app starts, as the platform starts it (a viewer already open makes way for it); once its book is open. */
	static ComicViewActivity started(Activity from) throws Exception {
		Intent intent = null;
		// Polls for up to 10 s of wall time. The break skips the settle in the update clause, so
		// the method goes on as soon as a viewer intent appears; intents for other activities are
		// consumed and dropped.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Start.settle(50)) {
			intent = shadowOf(from).getNextStartedActivity();
			if (intent != null && intent.getComponent().getClassName().equals(ComicViewActivity.class.getName())) break;
		}
		// Only an intent with FLAG_ACTIVITY_CLEAR_TOP closes the open viewer first. Without the
		// flag the old one stays alive and only the new one is tracked.
		if (viewerScreen != null && !viewerScreen.get().isDestroyed() && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			viewerScreen.get().finish();
			viewerScreen.pause().stop().destroy();
		}
		// setup runs create, start and resume, and visible attaches the window, so views have
		// sizes for touches and drawing.
		viewerScreen = Robolectric.buildActivity(ComicViewActivity.class, intent).setup().visible();
		ComicViewActivity viewer = viewerScreen.get();
		ViewGroup thumbnails = viewer.findViewById(R.id.thumbnail_container);
		// The thumbnail strip fills once the book is open, which is the sign the viewer is ready;
		// on a time-out the caller goes on and its own assertions fail.
		waitFor(() -> thumbnails.getChildCount() > 0);
		return viewer;
	}

	/** Runs the main looper while background work comes back, until the condition holds (10 s at most). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each settle, so the method returns at once if it already
		// holds. After 10 s it returns without failing and leaves the check to the caller.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
			Start.settle(50);
		}
	}

	/** Runs the main looper for this much of the app's time. */
	static void idle(long ms) {
		// idleFor moves the looper's clock forward and runs the tasks that fall due, so timers
		// such as the guide's or auto-scene's fire without any real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger down or up at the fractions fx, fy of the view, as the screen delivers it, after a frame on the screen. */
	static void touch(Activity activity, int action, View view, float fx, float fy) {
		int[] xy = new int[2];
		view.getLocationInWindow(xy);
		View screen = activity.getWindow().getDecorView();
		// The bitmap is thrown away; only the full draw pass it forces matters.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		long now = SystemClock.uptimeMillis();
		// Window coordinates are the view's origin plus a fraction of its size: a view 200 px wide
		// at x 40 with fx 0.5 gets x 140. Dispatching to the decor view lets every parent on the
		// way see the event.
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xy[0] + fx * view.getWidth(), xy[1] + fy * view.getHeight(), 0));
	}

	static void tapAt(Activity activity, View view, float fx, float fy) {
		touch(activity, MotionEvent.ACTION_DOWN, view, fx, fy);
		// 150 ms between down and up keeps the touch a tap, well under the platform's long-press
		// timeout. The 1000 ms afterwards lets page moves and animations finish.
		idle(150);
		touch(activity, MotionEvent.ACTION_UP, view, fx, fy);
		idle(1000);
	}

	static void key(Activity activity, int code) {
		// Sent through the activity, so its own key handling sees both halves of the press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(1000);
	}

	/** Taps a button of the dialog on top. */
	static void answer(int button) {
		// The latest dialog is cast to AlertDialog, and a dismissed dialog fails here rather than
		// having a dead button tapped.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Start.tap(dialog.getButton(button));
	}

	/**
	 * A tap in the centre shows the menus. The book controller is one for the process and may still count them as
	 * shown from a book read before (its last page shows them), so then the first tap hides them and a second shows.
	 */
	static void menus(Activity viewer) {
		// Stops as soon as the top menu is visible, after two taps at most; the assertion catches
		// the case where neither tap showed it.
		for (int i = 0; i < 2 && viewer.findViewById(R.id.layout_menu_top).getVisibility() != View.VISIBLE; i++) {
			tapAt(viewer, viewer.findViewById(R.id.bookviewer), 0.5f, 0.5f);
		}
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.layout_menu_top).getVisibility());
	}

	static String pageText(Activity viewer) {
		return ((TextView) viewer.findViewById(R.id.text_current_page)).getText().toString();
	}

	@Test
	public void aBookOpenedFromAPageIsReadPageByPageToItsLastPageAndTheNextBook() throws Exception {
		ComicViewActivity viewer = open(Start.launch(), 101);
		BookViewerController book = ComicViewActivity.bookViewer;
		View pages = viewer.findViewById(R.id.bookviewer);
		// open: the first page, after the ad library's "no ad"; the guide image of a first use; the book's neighbours
		assertEquals(View.GONE, viewer.findViewById(R.id.layout_wait_download).getVisibility());
		assertEquals(BookViewerController.ViewMode.Vertical, book.getViewMode());
		assertEquals("1 / 5", pageText(viewer));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.img_guide).getVisibility());
		assertTrue(Start.server.requests.contains("GET http://api-server.example/api/next_book_info/gals/101"));
		// Three seconds of app time let the guide image hide by itself.
		idle(3000);
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.img_guide).getVisibility());

		// next and previous: the bottom and top zones, cut by cut (fourcut is on), and the volume keys
		tapAt(viewer, pages, 0.5f, 0.9f);
		assertEquals(1, book.getCurrentItem());
		tapAt(viewer, pages, 0.5f, 0.9f);
		assertEquals("2 / 5", pageText(viewer));
		tapAt(viewer, pages, 0.5f, 0.1f);
		assertEquals("1 / 5", pageText(viewer));
		// Volume down moves forward like the bottom zone, from page 1 back to page 2.
		key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("2 / 5", pageText(viewer));

		// the centre shows the menus and thumbnails; a thumbnail is tinted while pressed and goes to its page
		menus(viewer);
		View thumbnail = ((ViewGroup) viewer.findViewById(R.id.thumbnail_container)).getChildAt(2);
		assertNotNull(((ImageView) thumbnail.findViewById(R.id.thumbnail_item_img)).getDrawable());
		// Down and up are sent apart so the tint can be checked while the finger is still down.
		// The up then moves to that thumbnail's page: page 4 for the third child.
		touch(viewer, MotionEvent.ACTION_DOWN, thumbnail, 0.5f, 0.5f);
		idle(150);
		assertEquals(new PorterDuffColorFilter(0x80FF9800, PorterDuff.Mode.SRC_ATOP), ((ImageView) thumbnail.findViewById(R.id.thumb_deco)).getColorFilter());
		touch(viewer, MotionEvent.ACTION_UP, thumbnail, 0.5f, 0.5f);
		idle(1000);
		assertEquals("4 / 5", pageText(viewer));

		// the last page: the page web view of the last page's URL, with the prev and next book buttons
		tapAt(viewer, pages, 0.5f, 0.9f);
		assertEquals("5 / 5", pageText(viewer));
		// The last page is a web view inside the pages view, loading the last-page URL with the
		// book id appended.
		assertEquals(AppConfig.getLastPageUrl() + "/101", shadowOf(Start.find(pages, WebView.class)).getLastLoadedUrl());
		tapAt(viewer, viewer.findViewById(R.id.btn_prevbook), 0.5f, 0.5f);
		// Book 101 has no previous book, so only a toast shows.
		assertEquals(viewer.getString(R.string.cannot_move), ShadowToast.getTextOfLatestToast());
		tapAt(viewer, viewer.findViewById(R.id.btn_nextbook), 0.5f, 0.5f);
		answer(DialogInterface.BUTTON_POSITIVE);
		// The dialog's positive button starts a new viewer from this one, and started replaces the
		// old one.
		viewer = started(viewer);
		// the next book reads left to right: the layout with the cover thumbnail on the right; its house banner
		assertEquals("1 / 3", pageText(viewer));
		ViewGroup strip = (ViewGroup) viewer.findViewById(R.id.cover_thumbnail).getParent();
		// The cover thumbnail is the last child of its strip, which puts it at the right end for a
		// left-to-right book.
		assertEquals(strip.getChildCount() - 1, strip.indexOfChild(viewer.findViewById(R.id.cover_thumbnail)));
		ViewGroup banner = viewer.findViewById(R.id.layout_banner_cpc_top); // the patcher's data puts ads on top
		waitFor(() -> banner.getChildCount() > 0);
		assertTrue(banner.getChildAt(0) instanceof ImageView);
		assertTrue(Start.server.requests.contains("GET http://api-server.example/viewer/banner.png"));

		// top 10: asks, then leaves for the main frame's third tab
		menus(viewer);
		tapAt(viewer, viewer.findViewById(R.id.btn_top10), 0.5f, 0.5f);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(viewer.isFinishing());
		// Top 10 finishes the viewer and starts an activity whose TAB_KEY extra is "tab3".
		assertEquals("tab3", shadowOf(viewer).getNextStartedActivity().getStringExtra(MainFrame.TAB_KEY));
	}

	@Test
	public void aBookStillDownloadingOpensAndShowsItsPagesAsTheirBytesArrive() throws Exception {
		Activity main = Start.launch();
		Start.server.bookPiece = 64; // the book file comes slowly
		ComicViewActivity viewer = open(main, 101);
		// open before the end of the download: the bar and text show it, the first page shows
		ProgressBar bar = viewer.findViewById(R.id.pbar_download);
		// Waits for the first progress report. The next assertion needs the bar partly full, which
		// proves the book opened before all its bytes were in.
		waitFor(() -> bar.getProgress() > 0); // the next piece's progress
		assertTrue(bar.getProgress() + " of " + bar.getMax(), 0 < bar.getProgress() && bar.getProgress() < bar.getMax());
		assertEquals(viewer.getString(R.string.downloading), ((TextView) viewer.findViewById(R.id.text_downloadstat)).getText().toString());
		assertEquals("1 / 5", pageText(viewer));
		// a page whose bytes are not in yet: the wait layer, until they arrive; then the download's end
		idle(3000);
		menus(viewer);
		// Page 4 lies past the bytes received so far, so the wait layer covers it until they
		// arrive.
		tapAt(viewer, ((ViewGroup) viewer.findViewById(R.id.thumbnail_container)).getChildAt(2), 0.5f, 0.5f);
		assertEquals("4 / 5", pageText(viewer));
		View wait = viewer.findViewById(R.id.layout_wait_download);
		assertEquals(View.VISIBLE, wait.getVisibility());
		waitFor(() -> wait.getVisibility() == View.GONE);
		assertEquals(View.GONE, wait.getVisibility());
		TextView status = viewer.findViewById(R.id.text_downloadstat);
		waitFor(() -> status.getText().toString().equals(viewer.getString(R.string.download_complete)));
		assertEquals(viewer.getString(R.string.download_complete), status.getText().toString());
		// At completion the bar is full: its progress equals its max.
		assertEquals(bar.getMax(), bar.getProgress());
	}

	@Test
	public void aDownloadThatStopsMidwayGoesOnFromTheViewersDownloadButton() throws Exception {
		Activity main = Start.launch();
		Start.server.bookPiece = 256;
		Start.server.bookCut = 1100; // the network goes down in the third page's bytes
		ComicViewActivity viewer = open(main, 101);
		assertEquals("1 / 5", pageText(viewer));
		// the download's read times out, its five retries are refused: the download button and the network's problem
		View button = viewer.findViewById(R.id.btn_download);
		TextView status = viewer.findViewById(R.id.text_downloadstat);
		// At most 30 s of wall time. Each turn settles 100 ms of real work, then advances 1 s of
		// app time, so the read time-outs and retry delays run out quickly.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && button.getVisibility() != View.VISIBLE; idle(1000)) {
			Start.settle(100);
		}
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(viewer.getString(R.string.network_problem), status.getText().toString());
		// the network is back: the button goes on with the download to its end
		Start.server.bookCut = 0;
		menus(viewer);
		tapAt(viewer, button, 0.5f, 0.5f);
		waitFor(() -> status.getText().toString().equals(viewer.getString(R.string.download_complete)));
		assertEquals(viewer.getString(R.string.download_complete), status.getText().toString());
		// The button hides again once the download completes.
		assertEquals(View.GONE, button.getVisibility());
	}

	/** The settings screen that the viewer's settings button starts; the viewer pauses meanwhile. */
	static ActivityController<SettingActivity> settings(ComicViewActivity viewer) throws Exception {
		menus(viewer);
		tapAt(viewer, viewer.findViewById(R.id.btn_setting), 0.5f, 0.5f);
		// The intent is read first and the viewer paused after, the order in which the platform
		// pauses a caller that started another activity.
		Intent intent = shadowOf(viewer).getNextStartedActivity();
		// The viewer is only paused, not stopped, because done resumes this same controller.
		viewerScreen.pause();
		// windowFocusChanged(true) gives the settings window focus, as a window on screen has.
		return Robolectric.buildActivity(SettingActivity.class, intent).setup().visible().windowFocusChanged(true);
	}

	/** The settings screen closes with its done button; the viewer gets its result and comes back. */
	static void done(ActivityController<SettingActivity> settings) {
		tapAt(settings.get(), settings.get().findViewById(R.id.btn_done_in_nav), 0.5f, 0.5f);
		assertTrue(settings.get().isFinishing());
		settings.pause().stop().destroy();
		// The viewer always gets RESULT_CANCELED with no data, so the changes checked afterwards
		// are not carried by this result.
		shadowOf(viewerScreen.get()).receiveResult(settings.getIntent(), Activity.RESULT_CANCELED, null);
		// Resumed after the result, in the platform's order: onActivityResult comes before
		// onResume.
		viewerScreen.resume();
		idle(1000);
	}

	/** The part of its page image that the current page view shows. */
	static RectF shown(SSViewPagerHorz pager) {
		return ((BookPageView) pager.getCurrentView()).getViewedSrcRect();
	}

	@Test
	public void settingsChangeHowTheViewerShowsABookAndAReopenedBookResumes() throws Exception {
		ComicViewActivity viewer = open(Start.launch(), 101);
		BookViewerController book = ComicViewActivity.bookViewer;
		View pages = viewer.findViewById(R.id.bookviewer);
		SSViewPagerHorz pager = viewer.findViewById(R.id.viewer_horizontal);
		idle(3000);

		// entire pages, vertical: a row a page; the bottom zone scrolls a screen on; a thumbnail goes to its page's top
		ActivityController<SettingActivity> settings = settings(viewer);
		tapAt(settings.get(), settings.get().findViewById(R.id.btn_fourcut), 0.5f, 0.5f);
		done(settings);
		ListView rows = viewer.findViewById(R.id.viewer_vertical);
		// Three bottom taps each scroll one screen. They end with row 1 (page 2) first and its top
		// above the list's top, partway into page 2.
		for (int i = 0; i < 3; i++) tapAt(viewer, pages, 0.5f, 0.9f);
		assertEquals("2 / 5", pageText(viewer));
		assertEquals(1, rows.getFirstVisiblePosition());
		assertTrue(rows.getChildAt(0).getTop() < 0);
		menus(viewer);
		tapAt(viewer, viewer.findViewById(R.id.cover_thumbnail), 0.5f, 0.5f);
		assertEquals("1 / 5", pageText(viewer));
		// The cover thumbnail goes to page 1 at its very top: first row 0, offset 0.
		assertEquals(Arrays.asList(0, 0), Arrays.asList(rows.getFirstVisiblePosition(), rows.getChildAt(0).getTop()));

		// horizontal paging on, fourcut on: one cut at a time; the right side goes on to the next cut
		settings = settings(viewer);
		tapAt(settings.get(), settings.get().findViewById(R.id.btn_to_horizontal), 0.5f, 0.5f);
		tapAt(settings.get(), settings.get().findViewById(R.id.btn_entire), 0.5f, 0.5f);
		done(settings);
		assertEquals(BookViewerController.ViewMode.Horizontal, book.getViewMode());
		// One cut of page 1: the rect 0..150 high and 200 wide. A tap on the right side (fx 0.9)
		// moves on to 150..300 without leaving page 1.
		assertEquals(new RectF(0, 0, 200, 150), shown(pager));
		tapAt(viewer, pages, 0.9f, 0.5f);
		assertEquals(new RectF(0, 150, 200, 300), shown(pager));
		assertEquals("1 / 5", pageText(viewer));

		// entire pages, and auto-scene every second: the pages turn by themselves, whole pages at a time
		settings = settings(viewer);
		tapAt(settings.get(), settings.get().findViewById(R.id.btn_fourcut), 0.5f, 0.5f);
		tapAt(settings.get(), settings.get().findViewById(R.id.btn_autoscene_off), 0.5f, 0.5f);
		// A tap at the left end of the seek bar picks its shortest interval, and the balloon's
		// first three characters read "1.0".
		tapAt(settings.get(), settings.get().findViewById(R.id.seekbar_autoscene_time), 0f, 0.5f);
		assertEquals("1.0", ((TextView) settings.get().findViewById(R.id.text_balloon)).getText().toString().substring(0, 3));
		done(settings);
		// done idles 1000 ms, one auto-scene interval, so the viewer has already turned to page 2
		// and shows its whole image. One more second turns to page 3, whose rect is 900 high.
		assertEquals("2 / 5", pageText(viewer));
		assertEquals(new RectF(0, 0, 200, 300), shown(pager));
		idle(1000);
		assertEquals("3 / 5", pageText(viewer));
		assertEquals(new RectF(0, 0, 200, 900), shown(pager));

		// the back key asks first, then leaves for the main frame; the book opened again offers the cut last read
		key(viewer, KeyEvent.KEYCODE_BACK);
		// The first back key only shows the back_to_list toast; the second finishes the viewer.
		assertEquals(viewer.getString(R.string.back_to_list), ShadowToast.getTextOfLatestToast());
		key(viewer, KeyEvent.KEYCODE_BACK);
		assertTrue(viewer.isFinishing());
		// Read before destroy, while the controller still holds the reading position.
		int lastRead = book.getCurrentItem();
		viewerScreen.pause().stop().destroy();
		Activity main = viewer;
		// Follows the chain of started activities from the viewer, building each in turn and
		// settling 500 ms between steps. It stops at a MainFrame or when nothing more was started.
		for (Intent intent; !(main instanceof MainFrame) && (intent = shadowOf(main).getNextStartedActivity()) != null; Start.settle(500)) {
			main = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
		}
		viewer = open(main, 101);
		// The reopened book offers the cut last read, and the positive button accepts it.
		answer(DialogInterface.BUTTON_POSITIVE);
		idle(1000);
		assertEquals(lastRead, ComicViewActivity.bookViewer.getCurrentItem());
		// pageNumber counts from zero and the text from one, so pageNumber 2 reads "3 / 5".
		assertEquals((ComicViewActivity.bookViewer.getItem(lastRead).page.pageNumber + 1) + " / 5", pageText(viewer));
	}
}
