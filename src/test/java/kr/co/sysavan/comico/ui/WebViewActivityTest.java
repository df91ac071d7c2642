/*
 * Robolectric tests of WebViewActivity, with the page web view and offer wall replaced by the
 * Pages shadows. A login page opened from the bookshelf hands a cancel or login result back to its
 * caller and finishes. A page not opened for login follows a login link on to its next URL, and
 * its nav bar goes back in history or on to the bookshelf. Each test gets a fresh replacement
 * server in Start.server and no registered MainFrame instance, and open builds whatever activity
 * an intent names.
 */
package kr.co.sysavan.comico.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.Start;
import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.R;
import kr.co.sysavan.comico.control.Pages;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Pages.PageWebView.class, Pages.OfferWall.class })
public class WebViewActivityTest {

	@Before
	public void startServer() throws Exception {
		// Kept in the static Start.server so that stopServer, which runs after every test, stops
		// this same instance.
		Start.server = ReplacementServer.start();
		// a run with no main frame (an earlier test's may still be registered)
		java.lang.reflect.Field instance = MainFrame.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The field is static, so the target object is null and the value set is null.
		instance.set(null, null);
	}

	@After
	public void stopServer() {
		Start.server.stop();
	}

	static WebViewActivity open(Intent intent) throws Exception {
		// The class comes from the intent's component rather than being fixed, so a factory intent
		// naming anything but a WebViewActivity fails at the cast.
		return (WebViewActivity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
	}

	@Test
	public void loginPageReturnsCancelOrLoginAndNavButtonsGoBackOrToTheBookshelf() throws Exception {
		// the login page as the bookshelf opens it: its title, cancel and no bookshelf button
		WebViewActivity login = open(WebViewActivity.loginIntent(RuntimeEnvironment.getApplication(), true, false));
		assertEquals(AppConfig.getLoginUrl(), shadowOf(Pages.page(login)).getLastLoadedUrl());
		assertEquals(R.drawable.navbar_title_login, shadowOf(((ImageView) login.findViewById(R.id.navbar_title)).getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, login.findViewById(R.id.btn_mycomic_in_nav).getVisibility());
		login.findViewById(R.id.btn_cancel).performClick();
		// Cancel puts REQUEST_CANCEL as the activity's result for the caller to read.
		assertEquals(WebViewActivity.REQUEST_CANCEL, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());

		login = open(WebViewActivity.loginIntent(RuntimeEnvironment.getApplication(), true, false));
		// With the page opened for login, the loggedin link finishes it with REQUEST_LOGIN_BACK
		// instead of following next, so the last URL loaded is still the login URL.
		Pages.follow(Pages.page(login), "comico://x?action=loggedin&id=kim&pw=pw1&next=/mycomic/");
		assertEquals(WebViewActivity.REQUEST_LOGIN_BACK, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());
		assertEquals(AppConfig.getLoginUrl(), shadowOf(Pages.page(login)).getLastLoadedUrl());

		// a page not opened for login goes on to the page after the login
		WebViewActivity page = open(WebViewActivity.startIntent(RuntimeEnvironment.getApplication(), AppConfig.getStoreUrl(), "store", 0, false, true));
		WebView web = Pages.page(page);
		Pages.follow(web, "comico://x?action=loggedin&id=kim&pw=pw1&next=/store/mine");
		// The next path is resolved against AppConfig.baseUrl: "/store/mine" becomes baseUrl +
		// "/store/mine".
		assertEquals(AppConfig.baseUrl + "/store/mine", shadowOf(web).getLastLoadedUrl());
		assertFalse(page.isFinishing());

		// back in the page's history, then the bookshelf
		Pages.loaded(web);
		Pages.follow(web, AppConfig.baseUrl + "/store/item/9");
		// The history passed to Pages.loaded has the store page before the item page, which makes
		// the back button show. After one step back the store page is first, so the button hides
		// again.
		Pages.loaded(web, AppConfig.baseUrl + "/store/mine", AppConfig.baseUrl + "/store/item/9");
		assertTrue(page.isBackButtonVisible());
		page.findViewById(R.id.btn_back).performClick();
		assertEquals(AppConfig.baseUrl + "/store/mine", web.getUrl());
		assertFalse(page.isBackButtonVisible());
		page.findViewById(R.id.btn_mycomic_in_nav).performClick();
		// The bookshelf button starts MyComicActivity, which lives in another package and is named
		// by its class name, and finishes this page.
		assertEquals("kr.co.sysavan.comicomen.MyComicActivity", shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertTrue(page.isFinishing());
	}
}
