/*
 * Drives the whole app under Robolectric. It starts the replacement server and prepares a
 * phone-like environment. It then launches the launcher activity and keeps building whatever
 * activity the current one starts. After that it taps each tab of a final TabActivity. Screens are
 * drawn into bitmaps after every step. The static server and the helpers settle, tap, find and
 * shot are shared with other tests, which rely on launch having set server or set it themselves.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabWidget;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import server.ReplacementServer;

/**
 * The host's part of the start: the replacement server, then the manifest's launcher activity under Robolectric
 * (with the manifest's application class), following each screen that the app starts until none follows, then a
 * tap on each tab of the main frame. Each screen is saved as target/screens/NN-Name.png.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * Shared between tests; BadgeManagerTest assigns and stops it without going through launch.
	 */
	public static ReplacementServer server;
	/**
	 * Numbers the screenshots in the order they are taken, and keeps counting across calls in the
	 * same JVM.
	 */
	static int shots = 0;

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		if (activity instanceof TabActivity) {
			TabWidget tabs = ((TabActivity) activity).getTabWidget();
			for (int i = 0; i < tabs.getTabCount(); i++) {
				tap(tabs.getChildTabViewAt(i));
				settle(500);
				// Looks for the page inside the current tab; it is null when the tab shows no
				// visible WebView.
				WebView page = find(((TabActivity) activity).getTabHost().getCurrentView(), WebView.class);
				System.out.println("tab " + (i + 1) + " tapped: current tab " + ((TabActivity) activity).getTabHost().getCurrentTabTag()
						+ ", page " + (page == null ? null : shadowOf(page).getLastLoadedUrl()));
				shot(activity, activity.getClass().getSimpleName() + "-tab" + (i + 1));
			}
		}
		System.out.println("server answered: " + server.requests);
	}

	/** Starts the server and the launcher activity, and follows the started screens; returns the last one. */
	public static Activity launch() throws Exception {
		server = ReplacementServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// A phone as its user has it: on Wi-Fi, with 100 MB free, and its image decoder started once on the main thread
		// by a decode of a file, the app's own path, as MyComicActivityTest.phone() does (Robolectric's native decoder
		// hangs or aborts when several threads start it at once).
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// With Robolectric's 4096-byte blocks, 25600 free and available blocks make 100 MiB out of
		// 1<<20 blocks in total.
		ShadowStatFs.registerStats("/", 1 << 20, 25600, 25600);
		BitmapFactory.decodeFile("stubs/server/data/books/101/cover.png");
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = null;
		// A screen is followed by the activity it starts, until a screen starts nothing within the
		// wait below.
		while (intent != null) {
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
			// Waits up to three real seconds for the screen to start another activity, settling
			// the looper every 50 ms so splash timers and background answers can trigger it.
			for (long end = System.currentTimeMillis() + 3000; shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end; ) {
				settle(50);
			}
			System.out.println("screen: " + activity.getClass().getName());
			shot(activity, activity.getClass().getSimpleName());
			// Reading the next started activity also removes it, so each intent is built only
			// once.
			intent = shadowOf(activity).getNextStartedActivity();
		}
		return activity;
	}

	/** Runs the main looper, its clock going on with the real one, while the app's background work comes back. */
	public static void settle(long millis) throws InterruptedException {
		// Each round advances the looper clock by 50 ms and then sleeps 50 real ms for background
		// threads. For example, settle(500) runs about ten rounds.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		}
	}

	public static void tap(View view) {
		// Down and up share one timestamp at (1,1), which the view treats as a click; idling then
		// runs what the click posted.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search that returns the first visible view of the type, checking the view itself
	 * before its children, or null when none is found.
	 */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.isShown()) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	public static void shot(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView();
		// Before layout a view can measure 0×0, and a bitmap needs at least 1×1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		// A showing dialog has its own window, so it is drawn separately over the activity,
		// centred as on screen.
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View top = dialog.getWindow().getDecorView();
			canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		new File("target/screens").mkdirs();
		// Pre-increment makes the first file 01-Name.png.
		try (FileOutputStream out = new FileOutputStream(String.format("target/screens/%02d-%s.png", ++shots, name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
