/*
 * Runs BadgeManager and UserInfoManager against a replacement server whose data folder is a
 * temporary copy of the stubs with its own badges.json. Badge views for tab1 to tab5 show or hide
 * as syncs apply answers. Request counts from the server show that a cancelled sync does not stop
 * the next one. The server and system property are shared through Start and are cleared after the
 * test.
 */
package kr.co.sysavan.comico.control;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Start;
import kr.co.sysavan.comico.R;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class BadgeManagerTest {
	/**
	 * The folder serves as the server's data directory, so badges.json can be rewritten between
	 * syncs.
	 */
	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	@After
	public void stopServer() {
		// Cleared so servers started by other tests read the default data again.
		System.clearProperty("server.data");
		Start.server.stop();
	}

	void serve(String badges) throws Exception {
		Files.write(new File(data.getRoot(), "badges.json").toPath(), badges.getBytes("UTF-8"));
	}

	/**
	 * The badge's text when it is visible, null when it is hidden.
	 */
	static String shown(BadgeManager.BadgeView view) {
		return view.getVisibility() == View.VISIBLE ? ((TextView) view.findViewById(R.id.tv_badge)).getText().toString() : null;
	}

	static int requests(String path) {
		int n = 0;
		// A copy is iterated because the server adds requests from its own thread.
		for (String request : new ArrayList<>(Start.server.requests)) if (request.endsWith(path)) n++;
		return n;
	}

	@Test
	public void aBadgeShowsItsCountAndHidesForZeroOrNoCountAndACancelledSyncDoesNotBlockTheNext() throws Exception {
		// Every stub file except badges.json is linked in, so all other answers stay as in the
		// stubs.
		for (File file : new File("stubs/server/data").listFiles()) {
			if (!file.getName().equals("badges.json")) Files.createSymbolicLink(new File(data.getRoot(), file.getName()).toPath(), file.getAbsoluteFile().toPath());
		}
		// "TAB1" still reaches tab1's badge; 0 and "0" both hide a badge, and tab5 has no key at
		// all.
		serve("{\"TAB1\": \"3\", \"tab2\": 0, \"tab3\": \"0\", \"tab4\": 12}");
		System.setProperty("server.data", data.getRoot().getPath());
		Start.server = ReplacementServer.start();
		List<BadgeManager.BadgeView> views = new ArrayList<>();
		for (int i = 1; i <= 5; i++) views.add(new BadgeManager.BadgeView("tab" + i, RuntimeEnvironment.getApplication()));

		BadgeManager.getInstance().syncBadgeNumbers();
		Start.settle(500);
		String[] expected = { "3", null, null, "12", null };
		for (int i = 0; i < 5; i++) assertEquals("tab" + (i + 1), expected[i], shown(views.get(i)));

		// a count that drops to "0" hides its badge; a key the answer leaves out keeps its count
		serve("{\"tab1\": \"0\", \"tab5\": \"1\"}");
		BadgeManager.getInstance().syncBadgeNumbers();
		Start.settle(500);
		expected = new String[] { null, null, null, "12", "1" };
		for (int i = 0; i < 5; i++) assertEquals("tab" + (i + 1), expected[i], shown(views.get(i)));

		// a sync cancelled in flight (the main frame closing) leaves the next one free to run
		BadgeManager.getInstance().syncBadgeNumbers();
		BadgeManager.getInstance().cancelSync();
		UserInfoManager.getInstance().syncUserInfo();
		UserInfoManager.getInstance().cancelSync();
		Start.settle(300);
		// Counts taken after the cancelled syncs; each retry must then add exactly one request.
		int badges = requests("/api/badge_number"), userInfo = requests("/api/user_info");
		BadgeManager.getInstance().syncBadgeNumbers();
		UserInfoManager.getInstance().syncUserInfo();
		Start.settle(500);
		assertEquals(badges + 1, requests("/api/badge_number"));
		assertEquals(userInfo + 1, requests("/api/user_info"));
	}
}
