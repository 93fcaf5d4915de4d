/*
 * Runs ApiRequestTask and ImageDownloadTask against a local stub server. Each callback records one
 * string in heard, and the test waits on the list's size between requests. The API test covers a
 * 200 answer, a 400 for an unknown app code, an empty 200 body and a stopped server. The image
 * test covers a decoded image, a missing image and a malformed URL.
 */
package jp.co.a.a.a.h.task;

import static jp.co.valvilio.reward.sdk.RewardSdkTest.await;
import static jp.co.valvilio.reward.sdk.RewardSdkTest.startHost;
import static org.junit.Assert.*;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.a.a.a.h.callback.ApiCallback;
import jp.co.a.a.a.h.callback.ImageCallback;
import jp.co.vendor.sdk.core.network.model.ApiResponse;
import jp.co.vendor.sdk.core.network.model.ImageResult;
import jp.co.vendor.sdk.core.network.type.HttpMethod;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpTasksTest {
	/**
	 * A thread-safe list, because callbacks may be added from another thread while the test polls
	 * its size.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<String>();

	private final ApiCallback api = new ApiCallback() {
		public void onSuccess(ApiResponse r) { heard.add(r.getBody() + " " + r.getUrl().getPath()); }
		public void onFailure(int code, String message) { heard.add(code + " " + message); }
	};

	private final ImageCallback image = new ImageCallback() {
		public void onImage(ImageResult r) { heard.add(r.getImageName() + " " + r.getBitmap().getWidth() + "x" + r.getBitmap().getHeight()); }
		// Errors delivered off the main looper get a suffix, so the exact-match assertions also
		// prove the error arrived on the main thread.
		public void onError(String message) { heard.add(message + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread")); }
	};

	@Test
	public void apiRequestAnswersBodyBadRequestOrFailure() throws Exception {
		StubServer server = startHost("APP1");
		new ApiRequestTask(new URL(server.url() + "api/appcode"), HttpMethod.POST,
				Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded"), "appcode=APP1", api).execute();
		// await also idles the main looper, which lets callbacks posted there run before the size
		// check.
		await(() -> heard.size() == 1);
		assertEquals("ok /api/appcode", heard.get(0));
		new ApiRequestTask(new URL(server.url() + "api/sync?appcode=NOPE"), HttpMethod.GET, api).execute();
		await(() -> heard.size() == 2);
		// The callback receives the status code and its reason text as the message.
		assertEquals("400 Bad Request", heard.get(1));
		// This handler answers only /empty, with an empty text body, and returns null for every
		// other path.
		server.add((s, path, params, ex) -> "/empty".equals(path) ? StubServer.Reply.text("") : null);
		new ApiRequestTask(new URL(server.url() + "empty"), HttpMethod.GET, api).execute();
		await(() -> heard.size() == 3);
		assertEquals(" /empty", heard.get(2)); // an empty 200 body is a success
		server.stop();
		new ApiRequestTask(new URL(server.url() + "api/sync"), HttpMethod.GET, api).execute();
		await(() -> heard.size() == 4);
		assertEquals("0 Connection failed", heard.get(3)); // no status came back
	}

	@Test
	public void imageIsDecodedAndTagged() throws Exception {
		StubServer server = startHost("APP1");
		new ImageDownloadTask(server.url() + "reward/icon.png", "icon", image).execute();
		await(() -> heard.size() == 1);
		// The test icon decodes to a 4 by 3 bitmap, and the name passed in comes back on the
		// result.
		assertEquals("icon 4x3", heard.get(0));
		new ImageDownloadTask(server.url() + "reward/none.png", "none", image).execute();
		await(() -> heard.size() == 2);
		assertEquals("Image download Connection failed", heard.get(1));
		// execute is never called here. The invalid URL is reported from the constructor itself,
		// so heard already holds the message without waiting.
		new ImageDownloadTask("not a url", "bad", image);
		assertEquals("Image URL is invalid", heard.get(2));
		server.stop();
	}
}
