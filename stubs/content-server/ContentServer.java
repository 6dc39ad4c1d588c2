// Stand-in for the app's content server and the directions service: static files from files/ plus /directions answered from the two points.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Run: java stubs/content-server/ContentServer.java [port] [folder]  (defaults 8765 and the files/ folder beside this file).
 */
public class ContentServer {

	/**
	 * Starts the server on the loopback address.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		Path root = (args.length > 1 ? new File(args[1]) : defaultFolder()).toPath().toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/directions", ContentServer::directions);
		server.createContext("/", exchange -> serveFile(exchange, root));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Content server on http://localhost:" + port + "/ serving " + root);
	}

	/**
	 * The files/ folder beside this source file (or ./files when that cannot be found).
	 */
	static File defaultFolder() {
		try {
			return new File(new File(ContentServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "files");
		} catch (Exception e) {
			return new File("files");
		}
	}

	/**
	 * Sends the file under root named by the request path, or 404.
	 */
	static void serveFile(HttpExchange exchange, Path root) throws java.io.IOException {
		String name = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
		Path file = root.resolve(name.replaceFirst("^/+", "")).normalize();
		if (file.startsWith(root) && Files.isDirectory(file)) {
			file = file.resolve("index.html");
		}
		if (!file.startsWith(root) || !Files.isRegularFile(file)) {
			send(exchange, 404, "text/plain", ("Not found: " + name).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String n = file.getFileName().toString();
		String type = n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".zip") ? "application/zip" : n.endsWith(".png") ? "image/png"
				: n.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
		send(exchange, 200, type, Files.readAllBytes(file));
	}

	/**
	 * Answers /directions?origin=LAT,LNG&destination=LAT,LNG&mode=MODE with five steps on the straight line between the points.
	 */
	static void directions(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n");
		try {
			String[] o = q.get("origin").split(","), d = q.get("destination").split(",");
			double lat0 = Double.parseDouble(o[0]), lng0 = Double.parseDouble(o[1]);
			double lat1 = Double.parseDouble(d[0]), lng1 = Double.parseDouble(d[1]);
			int steps = 5;
			xml.append(" <status>OK</status>\n <route>\n  <leg>\n");
			for (int s = 0; s < steps; s++) {
				double f0 = (double) s / steps, f1 = (double) (s + 1) / steps;
				xml.append("   <step>\n").append(location("start_location", lat0 + (lat1 - lat0) * f0, lng0 + (lng1 - lng0) * f0))
						.append(location("end_location", lat0 + (lat1 - lat0) * f1, lng0 + (lng1 - lng0) * f1)).append("   </step>\n");
			}
			xml.append("  </leg>\n </route>\n");
		} catch (Exception e) {
			xml.append(" <status>INVALID_REQUEST</status>\n");
		}
		xml.append("</DirectionsResponse>\n");
		send(exchange, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * One location element with lat and lng children.
	 */
	static String location(String tag, double lat, double lng) {
		return "    <" + tag + "><lat>" + lat + "</lat><lng>" + lng + "</lng></" + tag + ">\n";
	}

	/**
	 * Writes the status, content type and body, and logs the request.
	 */
	static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
		System.out.println(status + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
