/*
 * Stand-in for the two servers the app reads, on 127.0.0.1 (JDK only):
 *   GET /api/status/<package>                 the status server (StatusService): the JSON stored
 *                                             in <data dir>/status/<package>.json
 *   GET /feeds/videos.xml?playlist_id=<id>    the playlist feed (ScreeblUtility): an Atom feed of
 *                                             the video ids in <data dir>/playlists/<id>, one a
 *                                             line, newest first
 * Anything not stored answers 404. Run: java stubs/server/StubServer.java <port> <data dir>
 * (port 0 picks a free one); it prints "listening on <port>".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

public class StubServer {

	public static void main(String[] args) throws IOException {
		Path data = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/api/status/", exchange -> {
			String pkg = exchange.getRequestURI().getPath().substring("/api/status/".length());
			answer(exchange, data.resolve("status").resolve(pkg + ".json"), null);
		});
		server.createContext("/feeds/videos.xml", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String id = query != null && query.startsWith("playlist_id=") ? query.substring("playlist_id=".length()) : "";
			answer(exchange, data.resolve("playlists").resolve(id), id);
		});
		server.start();
		System.out.println("listening on " + server.getAddress().getPort());
		System.out.flush();
	}

	private static void answer(HttpExchange exchange, Path file, String playlistId) throws IOException {
		byte[] body;
		if (!Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		if (playlistId == null) {
			body = Files.readAllBytes(file);
		} else {
			body = feed(playlistId, Files.readAllLines(file)).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String feed(String playlistId, List<String> videoIds) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" xmlns=\"http://www.w3.org/2005/Atom\">\n"
				+ "<yt:playlistId>" + playlistId + "</yt:playlistId>\n");
		// Publish times are made up: the first id gets the current second and each later one a day
		// less, whereas YouTube's feed gives each video's real time, with titles and links.
		Instant published = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		for (String id : videoIds) {
			if (id.isBlank()) {
				continue;
			}
			sb.append("<entry><yt:videoId>").append(id.trim()).append("</yt:videoId><published>")
					.append(published).append("</published></entry>\n");
			published = published.minus(1, ChronoUnit.DAYS);
		}
		return sb.append("</feed>\n").toString();
	}
}
