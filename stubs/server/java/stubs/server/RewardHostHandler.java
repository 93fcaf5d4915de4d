/*
 * Stand-in for the reward host (the reward SDK's server): its /api paths and the portal's pages
 * under /portal. It keeps the app codes registered with it (register, as a test does), the
 * sessions it opened and the events it was sent, and answers from them: an unknown app code
 * gets 400. Events are listed as unclaimed achievements until the portal's complete page
 * claims them for a point.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RewardHostHandler implements StubServer.Handler {

	private static class App {
		int sessions;
		int points;
		final List<String> unclaimed = new ArrayList<>();
	}

	private final Map<String, App> apps = new HashMap<>();
	/** Web session id -> app code. */
	private final Map<String, String> sessions = new HashMap<>();

	public synchronized RewardHostHandler register(String appCode) {
		apps.put(appCode, new App());
		return this;
	}

	@Override
	public synchronized StubServer.Reply handle(StubServer server, String path, Map<String, String> params, HttpExchange ex) {
		if (!path.startsWith("/api/") && !path.startsWith("/portal/")) return null;
		String code = params.get("appcode");
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		String session = cookie != null && cookie.contains("rsession=") ? cookie.replaceAll(".*rsession=([^;]*).*", "$1") : null;
		if (code == null) code = sessions.get(session);
		App app = code == null ? null : apps.get(code);
		switch (path) {
		case "/api/session/reset":
			sessions.remove(session);
			return StubServer.Reply.text("ok");
		case "/api/close":
			return StubServer.Reply.text("ok");
		case "/api/appcode":
		case "/api/session":
			if (app == null) return bad();
			String id = String.valueOf(sessions.size() + 1);
			sessions.put(id, code);
			ex.getResponseHeaders().add("Set-Cookie", "rsession=" + id + "; Path=/");
			return StubServer.Reply.text("ok");
		case "/api/sync":
			if (app == null) return bad();
			if ("1".equals(params.get("event"))) app.sessions++;
			StringBuilder list = new StringBuilder();
			for (String a : app.unclaimed) list.append(list.length() == 0 ? "" : ",").append("{\"id\":\"").append(a).append("\"}");
			return new StubServer.Reply(200, ("{\"user\":{\"appcode\":\"" + code + "\",\"sessions\":" + app.sessions + ",\"points\":" + app.points
					+ "},\"unclaimed\":[" + list + "]}").getBytes(StandardCharsets.UTF_8), "application/json");
		case "/api/event":
			if (app == null) return bad();
			app.unclaimed.add(params.get("id"));
			return StubServer.Reply.text("ok");
		case "/portal/complete":
			if (app != null && app.unclaimed.remove(params.get("id"))) app.points++;
			return page("Claimed", "<p>Claimed. <a href=\"home\">Home</a></p>");
		case "/portal/home":
			StringBuilder links = new StringBuilder("<p>" + (app == null ? 0 : app.points) + " points</p>");
			for (String a : app == null ? new ArrayList<String>() : app.unclaimed) links.append("<p><a href=\"complete?id=").append(a).append("\">Claim ").append(a).append("</a></p>");
			return page("Rewards", links + "<p><a href=\"history\">History</a> <a href=\"setting\">Settings</a> <a href=\"agreement\">Terms</a></p>");
		case "/portal/history":
			return page("History", "<p>" + (app == null ? 0 : app.points) + " points claimed</p>");
		case "/portal/setting":
			return page("Settings", "<p>Reward notifications</p>");
		case "/portal/agreement":
			return page("Terms", "<p>Terms of the rewards. <a href=\"home\">Agree</a></p>");
		default:
			return new StubServer.Reply(404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	private static StubServer.Reply bad() {
		return new StubServer.Reply(400, "unknown app code".getBytes(StandardCharsets.UTF_8), "text/plain");
	}

	private static StubServer.Reply page(String title, String body) {
		return new StubServer.Reply(200, ("<html><head><title>" + title + "</title></head><body>" + body + "</body></html>")
				.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}
}
