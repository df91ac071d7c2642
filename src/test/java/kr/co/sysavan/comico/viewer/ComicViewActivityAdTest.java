/*
 * Checks how a book opened from the main frame's page reaches ComicViewActivity when the ad
 * library serves no ad. The test catches the viewer intent that the page's bookshelf link starts,
 * builds the viewer one lifecycle step at a time, and reads the ad log and the static bookViewer
 * after each step. The book controller exists only once the interstitial has failed after resume,
 * and the banner container ends with no children and no height.
 */
package kr.co.sysavan.comico.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.rentanix.adlib.AdlibAdViewContainer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import host.Start;
import kr.co.sysavan.comicomen.MainFrame;

@RunWith(RobolectricTestRunner.class)
public class ComicViewActivityAdTest {

	@After
	public void stopServer() {
		Start.server.stop();
	}

	static List<String> adLog() {
		List<String> lines = new ArrayList<String>();
		// Messages the ad library logged under its "ADLIBr" tag, in the order ShadowLog captured
		// them.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADLIBr")) lines.add(item.msg);
		return lines;
	}

	@Test
	public void aBookAskingForTheCommonAdOpensAfterAllAdsFailedAndItsBannerContainerStaysEmpty() throws Exception {
		Activity main = Start.launch();
		WebView page = Start.find(((MainFrame) main).getTabHost().getCurrentView(), WebView.class);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "comico://?action=bookshelf&bid=101");
		Intent intent = null;
		// Polls for at most 10 s of wall time, settling 50 ms each turn. getNextStartedActivity
		// consumes each intent, so intents for other activities are dropped and the loop keeps
		// looking.
		for (long end = System.currentTimeMillis() + 10000; intent == null && System.currentTimeMillis() < end; Start.settle(50)) {
			intent = shadowOf(main).getNextStartedActivity();
			if (intent != null && !intent.getComponent().getClassName().endsWith("ComicViewActivity")) intent = null;
		}
		ComicViewActivity.bookViewer = null; // as in a new process: no book left open by an earlier test

		ActivityController<? extends ComicViewActivity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(ComicViewActivity.class), intent).create();
		ComicViewActivity viewer = controller.get();
		assertNull(ComicViewActivity.bookViewer);
		// After create alone, no ad has been asked for and no book controller exists.
		assertEquals(List.of(), adLog());

		controller.start().resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one log line, the interstitial's failure, and it appears only once the activity
		// is resumed and the looper drained.
		assertEquals(List.of("[Interstitial] All Failed."), adLog());
		assertNotNull(ComicViewActivity.bookViewer);
		// Waits up to 10 s for the viewer to clear progressDialog; the assertion below fails if it
		// never does.
		for (long end = System.currentTimeMillis() + 10000; viewer.progressDialog != null && System.currentTimeMillis() < end; ) {
			Start.settle(50);
		}
		assertNull(viewer.progressDialog);

		AdlibAdViewContainer banner = Start.find(viewer.getWindow().getDecorView(), AdlibAdViewContainer.class);
		assertEquals(0, banner.getChildCount());
		assertEquals(0, banner.getHeight());
	}
}
