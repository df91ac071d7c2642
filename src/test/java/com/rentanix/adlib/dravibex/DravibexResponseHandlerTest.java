/*
 * Feeds three canned ad-server answers to DravibexResponseHandler and records, for each one, what
 * the listener received and the result code cached under the request URL. The same answers list
 * collects entries across all parse calls, so order matters in the single assertion.
 */
package com.rentanix.adlib.dravibex;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.rentanix.adlib.dravibex.util.DravibexConfig;
import com.rentanix.adlib.platform.AdlibPlatformManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DravibexResponseHandlerTest {

	final List<Object> answers = new ArrayList<Object>();

	/**
	 * Each call appends two entries: the listener's answer (path and length, or an error code),
	 * then the cached resultCode, or null when nothing was cached.
	 */
	void parse(String response) throws Exception {
		JSONObject request = new JSONObject().put("prod", 5).put("adListener", new AdListener() {
			public void onAdsLoaded(JSONObject result) {
				answers.add(result.optString("pak_path") + " " + result.optLong("length"));
			}

			public void onError(int error) {
				answers.add(error);
			}
		});
		DravibexManager manager = new DravibexManager();
		// The handler is driven directly with a message of what 2 carrying the raw response text,
		// so no network or looper is involved.
		new DravibexResponseHandler(manager, request, "http://ad.example/req").handleMessage(Message.obtain(null, 2, response));
		answers.add(manager.cacheEntries.containsKey("http://ad.example/req") ? manager.cacheEntries.get("http://ad.example/req").resultCode : null);
	}

	@Test
	public void answerWithAdsGivesItsDownloadedPackageOneWithNoneNoAdAndOneWithoutIntervalABadAnswer() throws Exception {
		AdlibPlatformManager.getInstance().init(RuntimeEnvironment.getApplication(), null);
		// A 3-byte file stands for the first ad's downloaded content, whose length in the answer
		// is also 3.
		File pak = new File(DravibexConfig.pakPath + "/banner/cube/01.pak");
		pak.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(pak)) {
			out.write(new byte[3]);
		}

		parse("{\"result\":\"0\",\"data\":{\"interval\":60,\"ads\":[{\"contents\":{\"length\":3,\"main\":\"http://fs.example/cube_01.pak\"}},"
				+ "{\"contents\":{\"length\":9,\"main\":\"http://fs.example/other_01.pak\"}}]}}");
		parse("{\"result\":\"0\",\"data\":{\"interval\":60,\"ads\":[]}}");
		parse("{\"result\":\"0\",\"data\":{\"ads\":[{\"contents\":{\"length\":3,\"main\":\"http://fs.example/cube_01.pak\"}}]}}");

		// Traced per answer: the ads list yields the file's path with length 3 and no cache entry;
		// the empty list gives error 200 and no cache entry; the answer missing interval gives
		// 400, both to the listener and in the cache.
		assertEquals(List.of(pak.getPath() + " 3", "null", 200, "null", 400, 400).toString(), answers.toString());
	}
}
