/*
 * Starts the main frame through Start.launch, binds an ad container and asks for a full
 * interstitial. It then runs pause, resume and destroy through the activity's Instrumentation,
 * checking that the library never adds a child to the container and that destroy leaves it empty.
 */
package kr.co.sysavan.comico.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;

import com.rentanix.adlib.AdlibAdViewContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import host.Start;

@RunWith(RobolectricTestRunner.class)
public class AdLibMainFrameBaseTest {

	@After
	public void stopServer() {
		Start.server.stop();
	}

	@Test
	public void mainFrameRunsItsLifecycleWithTheLibraryAndNoAd() throws Exception {
		Activity activity = Start.launch();
		AdLibMainFrameBase main = (AdLibMainFrameBase) activity;
		// adlibManager is expected to be set once the launch is done.
		assertNotNull(main.adlibManager);

		AdlibAdViewContainer container = new AdlibAdViewContainer(main);
		main.bindAdsContainer(container);
		main.showFullInterstitialAd();
		Start.settle(200);
		assertEquals(0, container.getChildCount());

		// Reads the activity's private mInstrumentation field so lifecycle steps can be called
		// directly, outside a controller.
		Instrumentation instrumentation = ReflectionHelpers.getField(main, "mInstrumentation");
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnResume(main);
		Start.settle(200);
		assertEquals(0, container.getChildCount());

		// A child put in by hand, so the test can see the destroy below empty the container.
		container.addView(new View(main)); // as a platform's banner would be
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnDestroy(main);
		assertEquals(0, container.getChildCount());
	}
}
