package kr.co.sysavan.ssiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.Start;
import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.control.ComicoWebView;
import kr.co.sysavan.comicomen.googlemarket.R;
import kr.co.sysavan.ssiap.PurchaseManager.ItemType;
import kr.co.sysavan.ssiap.PurchaseManager.ProductDetail;
import kr.co.sysavan.ssiap.PurchaseManager.ResultCode;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItem;
import kr.co.sysavan.ssiap.a.PurchaseDatabase;
import kr.co.sysavan.ssiap.b.ItemStatus.ItemState;
import kr.co.sysavan.ssiap.billing.BillingHelper;
import kr.co.sysavan.ssiap.billing.SkuDetails;
import kr.co.sysavan.sspatcher.AppProperties;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseManagerTest {
	/**
	 * Developer payload saved with every stored charge; its cid of 3 is what the restore request
	 * later sends back as cid=3.
	 */
	static final String PAYLOAD = "{\"uid\":\"coin_100\",\"store\":\"googlemarketv3\",\"etcdata\":{\"cid\":\"3\",\"imopen\":false}}";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every ResultCode passed to a recorder callback, in arrival order; purchaseResultCodes
	 * compares it as a whole list.
	 */
	final List<ResultCode> results = new ArrayList<ResultCode>();

	@After
	public void reset() {
		// Returns BillingHelper to no item details and a code-3 purchase answer with no data and
		// signature, which later tests rely on when they expect a plain failure.
		BillingHelper.setItemDetails();
		BillingHelper.answerNextPurchase(3, null, null);
		// Start.server stays null in tests that never launch the app, hence the check; nulling it
		// afterwards keeps a later reset from stopping the same server again.
		if (Start.server != null) Start.server.stop();
		Start.server = null;
		// A test may point the server at a copied data folder through this property; clearing it
		// lets the next server read its usual data.
		System.clearProperty("server.data");
	}

	/** The page's charge, charged and restore links, against the unpaid billing stand-in and the server's restore URL. */
	@Test
	public void chargePageLinksThroughComicoWebView() throws Exception {
		// two charges of an earlier run that the page was never told of
		PurchaseDatabase earlier = new PurchaseDatabase(app);
		// Two PURCHASED rows for the same product, differing only in order id and time, are
		// written to the database before the manager starts, so restartPurchaseManager has to load
		// them from storage.
		earlier.saveItem("GPA.1111-0001", "coin_100", ItemState.PURCHASED, 1000L, PAYLOAD, "{}", "");
		earlier.saveItem("GPA.1111-0002", "coin_100", ItemState.PURCHASED, 2000L, PAYLOAD, "{}", "");
		earlier.close();
		restartPurchaseManager();
		PurchaseManager pm = PurchaseManager.getInstance();
		// The two stored rows collapse into one purchased item id.
		assertEquals(Arrays.asList("coin_100"), new ArrayList<String>(pm.getPurchasedItemIds()));
		assertTrue(pm.isPurchased("coin_100"));
		// Loading stored purchases marks the user paid and writes the purchased ids to the app
		// properties as a JSON array.
		assertEquals("paid", AppProperties.getAppProperty(app, "paid_user"));
		assertEquals("[\"coin_100\"]", AppProperties.getAppProperty(app, "purchased_item_ids"));

		// a start with no event due (the server lists none): the main frame tells of the unconfirmed charges
		File data = kr.co.sysavan.comicomen.MyComicActivityTest.copyOfServerData();
		// Rewrites the copied version.json with an empty event array, so no event dialog takes the
		// place of the restore notice on start.
		JSONObject version = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(data, "version.json").toPath()), "UTF-8"));
		java.nio.file.Files.write(new File(data, "version.json").toPath(), version.put("event", new org.json.JSONArray()).toString().getBytes("UTF-8"));
		Activity main = Start.launch();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertEquals(app.getString(R.string.notice_to_restore), shadowOf(notice).getMessage());
		// The WebView's context is the tab's own activity, which is where the nav button to the
		// shelf lives.
		Activity tab = (Activity) Start.find(((TabActivity) main).getTabHost().getCurrentView(), WebView.class).getContext();
		Start.tap(tab.findViewById(R.id.btn_mycomic_in_nav));
		// started() builds whatever activity the tap just started; the charge button then starts
		// the charge screen the same way.
		Activity shelf = started(Activity.class).setup().get();
		Start.tap(shelf.findViewById(R.id.btn_charge));
		assertEquals(app.getString(R.string.check_charge_state), ShadowToast.getTextOfLatestToast());
		Activity charge = started(Activity.class).setup().visible().get();
		WebView page = Start.find(charge.getWindow().getDecorView(), WebView.class);
		assertEquals(AppConfig.getChargeUrl(), shadowOf(page).getLastLoadedUrl());
		WebViewClient client = shadowOf(page).getWebViewClient();

		// charge, unpaid: nothing consumable yet (coin_100 not registered), then the purchase fails with its dialog
		client.shouldOverrideUrlLoading(page, "comico://cmd?action=charge&cid=3&iap_id=coin_100&imopen=false&pid=7&iap_name=" + Uri.encode("100 coins") + "&iap_price=" + Uri.encode("$0.99"));
		// A charge first runs a store screen that consumes pending items; it shows no dialog, so
		// runStore returns an empty string.
		assertEquals("", runStore());
		// Advancing the main looper 200 ms lets the purchase request, which waits until the
		// manager is free, start its own store screen.
		idleFor(200);
		assertEquals(app.getString(R.string.ssiap_fail_etc), runStore());
		// A failed charge leaves the page on the charge URL.
		assertEquals(AppConfig.getChargeUrl(), shadowOf(page).getLastLoadedUrl());
		assertTrue(pm.getPurchasedKeys().contains("coin_100"));

		// a purchase that the test makes Play report is refused at the signature check: nothing is stored or told
		String bought = "{\"orderId\":\"GPA.2222-0001\",\"packageName\":\"" + app.getPackageName() + "\",\"productId\":\"coin_100\",\"purchaseTime\":3000,\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"t\"}";
		// Code 0 with a purchase JSON and a signature string; the signature check refuses it, so
		// no record is added.
		BillingHelper.answerNextPurchase(0, bought, "c2lnbmVkIGJ5IHBsYXk=");
		client.shouldOverrideUrlLoading(page, "comico://cmd?action=charge&cid=4&iap_id=coin_100&imopen=false&pid=8&iap_name=coins&iap_price=1");
		assertEquals("", runStore()); // consumes the stored coin_100 charges: Play owns none
		idleFor(200);
		assertEquals(app.getString(R.string.ssiap_fail_etc), runStore());
		assertEquals(AppConfig.getChargeUrl(), shadowOf(page).getLastLoadedUrl());
		// Still only the two earlier rows: neither the refused purchase nor the consume run
		// changed the stored count.
		assertEquals(2, pm.getStoredRecords().size());

		// charged: the page confirms the second charge, then consumes
		client.shouldOverrideUrlLoading(page, "comico://cmd?action=charged&tid=GPA.1111-0002&add=100");
		// Confirming the second charge by its order id shows payment_succ, and only the first
		// charge is left in the restore history.
		assertEquals(app.getString(R.string.payment_succ), runStore());
		assertEquals(1, ComicoWebView.getRestoreHistory().size());

		// restore: the first charge is re-reported, the server credits it once
		int cash = Start.server.cash;
		client.shouldOverrideUrlLoading(page, "comico://cmd?action=restore");
		// The restore request runs in the background, so the dialog is polled for; restore_result
		// is formatted with 100, the amount credited.
		awaitDialog(String.format(app.getString(R.string.restore_result), 100));
		// The request names the first charge's order id and the cid from its payload, with pid
		// left empty.
		assertTrue(Start.server.requests.contains("GET http://api-server.example/api/restore?iap_id=coin_100&tid=GPA.1111-0001&cid=3&pid="));
		assertEquals(cash + 100, Start.server.cash);
		assertEquals(0, ComicoWebView.getRestoreHistory().size());
		// the same charge stored again, unconfirmed (as after a reinstall): the server refuses it, nothing is credited
		((PurchaseDatabase) pm.getStoreCache()).saveItem("GPA.1111-0001", "coin_100", ItemState.PURCHASED, 1000L, PAYLOAD, "{}", "");
		// A page-host link with action=restore also routes to restore, just like the cmd host used
		// above.
		client.shouldOverrideUrlLoading(page, "comico://page?action=restore");
		awaitDialog(app.getString(R.string.payment_failed_exist));
		// The refused restore leaves cash at its earlier value plus 100.
		assertEquals(cash + 100, Start.server.cash);
		assertEquals(0, ComicoWebView.getRestoreHistory().size());

		// restoreAll: Play owns nothing, the stored charges are dropped, and the user is free again
		pm.setActivity(charge);
		pm.restoreAll(recorder(true));
		assertEquals(app.getString(R.string.ssiap_fail_restore), runStore());
		assertEquals(Arrays.asList(ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM), results);
		// The restore history flag is still set even though every stored record has been dropped.
		assertTrue(pm.hasRestoreHistory());
		assertEquals(0, pm.getStoredRecords().size());
		assertFalse(pm.isPurchased("coin_100"));
		assertEquals("free", AppProperties.getAppProperty(app, "paid_user"));
	}

	/** queryItemDetails: none from the unpaid store; what Play lists is returned and named on the registered item. */
	@Test
	public void itemDetails() throws Exception {
		restartPurchaseManager();
		PurchaseManager pm = PurchaseManager.getInstance();
		StoreItem item = new StoreItem("coin_500", "coin_500", "500 coins", "$4.99", ItemType.COUNTABLE_ITEM);
		pm.registerItem(item);
		final List<Map<String, ProductDetail>> answers = new ArrayList<Map<String, ProductDetail>>();
		PurchaseManager.ItemDetailsCallback callback = new PurchaseManager.ItemDetailsCallback() {
			public void onDetails(boolean success, Map<String, ProductDetail> details) {
				assertTrue(success);
				answers.add(details);
			}
		};
		// With no details set in BillingHelper, the query still succeeds with an empty map;
		// idleFor(0) runs the callback that was posted to the main looper.
		pm.queryItemDetails(app, Arrays.asList("coin_500"), callback);
		idleFor(0);
		assertTrue(answers.get(0).isEmpty());
		// Only details passed here are listed; reset clears them after the test.
		BillingHelper.setItemDetails(new SkuDetails("coin_500", "500 Coins", "4,99 EUR", "EUR"));
		pm.queryAllItemDetails(callback);
		idleFor(0);
		// The query for all items covers the registered coin_500. Its details also set
		// localizedName on that same StoreItem object and are kept for getProductDetail.
		assertEquals("4,99 EUR", answers.get(1).get("coin_500").localizedPrice);
		assertEquals("500 Coins", item.localizedName);
		assertEquals("EUR", pm.getProductDetail("coin_500").currencyCode);
	}

	/** Entitlements: restored records, then the database (wins), then pending ones (override); unexpired ones kept. */
	@Test
	public void entitlementOrderAndExpiry() throws Exception {
		// Three restored records are stored under the ssiap preferences before the manager starts.
		// The restored coin_100, a countable item, never becomes an entitlement id or a purchased
		// item.
		app.getSharedPreferences("ssiap", 0).edit().putString("restoreItemsFromSSServer",
				"[{\"appid\":\"a\",\"stored_uid\":\"GOLD_PASS\"},{\"appid\":\"a\",\"stored_uid\":\"silver_pass\"},{\"appid\":\"a\",\"stored_uid\":\"coin_100\"}]").commit();
		PurchaseDatabase earlier = new PurchaseDatabase(app);
		// Two database rows for gold give quantity 2, which takes the place of the single restored
		// gold record.
		earlier.saveItem("GPA.1", "gold", ItemState.PURCHASED, 1L, PAYLOAD, "", "");
		earlier.saveItem("GPA.2", "gold", ItemState.PURCHASED, 2L, PAYLOAD, "", "");
		earlier.close();
		restartPurchaseManager();
		PurchaseManager pm = PurchaseManager.getInstance();
		// Silver's only source is the restored silver_pass record, which is matched through the
		// second constructor argument.
		pm.registerItem(new StoreItem("gold", "gold_pass", "Gold", "$5", ItemType.SINGLE_PERMANENCY_ITEM));
		pm.registerItem(new StoreItem("silver", "silver_pass", "Silver", "$3", ItemType.SINGLE_PERMANENCY_ITEM));
		pm.registerItem(new StoreItem("coin_100", "coin_100", "Coins", "$1", ItemType.COUNTABLE_ITEM));
		StoreItem bundle = new StoreItem("bundle", "bundle", "Bundle", "$7", ItemType.SINGLE_PERMANENCY_ITEM);
		// Bundle has no record of its own; its extra uids gold_pass and silver_pass are both held,
		// and isPurchased("bundle") reports true.
		bundle.extraUids.addAll(Arrays.asList("gold_pass", "silver_pass"));
		pm.registerItem(bundle);
		// Ticket is pending and has no registered item, so it shows among the entitlement ids but
		// not among the purchased item ids.
		pm.addPendingEntitlement("ticket");

		assertEquals(2, quantity(pm, "gold"));
		assertEquals(1, quantity(pm, "silver"));
		assertEquals(new java.util.HashSet<String>(Arrays.asList("gold", "silver", "ticket")), pm.getEntitlementIds());
		assertEquals(new java.util.HashSet<String>(Arrays.asList("gold", "silver")), pm.getPurchasedItemIds());
		assertTrue(pm.isPurchased("bundle"));
		assertFalse(pm.isPurchased("coin_100"));
		assertEquals("paid", AppProperties.getAppProperty(app, "paid_user"));
		// Pending entries override earlier ones. Gold drops from 2 to 1, and coin_100 now counts
		// as purchased but is still left out of getPurchasedItemIds.
		pm.addPendingEntitlements(Arrays.asList("gold", "coin_100"));
		assertEquals(1, quantity(pm, "gold"));
		assertTrue(pm.isPurchased("coin_100"));
		assertFalse(pm.getPurchasedItemIds().contains("coin_100"));
	}

	/** A request made while the manager is busy, or off the main thread, runs 200 ms later once it is free. */
	@Test
	public void busyManagerRetries() throws Exception {
		restartPurchaseManager();
		PurchaseManager pm = PurchaseManager.getInstance();
		pm.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		pm.registerItem(new StoreItem("coin_100", "coin_100", "Coins", "$1", ItemType.COUNTABLE_ITEM));
		// Consuming starts a store screen and keeps the manager busy until that screen runs; its
		// intent is taken now and run later.
		pm.consumeItems(pm.getConsumableItems(), null);
		Intent consume = shadowOf(app).getNextStartedActivity();
		// Called from another thread, restoreAll does not run there; it is deferred to the main
		// looper, so it joins the queue behind the consume.
		Thread other = new Thread(() -> pm.restoreAll(recorder(true)));
		other.start();
		other.join();
		pm.purchase("coin_100", recorder(true), new JSONObject());
		// A full second passes with no new screen started, because both deferred requests keep
		// waiting while the consume screen is unrun.
		idleFor(1000);
		assertNull(shadowOf(app).peekNextStartedActivity());
		// Running the consume screen frees the manager; its null callback means no result is
		// recorded.
		assertEquals("", runStore(consume));
		assertTrue(results.isEmpty());
		// Each 200 ms step lets one deferred request start its store screen. Their order is not
		// checked, only that both results arrive.
		idleFor(200);
		runStore();
		idleFor(200);
		runStore();
		// The purchase fails with ERROR_ETC under the code-3 answer left by reset, and the restore
		// finds nothing to restore.
		assertEquals(2, results.size());
		assertTrue(results.contains(ResultCode.ERROR_ETC));
		assertTrue(results.contains(ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM));
	}

	/** Play's answers to a purchase: user cancel (1, as -1005), already owned (7); any other is ERROR_ETC (see chargePageLinksThroughComicoWebView). */
	@Test
	public void purchaseResultCodes() throws Exception {
		restartPurchaseManager();
		PurchaseManager pm = PurchaseManager.getInstance();
		pm.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		pm.registerItem(new StoreItem("coin_100", "coin_100", "100 coins", "$1", ItemType.COUNTABLE_ITEM));
		// Code 1 maps to ERROR_PURCHASE_CANCEL and 7 to ERROR_PURCHASED_ALREADY; the second
		// message uses the item's name, 100 coins.
		int[] codes = {1, 7};
		String[] messages = {"Purchase cancelled.", "You already own 100 coins."};
		for (int i = 0; i < codes.length; i++) {
			BillingHelper.answerNextPurchase(codes[i], null, null);
			// recorder(true) asks the manager to show its message, so each run's dialog text can
			// be compared.
			pm.purchase("coin_100", recorder(true), null);
			assertEquals(messages[i], runStore());
		}
		assertEquals(Arrays.asList(ResultCode.ERROR_PURCHASE_CANCEL, ResultCode.ERROR_PURCHASED_ALREADY), results);
	}

	// ------------------------------------------------------------------------------------------

	/**
	 * Robolectric makes a new application for each test in one JVM, while PurchaseManager, as on a phone, is made once
	 * per process: each test starts it again on its own application, as MainApplication does.
	 */
	void restartPurchaseManager() throws Exception {
		// Destroys the old manager, then uses reflection to clear the private static instance
		// field, so initialize builds a new one on this test's application.
		PurchaseManager.destroy();
		Field instance = PurchaseManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		PurchaseManager.initialize(app, AppConfig.store);
		// Drops any items that an earlier test registered.
		PurchaseManager.getInstance().clearItems();
	}

	PurchaseManager.PurchaseCallback recorder(final boolean showMessage) {
		return new PurchaseManager.PurchaseCallback() {
			public boolean onResult(ResultCode code) {
				results.add(code);
				// The returned flag tells the manager whether to show its own message dialog,
				// which runStore then reads.
				return showMessage;
			}
		};
	}

	/**
	 * Returns the quantity of the first entitlement with that product id, or 0 when there is none.
	 */
	static int quantity(PurchaseManager pm, String id) {
		for (PurchaseManager.Entitlement e : pm.getEntitlements()) {
			if (e.productId.equals(id)) return e.quantity;
		}
		return 0;
	}

	static void idleFor(long ms) {
		// Advances the paused main looper's clock by ms and runs whatever comes due; 0 runs only
		// what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static <T extends Activity> ActivityController<T> started(Class<T> type) throws Exception {
		// Pops the next started intent, so callers must take intents in the order they were
		// started; the activity is built from the class named in its component.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(type), intent);
	}

	String runStore() throws Exception {
		return runStore(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Runs the store screen that the app started, as the system runs it, until it finishes. Its message dialog, if it
	 * shows one, is answered OK. Returns the message, or "" when none showed.
	 */
	String runStore(Intent intent) throws Exception {
		// Every store action in these tests must go through GoogleStoreV3.
		assertEquals(GoogleStoreV3.class.getName(), intent.getComponent().getClassName());
		// Reset so a dialog left from an earlier run is not read as this run's dialog.
		ShadowAlertDialog.reset();
		ActivityController<GoogleStoreV3> store = Robolectric.buildActivity(GoogleStoreV3.class, intent).setup();
		idleFor(0);
		String message = "";
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			message = String.valueOf(shadowOf(dialog).getMessage());
			// OK is pressed before the screen is checked as finishing.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idleFor(0);
		}
		assertTrue(store.get().isFinishing());
		// Runs the rest of the lifecycle so this store screen does not stay live into the next
		// run.
		store.pause().stop().destroy();
		return message;
	}

	/** Waits for the app's background request to come back with a dialog, and checks its message. */
	static void awaitDialog(String message) throws Exception {
		ShadowAlertDialog.reset();
		// Settles 50 ms at a time for up to 5 seconds. It stops once the latest dialog exists and
		// is not a ProgressDialog, so a progress dialog shown while the request runs is skipped.
		for (long end = System.currentTimeMillis() + 5000; (ShadowAlertDialog.getLatestAlertDialog() == null || ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog) && System.currentTimeMillis() < end; ) {
			Start.settle(50);
		}
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
