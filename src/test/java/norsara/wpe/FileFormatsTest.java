/*
 * Round-trip tests of the waypoint and track file formats. Most tests save the shared sample
 * waypoints and three-point track through a format class into the temporary folder, open the file
 * again into fresh collections and compare the results; the MapSource and Vito tests read sample
 * files from src/test/resources instead. points() turns a track tree into text, so two trees
 * compare as strings. assertSamePoints accepts names cut to a format's length and coordinates
 * within 2e-4 degrees. The last test reads the file choosers' filter lists by reflection.
 */
package norsara.wpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file formats of "Åbn..." and "Gem som...": each format that can be saved opens again with
 * the same points, each that can only be opened reads a sample, and the choosers offer them all.
 */
class FileFormatsTest {
	/**
	 * JUnit fills this with a new empty directory for each test, so files written by one test are
	 * never seen by another.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void setUp() {
		TestHome.init();
	}

	/**
	 * One point north-east and one south-west, so both signs of latitude and longitude are
	 * written; each call builds new objects, so a saved list can be compared with a fresh copy.
	 */
	Vector<Waypoint> waypoints() {
		Vector<Waypoint> list = new Vector<Waypoint>();
		list.add(new Waypoint(new WptName("GC1ABC"), new Latitude(55.6929f), new Longitude(12.5992f), 5f,
				SymbolField.find("Geocache"), "Havfrue"));
		list.add(new Waypoint(new WptName("SYD"), new Latitude(-33.75f), new Longitude(-70.5f), 0f,
				SymbolField.find("Parkering"), "Syd"));
		return list;
	}

	TrackTree tracks() {
		TrackTree tracks = new TrackTree();
		// The three points are a minute apart, with altitudes 10, 11 and 12, all in the track
		// "Tur".
		long t = 1780300800000L;
		tracks.add("Tur", true, new Trackpoint(new Latitude(55.1f), new Longitude(12.1f), new Date(t), 10f));
		tracks.add("Tur", false, new Trackpoint(new Latitude(55.2f), new Longitude(12.2f), new Date(t + 60000), 11f));
		tracks.add("Tur", true, new Trackpoint(new Latitude(55.3f), new Longitude(12.3f), new Date(t + 120000), 12f));
		return tracks;
	}

	/**
	 * Opened points must come back in saved order; e.g. with nameLength 10 the six-letter "GC1ABC"
	 * is compared whole, and a longer name would be cut to its first ten letters.
	 */
	void assertSamePoints(Vector<Waypoint> opened, int nameLength) {
		Vector<Waypoint> saved = waypoints();
		assertEquals(saved.size(), opened.size());
		for (int i = 0; i < saved.size(); i++) {
			String name = saved.get(i).name.toString().trim();
			assertEquals(name.substring(0, Math.min(nameLength, name.length())), opened.get(i).name.toString().trim());
			assertEquals(saved.get(i).latitude.degrees(), opened.get(i).latitude.degrees(), 2e-4);
			assertEquals(saved.get(i).longitude.degrees(), opened.get(i).longitude.degrees(), 2e-4);
		}
	}

	/** The points of a track tree, track by track, a "+" before each segment's first point. */
	String points(TrackTree tracks) {
		StringBuilder s = new StringBuilder();
		// Walks root, then track, then segment, then point, reading each Trackpoint from its tree
		// node; two segments of 55.1, 55.2 and 55.3 would give "+55.100 55.200 +55.300 ".
		TreeNode root = (TreeNode) tracks.getRoot();
		for (int t = 0; t < root.getChildCount(); t++)
			for (int seg = 0; seg < root.getChildAt(t).getChildCount(); seg++)
				for (int p = 0; p < root.getChildAt(t).getChildAt(seg).getChildCount(); p++) {
					Trackpoint tp = (Trackpoint) ((javax.swing.tree.DefaultMutableTreeNode) root.getChildAt(t)
							.getChildAt(seg).getChildAt(p)).getUserObject();
					// Locale.US keeps the decimal point a dot whatever the default locale is, so
					// the expected strings hold on any machine.
					s.append(p == 0 ? "+" : "").append(String.format(java.util.Locale.US, "%.3f ", tp.latitude.degrees()));
				}
		return s.toString();
	}

	File file(String name) {
		return dir.resolve(name).toFile();
	}

