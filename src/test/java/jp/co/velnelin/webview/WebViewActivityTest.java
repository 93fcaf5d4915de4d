/*
 * Tests WebViewActivity's button bar, its close URLs and the login-link rewrite in the staging
 * environment. The first test loads a start page, presses back, forward and reload by child
 * position, and checks that the activity finishes with RESULT_OK once a close URL finishes
 * loading. The second test sets rewardenvironment to STG and restores PRD in finally, because
 * AppConfig is shared between tests.
 */
package jp.co.velnelin.webview;

import static jp.co.valvilio.reward.sdk.RewardSdkTest.await;
import static jp.co.valvilio.reward.sdk.RewardSdkTest.startHost;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.sample.reward.sdk.data.config.AppConfig;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	@Test
	public void browsesAndClosesWithOkOnACloseUrl() throws Exception {
		StubServer server = startHost("APP1");
		String start = server.url() + "portal/agreement", done = server.url() + "portal/home";
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("weburl", start)
				.putStringArrayListExtra("closeurls", new ArrayList<String>(Arrays.asList(done)))).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		WebView web = (WebView) layout.getChildAt(3);
		ViewGroup buttons = (ViewGroup) layout.getChildAt(4);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(start, shadow.getLastLoadedUrl());

		buttons.getChildAt(1).performClick();
		// Forward does nothing without history. Back is only taken once the shadow reports
		// canGoBack.
		assertEquals("no page to go forward to", 0, shadow.getGoForwardInvocations());
		shadow.setCanGoBack(true);
		buttons.getChildAt(0).performClick();
		buttons.getChildAt(3).performClick();
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals(1, shadow.getReloadInvocations());

		// A page that is not in closeurls leaves the activity open.
		shadow.getWebViewClient().onPageFinished(web, server.url() + "portal/history");
		assertFalse(activity.isFinishing());
		shadow.getWebViewClient().onPageFinished(web, done);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Finishing on a close URL also sends one /api/close request.
		await(() -> server.received("/api/close").size() == 1);
		server.stop();
	}

	@Test
	public void stagingLoginLinksLoadTheLoginHostInstead() {
		AppConfig.getInstance().put("rewardenvironment", "STG");
		try {
			WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
					new Intent().putExtra("weburl", "https://example.org/")).setup().get();
			ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
			WebView web = (WebView) layout.getChildAt(3);
			// The staging login link is intercepted (the method returns true), and the same path
			// is loaded on the host without its leading "stg." label.
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://stg.login.example/in"));
			assertEquals("https://login.example/in", shadowOf(web).getLastLoadedUrl());
		} finally {
			// Restores the environment so later tests see PRD.
			AppConfig.getInstance().put("rewardenvironment", "PRD");
		}
	}
}
