/*
 * Stand-in for the studio's game server (its php paths under http://<host>/php/): the ad config,
 * the ad A/B test, banner break reports, the online ranking, the self-ad list, the boot and locale
 * reports and the news messages. It keeps what it is sent (scores by player, A/B groups by app,
 * break reports) and answers from that and from the data folder, in the "~"-separated forms the
 * app reads: adConfig.txt ("key~value" lines), selfAdList.txt (one entry a line, as
 * ServerReporter reads it) and news.txt ("id~text~author~screenName~timestamp" lines). Images
 * (img/, newApp/adBannerImage/) are served from the data folder as they are.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServerHandler implements StubServer.Handler {

	/** scoreNo -> player (uuid) -> {best score, name}. */
	public final Map<String, Map<String, String[]>> scores = new HashMap<>();
	/** appName -> players counted in group A and in group B. */
	public final Map<String, int[]> abGroups = new HashMap<>();
	/** Banner break reports: bName~eName~error~eStat. */
	public final List<String> breaks = new ArrayList<>();

	@Override
	public synchronized StubServer.Reply handle(StubServer server, String path, Map<String, String> params, HttpExchange exchange) throws IOException {
		switch (path.startsWith("/php/") ? path.substring("/php".length()) : path) {
		case "/adServerDataLoad.php":
			return StubServer.Reply.text(String.join("~", lines(server, "adConfig.txt")));
		case "/ad/debug_adABtestSet.php":
			abGroups.computeIfAbsent(params.get("appName"), k -> new int[2])["B".equals(params.get("type")) ? 1 : 0]++;
			return StubServer.Reply.text("1");
		case "/ad/debug_adABtestGet.php":
			int[] ab = abGroups.getOrDefault(params.get("appName"), new int[2]);
			return StubServer.Reply.text(ab[0] + "~" + ab[1]);
		case "/otherPHP/bannerBreakDataSet.php":
			breaks.add(params.get("bName") + "~" + params.get("eName") + "~" + params.get("error") + "~" + params.get("eStat"));
			return StubServer.Reply.text("1");
		case "/ranking2.php":
			return StubServer.Reply.text(ranking(params));
		case "/selfAdList.php":
			return StubServer.Reply.text(String.join("\n", lines(server, "selfAdList.txt")));
		case "/bootReport.php":
		case "/localeReport.php":
			return StubServer.Reply.text("1");
		case "/twitterMessage.php":
			return StubServer.Reply.text(news(server, params));
		default:
			return null;
		}
	}

	/**
	 * Keeps the player's best score and name, then answers: own best~players~own rank, then
	 * score~name~rank of the best rankingNum players. Each row's rank is its place in the sorted list,
	 * so equal scores get places of their own, as the client picks its own row by rank.
	 */
	private String ranking(Map<String, String> p) {
		Map<String, String[]> board = scores.computeIfAbsent(p.get("scoreNo"), k -> new HashMap<>());
		long score = Long.parseLong(p.getOrDefault("score", "0"));
		String[] me = board.get(p.get("uuid"));
		if (me == null || Long.parseLong(me[0]) < score) me = new String[] {"" + score, null};
		me[1] = p.getOrDefault("userName", "");
		board.put(p.get("uuid"), me);
		List<String[]> all = new ArrayList<>(board.values());
		all.sort((a, b) -> Long.compare(Long.parseLong(b[0]), Long.parseLong(a[0])));
		StringBuilder out = new StringBuilder(me[0] + "~" + all.size() + "~" + (all.indexOf(me) + 1));
		int n = Math.min(all.size(), Integer.parseInt(p.getOrDefault("rankingNum", "100")));
		for (int i = 0; i < n; i++) out.append("~").append(all.get(i)[0]).append("~").append(all.get(i)[1]).append("~").append(i + 1);
		return out.toString();
	}

	/**
	 * Two groups, each a count and then id~text~author~screenName~timestamp a message: the messages
	 * newer than newMaxID, then those older than oldMinID ("0": none yet, so no older ones).
	 */
	private static String news(StubServer server, Map<String, String> p) throws IOException {
		long newMax = Long.parseLong(p.getOrDefault("newMaxID", "0")), oldMin = Long.parseLong(p.getOrDefault("oldMinID", "0"));
		List<String> newer = new ArrayList<>(), older = new ArrayList<>();
		for (String line : lines(server, "news.txt")) {
			long id = Long.parseLong(line.substring(0, line.indexOf('~')));
			if (id > newMax) newer.add(line);
			else if (id < oldMin) older.add(line);
		}
		return newer.size() + (newer.isEmpty() ? "" : "~" + String.join("~", newer)) + "~" + older.size()
				+ (older.isEmpty() ? "" : "~" + String.join("~", older));
	}

	/** The non-empty lines of a data file. */
	private static List<String> lines(StubServer server, String name) throws IOException {
		List<String> out = new ArrayList<>();
		StubServer.Reply f = server.file("/" + name);
		if (f.status != 200) return out;
		for (String l : new String(f.body, StandardCharsets.UTF_8).split("\n")) {
			if (!l.trim().isEmpty()) out.add(l.trim());
		}
		return out;
	}
}