	@Test
	void gpxWaypointsAndTracks() throws IOException {
		// Waypoints and tracks go into one file through the same object, and separate instances
		// open it, so nothing can come back from the saving object itself.
		GPXFile gpx = new GPXFile(file("a.gpx"));
		gpx.saveWpt(waypoints());
		gpx.saveTrk(tracks());
		Vector<Waypoint> opened = new Vector<Waypoint>();
		TrackTree tracks = new TrackTree();
		new GPXFile(file("a.gpx")).openWpt(opened);
		new GPXFile(file("a.gpx")).openTrk(tracks);
		assertSamePoints(opened, 10);
		assertEquals(3, tracks.count());
		// The times are written in UTC, as their Z says (the tests run on Danish time).
		assertTrue(text("a.gpx").contains("2026-06-01T08:00:00Z"));
	}

	String text(String name) throws IOException {
		// ISO-8859-1 maps every byte to one character, so any file reads without decoding errors;
		// a UTF-8 "Æ" would show up as two characters here.
		return Files.readString(file(name).toPath(), StandardCharsets.ISO_8859_1);
	}

	@Test
	void lettersAreWrittenInTheEncodingTheFileDeclares() throws IOException {
		Vector<Waypoint> saved = new Vector<Waypoint>();
		saved.add(new Waypoint(new WptName("AEBLE"), new Latitude(55f), new Longitude(12f), 0f,
				SymbolField.find("Geocache"), "Æblehave"));
		// The .loc text must hold "Æblehave" as single Latin-1 bytes, while the .gpx must hold it
		// as UTF-8; both checks fail if a file's bytes don't match its encoding.
		new EasyGps(file("d.loc")).save(saved);
		new GPXFile(file("d.gpx")).saveWpt(saved);
		assertTrue(text("d.loc").contains("Æblehave"));
		assertTrue(new String(Files.readAllBytes(file("d.gpx").toPath()), StandardCharsets.UTF_8).contains("Æblehave"));
		Vector<Waypoint> opened = new Vector<Waypoint>();
		new EasyGps(file("d.loc")).open(opened);
		assertEquals("Æblehave", opened.get(0).description);
	}

	/** Writes the file again without its last line break. */
	void cutLastLineBreak(File f) throws IOException {
		// stripTrailing drops every trailing whitespace character, the final line break included,
		// and the text is written back in the same encoding so the other bytes stay unchanged.
		Files.writeString(f.toPath(), Files.readString(f.toPath(), StandardCharsets.ISO_8859_1).stripTrailing(),
				StandardCharsets.ISO_8859_1);
	}

	@Test
	void visitWaypointsAndTracks() throws IOException {
		VisitFile vip = new VisitFile(file("a.vip"));
		vip.saveWpt(waypoints());
		vip.saveTrk(tracks());
		Vector<Waypoint> opened = new Vector<Waypoint>();
		TrackTree tracks = new TrackTree();
		new VisitFile(file("a.vip")).openWpt(opened);
		new VisitFile(file("a.vip")).openTrk(tracks);
		assertSamePoints(opened, 10);
		// A drawing of a Visit file is one line: it holds the points of all the track's segments.
		assertEquals("+55.100 55.200 55.300 ", points(tracks));

		// A file whose last line has no line break opens too.
		cutLastLineBreak(file("a.vip"));
		TrackTree cut = new TrackTree();
		// A reader that loops at a missing final line break fails here after ten seconds instead
		// of hanging the build.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new VisitFile(file("a.vip")).openTrk(cut));
		assertEquals(points(tracks), points(cut));

		// Waypoints alone, and tracks alone, open again.
		new VisitFile(file("w.vip")).saveWpt(waypoints());
		new VisitFile(file("t.vip")).saveTrk(tracks());
		// w.vip holds only waypoints and t.vip only tracks; opening the absent kind from either
		// file must add nothing, checked by the sum being zero.
		Vector<Waypoint> wptOnly = new Vector<Waypoint>(), none = new Vector<Waypoint>();
		TrackTree noTracks = new TrackTree(), trkOnly = new TrackTree();
		VisitFile w = new VisitFile(file("w.vip")), t = new VisitFile(file("t.vip"));
		w.openWpt(wptOnly);
		w.openTrk(noTracks);
		t.openWpt(none);
		t.openTrk(trkOnly);
		assertSamePoints(wptOnly, 10);
		assertEquals(0, noTracks.count() + none.size());
		assertEquals(3, trkOnly.count());

		// A Visit track has no times; saved as GPX, it opens again with its points.
		GPXFile gpx = new GPXFile(file("v.gpx"));
		gpx.saveWpt(waypoints());
		gpx.saveTrk(tracks);
		Vector<Waypoint> gpxWpt = new Vector<Waypoint>();
		TrackTree gpxTracks = new TrackTree();
		new GPXFile(file("v.gpx")).openWpt(gpxWpt);
		new GPXFile(file("v.gpx")).openTrk(gpxTracks);
		assertSamePoints(gpxWpt, 10);
		assertEquals(points(tracks), points(gpxTracks));
	}

