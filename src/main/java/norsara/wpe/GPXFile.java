package norsara.wpe;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GPXFile extends GpsFile {
	Document document = null;

	final static String tagGPX = "gpx";
	final static String tagWaypoint = "wpt";
	final static String tagTrack = "trk";
	final static String tagTrackSegment = "trkseg";
	final static String tagTrackpoint = "trkpt";
	final static String tagName = "name";
	final static String tagTime = "time";
	final static String atrLatitude = "lat";
	final static String atrLongitude = "lon";
	final static String tagSymbol = "sym";
	final static String tagDescription = "desc";
	final static String tagComment = "cmt";
	final static String tagElevation = "ele";
	final static String geocache = "Geocache";
	final static String geocacheFound = "Geocache Found";
	final static String trailhead = "Trail Head";
	final static String parkingArea = "Parking Area";
	final static String flag = "Flag, Blue";
	final static String information = "Information";
	final static String smiley = "Contact, Smiley";
	final static String bell = "Bell";
	final static String skull = "Skull and Crossbones";
	final static String navaid = "Navaid, Violet";
	final static String fish = "Fishing Area";
	final static String bar = "Bar";
	final static String horn = "Horn";
	final static String stadium = "Stadium";
	final static String multi = "Multi-Cache";

	/**
	 * The T and Z are literal characters. Locale.US keeps the output independent of the default
	 * locale, and the times are in UTC, as the Z says.
	 */
	final static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public GPXFile(File file) {
		super(file);
	}

	/**
	 * Parses the file once and keeps the tree, so later calls return the same root. On failure it
	 * shows the error and returns null, which callers treat as nothing to read.
	 */
	Element openDocument() // for trk and wpt
	{
		if (document == null) {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			try {
				// do not resolve external entities or DTDs
				documentBuilderFactory.setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
				documentBuilderFactory.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
				documentBuilderFactory.setFeature(
						"http://apache.org/xml/features/nonvalidating/load-external-dtd",
						false);
				DocumentBuilder documentBuilder = documentBuilderFactory
						.newDocumentBuilder();
				document = documentBuilder.parse(file);
			} catch (ParserConfigurationException x) {
				new ErrorPane().show(x);
				return null;
			} catch (SAXException x) {
				new ErrorPane().show(x);
				return null;
			} catch (IOException x) {
				new ErrorPane().show(x);
				return null;
			}
		}
		return document.getDocumentElement();
	}

	/**
	 * Reuses any document this object already holds, whether parsed or created, so new elements
	 * are appended to it. Returns null after showing the error if no builder is available.
	 */
	Element createDocument() // for trk and wpt
	{
		if (document == null) {
			try {
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
						.newInstance();

				DocumentBuilder documentBuilder = documentBuilderFactory
						.newDocumentBuilder();
				document = documentBuilder.newDocument();
			} catch (ParserConfigurationException x) {
				new ErrorPane().show(x);
				return null;
			}
			Element gpx = document.createElement(tagGPX);
			gpx.setAttribute("xmlns", "http://www.topografix.com/GPX/1/1");
			gpx.setAttribute("creator", "WPE");
			gpx.setAttribute("version", "1.1");
			gpx.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
			gpx.setAttribute("xmlns:xsi",
					"http://www.w3.org/2001/XMLSchema-instance");
			gpx.setAttribute(
					"xsi:schemaLocation",
					"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");

			document.appendChild(gpx);
		}
		return document.getDocumentElement();
	}

	/**
	 * Serializes the whole held document through GPXWriter, which puts each element on its own
	 * line with two-space indentation.
	 */
	void saveDocument() // for trk and wpt
	{
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StreamResult outStream = new StreamResult();
			GPXWriter myWriter = new GPXWriter(file);
			outStream.setWriter(myWriter);
			transformer.transform(new DOMSource(document), outStream);
			myWriter.flush();
			myWriter.close();
		} catch (TransformerConfigurationException x) {
			new ErrorPane().show(x);
			return;
		} catch (TransformerException x) {
			new ErrorPane().show(x);
		} catch (IOException x) {
			new ErrorPane().show(x);
		}
	}

	public void openWpt(Vector<Waypoint> wpList) {
		Element gpx = openDocument();
		if (gpx == null)
			return;
		NodeList elements = gpx.getElementsByTagName(tagWaypoint);
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			Waypoint waypoint = readWpt((Element) node);
			wpList.add(waypoint);
		}
	}

	public void saveWpt(Vector<Waypoint> wpList) {
		Element gpx = createDocument();
		if (gpx == null)
			return;
		for (int i = 0; i < wpList.size(); i++) {
			Element wpt = writeWpt(document, wpList.elementAt(i));
			gpx.appendChild(wpt);
		}
		saveDocument();
	}

	public void openTrk(TrackTree trackTree) {
		boolean first = true;
		Element gpx = openDocument();
		if (gpx == null)
			return;
		NodeList elements = gpx.getElementsByTagName(tagTrack);
		for (int i = 0; i < elements.getLength(); i++) {
			Element track = (Element) elements.item(i);
			String trackName = getValue(track, tagName); // refers to trackName,
															// NOT waypointName

			NodeList segments = track.getElementsByTagName(tagTrackSegment);
			for (int j = 0; j < segments.getLength(); j++) {
				Element segment = (Element) segments.item(j);
				NodeList points = segment.getElementsByTagName(tagTrackpoint);
				// first is true only for the first point of each segment. trackName is null when
				// the trk has no name.
				first = true;
				for (int k = 0; k < points.getLength(); k++) {
					// readTpt returns null after showing an error for an unparsable time, and that
					// null is still added.
					Trackpoint trackpoint = readTpt((Element) points.item(k));
					trackTree.add(trackName, first, trackpoint);
					first = false;
				}
			}
		}
	}

	public void saveTrk(TrackTree trackTree) {
		Element gpx = createDocument();
		if (gpx == null)
			return;

		try {
			// The tree layout relied on here is: root children are TrackTree.Track nodes, their
			// children are subtracks, and those hold Trackpoint user objects. Without the
			// MapSource style, each subtrack becomes one trkseg of a single named trk.
			for (int ix = 0; ix < trackTree.treeRoot.getChildCount(); ix++) {
				DefaultMutableTreeNode trackNode = (DefaultMutableTreeNode) trackTree.treeRoot
						.getChildAt(ix);
				Element track = document.createElement(tagTrack);
				// MapSource tracks get a name per subtrack instead
				if (!WpeOptions.useMapSourceTrackStyle) {
					Element name = document.createElement(tagName);
					name.appendChild(document
							.createTextNode(((TrackTree.Track) trackNode).name));
					track.appendChild(name);
				}
				for (int sx = 0; sx < trackNode.getChildCount(); sx++) {
					DefaultMutableTreeNode subtrackNode = (DefaultMutableTreeNode) trackNode
							.getChildAt(sx);
					if (WpeOptions.useMapSourceTrackStyle) {
						Element name = document.createElement(tagName);
						String subtrackName = ((TrackTree.Track) trackNode).name;
						// The first subtrack keeps the track name and later ones get a three-digit
						// suffix. For example, a track named "Hike" gives "Hike", then "Hike 001",
						// "Hike 002".
						if (sx != 0) {
							subtrackName = String.format("%s %03d",
									subtrackName, sx);
						}
						name.appendChild(document.createTextNode(subtrackName));
						track.appendChild(name);
					}
					Element segment = document.createElement(tagTrackSegment);
					for (int tx = 0; tx < subtrackNode.getChildCount(); tx++) {
						DefaultMutableTreeNode tptNode = (DefaultMutableTreeNode) subtrackNode
								.getChildAt(tx);
						Element tpt = writeTpt((Trackpoint) tptNode
								.getUserObject());
						segment.appendChild(tpt);
					}
					track.appendChild(segment);
					// MapSource tracks: one track per subtrack
					if (WpeOptions.useMapSourceTrackStyle) {
						gpx.appendChild(track);
						// Starts the trk for the next subtrack. The empty trk made after the last
						// subtrack is never appended.
						track = document.createElement(tagTrack);
					}
				}
				if (!WpeOptions.useMapSourceTrackStyle) {
					gpx.appendChild(track);
				}
			}
		} catch (NoSuchElementException x) {
			new ErrorPane().show(x);
		}

		saveDocument();
	}

	// Read a trackpoint from the file
	Trackpoint readTpt(Element point) {
		try {
			Trackpoint trackpoint = null;

			Latitude latitude = new Latitude(Float.parseFloat(point
					.getAttribute(atrLatitude)));

			Longitude longitude = new Longitude(Float.parseFloat(point
					.getAttribute(atrLongitude)));

			// A missing time or elevation is read as no value.
			String time = getValue(point, tagTime);
			Date date = time == null ? null : dateFormat.parse(time);

			String elevation = getValue(point, tagElevation);
			Float altitude = elevation == null ? null : new Float(elevation);

			trackpoint = new Trackpoint(latitude, longitude, date, altitude);
			return trackpoint;

		} catch (ParseException x) {
			new ErrorPane().show(x);
			return null;
		}
	}

	// Save a track point to the file
	Element writeTpt(Trackpoint trackpoint) {
		Element tpt = document.createElement(tagTrackpoint);
		tpt.setAttribute(atrLatitude, Float.toString(trackpoint.latitude
				.degrees()));
		tpt.setAttribute(atrLongitude, Float.toString(trackpoint.longitude
				.degrees()));

		// ele is always written, as 0.0 when altitude is unknown, while time is written only when
		// a date is set. ele precedes time because the GPX 1.1 schema orders them that way.
		Element ele = document.createElement(tagElevation);
		if (trackpoint.altitude == null)
			ele.appendChild(document.createTextNode("0.0"));
		else
			ele.appendChild(document.createTextNode(Float
					.toString(trackpoint.altitude)));
		tpt.appendChild(ele);

		Element date = document.createElement(tagTime);
		if (trackpoint.date != null) {
			date.appendChild(document
					.createTextNode(dateFormat.format(trackpoint.date)));
			tpt.appendChild(date);
		}
		return tpt;
	}

	// Read a waypoint from the file
	Waypoint readWpt(Element element) {
		Waypoint wpt = new Waypoint();

		String sym = getValue(element, tagSymbol);
		wpt.symbol = SymbolField.findGpx(sym);

		wpt.name = new WptName(getValue(element, tagName));

		// Decode the waypoint description
		wpt.description = getValue(element, tagDescription);
		if (wpt.description == null) {
			// no description, make a zero length one
			wpt.description = "";
		}

		String lat = element.getAttribute(atrLatitude);
		wpt.latitude = new Latitude(Float.parseFloat(lat));

		String lon = element.getAttribute(atrLongitude);
		wpt.longitude = new Longitude(Float.parseFloat(lon));

		return wpt;
	}

	// Save waypoint to file
	Element writeWpt(Document document, Waypoint waypoint) {
		Element wpt = document.createElement(tagWaypoint);
		wpt.setAttribute(atrLatitude, Float.toString(waypoint.latitude
				.degrees()));
		wpt.setAttribute(atrLongitude, Float.toString(waypoint.longitude
				.degrees()));

		Element name = document.createElement(tagName);
		name.appendChild(document.createTextNode(waypoint.name.toString()
				.trim()));
		wpt.appendChild(name);

		// The description goes in as it is; GPXWriter writes the file in UTF-8.
		if (waypoint.description.toString().length() != 0) {
			Element desc = document.createElement(tagComment);
			if (Utf8.invalid(waypoint.description))
				desc.appendChild(document.createCDATASection(waypoint.description));
			else
				desc.appendChild(document.createTextNode(waypoint.description));
			wpt.appendChild(desc);

			desc = document.createElement(tagDescription);
			if (Utf8.invalid(waypoint.description))
				desc.appendChild(document.createCDATASection(waypoint.description));
			else
				desc.appendChild(document.createTextNode(waypoint.description));
			wpt.appendChild(desc);
		}

		if (waypoint.symbol.isGpx()) {
			Element sym = document.createElement(tagSymbol);
			sym.appendChild(document.createTextNode(waypoint.symbol.gpx()));
			wpt.appendChild(sym);
		}

		return wpt;
	}

	// extract the value of a data element
	String getValue(Element element, String tag) {
		try {
			return element.getElementsByTagName(tag).item(0).getFirstChild()
					.getNodeValue();
		} catch (NullPointerException x) {
			return null;
		}
	}

	public static void main(String[] argv) {
		GPXFile my = new GPXFile(new File(
				"c:\\\\Documents and Settings\\user\\Desktop\\crumlin.GPX"));
		my.saveWpt(null);
	}

	// class to output the XML one line at a time
	// also check for, and ignore CDATA sections
	class GPXWriter extends Writer {
		Writer next;
		boolean inCDATA = false;

		GPXWriter(File outFile) throws IOException {
			// In UTF-8, the encoding the file declares.
			next = new FileWriter(outFile, StandardCharsets.UTF_8);
		}

		public void close() throws IOException {
			next.close();
		}

		public void flush() throws IOException {
			next.flush();
		}

		/**
		 * Text from a CDATA start marker through its end marker bypasses writeOneByOne. This way
		 * '<' and '/' inside the section leave the indentation state alone.
		 */
		public void write(char[] cbuf, int off, int len) throws IOException { // buffer
																				// may
																				// contain
																				// CDATA
			String x = new String(cbuf, off, len);
			// check for start of CDATA
			int ix = x.indexOf("<![CDATA[");
			if (ix != -1) // found a start of CDATA, write preceding characters
							// and set flag
			{
				writeStr(x.substring(0, ix));
				x = x.substring(ix);
				inCDATA = true;
			}

			// check for end of CDATA in buffer
			int ex = x.indexOf("]]>");

			if (inCDATA) {
				if (ex != -1)
					writeCDATA(x.substring(0, ex));
				else
					// no end of CDATA, write it full length
					writeCDATA(x);
			} else
				writeStr(x); // not CDATA

			if (ex != -1) // end of CDATA
			{
				writeCDATA("]]>");
				inCDATA = false;
				// 3 is the length of "]]>". What follows the section goes back through write, so a
				// second CDATA section in it is kept as it is too.
				String rest = x.substring(ex + 3);
				write(rest.toCharArray(), 0, rest.length());
			}
		}

		public void writeStr(String x) throws IOException {
			for (int i = 0; i < x.length(); i++)
				writeOneByOne(x.charAt(i));
		}

		// write CDATA characters without checking tags
		public void writeCDATA(String x) throws IOException {
			for (int i = 0; i < x.length(); i++)
				writeNext(x.charAt(i));
		}

		boolean inTag = false; // true if <...> content
		boolean holdStart = false; // true if '<' to be output
		boolean endTag = false; // true if '</' ...
		boolean startTag = false; // true if '< ...' ...
		boolean doIndent = false; // true if output new line and indent
		boolean ended = false; // true if the previous tag was closed
		/**
		 * Starts at -2 because the output begins with the XML declaration. Its '?' raises the
		 * level to -1 and the root element raises it to 0, so neither is indented and the root's
		 * children get two spaces per level.
		 */
		int indent = -2; // indent level
		char lastChar = 0; // invalid

		// output one character at a time to modify <...> contents and produce
		// lines
		void writeOneByOne(char cRef) throws IOException {
			switch (cRef) {
			// '/>' closes an empty element, which counts as a closed tag for the next sibling or
			// parent close.
			case '>': // end of tag
				if (inTag)
					inTag = false;
				if (lastChar == '/') // close of this tag
					ended = true;
				break;

			// '<!' (comment, doctype or CDATA) is not treated as a tag, so it changes neither the
			// level nor the line breaks.
			case '!': // doctype or comment
				if (inTag)
					inTag = false;
				break;

			// The '<' is held back so that a new line and indent can be written before it once the
			// next character shows what kind of tag this is.
			case '<': // new tag, '<' is held until the next character
				inTag = true;
				holdStart = true;
				endTag = startTag = false;
				return;

			// A '/' right after '<' marks a closing tag. The level drops and the tag starts its
			// own line only when the previous tag already closed, that is, when a child element
			// ended. So <name>text</name> stays on one line.
			case '/':
				if (inTag && !endTag && !startTag) {
					if (ended) {
						// decrement before outputing new line and indent
						indent--;
						doIndent = true;
					}
					endTag = ended = true;
				}
				break;

			// This is the first character of an opening tag. The tag is nested one level deeper
			// unless the previous tag was closed, in which case it is a sibling at the same level.
			// Either way it starts a new line.
			default:
				if (inTag && !endTag && !startTag) {
					if (!ended) {
						// nested tag
						indent++; // increment before outputing new line and
									// indent
					}
					doIndent = true;
					startTag = true;
					ended = false;
				}
				break;
			}

			if (doIndent && (indent >= 0)) // start a new line
			{
				writeNext('\n');
				for (int i = 0; i < indent; i++) {
					writeNext(' ');
					writeNext(' ');
				}
			}
			if (holdStart) // output the held '<' after any new line
				writeNext('<');
			writeNext(cRef);

			holdStart = doIndent = false;
			lastChar = cRef;
		}

		void writeNext(char cRef) throws IOException {
			next.write(cRef);
		}

	}

	static class WptFilter extends FileFilter {
		public boolean accept(File file) {
			// Directories are accepted so the chooser can browse into them. The extension check
			// ignores case, so .GPX also matches.
			if (file.isDirectory())
				return true;
			return file.getName().toLowerCase().endsWith(".gpx");
		}

		public String getDescription() {
			return new String("GPX (.gpx)");
		}
	}

	public static FileFilter getWptFilter() {
		return new WptFilter();
	}

}
