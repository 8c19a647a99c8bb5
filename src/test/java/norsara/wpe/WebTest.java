package norsara.wpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.HeadlessException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Vector;

import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import webstub.WebSites;

/**
 * Geocaching and the web, against the web stand-in on a free port: plain http reaches it as a
 * proxy, and https addresses are led to it over http.
 */
class WebTest {
	static int port;

	@BeforeAll
	static void startSites() throws IOException {
		TestHome.init();
		WebSites.load("stubs/web/sites.txt");
		port = WebSites.http(0).getLocalPort();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", Integer.toString(port));
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
			protected URLConnection openConnection(URL u) throws IOException {
				return new URL("http", "localhost", port, u.getFile()).openConnection();
			}
		});
	}

	@BeforeEach
	void account() {
		WpeOptions.gcUsername = "søren";
		WpeOptions.gcPassword = "hemmelig";
		WpeOptions.useGcNumberAsName = true;
		// A null cookie makes the first read of each test log in.
		Geocache.geocacheCookie = null;
	}

	/** Reads a dropped cache page address as Wpe.drop does. */
	Geocache drop(String url) throws Exception {
		// Drops the matched cache-page prefix and one more character, so the constructor gets only
		// the query, like the "wp=GC1ABC" a later test passes directly.
		int length = Geocache.isCache(url);
		assertTrue(length > 0);
		Geocache gc = new Geocache(url.substring(length + 1));
		gc.read();
		return gc;
	}

	@Test
	void cachePageLogsInOnceAndReadsTheAdditionalWaypoints() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured to prove the password is never printed. The finally block restores
		// System.out even when the read fails.
		System.setOut(new PrintStream(printed));
		Geocache gc;
		try {
			gc = drop("http://www.geocaching.com/seek/cache_details.aspx?wp=GC1ABC");
		} finally {
			System.setOut(console);
		}
		assertFalse(printed.toString().contains("hemmelig"), "the password is not printed");
		assertEquals("GC1ABC", gc.wp.name.toString().trim());
		assertEquals("Den lille havfrue", gc.wp.description);
		assertEquals(55.6929f, gc.wp.latitude.degrees(), 1e-4);
		assertEquals(12.5992f, gc.wp.longitude.degrees(), 1e-4);
		assertEquals("Geocache", gc.wp.symbol.toString());
		assertEquals(1, gc.additionalWaypoints.size());
		Waypoint parking = gc.additionalWaypoints.get(0);
		assertEquals("PK1ABC", parking.name.toString().trim());
		assertEquals("Parkering", parking.symbol.toString());
		assertTrue(parking.description.startsWith("Parking Area Parkering ved Langelinie"));
		assertEquals(55.6915f, parking.latitude.degrees(), 1e-4);
		assertNotNull(Geocache.geocacheCookie, "the session is kept for the next read");

		// With the session kept, the next page needs no log-in, so the password is not used.
		WpeOptions.gcPassword = "forkert";
		// The ID= form takes the numeric cache number, so GcNumber.parseInt turns the code into
		// it.
		Geocache next = drop("http://www.geocaching.com/seek/cache_details.aspx?ID=" + GcNumber.parseInt("GCF3E2"));
		assertEquals("GCF3E2", next.wp.name.toString().trim());
		assertEquals("Multicache", next.wp.symbol.toString());
		assertEquals("Trin", next.additionalWaypoints.get(0).symbol.toString());
		assertEquals("Finale", next.additionalWaypoints.get(1).symbol.toString());
	}

	@Test
	void aPageWithoutTheCoordinateFieldTakesThePositionItShows() throws Exception {
		// Ignores the tag whose value names the coordinate field, so the position must come from
		// the coordinates shown elsewhere on the page.
		Geocache gc = new Geocache("wp=GC1ABC") {
			protected void startTag(String tag, String attribute, String value) {
				if (!value.equals("ctl00_ContentBody_LatLon"))
					super.startTag(tag, attribute, value);
			}
		};
		gc.read();
		assertEquals(55.6929f, gc.wp.latitude.degrees(), 1e-4);
		assertEquals("GC1ABC", gc.wp.name.toString().trim());
	}

	@Test
	void aFailedRequestToAnotherSiteLeavesTheReaderOnItsOwnSite() {
		URLReader reader = new URLReader("http://www.geocaching.com/seek/");
		// After each failed call, urlString must still hold the address the reader was made with.
		assertThrows(IOException.class, () -> reader.get("https://www.geocaching.com", "/login/none.aspx", "a=b"));
		assertEquals("http://www.geocaching.com/seek/", reader.urlString);
		assertThrows(IOException.class, () -> reader.post("https://www.geocaching.com", "/login/none.aspx", "a=b"));
		assertEquals("http://www.geocaching.com/seek/", reader.urlString);
	}

	@Test
	void wrongPasswordEndsInCouldNotLogIn() {
		WpeOptions.gcPassword = "forkert";
		// The cookie is null, so the read has to log in, and the wrong password ends the read with
		// this exception.
		Exception x = assertThrows(Geocache.NotLoggedInException.class,
				() -> drop("http://www.geocaching.com/seek/cache_details.aspx?guid=2f42afce-ab37-46b1-9c69-8a2655a83ea5"));
		assertEquals("Could not log in to www.geocaching.com as søren", x.getMessage());
	}

	@Test
	void symbolsFollowTheKindOfEachWaypoint() throws Exception {
		// A relative address is accepted as well.
		Geocache gc = drop("/seek/cache_details.aspx?wp=GC1QX7P");
		assertEquals(GcNumber.parseInt("GC1QX7P"), gc.gcNumber);
		assertEquals("Advarsel", gc.wp.symbol.toString(), "an unknown cache");
		assertEquals("Sti start", gc.additionalWaypoints.get(0).symbol.toString());
		assertEquals("Reference", gc.additionalWaypoints.get(1).symbol.toString());
		assertEquals("Spørgsmål", gc.additionalWaypoints.get(2).symbol.toString());
	}

	@Test
	void listPageGivesEveryLinkedCacheNearestFirst() throws Exception {
		GeocacheList list = new GeocacheList("http://www.geocaching.com/seek/nearest.aspx?lat=55.68&lon=12.59");
		list.get();
		assertEquals(3, list.geocacheList.size());
		String first = list.geocacheList.get(0);
		// The list comes in the order the test name expects, and its first link is a guid address.
		// Reading that link yields GC1QX7P.
		assertEquals("/seek/cache_details.aspx?guid=c0ffee00-1234-4abc-9def-000000000001", first);
		assertEquals("GC1QX7P", drop(first).wp.name.toString().trim());
	}

	@Test
	void danishCachesFillTheTable() {
		WpPanel panel = new WpPanel(new WpPanelTest());
		TestHome.button(panel, "Danske cacher").doClick();
		JTable table = TestHome.find(panel, JTable.class, null);
		assertEquals(3, table.getRowCount());
		assertEquals("GC1ABC", table.getValueAt(0, 0).toString().trim());
		assertEquals("Multicache", table.getValueAt(1, 3));
		assertEquals("Gåden i Nyhavn", table.getValueAt(2, 4));
	}

	@Test
	void googleMapsUploadsTheListsAndOpensTheMapPage() throws Exception {
		Vector<Waypoint> waypoints = new Vector<Waypoint>();
		waypoints.add(new Waypoint(new WptName("KORT1"), new Latitude(55.5f), new Longitude(12.5f), 0f,
				SymbolField.find("Geocache"), "Kort"));
		TrackTree tracks = new TrackTree();
		tracks.add("Tur", true, new Trackpoint(new Latitude(55.1f), new Longitude(12.1f), new Date()));
		tracks.add("Tur", false, new Trackpoint(new Latitude(55.2f), new Longitude(12.2f), new Date()));
		// The upload holds one waypoint and one track of two points. The returned name is appended
		// to Google.mapUrl to fetch the page.
		String name = Google.upload(waypoints, tracks);
		assertNotNull(name);
		try (InputStream in = new URL(Google.mapUrl + name).openStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page.contains("KORT1"), page);
			assertTrue(page.contains("2 points"), page);
		}
		// Headless, the desktop's browser cannot be had, and ErrorPane says so.
		assertThrows(HeadlessException.class, () -> Google.showMap(name));
	}
}
