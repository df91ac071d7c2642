/*
 * Tests the bookshelf screen against the replacement server. They cover signing in when the server
 * asks for a login, and the bookset list with its covers, balance and unread counts. They also
 * cover each book row's states and buttons, downloads run, cancelled and checked by checksum, edit
 * mode hiding and restoring booksets, and where the buy, review, charge and home buttons lead.
 * phone sets the network, free disk space and session cookie. The finders search only the window's
 * shown views, and holdDownloads blocks the shared executor so a download can be seen while
 * queued. Tests that change the server's data copy it first and point the server.data property at
 * the copy.
 */
package kr.co.sysavan.comicomen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import host.Start;
import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comico.control.BookManager;
import kr.co.sysavan.comico.control.DownloadManager;
import kr.co.sysavan.comico.model.Book;
import kr.co.sysavan.comico.model.KeyValueStore;
import kr.co.sysavan.comico.ui.BookListItemView;
import kr.co.sysavan.comico.ui.MainFrame;
import kr.co.sysavan.comico.ui.MyComicListItem;
import kr.co.sysavan.comico.ui.WebViewActivity;
import kr.co.sysavan.comicomen.googlemarket.R;
import kr.co.sysavan.sspatcher.ExecutorHolder;
import server.ReplacementServer;

/** The bookshelf, opened as a user opens it: the bookshelf button of the main frame's page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyComicActivityTest {

	@After
	public void stopServer() {
		Start.server.stop();
		// Cleared so that a data folder copied by one test never reaches the next test's server.
		System.clearProperty("server.data");
	}

	/** The phone: on wifi, with free space on its disk, and logged in to the web site (its session cookie) or not. */
	public static void phone(long freeBytes, boolean loggedIn) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks a connected wifi network as the active one for the app's connectivity checks.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// ShadowStatFs counts in 4096-byte blocks: 100 << 20 free bytes become 25,600 free and
		// available blocks, out of 1 << 20 in all.
		ShadowStatFs.registerStats("/", 1 << 20, (int) (freeBytes / 4096), (int) (freeBytes / 4096));
		if (loggedIn) login();
		// The native image decoder's first use hangs when three threads start it at once (a host matter): it starts here.
		android.graphics.BitmapFactory.decodeFile("stubs/server/data/books/101/cover.png");
	}

	/** What the web site's login answer leaves in the phone: its session cookie. */
	static void login() {
		// Only the cookie is set; no login request goes to the server.
		CookieManager.getInstance().setCookie("http://api-server.example/", "sid=reader1");
	}

	/** A copy of the server's data folder, for a test that changes it; the next server started serves it. */
	public static File copyOfServerData() throws Exception {
		Path from = Paths.get("stubs/server/data"), to = Files.createTempDirectory("server-data");
		// Files.walk yields a folder before its contents, so copying a folder first creates it
		// empty and its files follow. The root is skipped because the temp folder already exists.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				if (!f.equals(from)) Files.copy(f, to.resolve(from.relativize(f).toString()));
			}
		}
		// The property only affects servers started after this call, and stopServer clears it.
		System.setProperty("server.data", to.toString());
		return to.toFile();
	}

	/** Starts the app, taps the bookshelf button of the main frame's page and returns the bookshelf. */
	static MyComicActivity openShelf() throws Exception {
		Activity main = Start.launch();
		// The bookshelf button sits in the current tab's view of the main frame.
		Start.tap(((MainFrame) main).getTabHost().getCurrentView().findViewById(R.id.btn_mycomic_in_nav));
		// The cast fails if the button started anything other than the shelf.
		MyComicActivity shelf = (MyComicActivity) start(shadowOf(main).getNextStartedActivity());
		// A second of settling lets the shelf's first sync with the server come back.
		Start.settle(1000);
		return shelf;
	}

	static Activity start(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
	}

	static <T extends View> List<T> all(Activity activity, Class<T> type) {
		return all(activity.getWindow().getDecorView(), type, new ArrayList<T>());
	}

	static <T extends View> List<T> all(View view, Class<T> type, List<T> found) {
		// isShown is true only when the view and all its ancestors are visible and attached, so
		// views inside a hidden list are left out. The walk is depth-first, so results follow
		// layout order.
		if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
		// The instanceof test is in the loop condition, so a view that is not a ViewGroup ends the
		// recursion.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), type, found);
		return found;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static List<String> titles(Activity shelf) {
		List<String> titles = new ArrayList<String>();
		for (MyComicListItem cell : all(shelf, MyComicListItem.class)) titles.add(text(cell, R.id.text_book_title));
		return titles;
	}

	static MyComicListItem cell(Activity shelf, String title) {
		for (MyComicListItem cell : all(shelf, MyComicListItem.class)) {
			// Returns the first shown cell with that title, or null when none is shown.
			if (text(cell, R.id.text_book_title).equals(title)) return cell;
		}
		return null;
	}

	static BookListItemView row(Activity shelf, String title) {
		for (BookListItemView row : all(shelf, BookListItemView.class)) {
			// Matches on the title of the row's book, not on its displayed text.
			if (row.book_.title.equals(title)) return row;
		}
		return null;
	}

	/** The row's buttons a user sees. */
	static String buttons(BookListItemView row) {
		String shown = "";
		// The seven buttons are checked in a fixed order, so a row's string is stable, for example
		// "btn_download btn_buy". Names are the ids' resource entry names, and an empty string
		// means no visible button.
		for (View b : new View[] { row.viewButton_, row.downloadButton_, row.cancelButton_, row.buyButton_, row.pushDownloadButton_, row.reviewButton_, row.waitButton_ }) {
			if (b.getVisibility() == View.VISIBLE) shown += b.getResources().getResourceEntryName(b.getId()) + " ";
		}
		return shown.trim();
	}

	static void open(Activity shelf, String bookset) throws Exception {
		// Opening a bookset shows its book rows, and 300 ms of settling lets them appear.
		Start.tap(cell(shelf, bookset));
		Start.settle(300);
	}

	static AlertDialog answer(int button) throws Exception {
		// The latest alert dialog of any kind. It is returned after the click so callers can still
		// read its message.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		Start.settle(300);
		return dialog;
	}

	/** Holds the download queue's worker until the returned gate opens. */
	static CountDownLatch holdDownloads() {
		CountDownLatch gate = new CountDownLatch(1);
		// An interrupt ends the wait early without error. Callers open the gate with countDown
		// once they have checked the queued state.
		ExecutorHolder.getDefaultExecutor().execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
		});
		return gate;
	}

	@Test
	public void shelfAsksForLoginThenShowsTheServersBooksetsWithCoversAndBalance() throws Exception {
		// 100 MiB free and no session cookie.
		phone(100 << 20, false);
		MyComicActivity shelf = openShelf();

		// no session: the server answers needLogin and the login page opens; a login there syncs again
		Intent loginIntent = shadowOf(shelf).getNextStartedActivityForResult().intent;
		assertEquals(AppConfig.getLoginUrl(), loginIntent.getStringExtra(WebViewActivity.KEY_URL));
		assertTrue(titles(shelf).isEmpty());
		Activity loginPage = start(loginIntent);
		// The cookie is set before the loggedin link, as a login answer would leave it before the
		// page reports success.
		login();
		WebView page = Start.find(loginPage.getWindow().getDecorView(), WebView.class);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "comico://x?action=loggedin&id=reader1&pw=secret&next=/");
		assertEquals(WebViewActivity.REQUEST_LOGIN_BACK, shadowOf(loginPage).getResultCode());
		// The login page's result code is handed to the shelf by hand, as the platform would
		// deliver it.
		shadowOf(shelf).receiveResult(loginIntent, shadowOf(loginPage).getResultCode(), null);
		// Two seconds let the new sync and the cover downloads finish.
		Start.settle(2000);

		// The server's list in its order. Sword of the North has 3 unread, and a bookset with none
		// hides its badge.
		assertEquals(List.of("Sword of the North", "Daily Laughs", "Star Courier"), titles(shelf));
		assertEquals("1200", text(shelf.getWindow().getDecorView(), R.id.text_cash));
		assertEquals("300", text(shelf.getWindow().getDecorView(), R.id.text_point));
		assertEquals("3", text(cell(shelf, "Sword of the North"), R.id.icon_notreadcount));
		assertFalse(cell(shelf, "Daily Laughs").findViewById(R.id.icon_notreadcount).isShown());
		assertFalse(shelf.findViewById(R.id.layout_emptybookshelf).isShown());
		for (String bookset : new String[] { "1", "2", "3" }) {
			// Covers are stored as cover_<id>.png; each must match both the checksum its bookset
			// declares and the MD5 of the file on disk.
			DownloadManager.FileInfo cover = DownloadManager.getInstance().getFileInfo("cover_" + bookset + ".png");
			assertEquals(BookManager.getInstance().getBookSet(bookset).cover.md5, cover.checksum);
			assertEquals(cover.checksum, ComicoUtils.getFileMd5(cover.filePath));
		}
		for (MyComicListItem cell : all(shelf, MyComicListItem.class)) {
			assertNotNull(((ImageView) cell.findViewById(R.id.img_thumb)).getDrawable());
		}

		// the list is kept: the next start has it before any request
		int asked = Start.server.requests.size();
		// Initialising BookManager again stands in for the next start: the three booksets come
		// from the stored "mycomicsdata" value, and no request is sent.
		BookManager.init(RuntimeEnvironment.getApplication());
		assertEquals(3, BookManager.getInstance().getBookSets().size());
		assertEquals(asked, Start.server.requests.size());
		assertNotNull(KeyValueStore.getInstance().getValue("mycomicsdata"));
	}

	@Test
	public void rowsShowTheirStatesAndADownloadRunsToItsEndThenOpensTheViewer() throws Exception {
		phone(100 << 20, true);
		MyComicActivity shelf = openShelf();
		open(shelf, "Daily Laughs");
		assertEquals("btn_download", buttons(row(shelf, "Today's episode")));
		assertEquals("btn_pushbook_wait", buttons(row(shelf, "Next week's episode")));
		// The wait button carries its own text, here "3/20 opens".
		assertEquals("3/20 opens", row(shelf, "Next week's episode").waitButton_.getText().toString());
		assertEquals("btn_reviewcomic", buttons(row(shelf, "Readers' special")));
		// Back from a bookset's rows returns to the list of booksets.
		shelf.onBackPressed();
		Start.settle(300);
		open(shelf, "Sword of the North");
		assertEquals("btn_download btn_buy", buttons(row(shelf, "The Last Winter")));
		assertNotNull(((ImageView) shelf.findViewById(R.id.img_backcover)).getDrawable());

		BookListItemView first = row(shelf, "The Frozen Pass");
		assertEquals("btn_download", buttons(first));
		Start.tap(first.downloadButton_);
		// One second lets the download fetch and record the book file, after which the row offers
		// only view.
		Start.settle(1000);
		assertEquals("btn_view", buttons(first));
		Book book = first.book_;
		DownloadManager.FileInfo file = DownloadManager.getInstance().getFileInfo(book.npk.localPath);
		assertEquals(book.npk.md5, file.checksum);
		assertEquals(book.npk.md5, ComicoUtils.getFileMd5(file.filePath));
		// originalSize equals the length of the file on disk.
		assertEquals(new File(file.filePath).length(), file.originalSize);
		// The file record is stored in KeyValueStore under "FILE_" plus the local path, as the
		// record's own JSON.
		assertEquals(file.toJsonString(), KeyValueStore.getInstance().getValue("FILE_" + book.npk.localPath));

		Start.tap(first.viewButton_);
		Intent viewer = shadowOf(shelf).getNextStartedActivity();
		assertEquals(ComicViewActivity.class.getName(), viewer.getComponent().getClassName());
		// Viewing makes this book the current entry for the viewer it starts.
		assertEquals(book, BookManager.getInstance().getCurrentBookEntry());
	}

	@Test
	public void cancelStopsADownloadAndEditModeDeletesAndRestoresBooksets() throws Exception {
		phone(100 << 20, true);
		MyComicActivity shelf = openShelf();
		open(shelf, "Sword of the North");
		BookListItemView first = row(shelf, "The Frozen Pass"), second = row(shelf, "The Iron Keep");
		// The gate holds the executor, so the download is still queued when cancel is tapped.
		CountDownLatch gate = holdDownloads();
		Start.tap(first.downloadButton_);
		assertEquals("btn_download_cancel", buttons(first));
		Start.tap(first.cancelButton_);
		assertEquals("btn_download", buttons(first));
		// Cancel takes the download off the queue before it ever runs.
		assertTrue(BookManager.getInstance().isQueueEmpty());
		gate.countDown();
		Start.settle(500);
		// After the gate opens nothing fetches 101.npk, so the cancelled download never reached
		// the server.
		assertEquals(0, Collections.frequency(Start.server.requests, "GET http://api-server.example/books/101.npk"));
		assertEquals("btn_download", buttons(first));

		Start.tap(first.downloadButton_);
		Start.tap(second.downloadButton_);
		Start.settle(1000);
		File one = new File(DownloadManager.getInstance().getFileInfo("101.npk").filePath);
		File two = new File(DownloadManager.getInstance().getFileInfo("102.npk").filePath);
		shelf.onBackPressed();
		Start.settle(300);
		// After both downloads, bookset 1's timestamp holds the summed byte sizes of its two book
		// files.
		assertEquals(one.length() + two.length(), BookManager.getInstance().getBookSet("1").timestamp);

		Start.tap(shelf.findViewById(R.id.btn_edit));
		assertTrue(shelf.findViewById(R.id.navbar_edit_mode).isShown());
		assertEquals("0M used", text(cell(shelf, "Sword of the North"), R.id.text_files_size_sum));
		// Delete stays disabled until a bookset is selected.
		assertFalse(shelf.findViewById(R.id.btn_delete).isEnabled());
		Start.tap(cell(shelf, "Sword of the North"));
		assertTrue(shelf.findViewById(R.id.btn_delete).isEnabled());
		Start.tap(shelf.findViewById(R.id.btn_delete));
		answer(DialogInterface.BUTTON_POSITIVE);
		// Deleting removes both book files and their records and resets the timestamp to 0. The
		// bookset is hidden rather than dropped from the list.
		assertFalse(one.exists());
		assertFalse(two.exists());
		assertNull(DownloadManager.getInstance().getFileInfo("101.npk"));
		assertEquals(0, BookManager.getInstance().getBookSet("1").timestamp);
		assertTrue(BookManager.getInstance().isHidden("1"));
		Start.tap(shelf.findViewById(R.id.btn_done));
		Start.settle(300);
		assertEquals(List.of("Daily Laughs", "Star Courier"), titles(shelf));

		// a hidden bookset shows in edit mode; a tap asks to restore it
		Start.tap(shelf.findViewById(R.id.btn_edit));
		Start.settle(300);
		// Edit mode lists the hidden bookset after the shown ones.
		assertEquals(List.of("Daily Laughs", "Star Courier", "Sword of the North"), titles(shelf));
		Start.tap(cell(shelf, "Sword of the North"));
		answer(DialogInterface.BUTTON_POSITIVE);
		Start.tap(shelf.findViewById(R.id.btn_done));
		Start.settle(300);
		// Once restored, the bookset is back in first place.
		assertEquals(List.of("Sword of the North", "Daily Laughs", "Star Courier"), titles(shelf));
		assertFalse(BookManager.getInstance().isHidden("1"));
	}

	@Test
	public void buyReviewChargeAndHomeGoWhereTheyShould() throws Exception {
		phone(100 << 20, true);
		MyComicActivity shelf = openShelf();
		open(shelf, "Sword of the North");
		Start.tap(row(shelf, "The Last Winter").buyButton_);
		// answer clicks positive and then returns the dialog, so its message is read afterwards.
		assertEquals(shelf.getString(R.string.move_store), shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getMessage());
		Intent store = shadowOf(shelf).getNextStartedActivity();
		assertEquals("tab3", store.getStringExtra(MainFrame.TAB_KEY));
		// The store tab gets bookset 1's detail URL as its pending URL.
		assertEquals(AppConfig.getBooksetDetailUrl() + "/1", store.getStringExtra(MainFrame.PENDING_URL));
		shelf.onBackPressed();
		Start.settle(300);

		open(shelf, "Star Courier");
		// A free book's download button leads to the free comics tab instead of downloading.
		Start.tap(row(shelf, "Free Fall").downloadButton_);
		assertEquals(shelf.getString(R.string.move_freecomic), shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getMessage());
		assertEquals("tab2", shadowOf(shelf).getNextStartedActivity().getStringExtra(MainFrame.TAB_KEY));
		shelf.onBackPressed();
		Start.settle(300);

		open(shelf, "Daily Laughs");
		Start.tap(row(shelf, "Readers' special").reviewButton_);
		AlertDialog review = answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Write a review of Daily Laughs to read this special.", shadowOf(review).getMessage());
		Intent browser = shadowOf(shelf).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Review opens the browser at the review URL for 203.
		assertEquals("http://api-server.example/review/203", browser.getDataString());
		shelf.onBackPressed();
		Start.settle(300);
		open(shelf, "Daily Laughs");
		// After the review and a reopen, the special's row shows only the button with id
		// btn_pushbook_downlaod.
		assertEquals("btn_pushbook_downlaod", buttons(row(shelf, "Readers' special")));

		Start.tap(shelf.findViewById(R.id.btn_charge));
		// Charge is started for a result, with REQUEST_CHARGE and the charge URL.
		ShadowActivity.IntentForResult charge = shadowOf(shelf).getNextStartedActivityForResult();
		assertEquals(MyComicActivity.REQUEST_CHARGE, charge.requestCode);
		assertEquals(AppConfig.getChargeUrl(), charge.intent.getStringExtra(WebViewActivity.KEY_URL));

		// back leaves the bookset, then the shelf; with a download queued, home asks first
		CountDownLatch gate = holdDownloads();
		Start.tap(row(shelf, "Today's episode").downloadButton_);
		// With a download queued, home first asks whether to cancel it.
		Start.tap(shelf.findViewById(R.id.btn_home));
		assertEquals(shelf.getString(R.string.cancel_download), shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getMessage());
		// The queue and the shelf are checked only after the gate opens, once the positive answer
		// has been given.
		gate.countDown();
		assertTrue(BookManager.getInstance().isQueueEmpty());
		assertTrue(shelf.isFinishing());
		// Home leads to DummyActivity.
		assertEquals(DummyActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyShelfShowsItsEmptyLayout() throws Exception {
		File data = copyOfServerData();
		// The copied bookshelf.json now holds an empty bookset array.
		Files.write(new File(data, "bookshelf.json").toPath(), "{\"bookset\": []}".getBytes());
		// Started after the copy so that it serves the copied folder, and kept in Start.server for
		// stopServer.
		Start.server = ReplacementServer.start();
		phone(100 << 20, true);
		// The shelf is built on its own, without the main frame.
		MyComicActivity shelf = Robolectric.buildActivity(MyComicActivity.class).setup().visible().get();
		Start.settle(1000);
		assertTrue(shelf.findViewById(R.id.layout_emptybookshelf).isShown());
	}

	@Test
	public void aShelfRecreatedAsOnARotationAsksForLoginOnlyOnce() throws Exception {
		Start.server = ReplacementServer.start();
		phone(100 << 20, false);
		// With no session cookie, the shelf asks for a login.
		ActivityController<MyComicActivity> screen = Robolectric.buildActivity(MyComicActivity.class).setup().visible();
		Start.settle(1000);
		MyComicActivity old = screen.get();
		assertNotNull(shadowOf(old).getNextStartedActivityForResult());
		// recreate destroys the first instance and builds a new one, as a rotation would, and the
		// new one asks again.
		screen.recreate();
		Start.settle(1000);
		assertNotNull(shadowOf(screen.get()).getNextStartedActivityForResult());
		assertNull(shadowOf(old).getNextStartedActivityForResult()); // the destroyed shelf is told no more
	}
}
