package jp.obdeTia;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Start-up reports to the game server and the studio's own ads: the self-ad list
 * (selfAds, selfAdIcons), their images in the image cache, and the ad pick.
 */
public class ServerReporter {
	private GameEngine game;

	public ServerReporter(GameEngine game) {
		this.game = game;
	}

	/**
	 * With no names, loads the self-ad list from "selfAdList.php": one entry a line, fields split
	 * by "~". A line "icon~network~type~image~priority" is an icon weight (AdIcon); any other
	 * line gives the ResourceEntry fields in constructor order. With names, downloads those images
	 * into the image cache.
	 */
	public void report(final String... files) {
		if (files.length > 0) {
			new Thread(new Runnable() {
				public void run() {
					for (String f : files) download(game.debugFlags.serverUrl + "img/" + f, new File(GameEngine.getImageCacheDir(game.activity) + f));
				}
			}).start();
			return;
		}
		AdServerRequest.prepare(game, new AdServerRequest.ApiRequest("selfAdList.php") {
			@Override
			public void onSuccess() {
				game.selfAds.clear();
				game.selfAdIcons.clear();
				for (String line : request.body.split("\n")) {
					String[] f = line.trim().split("~", -1);
					if (f.length < 2) continue;
					if (f[0].equals("icon")) game.selfAdIcons.add(new AdIcon(at(f, 1), at(f, 2), at(f, 3), at(f, 4)));
					else game.selfAds.add(new ResourceEntry(at(f, 0), at(f, 1), at(f, 2), at(f, 3),
							"1".equals(at(f, 4)), "1".equals(at(f, 5)), at(f, 6), at(f, 7), at(f, 8), at(f, 9), at(f, 10),
							at(f, 11), at(f, 12), at(f, 13), at(f, 14), at(f, 15), at(f, 16), at(f, 17), at(f, 18),
							at(f, 19), at(f, 20), at(f, 21)));
				}
			}
		}).addParam("appName", game.packageName).addParam("local", GameEngine.isJapanese ? "j" : "e").execute();
	}

	private static String at(String[] f, int i) {
		return i < f.length && f[i].length() > 0 ? f[i] : null;
	}

	/** The boot report. */
	public void reportStart() {
		AdServerRequest.prepare(game, new AdServerRequest.ApiRequest("bootReport.php"))
				.addParam("appName", game.packageName).addParam("version", game.versionName)
				.addParam("os", "android").execute();
	}

	/** Sends the pairs once: a success is saved as "testdaze" 1. */
	public void reportLocale(String k1, String v1, String k2, String v2, String k3, String v3) {
		AdServerRequest.prepare(game, new AdServerRequest.ApiRequest("localeReport.php") {
			@Override
			public void onSuccess() {
				game.prefStore.saveInt("testdaze", 1);
			}
		}).addParam(k1, v1).addParam(k2, v2).addParam(k3, v3).addParam("appName", game.packageName).execute();
	}

	/** Loads appName's icon (img/&lt;appName&gt;Icon.png) and hands it to the title banner. */
	public void requestIcon(final String appName) {
		new Thread(new Runnable() {
			public void run() {
				File f = new File(GameEngine.getImageCacheDir(game.activity) + appName + "Icon.png");
				final Drawable d = (f.exists() || download(game.debugFlags.serverUrl + "img/" + appName + "Icon.png", f))
						? Drawable.createFromPath(f.getPath()) : null;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						game.hudLayer.setIcon(d, d == null ? null : ResourceEntry.findByName(game.selfAds, appName));
					}
				});
			}
		}).start();
	}

	static boolean download(String url, File dest) {
		try {
			dest.getParentFile().mkdirs();
			HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
			if (c.getResponseCode() != 200) return false;
			InputStream in = c.getInputStream();
			FileOutputStream out = new FileOutputStream(dest);
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			DebugLog.log("download", url, e);
			return false;
		}
	}

	public static ResourceEntry pickIcon(GameEngine game, ArrayList<ResourceEntry> list, int cycle, int n, String slot, String tag) {
		return pickAd(game, list, cycle, n, slot, tag);
	}

	/**
	 * Picks a self ad by rotation: entry (seq + seed) of those that are not this app, not tapped
	 * this month ("AppData_Month_Tap") and not started this month (DataBroadcastReceiver). null
	 * when none is left.
	 */
	public static ResourceEntry pickAd(GameEngine game, ArrayList<ResourceEntry> list, int seq, int seed, String slot, String tag) {
		ArrayList<ResourceEntry> candidates = new ArrayList<ResourceEntry>();
		Context ctx = game.activity;
		for (ResourceEntry e : list) {
			if (game.prefStore.getIntPref("AppData_Month_Tap", game.storeUrlPrefix + e.path, 0) == AdServerRequest.currentTag()) continue;
			if (e.path.length() > 0 && DataBroadcastReceiver.isSameBoot(ctx, e.path)) continue;
			candidates.add(e);
		}
		if (candidates.isEmpty()) return null;
		return candidates.get(Math.abs(seq + seed) % candidates.size());
	}
}
