package jp.obdeTia;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Base of a game's logic (GameEngine.gameLogic): the hooks the engine, the ranking screen and the
 * dialog overlay call, the shared helpers, and the requests to the game server.
 */
public class AdServerRequest {

	// ===== Shared helpers =====

	public static float sqrt(float f) { return (float)Math.sqrt(f); }
	public static float sin(float rad) { return (float)Math.sin(rad); }
	public static float cos(float rad) { return (float)Math.cos(rad); }

	public static String join(Object[] parts) {
		StringBuilder s = new StringBuilder();
		for (Object o : parts) s.append(String.valueOf(o));
		return s.toString();
	}

	/** 0 for null or a string that is not a number. */
	public static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean matches(String a, String b) { return isEqual(a, b); }

	public static boolean isNumeric(String s) {
		return s != null && s.matches("[0-9]+");
	}

	public static int lengthOf(Object array) {
		return array == null ? 0 : java.lang.reflect.Array.getLength(array);
	}

	/** t/dur clamped to 0..1, raised to pow: 0 at the start, 1 at the end. */
	public static float easeIn(float t, float dur, int pow) {
		float p = dur <= 0 ? 1 : Math.max(0, Math.min(1, t / dur));
		return (float)Math.pow(p, pow);
	}

	public static float easeOut(float t, float dur, int pow) {
		float p = dur <= 0 ? 1 : Math.max(0, Math.min(1, t / dur));
		return 1 - (float)Math.pow(1 - p, pow);
	}

	public static int currentYear() { return Calendar.getInstance().get(Calendar.YEAR); }
	/** 1 to 12. */
	public static int currentMonth() { return Calendar.getInstance().get(Calendar.MONTH) + 1; }
	public static int currentDay() { return Calendar.getInstance().get(Calendar.DAY_OF_MONTH); }
	/** The month as yyyymm, for example 202605. */
	public static int currentTag() { return currentYear() * 100 + currentMonth(); }

	/**
	 * {x, y, w, h} regions of buttonTexture: 0 share (JP), 1 share (EN), 2 card close, 3 to 5
	 * free, 6 LINE.
	 */
	public static int[][] uiRects = {
			{0, 0, 256, 80}, {0, 80, 256, 80}, {256, 0, 64, 64}, {256, 64, 64, 64},
			{320, 0, 64, 64}, {320, 64, 64, 64}, {0, 160, 256, 80}, };
	/** {x, y, w, h} regions of spriteTexture: 0 to 6 level icons, 7 icon background, 8 empty slot. */
	public static int[][] iconFrames = {
			{0, 0, 64, 64}, {64, 0, 64, 64}, {128, 0, 64, 64}, {192, 0, 64, 64}, {0, 64, 64, 64},
			{64, 64, 64, 64}, {128, 64, 64, 64}, {192, 64, 64, 64}, {0, 128, 64, 64}, };

	// ===== Server requests =====

	/** Binds the request to the engine, whose settings give the server address. */
	public static ApiRequest prepare(GameEngine engine, ApiRequest r) {
		r.engine = engine;
		return r;
	}
	public static ApiRequest create(GameEngine engine, ApiRequest r) { return prepare(engine, r); }
	/** A ranking request: the player's id (UUID digits) and name go with the score. */
	public static Request send(GameEngine engine, Request r) {
		prepare(engine, r).addParam("uuid", engine.userId).addParam("userName", engine.userName);
		return r;
	}

	/** A server reply: its body and its fields. */
	public static class Response {
		public String body = null;

		/** The index-th field of body split at delim, or null past the end. */
		public String getField(String delim, int index) {
			if (body == null) return null;
			String[] fields = body.split(Pattern.quote(delim), -1);
			return index < fields.length ? fields[index] : null;
		}
		public String getToken(String delim, int index) { return getField(delim, index); }
		public int getIntToken(String delim, int index) { return parseInt(getField(delim, index)); }
	}

	/**
	 * A POST of form parameters to DebugFlags.serverUrl + path. It runs on its own thread and
	 * answers with onSuccess or onFailure on the main thread, with the reply in request (also
	 * named response) and in AdData.response.
	 */
	public static class ApiRequest {
		String path;
		GameEngine engine;
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		public final Response request = new Response(), response = request;

		public ApiRequest(String path) {
			this.path = path;
		}

		public void onSuccess() {}
		public void onFailure() {}

		public ApiRequest addParam(String key, String value) {
			params.put(key, value == null ? "" : value);
			return this;
		}
		public ApiRequest add(String key, String value) { return addParam(key, value); }
		public ApiRequest param(String key, String value) { return addParam(key, value); }

