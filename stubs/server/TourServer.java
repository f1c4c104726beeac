/*
 * Stand-in for the app's tour servers (m.tourserver.example, m.tourguide.example and
 * www.tour-host.example), which can't be had here. It answers the requests the app makes from the
 * data files beside it, on 127.0.0.1:80; the hosts file beside it points the three names here.
 *
 *   java stubs/server/TourServer.java [data folder, default stubs/server]
 */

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TourServer {

	private static Path dir;

	public static void main(String[] args) throws IOException {
		dir = Paths.get(args.length > 0 ? args[0] : "stubs/server");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", TourServer::handle);
		server.start();
		System.out.println("TourServer on 127.0.0.1:80, data in " + dir);
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		if (ex.getRequestMethod().equals("POST"))
			q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
		System.out.println(ex.getRequestMethod() + " " + host + ex.getRequestURI());
		try {
			if (path.equals("/ad.php")) {
				reply(ex, 200, "image/png", Files.readAllBytes(dir.resolve("ad.png")));
			} else if (path.equals("/news.php")) {
				text(ex, 200, "text/html", news(q.get("t")));
			} else if (path.equals("/location.php")) {
				text(ex, 200, "text/plain", places(q.get("t"), box(q.get("BBOX"))));
			} else if (path.equals("/rental.php")) {
				text(ex, 200, "text/plain", rentalsInBox(q.get("r"), box(q.get("BBOX"))));
			} else if (path.equals("/directions.php")) {
				text(ex, 200, "text/html", directions(q.get("from"), q.get("to")));
			} else if (path.equals("/public/do_search.asp")) {
				ex.getResponseHeaders().add("Set-Cookie", "SESSIONID=" + UUID.randomUUID() + "; Path=/");
				text(ex, 200, "text/html", search(q));
			} else if (path.startsWith("/public/listings/")) {
				String[] p = path.split("/");
				String page = p.length > 4 ? listing(p[3], p[4]) : null;
				if (page == null)
					text(ex, 404, "text/html", "<html><body>No such listing</body></html>");
				else
					text(ex, 200, "text/html", page);
			} else {
				text(ex, 404, "text/plain", "Not found");
			}
		} catch (RuntimeException e) {
			text(ex, 400, "text/plain", "Bad request: " + e);
		}
	}

	// ---------------------------------------------------------------- replies

	private static String news(String since) throws IOException {
		StringBuilder out = new StringBuilder();
		for (String[] n : rows("news.txt", 2))
			if (n[0].compareTo(since) > 0)
				out.append(n[1]);
		return out.toString();
	}

	/** Places of one type inside the box, "value|description|lat|lon|phone" and CR LF each. */
	private static String places(String type, double[] box) throws IOException {
		StringBuilder out = new StringBuilder();
		for (String[] p : rows("places.txt", 6))
			if (p[0].equals(type) && inside(box, p[3], p[4]))
				out.append(p[1] + "|" + p[2] + "|" + p[3] + "|" + p[4] + "|" + p[5] + "\r\n");
		return out.toString();
	}

	/** The realty's rentals inside the box, "value|description|lat|lon" and CR LF each. */
	private static String rentalsInBox(String realty, double[] box) throws IOException {
		StringBuilder out = new StringBuilder();
		for (String[] r : rows("rentals.txt", 11))
			if (r[0].equals(realty) && inside(box, r[3], r[4]))
				out.append(r[1] + "|" + r[2] + "|" + r[3] + "|" + r[4] + "\r\n");
		return out.toString();
	}

	/** Straight-line distance and compass heading from one "lat,lng" to another. */
	private static String directions(String from, String to) {
		String[] a = from.split(",");
		String[] b = to.split(",");
		double lat1 = Math.toRadians(Double.parseDouble(a[0])), lng1 = Math.toRadians(Double.parseDouble(a[1]));
		double lat2 = Math.toRadians(Double.parseDouble(b[0])), lng2 = Math.toRadians(Double.parseDouble(b[1]));
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lng2 - lng1) / 2), 2);
		double km = 2 * 6371.0 * Math.asin(Math.sqrt(h));
		double bearing = Math.toDegrees(Math.atan2(Math.sin(lng2 - lng1) * Math.cos(lat2),
				Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(lng2 - lng1)));
		String[] compass = { "north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest" };
		String heading = compass[(int) Math.round(((bearing + 360) % 360) / 45) % 8];
		if (km < 0.01)
			return "<p>You are there.</p>";
		return String.format("<p>Head <b>%s</b> for <b>%.2f km</b> (%.2f mi) in a straight line.</p>",
				heading, km, km / 1.609344);
	}

	/** The realty's rentals that match the search form, with links to their pages. */
	private static String search(Map<String, String> f) throws IOException {
		String realty = null;
		for (String[] r : rows("realties.txt", 2))
			if (r[1].equals(f.get("realty")))
				realty = r[0];
		int startYear = Integer.parseInt(f.get("start_year"));
		int start = monthDay(f.get("start_month"), f.get("start_day"));
		int end = Integer.parseInt(f.get("end_year")) > startYear ? 1231 : monthDay(f.get("end_month"), f.get("end_day"));
		StringBuilder out = new StringBuilder();
		for (String[] r : rows("rentals.txt", 11)) {
			int price = Integer.parseInt(r[5]);
			if (r[0].equals(realty) && price >= number(f.get("price_from"), 0)
					&& price <= number(f.get("price_to"), Integer.MAX_VALUE)
					&& Integer.parseInt(r[6]) >= number(f.get("min_bedrooms"), 0)
					&& Integer.parseInt(r[7]) >= number(f.get("min_bathrooms"), 0)
					&& r[8].equals(f.get("location"))
					&& monthDay(r[9]) <= end && start <= monthDay(r[10]))
				out.append("<li><a href=\"listings/" + r[1] + "/" + startYear + "/\">" + r[2] + "</a>: $" + r[5]
						+ " a week, " + r[6] + " bedrooms, " + r[7] + " bathrooms, free " + r[9] + " to " + r[10] + "</li>");
		}
		if (out.length() == 0)
			return "<html><body><p>No rentals match your search.</p></body></html>";
		return "<html><body><h3>Rentals</h3><ul>" + out + "</ul></body></html>";
	}

	private static String listing(String id, String year) throws IOException {
		for (String[] r : rows("rentals.txt", 11))
			if (r[1].equals(id))
				return "<html><body><h2>" + r[2] + "</h2><p>Listing " + r[1] + ", " + year + " season</p><p>$" + r[5]
						+ " a week, " + r[6] + " bedrooms, " + r[7] + " bathrooms</p><p>Free from " + r[9] + "-" + year
						+ " to " + r[10] + "-" + year + "</p></body></html>";
		return null;
	}

	// ---------------------------------------------------------------- helpers

	/** "west,south,east,north" in degrees. */
	private static double[] box(String bbox) {
		String[] s = bbox.split(",");
		double[] b = new double[4];
		for (int i = 0; i < 4; i++)
			b[i] = Double.parseDouble(s[i]);
		return b;
	}

	private static boolean inside(double[] box, String lat, String lng) {
		double lt = Double.parseDouble(lat), ln = Double.parseDouble(lng);
		return ln >= box[0] && lt >= box[1] && ln <= box[2] && lt <= box[3];
	}

	private static int monthDay(String month, String day) {
		return Integer.parseInt(month) * 100 + Integer.parseInt(day);
	}

	/** "MM-dd" as MMdd. */
	private static int monthDay(String md) {
		return monthDay(md.substring(0, 2), md.substring(3));
	}

	/** An empty field is no bound. */
	private static int number(String s, int none) {
		return s == null || s.isEmpty() ? none : Integer.parseInt(s);
	}

	/** The data lines of a file split at '|', comments and blank lines left out. */
	private static List<String[]> rows(String file, int fields) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(dir.resolve(file), StandardCharsets.UTF_8))
			if (!line.isEmpty() && !line.startsWith("#"))
				rows.add(line.split("\\|", fields));
		return rows;
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null)
			for (String pair : s.split("&")) {
				int ix = pair.indexOf('=');
				if (ix > 0)
					m.put(URLDecoder.decode(pair.substring(0, ix), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(ix + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	private static void text(HttpExchange ex, int status, String type, String body) throws IOException {
		reply(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
