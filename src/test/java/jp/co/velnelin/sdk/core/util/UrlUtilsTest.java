/*
 * Checks that UrlUtils classifies portal pages by path only on the configured reward host, and
 * which host, port and path values UrlBuilder accepts.
 */
package jp.co.velnelin.sdk.core.util;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.sample.reward.sdk.data.config.AppConfig;
import jp.co.sample.reward.sdk.error.UrlFormatException;
import jp.co.sample.reward.sdk.net.url.UrlBuilder;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest {

	@Test
	public void portalPagesAreSortedByPathOnTheRewardHostOnly() {
		AppConfig.getInstance().put("rewardhost", "127.0.0.1");
		String p = "http://127.0.0.1:8080/portal/";
		assertTrue(UrlUtils.blocksBackNavigation(p + "home") && !UrlUtils.hidesCloseButton(p + "home"));
		assertTrue(UrlUtils.hidesCloseButton(p + "agreement") && UrlUtils.blocksBackNavigation(p + "agreement"));
		assertTrue(UrlUtils.isSettingPage(p + "setting") && UrlUtils.isSettingPage(p + "setting/notify"));
		// Matching goes by whole path segment: "setting" and "setting/notify" count, while
		// "settings" does not.
		assertFalse(UrlUtils.isSettingPage(p + "settings"));
		assertTrue(UrlUtils.isPointHistoryPage(p + "history?page=2"));
		assertTrue(UrlUtils.returnsToHome(p + "complete?id=a1"));
		// An offer page shows the settings button but does not return to home.
		assertTrue(UrlUtils.showsSettingsButton(p + "offer/1") && !UrlUtils.returnsToHome(p + "offer/1"));
		// The same paths on another host are not classified.
		assertFalse(UrlUtils.showsSettingsButton("http://example.org/portal/home"));
		assertFalse(UrlUtils.isSettingPage("http://example.org/portal/setting"));
		// A null URL gives false rather than throwing.
		assertFalse(UrlUtils.returnsToHome(null) || UrlUtils.showsSettingsButton(null) || UrlUtils.blocksBackNavigation(null));
	}

	@Test
	public void urlsAreBuiltOnlyFromAHostAPortNumberAndAPath() throws Exception {
		AppConfig.getInstance().put("rewardscheme", "https");
		// An empty port leaves the port out of the URL. The scheme comes from the rewardscheme
		// setting.
		assertEquals("https://reward.example.org/portal/home", new UrlBuilder().setHost("reward.example.org").setPort("").setHomePath("/portal/home").build());
		assertEquals("https://127.0.0.1:8080/x", new UrlBuilder().setHost("127.0.0.1").setPort("8080").setHomePath("/x").build());
		// Each row is host, port and path. An empty, null or spaced host, a non-numeric port, a
		// path without a leading slash, and a null path must each throw UrlFormatException.
		for (String[] bad : new String[][]{{"", "", "/x"}, {null, "", "/x"}, {"a b", "", "/x"}, {"h", "80a", "/x"}, {"h", "", "x"}, {"h", "", null}}) {
			try {
				new UrlBuilder().setHost(bad[0]).setPort(bad[1]).setHomePath(bad[2]).build();
				fail(String.join(",", String.valueOf(bad[0]), bad[1], String.valueOf(bad[2])));
			} catch (UrlFormatException expected) {
			}
		}
	}
}
