/*
 * Drives the API clients (player, event, counter and video clients, plus the patcher's SysaVanApi)
 * against a ReplacementServer started before each test. Every asynchronous callback is turned into
 * a list of its arguments on a blocking queue. Each test makes one call, waits in result() for the
 * matching list and compares it, so calls run strictly one at a time and a missing callback fails
 * instead of hanging. The default time zone is saved before each test and restored after it,
 * because one test changes it.
 */
package kr.co.sysavan.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.sysavan.sspatcher.SysaVanApi;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientsTest {
	/**
	 * Filled by got() on callback threads and drained by result() on the test thread; lists are
	 * checked in the order they arrived.
	 */
	private final BlockingQueue<List<Object>> results = new LinkedBlockingQueue<>();
	private final Context app = RuntimeEnvironment.getApplication();
	private ReplacementServer server;
	private TimeZone zone;

	@Before
	public void startServer() throws Exception {
		// Starting the server points the JVM's HTTP proxy at it, so the clients' own host names
		// reach it; this must happen before any client call.
		server = ReplacementServer.start();
		// Saved so that stopServer can undo the zone change made in the event test.
		zone = TimeZone.getDefault();
	}

	@After
	public void stopServer() {
		// Stopping clears the proxy properties, so the next test's server sets them afresh and
		// starts with its own state.
		server.stop();
		TimeZone.setDefault(zone);
	}

	/** What the next callback received. */
	List<Object> result() throws InterruptedException {
		// poll gives null after ten seconds, and the assertion turns that into a "no callback"
		// failure rather than a hang.
		List<Object> result = results.poll(10, TimeUnit.SECONDS);
		assertTrue("no callback", result != null);
		return result;
	}

	/**
	 * Copies the callback's arguments into a list; List equality works across implementations and
	 * keeps nulls, so a null country compares equal to null in the expected list.
	 */
	void got(Object... values) {
		results.add(new ArrayList<>(Arrays.asList(values)));
	}

	/**
	 * Brings the player client to a just-registered state: clearing credentials first means
	 * registerDevice must report both ok and new as true.
	 */
	PlayerClient registeredPlayer() throws Exception {
		PlayerClient.init(app);
		PlayerClient player = PlayerClient.getInstance(" Comico ");
		player.clearCredentials();
		player.registerDevice((ok, isNew) -> got(ok, isNew));
		assertEquals(Arrays.asList(true, true), result());
		return player;
	}

	@Test
	public void playerRegistersSetsAMetaThatReadsBackAndLogsInWithItsEmail() throws Exception {
		// A null key must give no client at all.
		assertNull(PlayerClient.getInstance(null));
		PlayerClient player = registeredPlayer();

		// The tag "t1" must come back unchanged, and the stored object must read back its episode
		// number 12.
		player.setMeta("progress", JsonValue.fromString("{\"episode\":12}"), "t1", null, null, (ok, value, tag) -> got(ok, value.getObject().optInt("episode"), tag));
		assertEquals(Arrays.asList(true, 12, "t1"), result());
		// A numeric meta reads back as its plain value 42; here the tag is null and is not
		// checked.
		player.setMeta("score", JsonValue.fromNumber(42), null, null, null, (ok, value, tag) -> got(ok, value.getValue()));
		assertEquals(Arrays.asList(true, 42), result());
		player.getMeta("progress", (ok, value) -> got(ok, value.getObject().optInt("episode")));
		assertEquals(Arrays.asList(true, 12), result());

		// Setting an email and password is what lets loginWithEmail succeed below; a wrong
		// password must report false first.
		player.setPlayerInfo("Mina", "mina@example.com", "secret", null, (ok, message) -> got(ok));
		assertEquals(Arrays.asList(true), result());
		player.loginWithEmail("mina@example.com", "wrong", ok -> got(ok));
		assertEquals(Arrays.asList(false), result());
		player.loginWithEmail("mina@example.com", "secret", ok -> got(ok));
		assertEquals(Arrays.asList(true), result());
		assertTrue(server.requests.contains("POST https://player.service.example/login/"));
	}

	@Test
	public void aSecondXiaomiUserOnTheDeviceIsRegisteredAsANewPlayer() throws Exception {
		PlayerClient player = registeredPlayer();
		// Each distinct uid must be reported as a new player, even though the device already has
		// one; the second uid must not reuse the first account.
		player.registerXiaomi("app", "uid-a", "session-a", (ok, isNew) -> got(ok, isNew));
		assertEquals(Arrays.asList(true, true), result());
		player.registerXiaomi("app", "uid-b", "session-b", (ok, isNew) -> got(ok, isNew));
		assertEquals(Arrays.asList(true, true), result());
	}

	@Test
	public void anEventAppliedCountsForThePlayerInAZoneWestOfGreenwich() throws Exception {
		// In a zone behind GMT, local and GMT dates differ for part of each day; the counts must
		// still go 1, then 2, and checkEvent must read the same 2.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		PlayerClient player = registeredPlayer();
		EventApi.init(app);
		EventApi events = EventApi.getInstance();
		events.setBaseUrl(EventApi.BASE_URL_HTTP);

		// The long form, with two null arguments, and the short form must count into the same
		// tally.
		events.applyEvent(player, 101, null, null, (ok, count) -> got(ok, count));
		assertEquals(Arrays.asList(true, 1), result());
		events.applyEvent(player, 101, (ok, count) -> got(ok, count));
		assertEquals(Arrays.asList(true, 2), result());
		events.checkEvent(player, 101, (ok, count) -> got(ok, count));
		assertEquals(Arrays.asList(true, 2), result());
	}

	@Test
	public void aCounterUpdatedReadsBackItsValue() throws Exception {
		CounterApi.init(app);
		CounterApi counters = CounterApi.getInstance();
		// The plain HTTP base URL is used, so requests reach the server through the HTTP proxy.
		counters.setBaseUrl(CounterApi.BASE_URL_HTTP);

		// update adds to the stored value, 3 then 3 + 2 = 5, and the title set first survives a
		// later null title.
		counters.update("likes", 3, "Likes", "pw", (ok, id, value) -> got(ok, value.optInt("value")));
		assertEquals(Arrays.asList(true, 3), result());
		counters.update("likes", 2, null, "pw", (ok, id, value) -> got(ok, value.optInt("value")));
		assertEquals(Arrays.asList(true, 5), result());
		counters.fetch("likes", (ok, id, value) -> got(ok, id, value.optString("title"), value.optInt("value")));
		assertEquals(Arrays.asList(true, "likes", "Likes", 5), result());
	}

	@Test
	public void videoLooksUpCountriesByAddressAndAnEpisodesFiles() throws Exception {
		VidApi.init(app);
		VidApi video = VidApi.getInstance();
		video.setBaseUrl(VidApi.BASE_URL_HTTP);

		// One address resolves to a country and the other to none; both must still report ok, with
		// the second giving a null country.
		video.lookupIp("203.0.113.7", (ok, ip, country) -> got(ok, ip, country));
		assertEquals(Arrays.asList(true, "203.0.113.7", "jp"), result());
		video.lookupIp("192.0.2.1", (ok, ip, country) -> got(ok, ip, country));
		assertEquals(Arrays.asList(true, "192.0.2.1", null), result());
		// Two file entries must come back: the first is the default 720p entry, and the second has
		// 3.2 MB per minute.
		video.getEpisodeFiles("ep-1001", files -> got(files.size(), files.get(0).key, files.get(0).isDefault, files.get(1).mbPerMin));
		assertEquals(Arrays.asList(2, "720p", true, 3.2), result());
	}

	@Test
	public void overHttpsAPlayerRegistersLogsInAndUpdatesACounter() throws Exception {
		// SysaVanApi is a process-wide singleton; clearing its credentials makes the anonymous
		// registration below create a new player.
		SysaVanApi api = SysaVanApi.getInstance();
		api.setApplication(RuntimeEnvironment.getApplication());
		api.clearCredentials();

		api.registerAnonymous("comico", (ok, isNew) -> got(ok, isNew));
		assertEquals(Arrays.asList(true, true), result());
		assertTrue(server.requests.contains("POST https://api.sysavan.co.kr/player/register/"));
		api.setPlayerInfo("Mina", "mina@example.com", "secret", null, (ok, message) -> got(ok));
		assertEquals(Arrays.asList(true), result());
		api.login("comico", "mina@example.com", "secret", ok -> got(ok));
		assertEquals(Arrays.asList(true), result());

		// The counter's value arrives as a JSON string, so it is parsed to read the value 4; the
		// key comes back as given.
		api.updateCounter("visits", 4, "Visits", null, (ok, key, value) -> got(ok, key, value));
		List<Object> counter = result();
		assertEquals(Arrays.asList(true, "visits"), counter.subList(0, 2));
		assertEquals(4, new JSONObject((String) counter.get(2)).getInt("value"));
	}
}
