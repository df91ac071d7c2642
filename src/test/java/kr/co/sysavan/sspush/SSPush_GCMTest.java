/*
 * Checks push registration against the notify routes of ReplacementServer. The first start
 * subscribes the device token and a token refresh sends the new token. Switching push off marks
 * the subscription uninstalled and clears the stored token, while an unchanged token is sent again
 * on every fifth later start. Work runs on PushManager's executor and then on the main looper, so
 * flush() waits on both twice before anything is read.
 */
package kr.co.sysavan.sspush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Start;
import server.NotifyRoutes;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SSPush_GCMTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The push module's preferences, where device_token and push_onoff are read and written.
	 */
	final SharedPreferences prefs = app.getSharedPreferences("kr.co.sysavan.sspush", Context.MODE_PRIVATE);

	@After
	public void stopServer() {
		if (Start.server != null) Start.server.stop();
	}

	/** Lets the registration's background work, the debounced send and the request run to their end. */
	static void flush() throws InterruptedException {
		// Each round waits for a no-op task on the executor, then advances the main looper 200 ms;
		// the second round covers the request that the debounced send queues in the first.
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			PushManager.EXECUTOR.execute(done::countDown);
			done.await();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	Map<String, String> record() {
		// Exactly one subscription must exist, and its fields are returned.
		Map<String, Map<String, String>> all = NotifyRoutes.subscriptions(Start.server);
		assertEquals(1, all.size());
		return all.values().iterator().next();
	}

	int subscribes() {
		int n = 0;
		// Counts every request to the notify host, as a count of subscribe sends.
		for (String request : Start.server.requests) if (request.contains("notify-server.example/")) n++;
		return n;
	}

	@Test
	public void theStartRegistersTheDeviceWithTheNotifyServerAgainOnATokenRefreshAndTellsItWhenPushIsOff() throws Exception {
		Start.launch();
		flush();

		Map<String, String> record = record();
		String token = prefs.getString("device_token", null);
		// The stored token must be the one InstanceID gives for the sender id, and the server must
		// have the same.
		assertEquals(InstanceID.getInstance(app).getToken(SSPush_GCM.SENDER_ID, "GCM", null), token);
		assertEquals(token, record.get("devicetoken"));
		assertEquals("active", record.get("status"));
		assertEquals("gcm", record.get("method"));
		assertEquals("19", record.get("appversion"));
		// Subscriptions are keyed by the package name, a slash and the device uid.
		assertEquals(app.getPackageName() + "/" + record.get("deviceuid"), NotifyRoutes.subscriptions(Start.server).keySet().iterator().next());

		// the platform resets the InstanceID and tells the listener service: a new token, sent again
		Intent refresh = new Intent("com.google.android.gms.iid.InstanceID").putExtra("CMD", "RST");
		// Starting the listener service with the reset command is what makes a new token be
		// fetched and sent.
		Robolectric.buildService(SSPushService_GCM.InstanceIDService.class, refresh).create().startCommand(0, 1);
		flush();
		assertNotEquals(token, record().get("devicetoken"));
		assertEquals(prefs.getString("device_token", null), record().get("devicetoken"));

		// with push off, the next start unregisters: the server is told, then the token is let go
		token = record().get("devicetoken");
		// commit writes the flag synchronously, so configure reads push as off.
		prefs.edit().putBoolean("push_onoff", false).commit();
		PushManager.configure(app, PushBuilder.create(app, SSPush_GCM.SENDER_ID));
		flush();
		assertEquals("uninstalled", record().get("status"));
		assertEquals(token, record().get("devicetoken"));
		// Unregistering sends the old token with status uninstalled, then stores an empty token.
		assertEquals("", prefs.getString("device_token", null));
	}

	@Test
	public void everyFifthStartAfterTheFirstResendsTheUnchangedTokenAndTheBuildersSenderIdIsUsed() throws Exception {
		Start.server = ReplacementServer.start();
		flush();
		// The first start sends once; starts 2 to 5 send nothing, since the token is unchanged,
		// and start 6, the fifth after the first, sends again for a total of 2.
		assertEquals(1, subscribes());
		for (int start = 2; start <= 6; start++) {
			PushManager.configure(app, PushBuilder.create(app, SSPush_GCM.SENDER_ID));
			flush();
			assertEquals("start " + start, start < 6 ? 1 : 2, subscribes());
		}

		// A builder with another sender id must make the token be fetched for that id.
		PushManager.configure(app, PushBuilder.create(app, "4242"));
		flush();
		assertEquals(InstanceID.getInstance(app).getToken("4242", "GCM", null), record().get("devicetoken"));
	}

	@Test
	public void aPackageWithoutALauncherActivityStillGetsABuilder() {
		// A package name with no launcher activity must give an empty class name rather than a
		// failure.
		Context noLauncher = new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "kr.co.sysavan.nolauncher";
			}
		};
		assertEquals("", PushBuilder.create(noLauncher, SSPush_GCM.SENDER_ID).launcherClassName);
	}
}
