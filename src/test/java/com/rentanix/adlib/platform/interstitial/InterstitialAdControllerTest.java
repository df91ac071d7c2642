/*
 * Checks the order in which InterstitialAdController asks its native, exchange and 3D ad sources,
 * and when a round ends. It swaps each loader's listener, reached through reflection, for a
 * wrapper. The wrapper logs every error under a source code (11, 21, 31) and then passes it on, so
 * the controller's own reaction still runs. The handler given to queryAd logs the final message,
 * and idling the main looper lets the whole chain finish before the log is copied.
 */
package com.rentanix.adlib.platform.interstitial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.dravibex.DravibexAdLoader;
import com.rentanix.adlib.exad.ExchangeAdListener;
import com.rentanix.adlib.exad.ExchangeAdLoader;
import com.rentanix.adlib.nativead.NativeAdLoader;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdControllerTest {

	final List<String> log = new ArrayList<String>();

	/** Queries the sources; each answer a source gives is logged with its code; an exchange ad is taken when one is given. */
	List<String> query(boolean testMode, boolean preRequest, final String exchangeAd) {
		log.clear();
		AdlibManagerCore core = new AdlibManagerCore("key");
		core.setAdlibTestMode(testMode);
		InterstitialAdController controller = new InterstitialAdController(RuntimeEnvironment.getApplication(), core, preRequest);
		// The loaders are private fields, so the test reads them by name. A renamed field breaks
		// the test at runtime rather than at compile time.
		NativeAdLoader nativeLoader = ReflectionHelpers.getField(controller, "nativeLoader");
		nativeLoader.listener = logged("11", nativeLoader.listener);
		DravibexAdLoader dravibexLoader = ReflectionHelpers.getField(controller, "dravibexLoader");
		dravibexLoader.listener = logged("31", dravibexLoader.listener);
		ExchangeAdLoader exchangeLoader = ReflectionHelpers.getField(controller, "exchangeLoader");
		final ExchangeAdListener exchange = exchangeLoader.listener;
		// The exchange source never reaches the network here: every error it reports is logged and
		// then turned into either the given ad or the same error for the controller's original
		// listener.
		exchangeLoader.listener = new ExchangeAdListener() {
			public void onAdsLoaded(String rep, String nurl) {
			}

			public void onError(int error) {
				log.add("21:" + error);
				if (exchangeAd != null) exchange.onAdsLoaded(exchangeAd, null);
				else exchange.onError(error);
			}
		};
		controller.queryAd(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				log.add("what " + msg.what + (msg.what == 1 ? " " + ((JSONObject) msg.obj).optInt("adMode") + " " + ((JSONObject) msg.obj).optString("adData") : ""));
			}
		});
		// Runs every message queued on the main looper, including the final one to the handler,
		// before the log is read.
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<String>(log);
	}

	@SuppressWarnings("unchecked")
	<T> T logged(final String code, final T listener) {
		Class<?> type = listener.getClass().getInterfaces()[0];
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getName().equals("onError")) log.add(code + ":" + args[0]);
			return method.invoke(listener, args);
		});
	}

	@Test
	public void sourcesAreAskedNativeExchange3DThenAllFailedAndTheFirstAdEndsTheRound() {
		// In normal mode, all three sources fail in order 11, 21, 31 and then what -1 arrives.
		// Test mode asks 31 first and skips the exchange. Pre-request mode never reaches 31. An
		// exchange ad stops the round with what 1, adMode 21 and the ad text.
		assertEquals(List.of("11:200", "21:200", "31:200", "what -1"), query(false, false, null));
		assertEquals(List.of("31:200", "11:200", "what -1"), query(true, false, null));
		assertEquals(List.of("11:200", "21:200", "what -1"), query(false, true, null));
		assertEquals(List.of("11:200", "21:200", "what 1 21 <ad/>"), query(false, false, "<ad/>"));
	}
}
