/*
 * Shows that DravibexAd reports every show call's end through its listener. With no ad available,
 * both a banner and a virtual ad report NO_AD after the looper runs. Only the virtual ad leaves a
 * refresh timer behind, read through reflection, and reset is called at the end.
 */
package kr.co.dravibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.rentanix.adlib.AdError;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DravibexAdTest {

	@Test
	public void showCallsEndInTheListenersNoAdCallbackAndAVirtualAdSchedulesItsRefresh() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Object> events = new ArrayList<Object>();
		DravibexAd ad = new DravibexAd(caller, new DravibexAdListener() {
			public void onAdLoaded() {
				events.add("loaded");
			}

			public void onAdError(AdError error) {
				events.add(error);
			}
		});

		ad.showBanner("unit-banner");
		// 600 ms of looper time lets the show finish and its callback arrive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(List.of(AdError.NO_AD), events);
		// A banner that got no ad keeps no refresh timer.
		assertNull(ReflectionHelpers.getField(ad, "refreshTimer"));

		ad.showVirtual("unit-virtual", PrefStore.ScreenCorner.TOP_LEFT);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(List.of(AdError.NO_AD, AdError.NO_AD), events);
		// A virtual ad schedules its refresh even after NO_AD.
		assertNotNull(ReflectionHelpers.getField(ad, "refreshTimer"));
		// Called so the scheduled refresh does not go on after the test.
		ad.reset();
	}
}
