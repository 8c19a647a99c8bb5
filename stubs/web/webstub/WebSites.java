/*
 * Stand-in for the web sites the waypoint editor names: www.geocaching.com (cache pages, the
 * nearest-caches page, and the log-in over https), www.geocaching.dk (the cache list),
 * www.wpe-host.example (map upload and map page) and www.wpe-drivers.example (driver downloads).
 * One small server on this machine, on ports 80 and 443, builds every answer from the data file
 * (caches with their additional waypoints, one account) and from what it is sent. The map itself
 * is a renderer and is not rebuilt: the map page lists the waypoints and tracks of the uploaded file.
 *
 * Usage: java stubs/web/webstub/WebSites.java DATAFILE KEYSTORE PASSWORD DRIVERDIR [HTTPPORT HTTPSPORT]
 * The program's JVM reaches it through a hosts file (-Djdk.net.hosts.file) naming the hosts as this
 * machine and a trust store holding the certificate of KEYSTORE; the start command makes both.
 * The pages are told apart by their paths alone. It speaks plain HTTP/1.1 itself, one request per
 * connection, so that its header names stand as written (Set-Cookie).
 */
package webstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves every host from one in-memory state filled by load. The cache list and the account are
 * read once, while the sets of issued view states and sessions and the map of uploads grow as
 * requests arrive and are shared by the threads, one per connection. connection parses the request
 * line, the headers and a Content-Length body into an HttpExchange, and serve picks a handler by
 * path, turning an exception thrown by a handler into a 500 answer. A login POST succeeds only
 * with a view state that an earlier login page issued and with the account's name and password. It
 * then sets the gcsession cookie that loggedIn looks for before a cache page shows coordinates and
 * additional waypoints.
 */
public class WebSites {
	static class Cache {
		String code, guid, type, name, owner;
		double lat, lon;
		List<String[]> waypoints = new ArrayList<String[]>(); // prefix, kind, note, lat, lon
	}

	static final List<Cache> caches = new ArrayList<Cache>();
	static String user, password;
	static final Set<String> viewstates = Collections.synchronizedSet(new HashSet<String>());
	static final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
	static final Map<String, byte[]> uploads = Collections.synchronizedMap(new HashMap<String, byte[]>());
	static final SecureRandom random = new SecureRandom();
	static Path drivers = Path.of("drivers").toAbsolutePath();

