/*
 * Stand-in for the sound data server (http://<host>/php/soundBox/...): serves soundBox/ of the
 * data folder, with or without the /php prefix. soundData_a.txt gets the stand-in's own address
 * as its one download host (numOfDLLINK, dlLink), the way the server names the hosts that the
 * app downloads data_a/ from.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class SoundDataHandler implements StubServer.Handler {

	@Override
	public StubServer.Reply handle(StubServer server, String path, Map<String, String> params, HttpExchange exchange) throws IOException {
		String file = path.startsWith("/php/") ? path.substring("/php".length()) : path;
		if (!file.startsWith("/soundBox/")) return null;
		StubServer.Reply reply = server.file(file);
		if (reply.status != 200 || !path.endsWith("/soundData_a.txt")) return reply;
		String txt = new String(reply.body, StandardCharsets.UTF_8) + "numOfDLLINK,1\ndlLink,127.0.0.1:" + server.port() + "\n";
		return StubServer.Reply.text(txt);
	}
}
