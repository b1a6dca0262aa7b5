// Stand-in for the Rebrickable web API and its image host, for tests and tries on this machine.
// It serves only what FixImages calls: GET /api/get_part, answered from stubs/parts/<part_id>.json,
// and GET /img/<path>, answered with the bytes of stubs/img/<path>.
// Start it from the project root with `java stubs/Rebrickable.java PORT KEY` and point FixImages
// at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class Rebrickable {

	private static final Path root = Paths.get("stubs");

	public static void main(String[] args) throws IOException {
		final String apiKey = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/api/get_part", exchange -> {
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			Path record = root.resolve("parts").resolve(query.getOrDefault("part_id", "") + ".json");
			if ( !apiKey.equals(query.get("key")) ) {
				send(exchange, 200, "INVALIDKEY".getBytes(StandardCharsets.UTF_8));
			} else if ( !"json".equals(query.get("format")) ) {
				send(exchange, 200, "INVALIDFORMAT".getBytes(StandardCharsets.UTF_8));
			} else if ( !Files.isRegularFile(record) ) {
				send(exchange, 200, "NOPART".getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 200, Files.readAllBytes(record));
			}
		});
		server.createContext("/img/", exchange -> {
			Path image = root.resolve(exchange.getRequestURI().getPath().substring(1));
			if ( Files.isRegularFile(image) ) {
				send(exchange, 200, Files.readAllBytes(image));
			} else {
				send(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	private static Map<String, String> parseQuery(final String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if ( rawQuery != null ) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static void send(final HttpExchange exchange, final int status, final byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