	/** Reads the data file: the account, the caches and their additional waypoints. */
	public static void load(String dataFile) throws IOException {
		Cache cache = null;
		for (String line : Files.readAllLines(Path.of(dataFile), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (f[0].equals("account")) {
				user = f[1];
				password = f[2];
			} else if (f[0].equals("cache")) {
				cache = new Cache();
				cache.code = f[1];
				cache.guid = f[2];
				cache.type = f[3];
				cache.name = f[4];
				cache.owner = f[5];
				cache.lat = Double.parseDouble(f[6]);
				cache.lon = Double.parseDouble(f[7]);
				caches.add(cache);
			} else if (f[0].equals("waypoint")) {
				cache.waypoints.add(new String[] { f[1], f[2], f[3], f[4], f[5] });
			}
		}
	}

	/** A request, and the headers of its answer. */
	static class HttpExchange {
		String method;
		URI uri;
		Map<String, String> headers = new HashMap<String, String>();
		byte[] body;
		OutputStream out;
		StringBuilder answerHeaders = new StringBuilder();
	}

	/** Serves the pages over http on the port (0 for any free port). */
	public static ServerSocket http(int port) throws IOException {
		return serve(new ServerSocket(port));
	}

	static ServerSocket serve(ServerSocket server) {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> connection(socket)).start();
				} catch (IOException x) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}

	static void connection(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] request = line(in).split(" ");
			HttpExchange x = new HttpExchange();
			x.method = request[0];
			x.uri = URI.create(request[1]);
			for (String h; !(h = line(in)).isEmpty();)
				x.headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
			// Only a body announced by Content-Length is read. A body sent with chunked transfer
			// coding is not decoded here, unlike a full HTTP/1.1 server, so the handlers see an
			// empty body.
			x.body = in.readNBytes(Integer.parseInt(x.headers.getOrDefault("content-length", "0")));
			x.out = s.getOutputStream();
			serve(x);
		} catch (Exception e) {
			System.err.println("Web stand-in: " + e);
		}
	}

	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n'; line.write(b))
			if (b < 0)
				throw new IOException("connection closed");
		return line.toString(StandardCharsets.ISO_8859_1).trim();
	}

	public static void main(String[] args) throws Exception {
		load(args[0]);
		drivers = Path.of(args[3]).toAbsolutePath();
		int httpPort = args.length > 4 ? Integer.parseInt(args[4]) : 80;
		int httpsPort = args.length > 5 ? Integer.parseInt(args[5]) : 443;
		http(httpPort);

		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(args[1]), args[2].toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, args[2].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		serve((SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(httpsPort));
		System.err.println("Web stand-in: http on " + httpPort + ", https on " + httpsPort);
		Thread.currentThread().join();
	}

	static void serve(HttpExchange x) throws IOException {
		try {
			String path = x.uri.getPath();
			Map<String, String> query = form(x.uri.getRawQuery());
			byte[] body = x.body;
			System.err.println("Web stand-in: " + x.method + " " + x.uri);
			if (path.equals("/seek/cache_details.aspx"))
				cachePage(x, query);
			else if (path.equals("/login/default.aspx"))
				login(x, x.method.equals("POST") ? form(new String(body, StandardCharsets.US_ASCII)) : null);
			else if (path.equals("/seek/nearest.aspx"))
				nearest(x, query);
			else if (path.equals("/avantgo/wpe.asp"))
				danish(x);
			else if (path.equals("/cgi/uploadWPE.pl"))
				upload(x, body);
			else if (path.equals("/gpx/viewgpx3.html"))
				map(x, query.get("gpx"));
			else if (path.startsWith("/wpe/") && Files.isRegularFile(drivers.resolve(path.substring(5)).normalize())
					&& drivers.resolve(path.substring(5)).normalize().startsWith(drivers))
				answer(x, 200, "application/octet-stream", Files.readAllBytes(drivers.resolve(path.substring(5)).normalize()));
			else
				answer(x, 404, "text/plain", "Not found".getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			answer(x, 500, "text/plain", e.toString().getBytes());
		}
	}

	static Map<String, String> form(String text) {
		Map<String, String> values = new HashMap<String, String>();
		if (text != null)
			for (String pair : text.trim().split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return values;
	}

	static void answer(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n" + x.answerHeaders + "\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		x.out.write(body);
		x.out.flush();
	}

	static void html(HttpExchange x, String title, String body) throws IOException {
		answer(x, 200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body>\n" + body
				+ "</body></html>\n").getBytes(StandardCharsets.UTF_8));
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The cache's id number: hexadecimal up to GCFFFF, base 31 after it. */
	static int id(String code) {
		String digits = "0123456789ABCDEFGHJKMNPQRTVWXYZ";
		String s = code.substring(2);
		if (s.length() <= 4 && s.charAt(0) < 'G')
			return Integer.parseInt(s, 16);
		int value = 0;
		for (char c : s.toCharArray())
			value = value * 31 + digits.indexOf(c);
		return value - (16 * 31 * 31 * 31 - 65536);
	}

	/** A position as the cache pages write it, e.g. "N 55° 40.566 E 012° 34.098". */
	static String position(double lat, double lon) {
		return String.format(Locale.US, "%s %02d° %06.3f %s %03d° %06.3f", lat < 0 ? "S" : "N", (int) Math.abs(lat),
				(Math.abs(lat) % 1) * 60, lon < 0 ? "W" : "E", (int) Math.abs(lon), (Math.abs(lon) % 1) * 60);
	}

	static boolean loggedIn(HttpExchange x) {
		String cookies = x.headers.get("cookie");
		if (cookies != null)
			for (String c : cookies.split("[;,]"))
				if (c.trim().startsWith("gcsession=") && sessions.contains(c.trim().substring(10)))
					return true;
		return false;
	}

	static void cachePage(HttpExchange x, Map<String, String> query) throws IOException {
		Cache found = null;
		for (Cache c : caches)
			if (String.valueOf(id(c.code)).equals(query.get("ID")) || c.code.equals(query.get("wp"))
					|| c.guid.equals(query.get("guid")))
				found = c;
		if (found == null) {
			answer(x, 404, "text/plain", "No such cache".getBytes());
			return;
		}
		boolean member = loggedIn(x);
		StringBuilder page = new StringBuilder();
		page.append("<p>" + (member ? "Welcome, " + escape(user) + "!" : "Welcome, Visitor!") + "</p>\n");
		page.append("<h2><span id=\"ctl00_ContentBody_CacheName\">" + escape(found.name) + "</span></h2>\n");
		page.append("<p>" + found.code + " created by " + escape(found.owner) + "</p>\n");
		page.append("<p><a title=\"About Cache Types\">Cache type</a> <img alt=\"" + found.type + "\" src=\"/images/type.gif\"></p>\n");
		page.append("<p><span id=\"ctl00_ContentBody_LatLon\">"
				+ (member ? position(found.lat, found.lon) : "N/S ? ??.??? W/E ??? ??.???") + "</span></p>\n");
		if (member && !found.waypoints.isEmpty()) {
			page.append("<table>\n");
			for (String[] w : found.waypoints)
				page.append("<tr><td><img src=\"/images/icons/icon_viewable.jpg\"></td><td>" + w[0] + "</td><td>" + w[1]
						+ "</td><td>" + escape(w[2]) + "</td><td>&nbsp;</td><td>"
						+ position(Double.parseDouble(w[3]), Double.parseDouble(w[4])) + "</td></tr>\n");
			page.append("</table>\n");
		}
		html(x, found.code, page.toString());
	}

	static void login(HttpExchange x, Map<String, String> post) throws IOException {
		if (post != null) {
			String name = null, pass = null;
			for (Map.Entry<String, String> e : post.entrySet()) {
				if (e.getKey().endsWith("Username"))
					name = e.getValue();
				if (e.getKey().endsWith("Password"))
					pass = e.getValue();
			}
			if (viewstates.contains(post.get("__VIEWSTATE")) && user.equals(name) && password.equals(pass)) {
				String session = Long.toHexString(random.nextLong());
				sessions.add(session);
				x.answerHeaders.append("Set-Cookie: gcsession=" + session + "; path=/\r\n");
				html(x, "Logged in", "<p>Welcome, " + escape(user) + "!</p>\n");
				return;
			}
		}
		String viewstate = Long.toHexString(random.nextLong()) + "/+=";
		viewstates.add(viewstate);
		html(x, "Log in", "<form method=\"post\" action=\"/login/default.aspx\">\n"
				+ "<input type=\"hidden\" name=\"__VIEWSTATE\" value=\"" + viewstate + "\">\n"
				+ "<input type=\"hidden\" name=\"__EVENTVALIDATION\" value=\"" + Long.toHexString(random.nextLong()) + "\">\n"
				+ (post != null ? "<p>Your password or user name is wrong.</p>\n" : "")
				+ "<input type=\"text\" name=\"ctl00$ContentBody$myUsername\">\n"
				+ "<input type=\"password\" name=\"ctl00$ContentBody$myPassword\">\n"
				+ "<input type=\"checkbox\" name=\"ctl00$ContentBody$RememberMe\">\n"
				+ "<input type=\"submit\" name=\"ctl00$ContentBody$SignIn\" value=\"Login\">\n</form>\n");
	}

	static void nearest(HttpExchange x, Map<String, String> query) throws IOException {
		double lat = Double.parseDouble(query.getOrDefault("lat", "0")), lon = Double.parseDouble(query.getOrDefault("lon", "0"));
		List<Cache> sorted = new ArrayList<Cache>(caches);
		sorted.sort((a, b) -> Double.compare(Math.hypot(a.lat - lat, (a.lon - lon) * Math.cos(Math.toRadians(lat))),
				Math.hypot(b.lat - lat, (b.lon - lon) * Math.cos(Math.toRadians(lat)))));
		StringBuilder page = new StringBuilder("<table>\n");
		for (Cache c : sorted)
			page.append("<tr><td>" + c.code + "</td><td><a href=\"/seek/cache_details.aspx?guid=" + c.guid + "\">"
					+ escape(c.name) + "</a></td></tr>\n");
		html(x, "Nearest caches", page.append("</table>\n").toString());
	}

	/** One line per cache: code, latitude, longitude, name and GPS symbol, tab-separated. */
	static void danish(HttpExchange x) throws IOException {
		StringBuilder lines = new StringBuilder();
		for (Cache c : caches) {
			int symbol = c.type.equals("Multi-cache") ? 8217 : c.type.equals("Unknown Cache") ? 14 : 8255;
			lines.append(c.code + "\t" + c.lat + "\t" + c.lon + "\t" + c.name + "\t" + symbol + "\r\n");
		}
		answer(x, 200, "text/plain; charset=iso-8859-1", lines.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Stores the GPX file that follows the brugernavn line and answers its new name. */
	static void upload(HttpExchange x, byte[] body) throws IOException {
		int start = 0;
		while (start < body.length && body[start] != '\n')
			start++;
		String name = "wpe" + (uploads.size() + 1) + ".gpx";
		uploads.put(name, java.util.Arrays.copyOfRange(body, Math.min(start + 1, body.length), body.length));
		answer(x, 200, "text/plain", (name + "\n").getBytes());
	}

	static void map(HttpExchange x, String name) throws Exception {
		byte[] gpx = name == null ? null : uploads.get(name);
		if (gpx == null) {
			answer(x, 404, "text/plain", "No such file".getBytes());
			return;
		}
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(gpx));
		StringBuilder page = new StringBuilder("<h1>" + escape(name) + "</h1>\n<h2>Waypoints</h2>\n<ul>\n");
		NodeList wpts = doc.getElementsByTagName("wpt");
		for (int i = 0; i < wpts.getLength(); i++) {
			Element w = (Element) wpts.item(i);
			NodeList n = w.getElementsByTagName("name");
			page.append("<li>" + escape(n.getLength() > 0 ? n.item(0).getTextContent().trim() : "") + " "
					+ w.getAttribute("lat") + " " + w.getAttribute("lon") + "</li>\n");
		}
		page.append("</ul>\n<h2>Tracks</h2>\n<ul>\n");
		NodeList trks = doc.getElementsByTagName("trk");
		for (int i = 0; i < trks.getLength(); i++) {
			Element t = (Element) trks.item(i);
			NodeList n = t.getElementsByTagName("name");
			page.append("<li>" + escape(n.getLength() > 0 ? n.item(0).getTextContent().trim() : "") + ": "
					+ t.getElementsByTagName("trkseg").getLength() + " segments, "
					+ t.getElementsByTagName("trkpt").getLength() + " points</li>\n");
		}
		html(x, "Map " + name, page.append("</ul>\n").toString());
	}
}
