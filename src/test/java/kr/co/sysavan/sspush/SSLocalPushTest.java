/*
 * Checks under Robolectric that the app's launch schedules its local pushes as alarms, that firing
 * one posts a notification with the push message, and that tapping it leads to the named tab or
 * screen. A lifecycle callback keeps the set of started activities, so leaveApp can pause and stop
 * them all before an alarm fires. fire finds an alarm by the push info saved in its intent and
 * returns the tap intent. follow replays that intent and every intent the resulting activities
 * start. The test ends by turning the local push preference off, syncing the user info again and
 * waiting until every alarm is gone.
 */
package kr.co.sysavan.sspush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import host.Start;
import kr.co.sysavan.comico.control.UserInfoManager;
import kr.co.sysavan.comicomen.MainFrame;
import kr.co.sysavan.comicomen.MyComicActivity;

@RunWith(RobolectricTestRunner.class)
public class SSLocalPushTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Robolectric shadows these services, so whatever the app schedules or posts can be read back
	 * through shadowOf.
	 */
	final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * JUnit runs this after each test, a failing one too, so the server Start.launch started is
	 * stopped even when an assertion throws.
	 */
	@After
	public void stopServer() {
		Start.server.stop();
	}

	/** The user leaves the app: each started activity is paused and stopped. */
	void leaveApp() {
		// Iterates over a copy because callActivityOnStop reaches onActivityStopped, which removes
		// the activity from started; looping over the set itself would throw
		// ConcurrentModificationException.
		for (Activity activity : new ArrayList<>(started)) {
			// Pause comes before stop, the order the platform uses when an app goes to the
			// background.
			new Instrumentation().callActivityOnPause(activity);
			new Instrumentation().callActivityOnStop(activity);
		}
	}

	/**
	 * Insertion order is kept, so leaveApp stops activities oldest first; starting an activity
	 * twice still leaves a single entry.
	 */
	final Set<Activity> started = new LinkedHashSet<>();
	{
		// The initializer runs after the fields declared above it, so app and started are both set
		// here; JUnit makes a new instance for each test, so each registers its own callback.
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityStarted(Activity activity) {
				started.add(activity);
			}

			public void onActivityStopped(Activity activity) {
				started.remove(activity);
			}

			public void onActivityCreated(Activity activity, Bundle state) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/** Starts the activity of the intent and follows the activities it starts; returns each one. */
	static List<Activity> follow(Intent intent) throws Exception {
		List<Activity> shown = new ArrayList<>();
		while (intent != null) {
			// setup() drives the activity through create, start and resume; the intent must name
			// its component explicitly, otherwise getComponent() is null and this throws.
			Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			shown.add(activity);
			// Gives the activity up to 60 × 50 ms = 3 s of main-looper time to start another one;
			// peek leaves the started intent in place.
			for (int i = 0; i < 60 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
			// This consumes the next started intent; when the activity started none within 3 s it
			// is null and ends the chain, so the last activity in the list is the one that stayed.
			intent = shadowOf(activity).getNextStartedActivity();
		}
		return shown;
	}

	/** Fires the alarm of the push with this action and returns its notification's tap intent. */
	Intent fire(String action) throws Exception {
		// Stops every started activity first, so the app is in the background when the alarm goes
		// off.
		leaveApp();
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// The push info is the JSON held in the alarm's PendingIntent; an alarm without that
			// extra gives null here and contains then throws.
			String info = shadowOf(alarm.operation).getSavedIntent().getStringExtra(SSLocalPush.EXTRA_PUSH_INFO);
			// A plain substring match on the whole JSON, so the first alarm whose info mentions
			// the action is fired.
			if (info.contains(action)) {
				shadowOf(alarms).fireAlarm(alarm);
				// Runs the work the alarm posted to the main looper, which posts the notification.
				shadowOf(Looper.getMainLooper()).idle();
				// Reads the notification posted under id 0.
				Notification notification = shadowOf(notifications).getNotification(0);
				// The text must equal the message of a LocalPushItem parsed from the same JSON.
				assertEquals(new LocalPushItem(new JSONObject(info)).message, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
				// The tap intent saved in the notification's PendingIntent is what follow replays.
				return shadowOf(notification.contentIntent).getSavedIntent();
			}
		}
		throw new AssertionError("no alarm for " + action);
	}

	@Test
	public void theServersLocalPushesAreScheduledAndFiredAndTheirTapOpensTheNamedTab() throws Exception {
		Start.launch();
		long now = System.currentTimeMillis();
		List<Long> times = new ArrayList<>();
		// Minutes until each alarm; integer division truncates, and now is read after launch, so
		// an alarm set for now + 60 min lies a few ms under that, e.g. 3,599,990 ms / 60000 = 59.
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) times.add((alarm.getTriggerAtMs() - now) / 60000);
		times.sort(null);
		// So the three pushes are due in 1 hour, 24 hours (1440 − 1) and 48 hours (2880 − 1).
		assertEquals(List.of(59L, 1439L, 2879L), times);

		// the tap starts the app (Intro, then Dummy), whose main frame opens the named tab
		List<Activity> free = follow(fire("freecomic"));
		// Index 2 is the third activity of the chain, the main frame, a TabActivity.
		assertEquals("tab2", ((TabActivity) free.get(2)).getTabHost().getCurrentTabTag());

		List<Activity> mine = follow(fire("mycomic"));
		// Here the main frame starts one more activity, MyComicActivity, which ends the chain.
		assertTrue(mine.get(2) instanceof MainFrame);
		assertTrue(mine.get(3) instanceof MyComicActivity);

		// each opening of the main frame syncs the user info again; with the settings' local push switch off it schedules none
		app.getSharedPreferences("comicsPref", Context.MODE_PRIVATE).edit().putBoolean("LocalPushEnabled", false).commit();
		UserInfoManager.getInstance().syncUserInfo();
		// Polls for up to 100 × 50 ms = 5 s until every alarm is cancelled.
		for (int i = 0; i < 100 && !shadowOf(alarms).getScheduledAlarms().isEmpty(); i++) Start.settle(50);
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}
}