	@Test
	void visitNamesComeBackWithBracketsInTheDescription() {
		Vector<Waypoint> saved = waypoints();
		saved.add(new Waypoint(new WptName("HAVN"), new Latitude(55.7f), new Longitude(12.6f), 0f,
				SymbolField.find("Parkering"), "Havnen [nord]"));
		saved.add(new Waypoint(new WptName("GC1A2B"), new Latitude(55.8f), new Longitude(12.7f), 0f,
				SymbolField.find("Geocache"), ""));
		new VisitFile(file("b.vip")).saveWpt(saved);
		Vector<Waypoint> opened = new Vector<Waypoint>();
		new VisitFile(file("b.vip")).openWpt(opened);
		StringBuilder names = new StringBuilder();
		for (Waypoint wp : opened)
			names.append(wp.name.toString().trim()).append(" (").append(wp.description).append(") ");
		// Saved as GC1ABC, SYD, HAVN, GC1A2B, the points come back in name order; an empty
		// description stays empty and brackets inside a description survive.
		assertEquals("GC1A2B () GC1ABC (Havfrue) HAVN (Havnen [nord]) SYD (Syd) ", names.toString());
	}

	@Test
	void pcx5WaypointsAndTracks() throws IOException {
		new Pcx5File(file("a.wpt")).saveWpt(waypoints());
		Vector<Waypoint> opened = new Vector<Waypoint>();
		new Pcx5File(file("a.wpt")).openWpt(opened);
		assertSamePoints(opened, 10);
		// South and west round to the nearest thousandth of a minute, and symbol 0 reads back.
		Vector<Waypoint> west = new Vector<Waypoint>(), westOpened = new Vector<Waypoint>();
		west.add(new Waypoint(new WptName("VEST"), new Latitude(-12.34567f), new Longitude(-70.12346f), 0f,
				SymbolField.find(""), "Vest"));
		new Pcx5File(file("w.wpt")).saveWpt(west);
		// The file's text is the failure message, so a wrong layout is shown in full.
		assertTrue(text("w.wpt").contains("S1220.740  W07007.408"), text("w.wpt"));
		new Pcx5File(file("w.wpt")).openWpt(westOpened);
		assertEquals("Vest", westOpened.get(0).description);
		assertEquals(0, westOpened.get(0).symbol.shortValue());
		new Pcx5File(file("a.trk")).saveTrk(tracks());
		TrackTree tracks = new TrackTree();
		new Pcx5File(file("a.trk")).openTrk(tracks);
		assertEquals(points(tracks()), points(tracks));
	}

	@Test
	void waypointOnlyFormats() throws IOException {
		new Ov2File(file("a.ov2")).saveWpt(waypoints());
		new EasyGps(file("a.loc")).save(waypoints());
		new WGSFile(file("a.wgs")).saveWpt(waypoints());
		new GarminPOI(file("a.csv")).saveWpt(waypoints());
		new MapSendFile(file("m.wpt")).saveWpt(waypoints());
		Vector<Waypoint> ov2 = new Vector<Waypoint>(), loc = new Vector<Waypoint>(), wgs = new Vector<Waypoint>(),
				poi = new Vector<Waypoint>(), mps = new Vector<Waypoint>();
		new Ov2File(file("a.ov2")).openWpt(ov2);
		new EasyGps(file("a.loc")).open(loc);
		// The blank line added at the end must be skipped rather than read as a point.
		Files.writeString(file("a.wgs").toPath(), "\r\n", StandardOpenOption.APPEND); // a blank last line
		new WGSFile(file("a.wgs")).openWpt(wgs);
		new GarminPOI(file("a.csv")).openWpt(poi);
		new MapSendFile(file("m.wpt")).openWpt(mps);
		// WGS is left out of this loop because its names are numbered on reading and don't match
		// the saved ones.
		for (Vector<Waypoint> opened : List.of(ov2, loc, poi, mps))
			assertSamePoints(opened, 10);
		// A WGS file holds no names: they are numbered as read, and the description stays.
		assertEquals("WGS001 Havfrue", wgs.get(0).name.toString().trim() + " " + wgs.get(0).description);
		// The second WGS point keeps its western sign.
		assertEquals(-70.5f, wgs.get(1).longitude.degrees(), 2e-4);
	}

