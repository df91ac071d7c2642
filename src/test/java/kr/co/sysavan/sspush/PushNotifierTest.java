/*
 * Feeds GCM-style RECEIVE intents to SSPushService_GCM under Robolectric and reads back what the
 * shadow NotificationManager holds under each msg_id. The extjson extra, written with single
 * quotes and unquoted keys, chooses the style, texts, alerts, tap action and filters. The
 * replacement server is started before each test; it serves the bigpic image and records requests.
 * The tests cover each style, each tap action, each filter together with a repeated msg_id, and
 * the badge broadcast.
 */
package kr.co.sysavan.sspush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comicomen.IntroActivity;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotifierTest {
	final Application app = RuntimeEnvironment.getApplication();
	final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	ReplacementServer server;

	@Before
	public void startServer() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
		server = ReplacementServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Hands a message to the app's listener service as GCM does, and returns the notification posted under its id. */
	Notification receive(int msgId, String extjson) {
		// The msg text is "plain " plus the id, so later checks can tell which message a
		// notification came from.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", SSPush_GCM.SENDER_ID)
				.putExtra("msg", "plain " + msgId).putExtra("msg_id", String.valueOf(msgId)).putExtra("extjson", extjson);
		// Each call builds a new service instance, so anything remembered between messages, such
		// as the last msg_id, is kept outside the instance.
		Robolectric.buildService(SSPushService_GCM.class, message).create().startCommand(0, 1);
		// Returns null when the message was dropped and nothing was posted under that id.
		return shadowOf(notifications).getNotification(msgId);
	}

	static String text(Notification notification, String key) {
		// String.valueOf turns a missing extra into "null" instead of throwing, so a failed match
		// shows as an ordinary mismatch.
		return String.valueOf(notification.extras.getCharSequence(key));
	}

	@Test
	public void aMessageOfEachStyleIsPostedWithItsTextsAlertsAndPicture() throws Exception {
		Notification txt = receive(1, "{style:'txt', title:'T1', msg:'M1', ticker:'K1', big_msg:'B1', sound:'def', vibrate:'custom',"
				+ " vibrate_patterns:'0,300,200,300', light:'off'}");
		assertEquals("T1", text(txt, Notification.EXTRA_TITLE));
		assertEquals("M1", text(txt, Notification.EXTRA_TEXT));
		assertEquals("K1", String.valueOf(txt.tickerText));
		assertEquals("B1", text(txt, Notification.EXTRA_BIG_TEXT));
		// sound 'def' plus vibrate 'custom' with light 'off' yields sound and vibrate defaults
		// only, and the custom pattern is parsed from the comma list.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, txt.defaults);
		assertArrayEquals(new long[] {0, 300, 200, 300}, txt.vibrate);

		Notification bigtxt = receive(2, "{style:'bigtxt', msg:'M2', big_title:'BT2', big_msg:'BM2'}");
		// With no title the app name is used, and with no alert keys every default is on.
		assertEquals(app.getString(kr.co.sysavan.comicomen.googlemarket.R.string.app_name), text(bigtxt, Notification.EXTRA_TITLE));
		assertEquals("BT2", text(bigtxt, Notification.EXTRA_TITLE_BIG));
		assertEquals("BM2", text(bigtxt, Notification.EXTRA_BIG_TEXT));
		assertEquals(Notification.DEFAULT_ALL, bigtxt.defaults);

		String picture = "http://notify-server.example/files/banner.png";
		receive(3, new JSONObject().put("style", "bigpic").put("img", picture).put("msg", "M3").toString());
		Notification bigpic = null;
		// The picture is fetched in the background, so this polls for up to 5 seconds, idling the
		// main looper, until notification 3 appears.
		for (long end = System.currentTimeMillis() + 5000; bigpic == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			bigpic = shadowOf(notifications).getNotification(3);
		}
		Bitmap shown = (Bitmap) bigpic.extras.getParcelable(Notification.EXTRA_PICTURE);
		assertEquals(240, shown.getWidth());
		assertEquals(120, shown.getHeight());
		assertEquals("M3", text(bigpic, Notification.EXTRA_SUMMARY_TEXT));
		assertTrue(server.requests.contains("GET " + picture));
	}

	@Test
	public void theTapOfEachTouchEventOpensTheAppWithTheMessageAUrlOrNothing() throws Exception {
		// With no touch_evt, the tap opens IntroActivity carrying big_title, big_msg and the
		// parsed extjson as extras.
		Intent def = shadowOf(receive(10, "{msg:'M10', big_title:'BT10', big_msg:'BM10'}").contentIntent).getSavedIntent();
		assertEquals(IntroActivity.class.getName(), def.getComponent().getClassName());
		assertEquals("BT10", def.getStringExtra("push_title"));
		assertEquals("BM10", def.getStringExtra("push_msg"));
		assertEquals("M10", def.getBundleExtra("push_infos").getString("msg"));
		// Firing the tap and creating IntroActivity from the intent it started stores the big
		// message in ComicoUtils.pushMessage.
		shadowOf(notifications).getNotification(10).contentIntent.send();
		Intent started = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(IntroActivity.class, started).create();
		assertEquals("BM10", ComicoUtils.pushMessage);

		// The surrounding spaces in touch_evt_data are trimmed before the URL becomes the VIEW
		// intent's data.
		Intent web = shadowOf(receive(12, "{touch_evt:'web', touch_evt_data:' http://web-server.example/event/7 '}").contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://web-server.example/event/7", web.getDataString());

		int id = 13;
		// Each of these actions gives an intent with neither a component nor an action.
		for (String nothing : new String[] {"none", "run_app", "market"}) {
			Intent tap = shadowOf(receive(id++, "{touch_evt:'" + nothing + "'}").contentIntent).getSavedIntent();
			assertNull(nothing, tap.getComponent());
			assertNull(nothing, tap.getAction());
		}
	}

	@Test
	public void eachFilterAndARepeatedMsgIdDropTheMessage() throws Exception {
		// While the pause flag is set, every message is dropped.
		SharedPrefsHelper.setBoolean(app, SharedPrefsHelper.PAUSE_PUSH_KEY, true);
		assertNull(receive(20, "{}"));
		SharedPrefsHelper.setBoolean(app, SharedPrefsHelper.PAUSE_PUSH_KEY, false);
		assertNotNull(receive(21, "{}"));

		// 20 is dropped and 19 shown, which places the app's version between them.
		assertNull(receive(22, "{minimum_appversion:'20'}"));
		assertNotNull(receive(23, "{minimum_appversion:'19'}"));
		// expired_date is yyyyMMdd; a date long past drops the message, and a date far in the
		// future lets it through.
		assertNull(receive(24, "{expired_date:'20200101'}"));
		assertNotNull(receive(25, "{expired_date:'29991231'}"));
		// These cases pass only with a device country of us, the default Robolectric locale: an
		// include list that names it, in any case, lets the message through even when it is also
		// excluded.
		assertNull(receive(26, "{include_countries:'kr, jp'}"));
		assertNotNull(receive(27, "{include_countries:'kr, US', exclude_countries:'us'}"));
		assertNull(receive(28, "{exclude_countries:'jp,us'}"));
		assertNotNull(receive(29, "{uid:'Event-9', ignore_if_equal:true}"));
		assertNull(receive(30, "{uid:'event-9 ', ignore_if_equal:true}"));
		assertNotNull(receive(31, "{uid:'event-9'}"));

		// only the last msg_id is remembered
		assertEquals("plain 40", text(receive(40, "{}"), Notification.EXTRA_TEXT));
		// This intent has no from extra and reuses msg_id 40, so it is dropped while 40 is the
		// last id seen; once 41 arrives, it is posted.
		Intent again = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "again").putExtra("msg_id", "40");
		Robolectric.buildService(SSPushService_GCM.class, again).create().startCommand(0, 1);
		assertEquals("plain 40", text(shadowOf(notifications).getNotification(40), Notification.EXTRA_TEXT));
		receive(41, "{}");
		Robolectric.buildService(SSPushService_GCM.class, again).create().startCommand(0, 1);
		assertEquals("again", text(shadowOf(notifications).getNotification(40), Notification.EXTRA_TEXT));
	}

	@Test
	public void aBadgeInAMessageWithoutExtjsonIsShownOnTheIcon() throws Exception {
		// The badge arrives with no extjson at all and still produces the broadcast.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", SSPush_GCM.SENDER_ID)
				.putExtra("msg", "plain 50").putExtra("msg_id", "50").putExtra("badge", "3");
		Robolectric.buildService(SSPushService_GCM.class, message).create().startCommand(0, 1);
		Intent badge = null;
		// Keeps the last badge broadcast sent, if there is more than one.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) if (sent.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")) badge = sent;
		assertEquals(3, badge.getIntExtra("badge_count", 0));
	}
}
