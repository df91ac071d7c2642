package kr.co.sysavan.comico.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import host.Start;
import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comico.R;
import kr.co.sysavan.comico.ui.MainFrame;
import kr.co.sysavan.comico.ui.WebViewActivity;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sspatcher.WebLog;
import kr.co.sysavan.sspatcher.popup.ImagePopupView;
import kr.co.sysavan.ssutils.ContactCacheTest;
import kr.co.sysavan.ssutils.Prefs;
import server.ReplacementServer;

/**
 * Uses native graphics mode plus the two shadows: one records the page's javascript: calls, the
 * other records what TapjoyManager is handed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Pages.PageWebView.class, Pages.OfferWall.class })
public class ComicoWebViewTest {
	final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopServer() {
		Start.server.stop();
	}

	// Takes the next intent from the application's started queue, so each call uses one up; null
	// when none is left.
	Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	// Drains the queue so that the next started() returns the intent of the link followed after
	// it.
	void clearStarted() {
		while (started() != null) continue;
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Closes the start's event pop-ups, as the user would: the image's close spot, the alert's close button. */
	static void closeEvents(MainFrame main) throws InterruptedException {
		// The image pop-up's last child is its close spot.
		ImagePopupView image = Start.find(main.findViewById(R.id.layout_root), ImagePopupView.class);
		if (image != null) image.getChildAt(image.getChildCount() - 1).performClick();
		Start.settle(200);
		// The negative button is the alert's close button; nothing is pressed when no alert is
		// showing.
		if (dialog() != null && dialog().isShowing()) dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Start.settle(200);
	}

	// Takes the JSON argument between the first '(' and the last ')': for
	// ssad_command({"available":"YES"}) it returns {"available":"YES"}. A parenthesis inside the
	// JSON is kept because the last ')' is used.
	static JSONObject command(String script) throws Exception {
		return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
	}

	static JSONObject lastCommand(WebView page) throws Exception {
		List<String> scripts = Pages.scripts(page);
		return command(scripts.get(scripts.size() - 1));
	}

	@Test
	public void comicoCommandsOfAPageReachTheirResults() throws Exception {
		// Sets a connected Wi-Fi network as the active one before launch.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Pages.OfferWall.calls.clear();
		MainFrame main = (MainFrame) Start.launch();
		WebView page = Pages.page(main);
		// The badge requests so far, so the +1 below counts only the sync the login causes.
		int badgeSyncs = BadgeManagerTest.requests("/api/badge_number");

		// the login page's answer: its cookie, then the link
		CookieManager.getInstance().setCookie(AppConfig.baseUrl, "sid=kim");
		Pages.follow(page, "comico://x?action=loggedin&id=kim&pw=secret&next=/dailycomic/welcome");
		SharedPreferences login = ComicoUtils.getPreferences(app);
		assertEquals("kim", login.getString("id", null));
		assertEquals("secret", login.getString("pw", null));
		// The device registration carries WebLog's app version as device_id.
		assertTrue(Start.server.requests.contains("GET http://api-server.example/api/register_device?device_id=" + WebLog.getAppVersion(app)));
		assertEquals(badgeSyncs + 1, BadgeManagerTest.requests("/api/badge_number"));
		assertEquals("2", BadgeManagerTest.shown(Start.find(main.getTabWidget().getChildTabViewAt(0), BadgeManager.BadgeView.class)));
		assertEquals(AppConfig.baseUrl + "/dailycomic/welcome", shadowOf(page).getLastLoadedUrl());
		closeEvents(main);

		// fill_login_form answers with a script in the page whose JSON holds the saved id and pw
		// and the store name.
		Pages.follow(page, "comico://x?action=fill_login_form");
		assertEquals("fill_login_form", lastCommand(page).getString("command"));
		assertEquals("kim", lastCommand(page).getString("id"));
		assertEquals("secret", lastCommand(page).getString("pw"));
		assertEquals("googlemarket", lastCommand(page).getString("store"));
		// a charge the server added nothing for: the page is read again
		Pages.follow(page, "comico://x?action=charged&tid=T1&add=0");
		assertEquals(AppConfig.baseUrl + "/dailycomic/welcome", shadowOf(page).getLastLoadedUrl());

		// hand-ons: the book to BookManager, the purchase to PurchaseManager
		Pages.follow(page, "comico://x?action=bookshelf&bid=7");
		assertTrue(Start.server.requests.contains("GET http://api-server.example/api/book_info/iphone/7"));
		// The charge link's iap_id names the store item the purchase manager must now know.
		Pages.follow(page, "comico://x?action=charge&cid=c1&iap_id=cash_100&imopen=true&pid=3&iap_name=100%20cash&iap_price=1000");
		assertNotNull(PurchaseManager.getInstance().getStoreItem("cash_100"));
		Pages.follow(page, "comico://x?action=restore");
		// A restore with nothing found ends in the payment_check_but_nofail alert, which is
		// dismissed so later dialogs are the latest.
		assertEquals(app.getString(R.string.payment_check_but_nofail), shadowOf(dialog()).getMessage().toString());
		dialog().dismiss();

		Pages.follow(page, "comico://x?action=banner-in&link=http://api-server.example/banner/1");
		// banner-in opens the link in a dialog holding its own WebView; the banner-app link below
		// is followed in that popup.
		WebView popup = Start.find(dialog().getWindow().getDecorView(), WebView.class);
		assertEquals("http://api-server.example/banner/1", shadowOf(popup).getLastLoadedUrl());
		// Empties the queue so the next started() is the bookshelf screen.
		clearStarted();
		Pages.follow(popup, "comico://x?action=banner-app&link=view_bookshelf");
		assertEquals("kr.co.sysavan.comicomen.MyComicActivity", started().getComponent().getClassName());
		dialog().dismiss();
		Pages.follow(page, "comico://x?action=banner-out&link=http://example.org/ad");
		assertEquals("http://example.org/ad", started().getDataString());
		// The "view_detailview|pid_5" link opens tab3 at the bookset detail URL with /5 appended.
		Pages.follow(page, "comico://x?action=banner-app&link=view_detailview|pid_5");
		Intent detail = started();
		assertEquals("tab3", detail.getStringExtra(MainFrame.TAB_KEY));
		assertEquals(AppConfig.getBooksetDetailUrl() + "/5", detail.getStringExtra(MainFrame.PENDING_URL));
		Pages.follow(page, "comico://x?action=banner-app&link=view_bookshelf");
		assertEquals("kr.co.sysavan.comicomen.MyComicActivity", started().getComponent().getClassName());
		Pages.follow(page, "comico://x?action=gallery-chat");
		assertEquals(AppConfig.getChatUrl(), started().getStringExtra(MainFrame.PENDING_URL));

		// the tutorial: no pages in this flavour, so it ends at once with its welcome
		Pages.follow(page, "comico://x?action=tutorial");
		// The started tutorial intent is built by hand and is expected to be finishing after
		// setup.
		Activity tutorial = Robolectric.buildActivity(kr.co.sysavan.comicomen.TutorialActivity.class, started()).setup().get();
		assertTrue(tutorial.isFinishing());
		assertEquals(app.getString(kr.co.sysavan.comicomen.googlemarket.R.string.tutorial_welcome), ShadowToast.getTextOfLatestToast());

		// a jump into an app of the same signature takes the login along; an app that is not there, a toast
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("c0ffee") };
		Pages.follow(page, "comico://x?action=appjump&packagename=" + app.getPackageName());
		// The login goes along as JSON in the AppJump extra.
		assertEquals("{\"id\":\"kim\",\"pw\":\"secret\"}", started().getStringExtra("AppJump"));
		Pages.follow(page, "comico://x?action=appjump&packagename=com.not.installed");
		assertEquals(app.getString(R.string.appintent_failed), ShadowToast.getTextOfLatestToast());

		Pages.follow(page, "comico://x?action=offerwall_done&point=30");
		// offerwall_done reaches TapjoyManager.handleUrl unchanged.
		assertEquals(Arrays.asList("comico://x?action=offerwall_done&point=30"), Pages.OfferWall.calls);

		// a move to another tab reopens the main frame on that tab's page
		Pages.follow(page, "comico://x?action=move_in_app&tabidx=2&appurl=/store/new");
		// Pages.open runs the started intent and any it starts in turn, returning the last screen,
		// here a MainFrame on tab2.
		Activity next = Pages.open(started());
		assertEquals("tab2", ((MainFrame) next).getCurrentTabTag());
		assertEquals(AppConfig.baseUrl + "/store/new", shadowOf(Pages.page((MainFrame) next)).getLastLoadedUrl());
	}

	/** The address book: Lee and Park have mobile numbers, the office a land line. */
	public static class AddressBook extends ContactCacheTest.AddressBook {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A /contacts query gives three contacts, all marked as having numbers; any other
			// query gives a cursor with one data1 column.
			if (uri.getPath().equals("/contacts")) {
				MatrixCursor contacts = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
				contacts.addRow(new Object[] { "1", "Park", "1" });
				contacts.addRow(new Object[] { "2", "Office", "1" });
				contacts.addRow(new Object[] { "3", "Lee", "1" });
				return contacts;
			}
			MatrixCursor data = new MatrixCursor(new String[] { "data1" });
			if (uri.getPath().equals("/data/phones")) {
				// The selection's digits pick the number, so a selection naming contact 2 gives
				// "02-555-1234" and contact 3 gives "+82 10-2222-3333"; this needs the contact id
				// to be the selection's only digits.
				data.addRow(new Object[] { new String[] { "", "010-4444-5555", "02-555-1234", "+82 10-2222-3333" }[Integer.parseInt(selection.replaceAll("\\D", ""))] });
			}
			return data;
		}
	}

	@Test
	public void eventAndAdCommandsOfAPageReachTheirResults() throws Exception {
		// Registers the address book under the contacts authority.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		// The line number fillPhoneNumber should hand the page, without dashes as "01098765432".
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("010-9876-5432");
		Prefs.putString("katalkSendedList", "{\"park\":2,\"jung\":2}"); // invites sent earlier
		MainFrame main = (MainFrame) Start.launch();
		WebView page = Pages.page(main);
		String contactList = AppConfig.baseUrl + "/events/contact_list";
		Pages.follow(page, contactList);
		assertEquals(contactList, shadowOf(page).getLastLoadedUrl());

		Pages.follow(page, "event://x?action=fillPhoneNumber");
		assertEquals("01098765432", lastCommand(page).getString("phoneNumber"));
		String device = WebLog.getAppVersion(app);
		// The friend is given as device@uuid; its uuid "lee" gets count 1 in katalkSendedList.
		Pages.follow(page, "event://x?action=sendToKatalk&katalk_friend=" + device + "@lee&msg=hi");
		assertEquals(1, new JSONObject(Prefs.getString("katalkSendedList", "")).getInt("lee"));

		// the address book's mobile numbers into the page, then the server's friends among the sent invites
		List<String> scripts = Pages.scripts(page);
		// The script count before the contact list, so only the new scripts are summed up.
		int before = scripts.size();
		Pages.follow(page, "event://x?action=getContactList&refresh=true");
		Start.settle(500);
		// Traced: Lee's "+82 10-2222-3333" becomes 821022223333 and Park's "010-4444-5555" becomes
		// 01044445555. The office's 02 land line is left out, Lee comes before Park, and the two
		// refresh commands follow.
		assertEquals(Arrays.asList("addContactList Lee 821022223333 " + device + "@821022223333", "addContactList Park 01044445555 " + device + "@01044445555",
				"refreshContactList", "refreshEventInfo"), summaries(scripts.subList(before, scripts.size())));
		// Only park and jung are in the server's query.
		assertTrue(Start.server.requests.contains("GET http://api-server.example/api/contact_list?uuids=park,jung"));
		JSONObject info = new JSONObject(command(scripts.get(scripts.size() - 1)).getString("info"));
		assertEquals("[\"park\"]", info.getJSONObject("friend_info").getJSONArray("list").toString());
		// park, whom the server lists as a friend, goes from 2 to 3, while jung and lee keep their
		// counts.
		assertEquals("{\"park\":3,\"jung\":2,\"lee\":1}", Prefs.getString("katalkSendedList", ""));

		// ads: which apps are installed, a click out (the page is kept for the return), an app run
		Pages.follow(page, "ssad://x?action=checkInstalledApps&appInfo=com.not.installed," + app.getPackageName());
		// checkInstalledApps answers once per app, in order: com.not.installed gets NO, the app's
		// own package YES.
		assertTrue(scripts.get(scripts.size() - 2).startsWith("ssad_command("));
		assertEquals("NO", command(scripts.get(scripts.size() - 2)).getString("available"));
		assertEquals("YES", command(scripts.get(scripts.size() - 1)).getString("available"));
		clearStarted();
		Pages.follow(page, "ssad://x?action=click&link=http://example.org/click");
		assertEquals("http://example.org/click", started().getDataString());
		// The click saves the current page as last_url, for the return.
		assertEquals(contactList, kr.co.sysavan.comico.Preferences.getString("last_url", ""));
		Pages.follow(page, "ssad://x?action=run&runinfo=com.not.installed");
		// Running an app that is not installed opens its market page instead.
		assertEquals("market://details?id=com.not.installed", started().getDataString());

		// store and payment links open outside
		Pages.follow(page, "market://details?id=com.other");
		assertEquals("market://details?id=com.other", started().getDataString());
		Pages.follow(page, "ispmobile://pay?order=1");
		assertEquals("ispmobile://pay?order=1", started().getDataString());
	}

	// Sums up each command's JSON: contact entries as "command name phoneNumber uuid", all others
	// by command alone.
	static List<String> summaries(List<String> scripts) throws Exception {
		List<String> list = new java.util.ArrayList<>();
		for (String script : scripts) {
			JSONObject c = command(script);
			list.add(c.has("name") ? String.join(" ", c.getString("command"), c.getString("name"), c.getString("phoneNumber"), c.getString("uuid")) : c.getString("command"));
		}
		return list;
	}

	@Test
	public void aLinkRepeatedWithinTwoSecondsRunsOnceAndUnknownCommandsGoToTheOfferWall() throws Exception {
		// There is no Start.launch here, so the server is started by hand; @After stops it.
		Start.server = ReplacementServer.start();
		Pages.OfferWall.calls.clear();
		// A stand-alone store page in WebViewActivity, whose WebViewClient is driven the way a
		// tab's is.
		Intent intent = WebViewActivity.startIntent(app, AppConfig.getStoreUrl(), "store", 0, false, true);
		WebView page = Pages.page(Robolectric.buildActivity(kr.co.sysavan.comicomen.WebViewActivity.class, intent).setup().get());
		String mystery = "comico://x?action=mystery", other = "comico://x?action=other";
		Pages.follow(page, mystery);
		Pages.follow(page, mystery);
		// The same link twice in a row runs once.
		assertEquals(Arrays.asList(mystery), Pages.OfferWall.calls);
		Pages.follow(page, other);
		Pages.follow(page, mystery);
		// Another link in between lets the first link run again.
		assertEquals(Arrays.asList(mystery, other, mystery), Pages.OfferWall.calls);
	}
}
