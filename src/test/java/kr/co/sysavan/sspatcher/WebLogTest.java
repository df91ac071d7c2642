/*
 * Tests, under Robolectric, that the WebLog singleton keeps events in its local database while
 * delivery fails and later sends them to a local replacement server in order, and that its tablet
 * check measures each axis with that axis's own density. The helpers queued() and idle() read the
 * count of queued rows and wait for the singleton's sending flag to clear, so each assertion runs
 * only after a send attempt has finished.
 */
package kr.co.sysavan.sspatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.util.DisplayMetrics;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Start;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class WebLogTest {
	private ReplacementServer server;

	@After
	public void stopServer() {
		// The first test stops and clears the server partway through, so it may already be null
		// here.
		if (server != null) server.stop();
	}

	/**
	 * Opens a new LogDatabase on the Robolectric application and counts rows whose _status is
	 * "queueing"; try-with-resources closes the cursor.
	 */
	static int queued() {
		try (Cursor rows = new LogDatabase(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT _status FROM " + LogDatabase.getTableName() + " WHERE _status = ?", new String[] {"queueing"})) {
			return rows.getCount();
		}
	}

	/**
	 * Checks `sending` under the log's monitor every 20 ms for up to 10 seconds; on timeout it
	 * returns quietly, and the next assertion fails instead.
	 */
	static void idle(WebLog log) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			synchronized (log) {
				if (!log.sending) return;
			}
		}
	}

	@Test
	public void aFailedBatchIsKeptAndSentLaterInBatchesOfFifty() throws Exception {
		WebLog log = WebLog.getInstance();
		server = ReplacementServer.start();
		log.setSendThreshold(1);
		idle(log);
		// Because the log is a shared singleton, this checks that no rows are left queued before
		// the test starts.
		assertEquals(0, queued());
		server.stop();
		server = null;
		// Binds an ephemeral port and closes it again, then points the HTTP proxy there, so
		// connections are refused and every send fails while the events stay queued.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}

		for (int i = 0; i < 60; i++) {
			log.logEvent("viewed", "n", i);
			idle(log);
		}
		assertEquals(60, queued());

		server = ReplacementServer.start();
		// Two sends are needed: the first delivers the oldest 50 (n 0 to 49) and the second the
		// remaining 10 (ending at n 59), which empties the queue.
		log.sendLogsToServer();
		idle(log);
		log.sendLogsToServer();
		idle(log);
		assertEquals(2, server.webLogs.size());
		JSONArray first = server.webLogs.get(0).getJSONArray("log"), second = server.webLogs.get(1).getJSONArray("log");
		assertEquals(50, first.length());
		assertEquals(0, first.getJSONObject(0).getInt("n"));
		assertEquals(10, second.length());
		assertEquals(59, second.getJSONObject(9).getInt("n"));
		assertEquals(0, queued());
	}

	@Test
	public void aScreenIsATabletFromSevenInchesAcrossMeasuredAtEachAxisDensity() {
		DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		// 600 px at 200 dpi is 3 inches and 1200 px at 100 dpi is 12 inches, a diagonal of about
		// 12.4 inches; at 200 dpi the height is 6 inches and the diagonal about 6.7, under seven.
		screen.widthPixels = 600;
		screen.heightPixels = 1200;
		screen.xdpi = 200;
		screen.ydpi = 100;
		assertTrue(WebLog.isTablet(RuntimeEnvironment.getApplication()));
		screen.ydpi = 200;
		assertFalse(WebLog.isTablet(RuntimeEnvironment.getApplication()));
	}
}
