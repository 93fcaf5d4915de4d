/*
 * Opens RewardActivity on the portal home page and walks it through page loads, the back key, a
 * browser request from the JavaScript bridge and the close button. The toolbar, title and WebView
 * are read out of the content layout by child position. Page changes are simulated by calling
 * onPageFinished on the WebView's client directly, and the test checks the toolbar after each
 * call.
 */
package jp.co.velnelin.webview;

import static jp.co.valvilio.reward.sdk.RewardSdkTest.await;
import static jp.co.valvilio.reward.sdk.RewardSdkTest.startHost;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import jp.co.velnelin.sdk.core.ui.bridge.JavascriptBridge;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RewardActivityTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = startHost("APP1");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void portalPagesSetTheToolbarAndBackGoesHome() throws Exception {
		String portal = server.url() + "portal/";
		ActivityController<RewardActivity> controller = Robolectric.buildActivity(RewardActivity.class,
				new Intent().putExtra("weburl", portal + "home")).setup();
		RewardActivity activity = controller.get();
		// These child positions match RewardActivity's layout order, so reordering its views
		// breaks the lookups below.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup toolbar = (ViewGroup) layout.getChildAt(0);
		View back = toolbar.getChildAt(0), settings = toolbar.getChildAt(3), close = toolbar.getChildAt(4);
		TextView title = (TextView) toolbar.getChildAt(2);
		WebView web = (WebView) layout.getChildAt(3);
		ShadowWebView shadow = shadowOf(web);
		WebViewClient client = shadow.getWebViewClient();
		assertEquals(portal + "home", shadow.getLastLoadedUrl());

		// On home, back is hidden and settings is shown.
		client.onPageFinished(web, portal + "home");
		assertEquals(View.INVISIBLE, back.getVisibility());
		assertEquals(View.VISIBLE, settings.getVisibility());
		// The settings button loads the portal's setting page.
		settings.performClick();
		assertEquals(portal + "setting", shadow.getLastLoadedUrl());
		client.onPageFinished(web, portal + "setting");
		assertEquals("Settings", title.getText().toString());
		assertEquals(View.INVISIBLE, settings.getVisibility());
		client.onPageFinished(web, portal + "history");
		assertEquals("Point history", title.getText().toString());
		// The agreement page hides the close button.
		client.onPageFinished(web, portal + "agreement");
		assertEquals(View.INVISIBLE, close.getVisibility());

		web.loadUrl(portal + "complete?id=a1");
		// On the complete page the back key is consumed (onKeyDown returns true) and the portal
		// home page is loaded.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(portal + "home", shadow.getLastLoadedUrl());

		((JavascriptBridge) shadow.getJavascriptInterface("JavascriptBridge")).openBrowser("https://example.org/offer", portal + "home");
		Intent browser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("https://example.org/offer", browser.getStringExtra("weburl"));
		assertEquals(portal + "home", browser.getStringArrayListExtra("closeurls").get(0));
		// A RESULT_OK from that activity reloads the portal page once.
		shadowOf(activity).receiveResult(browser, Activity.RESULT_OK, null);
		assertEquals(1, shadow.getReloadInvocations());

		close.performClick();
		assertTrue(activity.isFinishing());
		// Destroying the finished activity sends one sync, which arrives asynchronously and so is
		// awaited.
		controller.destroy();
		await(() -> server.received("/api/sync").size() == 1);
	}
}