		public void execute() {
			final String url = (engine != null ? engine.debugFlags : new DebugFlags()).serverUrl + path;
			new Thread(new Runnable() {
				public void run() {
					final String body = post(url, params);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							request.body = body;
							AdData.response = body;
							if (body != null) onSuccess();
							else onFailure();
						}
					});
				}
			}).start();
		}
		public void send() { execute(); }
	}

	public static class Request extends ApiRequest {
		public Request(String path) { super(path); }
	}

	/** The reply body, or null when the server cannot be reached or does not answer 200. */
	static String post(String url, Map<String, String> params) {
		HttpURLConnection c = null;
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			c = (HttpURLConnection)new URL(url).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			if (c.getResponseCode() != 200) return null;
			InputStream in = c.getInputStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) b.write(buf, 0, n);
			in.close();
			return b.toString("UTF-8");
		} catch (Exception e) {
			DebugLog.log("AdServerRequest", url, e);
			return null;
		} finally {
			if (c != null) c.disconnect();
		}
	}

	// ===== Lists =====

	/** The fields of one split line. */
	public static class Row extends ArrayList<String> {
		public Row(List<String> fields) { super(fields); }
	}
	/** Text chunks. */
	public static class TextBuffer extends ArrayList<String> {
		public void append(String s) { add(s); }
	}
	/** Packed ints. */
	public static class LineBuffer extends ArrayList<Integer> {}
	public static class Storage {}

	// ===== The game =====

	protected GameEngine engine;
	public String gamePackage = "";
	/** The package the game expects to run as; TextRenderer.resize checks it. */
	public String expectedPackage = "";
	public boolean lineInstalled = false;
	public boolean autoConnectEnabled = false;
	public boolean inPlay = false, skipAdBanners = false;
	public boolean dialogOpen = false, dismissRequested = false;
	public boolean helpOpen = false, helpDismissRequested = false;
	public boolean rankingOpen = false, exitRequested = false;
	public boolean bubbleDisabled = false;
	public int tapSound = 0, clickSoundId = 0;
	public GlTexture buttonTexture, bubbleTexture, spriteTexture;
	private boolean opStarted = false;
	private GlTexture[] rankSheets = null;

	public void attach(GameEngine engine) {
		this.engine = engine;
	}

	/** The game's own request, bound to this engine. */
	public ApiRequest sendRequest(ApiRequest r) { return prepare(engine, r); }

	/** The saved news messages are shown, then newer ones are fetched into the message board. */
	public void fetchServerData() {
		TwitterFetchListener t = new TwitterFetchListener();
		t.path = "twitterMessage.php";
		t.messageScreen = engine.overlayMenu;
		t.newMaxId = loadId("twitterMessage_newMaxID");
		t.oldMinId = loadId("twitterMessage_oldMinID");
		prepare(engine, t).addParam("newMaxID", t.newMaxId).addParam("oldMinID", t.oldMinId).execute();
	}
	private String loadId(String key) {
		String s = engine.prefStore.loadString(key);
		return s == null ? "0" : s;
	}

	public void autoConnectService() {}

	/** Records a finished share; true closes the shared card. */
	public boolean saveTwitterState(String key, int value) {
		engine.prefStore.setIntPref("share", key, value);
		return value >= 0;
	}

	/** The first start ends the opening, which lets the ads load their settings and start. */
	public void onResumeAds() {
		if (opStarted) return;
		opStarted = true;
		engine.adManager.update();
	}
	public void onResumeNetwork() {
		engine.isOffline = !engine.prefStore.isNetworkConnected();
	}
	public void onStopAds() {}
	public void release() {}
	public void onExitConfirmed() {}
	public void onAppExit() {}
	public boolean handleBack() { return false; }

	public void recordTouchTime() {}
	public void onTouchDown(int pointer, int x, int y) {}
	public void onTouchUp(int pointer, int x, int y) {}
	public void onTouchMove(int pointer, int x, int y) {}
	/** Called by GameRenderer once a frame, before the ranking and the dialogs are drawn. */
	public void onDrawFrame() {}

	public void onAdStart() {}
	public void onAdFinished() {}
	public void onAdClose() {}
	public void showUnclaimedAchievement() {}
	public void addCoins(int coins) {}
	public void onBannerClick(int bannerId) {}

	// Ranking screen
	public void setMode(GlTexture[] sheets, int count, String tag) { rankSheets = sheets; }
	public void loadTextures(GlTexture[] sheets) {}
	/** Frees the ranking sheets when the ranking closes. */
	public void setBackdrop(GlTexture[] sheets) {
		for (int i = 0; i < sheets.length; i++) {
			if (sheets[i] != null) sheets[i].delete();
			sheets[i] = null;
		}
	}
	public boolean tryRankCard(int cardIdx, boolean awarded) { return false; }
	public void finishRankCard(int cardIdx, boolean awarded) {}
	/** Text centred on x. */
	public void drawTextWithFont(String text, float x, float y, String font, String style) {
		engine.viewTransform.drawString(text, x, y, 1, font);
	}

	// Dialog overlay
	/** Draws region rect of texture at (x, y), its size divided by scale. */
	public void drawIcon(GlTexture texture, int[] rect, float x, float y, float scale) {
		engine.viewTransform.drawTextureQuad(texture, x, y, rect[2] / scale, rect[3] / scale, rect[0], rect[1], rect[2], rect[3]);
	}
	public void drawBackdrop(float alpha) {}

	/** The textures this game holds, reloaded after the GL context is lost. */
	public GlTexture[] textures() {
		ArrayList<GlTexture> t = new ArrayList<GlTexture>();
		for (GlTexture g : new GlTexture[] {buttonTexture, bubbleTexture, spriteTexture}) if (g != null) t.add(g);
		if (rankSheets != null) for (GlTexture g : rankSheets) if (g != null) t.add(g);
		return t.toArray(new GlTexture[0]);
	}
}
