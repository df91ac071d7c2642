package kr.co.sysavan.sspatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SysaVanApiTest {
	private final BlockingQueue<List<Object>> results = new LinkedBlockingQueue<>();
	private final ReplacementServer server = ReplacementServer.start();

	public SysaVanApiTest() throws Exception {
	}

	@After
	public void stopServer() {
		server.stop();
	}

	List<Object> result() throws InterruptedException {
		List<Object> result = results.poll(10, TimeUnit.SECONDS);
		assertTrue("no callback", result != null);
		return result;
	}

	void got(Object... values) {
		results.add(new ArrayList<>(Arrays.asList(values)));
	}

	@Test
	public void overPlainHttpAPlayerRegistersLogsInAndUpdatesACounter() throws Exception {
		SysaVanApi api = SysaVanApi.getInstance();
		api.setApplication((Application) RuntimeEnvironment.getApplication());
		api.setUseSecure(false);
		api.clearCredentials();

		api.registerAnonymous("comico", (ok, isNew) -> got(ok, isNew));
		assertEquals(Arrays.asList(true, true), result());
		assertTrue(server.requests.contains("POST http://api.sysavan.co.kr/player/register/"));
		api.setPlayerInfo("Mina", "mina@example.com", "secret", null, (ok, message) -> got(ok));
		assertEquals(Arrays.asList(true), result());
		api.login("comico", "mina@example.com", "secret", ok -> got(ok));
		assertEquals(Arrays.asList(true), result());

		api.updateCounter("visits", 4, "Visits", null, (ok, key, value) -> got(ok, key, value));
		List<Object> counter = result();
		assertEquals(Arrays.asList(true, "visits"), counter.subList(0, 2));
		assertEquals(4, new JSONObject((String) counter.get(2)).getInt("value"));
	}
}
