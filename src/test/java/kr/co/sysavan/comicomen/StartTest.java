/*
 * Launches the app through Start and checks two things: the launcher ends on MainFrame, whose
 * current tab's WebView has loaded the daily comic URL, and start-up asked for the patcher's
 * version data and the API's badge count. Start.launch starts the shared server, so the test only
 * stops it afterwards.
 */
package kr.co.sysavan.comicomen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Start;
import kr.co.sysavan.comico.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void stopServer() {
		Start.server.stop();
	}

	@Test
	public void launcherReachesMainFrameWhoseFirstTabLoadsTheDailyComicPage() throws Exception {
		Activity main = Start.launch();

		assertTrue(main instanceof MainFrame);
		WebView page = Start.find(((MainFrame) main).getTabHost().getCurrentView(), WebView.class);
		assertEquals(AppConfig.getDailyComicUrl(), shadowOf(page).getLastLoadedUrl());
		// Requests are recorded by scheme, host and path, so these entries show that start-up
		// reached both hosts through the proxy.
		assertTrue(Start.server.requests.contains("GET https://fs.patcher.example/app/version/men15gm_gals"));
		assertTrue(Start.server.requests.contains("GET http://api-server.example/api/badge_number"));
	}
}
