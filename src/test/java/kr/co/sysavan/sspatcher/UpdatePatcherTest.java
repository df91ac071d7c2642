/*
 * Exercises the update patcher end to end against ReplacementServer. The tests cover fetching
 * version data, the file list and event images; offering normal and forced app updates; showing
 * image and alert events; and deciding which events may show. check() runs the patcher configured
 * for start-up and waits for its ready callback, while until() polls a condition and settles the
 * main looper in 50 ms steps for up to ten seconds. Tests that need other version data copy the
 * data folder with data(), edit its version.json, and point the server at the copy through the
 * server.data property before starting it. freshInstall first removes the patcher's stored version
 * and patch files, so no test sees an earlier download.
 */
package kr.co.sysavan.sspatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import host.Start;
import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.sspatcher.popup.ImagePopupView;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdatePatcherTest {
	/**
	 * Holds the data() copies; JUnit gives each test a new folder and removes it afterwards.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private ReplacementServer server;

	/** A device with free storage; the patcher's files are those of a fresh install. */
	@Before
	public void freshInstall() throws Exception {
		File downloads = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// The shadowed file system reports 100000 total, free and available blocks for the folder
		// that contains the downloads folder.
		ShadowStatFs.registerStats(downloads.getParentFile(), 100000, 100000, 100000);
		for (String name : new String[] {"version.json", "patch"}) {
			File file = FileUtils.internalFile(name);
			// Files.walk lists a folder before its contents, so sorting the paths in reverse puts
			// children first and each directory is already empty when its own delete comes.
			if (file.exists()) try (Stream<Path> all = Files.walk(file.toPath())) {
				all.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		}
	}

	@After
	public void stopServers() {
		// Cleared so that the next start() reads the default data folder again.
		System.clearProperty("server.data");
		if (server != null) server.stop();
		// Start.launch keeps its server in a static field; it is stopped and nulled so that a
		// later test begins with none.
		if (Start.server != null) Start.server.stop();
		Start.server = null;
	}

	static void until(BooleanSupplier done) throws Exception {
		// Settling runs the main looper between checks, so callbacks posted there can make the
		// condition true; after ten seconds the final assert fails if it is still false.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) Start.settle(50);
		assertTrue(done.getAsBoolean());
	}

	static boolean logged(ReplacementServer server, String event, String key, String value) {
		// A copy is iterated because the server's handler threads keep appending uploads.
		for (JSONObject batch : new ArrayList<>(server.webLogs)) {
			JSONArray log = batch.optJSONArray("log");
			for (int i = 0; i < log.length(); i++) {
				// A null key matches any entry with that event name; otherwise the named field
				// must also equal value.
				if (log.optJSONObject(i).optString("event").equals(event) && (key == null || log.optJSONObject(i).optString(key).equals(value))) return true;
			}
		}
		return false;
	}

	@Test
	public void startUpFetchesVersionListAndEventImageAndCallsBackIntro() throws Exception {
		// Cleared first, so the assertions below show that this start logged in and cached the
		// user.
		AppConfig.cachedUser = null;
		AppConfig.loggedIn = false;

		Start.launch();
		// A start_app event with pu=n and a ubid event in the web log mark that start-up has run
		// far enough to check.
		until(() -> logged(Start.server, "start_app", "pu", "n") && logged(Start.server, "ubid", null, null));

		List<String> requests = Start.server.requests;
		int version = requests.indexOf("GET https://fs.patcher.example/app/version/men15gm_gals");
		int list = requests.indexOf("GET http://fs.patcher.example/files/list.json");
		int image = requests.indexOf("GET http://fs.patcher.example/files/event.png");
		// The version data must come first, then the list, then the image. A missing request gives
		// -1, so a missing version request fails 0 <= version and a missing list or image breaks
		// the ordering.
		assertTrue(requests.toString(), 0 <= version && version < list && list < image);
		// The stored version.json holds the data as served, whose version is 3.
		assertEquals(3, new JSONObject(FileUtils.readText(FileUtils.internalFile("version.json"))).getInt("version"));
		// The list is stored byte for byte as served, and the stored image's MD5 matches the
		// source file's.
		assertEquals(new String(Files.readAllBytes(new File("stubs/server/data/files/list.json").toPath()), "UTF-8"),
				FileUtils.readText(FileUtils.internalFile("patch/list.json")));
		assertEquals(ReplacementServer.md5(Files.readAllBytes(new File("stubs/server/data/files/event.png").toPath())),
				FileUtils.fileMd5(FileUtils.internalFile("patch/event.png")));
		assertEquals("guest", AppConfig.cachedUser.getString("user"));
		assertTrue(AppConfig.loggedIn);
		// The first web log batch must carry cms_id men15gm.
		assertEquals("men15gm", Start.server.webLogs.get(0).getString("cms_id"));
	}

	@Test
	public void imageEventShowsOnMainFrameAtTheNextStartAndItsOkOpensTheEventUrl() throws Exception {
		// This patcher run on its own server stores the version data and the event image; that
		// server is then stopped so that launch uses its own.
		server = ReplacementServer.start();
		assertTrue(check()); // an earlier start fetched the event's image
		server.stop();
		server = null;

		Activity main = Start.launch();
		ImagePopupView popup = Start.find(main.getWindow().getDecorView(), ImagePopupView.class);
		assertNotNull(popup);
		// The event shown is the first in the loaded version data.
		UpdatePatcher.EventConfig event = UpdatePatcher.getInstance().getVersionInfo().events.get(0);
		assertEquals("spring_sale", event.eventId);
		// The popup's width divided by 320 is the scale applied to the OK area. The assertions
		// expect that area at left 20, top 200 and right edge 300 in unscaled units, each rounded
		// down on its own: with a scale of 1.5 the width is 450 - 30 = 420.
		float drawn = popup.getLayoutParams().width / 320f;
		View ok = popup.getChildAt(1);
		RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) ok.getLayoutParams();
		assertEquals((int) (20 * drawn), at.leftMargin);
		assertEquals((int) (200 * drawn), at.topMargin);
		assertEquals((int) (300 * drawn) - (int) (20 * drawn), at.width);

		while (started() != null) ;
		// The loop above drains intents already started, so the next one read is the one this tap
		// opens.
		Start.tap(ok);
		Intent opened = started();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// Tapping OK must open the event URL in a view intent, remove the popup, store an exposure
		// of "1" for the event and log the OK click.
		assertEquals("http://api-server.example/store/", opened.getDataString());
		assertNull(Start.find(main.getWindow().getDecorView(), ImagePopupView.class));
		assertEquals("1", exposure("spring_sale"));
		until(() -> logged(Start.server, "patcher_event", "button", "ok"));
	}

	/**
	 * Pops the next activity intent the application started, or null when none is left.
	 */
	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void aNewerAppInTheVersionDataIsOfferedOnMainFrameAndTheUpdateOpensTheStorePage() throws Exception {
		// The version data names app version 20.0, above the installed app, so no list is fetched
		// and launch offers the update.
		System.setProperty("server.data", data(v -> v.getJSONObject("app_info").put("version", 20.0)).getPath());
		server = ReplacementServer.start();
		assertTrue(check()); // an earlier start
		assertFalse(server.requests.contains("GET http://fs.patcher.example/files/list.json"));
		server.stop();
		server = null;

		Activity main = Start.launch();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("A new version is out.", shadowOf(dialog).getTitle());
		// No image popup shows alongside the update dialog.
		assertNull(Start.find(main.getWindow().getDecorView(), ImagePopupView.class));
		while (started() != null) ;
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Settling lets work posted by the click run before the intent is read.
		Start.settle(100);
		Intent store = started();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=kr.co.sysavan.comicomen.googlemarket", store.getDataString());
	}

	@Test
	public void aForcedUpdateEndsTheAppAndAPatcherCheckingNoticesShowsItsOwnUpdateAndNoticeDialogs() throws Exception {
		// With force_update 1 the dialog has no negative button, and accepting it opens the store,
		// finishes the activity and kills the process.
		File data = data(v -> v.getJSONObject("app_info").put("version", 20.0).put("force_update", 1));
		System.setProperty("server.data", data.getPath());
		server = ReplacementServer.start();
		assertTrue(check()); // an earlier start
		server.stop();
		server = null;

		Activity main = Start.launch();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("A new version is out.", shadowOf(dialog).getTitle());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		while (started() != null) ;
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.settle(100);
		assertEquals("market://details?id=kr.co.sysavan.comicomen.googlemarket", started().getDataString());
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// The recorded kill is cleared, so the later wasKilled check sees only the second forced
		// update.
		ShadowProcess.clearKilledProcesses();

		// A caller that has the patcher check notices: an optional update, then the version data's notice.
		version(data, v -> v.put("notice", "Maintenance tonight.").getJSONObject("app_info").put("force_update", 0));
		// Any activity can host the patcher's dialogs; setCheckNotice(true) makes the version
		// data's notice follow the optional update.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		UpdatePatcher patcher = UpdatePatcher.getInstance();
		patcher.setActivity(caller);
		patcher.setCheckNotice(true);
		// Dialogs are counted before the run, so the update dialog is found at index shown and the
		// notice is the latest.
		int shown = ShadowDialog.getShownDialogs().size();
		patcher.start();
		until(() -> ShadowDialog.getShownDialogs().size() == shown + 2);
		AlertDialog update = (AlertDialog) ShadowDialog.getShownDialogs().get(shown), notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("A new version is out.", shadowOf(update).getMessage());
		assertEquals("Maintenance tonight.", shadowOf(notice).getMessage());
		assertTrue(patcher.isNoticeShown());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.settle(100);
		assertEquals("market://details?id=kr.co.sysavan.comicomen.googlemarket", started().getDataString());
		until(() -> logged(Start.server, "patcher_update", "button", "ok"));

		// Forced: the update dialog only; dismissed, it ends the app.
		version(data, v -> v.getJSONObject("app_info").put("force_update", 1));
		// The server reads version.json on every request, so this in-place edit is served without
		// a restart.
		patcher.start();
		until(() -> ShadowDialog.getShownDialogs().size() == shown + 3);
		AlertDialog forced = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("A new version is out.", shadowOf(forced).getMessage());
		assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// Cancelling the forced dialog, not only accepting it, must finish the caller and kill the
		// process, and it is logged as a cancel.
		forced.cancel();
		Start.settle(100);
		assertTrue(caller.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		until(() -> logged(Start.server, "patcher_update", "button", "cancel"));
	}

	/** The event table's _data of an event, or null. */
	static String exposure(String eventId) {
		// Reads the first row for that id from the patcher's event table; try-with-resources
		// closes the cursor.
		try (Cursor row = UpdatePatcher.getInstance().getDatabase(true).rawQuery("SELECT _data FROM " + EventDatabase.getTableName() + " WHERE _event_id=?", new String[] {eventId})) {
			return row.moveToFirst() ? row.getString(0) : null;
		}
	}

	/** A copy of the server's data folder, with version.json changed by edit. */
	File data(JSONEdit edit) throws Exception {
		// Walking the tree visits each folder before its files, so directories exist by the time
		// files are copied into them.
		File copy = temp.newFolder();
		Path from = new File("stubs/server/data").toPath();
		try (Stream<Path> all = Files.walk(from)) {
			for (Path p : (Iterable<Path>) all::iterator) {
				Path to = copy.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// The copy's version.json is edited before any server reads it.
		version(copy, edit);
		return copy;
	}

	interface JSONEdit {
		void edit(JSONObject version) throws Exception;
	}

	/**
	 * Reads version.json as UTF-8, lets edit change the parsed object, and writes the whole object
	 * back.
	 */
	static void version(File data, JSONEdit edit) throws Exception {
		File file = new File(data, "version.json");
		JSONObject version = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		edit.edit(version);
		Files.write(file.toPath(), version.toString().getBytes("UTF-8"));
	}

	/**
	 * Set by check()'s failure callback; only the network-cut case reads it.
	 */
	private boolean failed;

	/** Runs the patcher as IntroActivity sets it up; returns whether it got ready within the time. */
	boolean check(long millis) throws Exception {
		// A one-element array lets the ready lambda set a flag that this method then reads.
		final boolean[] ready = new boolean[1];
		UpdatePatcher patcher = UpdatePatcher.getInstance();
		// The run shows no failure dialog, no progress and no notices, and the boxed-diff callback
		// answers true to every diff.
		patcher.setSuppressFailureDialog(true);
		patcher.setShowProgress(false);
		patcher.setCheckNotice(false);
		patcher.setBoxedDiffCallback((latest, previous, diff) -> true);
		patcher.setReadyCallback(() -> ready[0] = true);
		patcher.setFailureCallback(() -> failed = true);
		patcher.start();
		// Unlike until(), this returns false when the time runs out instead of failing, so a test
		// can expect a run never to get ready.
		for (long end = System.currentTimeMillis() + millis; !ready[0] && System.currentTimeMillis() < end; ) Start.settle(50);
		return ready[0];
	}

	boolean check() throws Exception {
		return check(10000);
	}

	int count(String request) {
		int n = 0;
		// A copy is iterated because handler threads keep appending requests.
		for (String r : new ArrayList<>(server.requests)) if (r.equals(request)) n++;
		return n;
	}

	@Test
	public void listIsFetchedOnlyForAnAppAtLeastThatVersionAndFilesOnlyWhenTheirMd5Differs() throws Exception {
		// The list and its files are fetched only when the app is at least the version named: at
		// 19.001 neither is requested, and at 19.0 each is fetched once.
		File data = data(v -> v.getJSONObject("app_info").put("version", 19.001));
		System.setProperty("server.data", data.getPath());
		server = ReplacementServer.start();
		String list = "GET http://fs.patcher.example/files/list.json", image = "GET http://fs.patcher.example/files/event.png";

		assertTrue(check());
		assertEquals(0, count(list));
		assertEquals(0, count(image));

		version(data, v -> v.getJSONObject("app_info").put("version", 19.0));
		assertTrue(check());
		assertEquals(1, count(list));
		assertEquals(1, count(image));
		assertTrue(FileUtils.internalFile("patch/event.png").exists());

		// A second run with unchanged data downloads nothing, since the stored files' MD5s match.
		assertTrue(check());
		assertEquals(1, count(list));
		assertEquals(1, count(image));

		// A checksum that the served image does not have makes the patcher fetch it again, and no
		// patch/event.png is kept afterwards.
		version(data, v -> v.getJSONArray("event").getJSONObject(0).getJSONObject("dialog").getJSONObject("image").put("checksum", "0123456789abcdef0123456789abcdef"));
		assertTrue(check());
		assertEquals(2, count(image));
		assertFalse(FileUtils.internalFile("patch/event.png").exists());

		server.stop();
		server = null;
		// The proxy is pointed at a port that was free and is then closed by try-with-resources,
		// so every HTTP connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		// With the stored version data deleted as well, the run must fail: ready stays false
		// within two seconds and the failure callback runs.
		FileUtils.internalFile("version.json").delete();
		assertFalse(check(2000));
		assertTrue(failed);
	}

	@Test
	public void eventsShowByDateLanguageZonePaidAndSchemeAndAsTheirExposureRuleAllows() throws Exception {
		// Each spec row gives an event id, an expose type, an expose value and an optional
		// condition; every event is open from a past start to a far-future end unless changed
		// below.
		File data = data(v -> {
			JSONArray events = new JSONArray();
			String[][] specs = {
					{"times", "times", "2", null}, {"until", "until_ok", "0", null}, {"hour", "period", "1", null}, {"now", "period", "0", null},
					{"paid", "times", "9", "{\"paid\":\"paid\"}"}, {"free", "times", "9", "{\"paid\":\"free\"}"},
					{"installed", "times", "9", "{\"check_scheme\":\"toon://home\",\"installed\":\"installed\",\"run_installed_app\":true}"},
					{"missing", "times", "9", "{\"check_scheme\":\"toon://home\",\"installed\":\"not\"}"},
					{"ended", "times", "9", null}, {"later", "times", "9", null}, {"local", "times", "9", null},
					{"foreign", "times", "9", null}, {"zoned", "times", "9", null}};
			for (String[] spec : specs) {
				JSONObject event = new JSONObject().put("event_id", spec[0]).put("start_date", "20200101000000").put("end_date", "20991231235959")
						.put("url", "http://api-server.example/events/" + spec[0])
						.put("dialog", new JSONObject("{\"type\":\"alert\",\"title\":\"T\",\"message\":\"M\",\"ok_btn\":\"See\",\"close_btn\":\"Close\"}"))
						.put("expose", new JSONObject().put("type", spec[1]).put("value", Integer.parseInt(spec[2])));
				if (spec[3] != null) event.put("condition", new JSONObject(spec[3]));
				events.put(event);
			}
			// Indexes 8 to 12 are ended, later, local, foreign and zoned. Ended closes in the past
			// and later opens far ahead. Local matches this device's language and raw offset,
			// foreign names only language xx, and zoned names an offset one hour off the device's.
			events.getJSONObject(8).put("end_date", "20200102000000");
			events.getJSONObject(9).put("start_date", "20990101000000");
			// The raw offset in seconds; for example, nine hours east gives 32400000 / 1000 =
			// 32400.
			int zone = TimeZone.getDefault().getRawOffset() / 1000;
			events.getJSONObject(10).put("language", new JSONArray().put("xx").put(Locale.getDefault().getLanguage())).put("timezone", new JSONArray().put(zone));
			events.getJSONObject(11).put("language", new JSONArray().put("xx"));
			events.getJSONObject(12).put("timezone", new JSONArray().put(zone + 3600));
			v.put("event", events);
		});
		System.setProperty("server.data", data.getPath());
		server = ReplacementServer.start();
		assertTrue(check());
		List<String> ids = new ArrayList<>();
		for (UpdatePatcher.EventConfig e : UpdatePatcher.getInstance().getVersionInfo().events) ids.add(e.eventId);
		// Foreign and zoned are dropped when the version data loads, while ended and later stay in
		// the list and are rejected by shouldShow.
		assertEquals("[times, until, hour, now, paid, free, installed, missing, ended, later, local]", ids.toString());
		UpdatePatcher.EventConfig times = event("times"), until = event("until"), hour = event("hour"), now = event("now");
		// hourLater is 61 minutes on, just past an hour after the exposures recorded below.
		long at = System.currentTimeMillis(), hourLater = at + 61 * 60 * 1000L;

		Application app = RuntimeEnvironment.getApplication();
		// Paid and free follow the stored paid-user property: before it is set only free may show,
		// and after it only paid.
		assertFalse(event("paid").shouldShow(at, false));
		assertTrue(event("free").shouldShow(at, false));
		AppProperties.setAppProperty(app, AppProperties.PAID_USER_KEY, AppProperties.PAID_VALUE);
		assertTrue(event("paid").shouldShow(at, false));
		assertFalse(event("free").shouldShow(at, false));
		// Installed shows only once some activity handles its check_scheme URI, and its url then
		// becomes that URI; missing behaves the other way round.
		assertFalse(event("installed").shouldShow(at, false));
		assertTrue(event("missing").shouldShow(at, false));
		ResolveInfo toon = new ResolveInfo();
		toon.activityInfo = new ActivityInfo();
		toon.activityInfo.packageName = "com.example.toon";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("toon://home")), toon);
		assertTrue(event("installed").shouldShow(at, false));
		assertEquals("toon://home", event("installed").url);
		assertFalse(event("missing").shouldShow(at, false));
		assertFalse(event("ended").shouldShow(at, false));
		assertFalse(event("later").shouldShow(at, false));

		// With a limit of 2, one exposure hides times for now but not at hourLater; a second
		// exposure hides it at hourLater too.
		assertTrue(times.shouldShow(at, false));
		times.recordExposure();
		assertFalse(times.shouldShow(at, false));
		assertTrue(times.shouldShow(hourLater, false));
		times.recordExposure();
		assertFalse(times.shouldShow(hourLater, false));

		// until_ok keeps showing after being exposed, until its OK is clicked.
		until.recordExposure();
		assertTrue(until.shouldShow(hourLater, false));
		until.onOkClicked();
		assertFalse(until.shouldShow(hourLater, false));

		// Hour, with period 1 and its OK clicked, must stay hidden at hourLater; now, with period
		// 0, must show again once the clock has moved on by more than a second.
		hour.recordExposure();
		hour.onOkClicked();
		now.recordExposure();
		Thread.sleep(1100);
		assertFalse(hour.shouldShow(hourLater, false));
		assertTrue(now.shouldShow(hourLater, false));

		// As the main frame shows them: the first event that may show now is "now", an alert; its close is logged.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UpdatePatcher.getInstance().setActivity(activity);
		// showEvents returns true when it showed an event; the alert's close button must then be
		// logged as a close click.
		assertTrue(UpdatePatcher.getInstance().showEvents(new RelativeLayout(activity)));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Start.settle(100);
		until(() -> logged(server, "patcher_event", "button", "close"));
	}

	@Test
	public void anAlertEventWithoutAUrlOnlyClosesOnItsOkButton() throws Exception {
		// Only the second event of the served data is kept, with its url emptied.
		System.setProperty("server.data", data(v -> v.put("event", new JSONArray().put(v.getJSONArray("event").getJSONObject(1).put("url", "")))).getPath());
		server = ReplacementServer.start();
		assertTrue(check());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UpdatePatcher.getInstance().setActivity(activity);
		// With checkActivities on, starting an activity that nothing handles throws, so an OK that
		// tried to open the empty URL would fail the test.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(UpdatePatcher.getInstance().showEvents(new RelativeLayout(activity)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNull(started());
		until(() -> logged(server, "patcher_event", "button", "ok"));
	}

	/**
	 * Looks an event up by id in the loaded version data; gives null if it was filtered out or
	 * never listed.
	 */
	static UpdatePatcher.EventConfig event(String id) {
		for (UpdatePatcher.EventConfig e : UpdatePatcher.getInstance().getVersionInfo().events) if (e.eventId.equals(id)) return e;
		return null;
	}
}