	@Test
	void ov2SplitBySymbol() {
		// The files go beside the one named, also in a folder whose name holds "ov2".
		File folder = file("ture_ov2");
		folder.mkdir();
		new Ov2GcFile(new File(folder, "caches.ov2")).saveWpt(waypoints());
		Vector<Waypoint> caches = new Vector<Waypoint>(), parking = new Vector<Waypoint>();
		// The geocache stays in caches.ov2 alone, and the parking point goes to cachesPark.ov2.
		new Ov2File(new File(folder, "caches.ov2")).openWpt(caches);
		new Ov2File(new File(folder, "cachesPark.ov2")).openWpt(parking);
		assertEquals("GC1ABC", caches.get(0).name.toString().trim());
		assertEquals(1, caches.size());
		assertEquals("SYD", parking.get(0).name.toString().trim());
	}

	@Test
	void mapSourceTextGivesWaypointsAndTracks() {
		Vector<Waypoint> opened = new Vector<Waypoint>();
		TrackTree tracks = new TrackTree();
		// The path is relative, so the tests must run from the project root.
		MapSourceFile txt = new MapSourceFile(new File("src/test/resources/mapsource.txt"));
		txt.openWpt(opened);
		txt.openTrk(tracks);
		assertEquals(2, opened.size());
		assertEquals(55.6929f, opened.get(0).latitude.degrees(), 1e-4);
		assertEquals(-70.5f, opened.get(1).longitude.degrees(), 1e-4);
		assertEquals("+55.676 55.677 ", points(tracks));
		Trackpoint first = (Trackpoint) ((javax.swing.tree.DefaultMutableTreeNode) ((TreeNode) tracks.getRoot())
				.getChildAt(0).getChildAt(0).getChildAt(0)).getUserObject();
		// The first trackpoint's date text and altitude are joined so both are checked in one
		// assertion.
		assertEquals("2026-06-01 08:00:00, 12.0", first.date + ", " + first.altitude);
	}

	@Test
	void vitoTracks() throws IOException {
		TrackTree tracks = new TrackTree();
		new Vito(new File("src/test/resources/vito.trk")).openTrk(tracks);
		assertEquals("+55.676 55.677 55.678 ", points(tracks));
		// Also when the last line has no line break.
		Files.copy(Path.of("src/test/resources/vito.trk"), file("cut.trk").toPath());
		cutLastLineBreak(file("cut.trk"));
		TrackTree cut = new TrackTree();
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new Vito(file("cut.trk")).openTrk(cut));
		assertEquals(points(tracks), points(cut));
	}

	JFileChooser chooser(FilePanel panel, String name) throws Exception {
		// getDeclaredField throws if the field is renamed, and setAccessible lets a private field
		// be read.
		Field f = FilePanel.class.getDeclaredField(name);
		f.setAccessible(true);
		return (JFileChooser) f.get(panel);
	}

	@Test
	void choosersOfferEveryFormatAfterTheOldOnes() throws Exception {
		// The panel is built with null, as the choosers don't need its listener here.
		FilePanel panel = new FilePanel(null);
		FileFilter[] open = chooser(panel, "openFileChooser").getChoosableFileFilters();
		FileFilter[] save = chooser(panel, "saveFileChooser").getChoosableFileFilters();
		// Only the listed positions are checked; the save list holds one more filter before WGS
		// than the open list, so its later positions are one higher.
		assertTrue(open[0] instanceof GPXFile.WptFilter && open[6] instanceof WGSFile.Filter);
		assertTrue(open[7] instanceof GarminPOI.Filter && open[8] instanceof MapSourceFile.WptFilter
				&& open[9] instanceof MapSendFile.WptFilter && open[10] instanceof Vito.TrkFilter);
		assertTrue(save[0] instanceof GPXFile.WptFilter && save[7] instanceof WGSFile.Filter);
		assertTrue(save[8] instanceof GarminPOI.Filter && save[9] instanceof MapSendFile.WptFilter);
	}
}
