package norsara.wpe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/** Holder for the user's application options.
*/
public final class WpeOptions {
	/** Whether a serial port driver is installed.  It is only required for using a Garmin serial cable.
	 */
	public static boolean serialPortDriverInstalled;
	/** Whether a Garmin USB driver is installed.
	 */
	public static boolean garminUSBdriverInstalled;
	/** Number of characters in waypoint names.
	 */
	public static int nameLength = 10;
	/** Whether to use the geocache number as waypoint name.
	 */
	public static boolean useGcNumberAsName = true;
	/** Strip initials "The " from geocache names.
	 */
	public static boolean stripInitialThe = true;
	/** Allow spaces in waypoint names.
	 */
	public static boolean allowSpaces = true;
	/** GPS symbol to use for unknown geocache types.
	 */
	public static int gcSymbol = 0x203f;
	/** Username on Geocaching.com.
	 */
	public static String gcUsername = "*";
	/** Password on Geocaching.com.
	 */
	public static String gcPassword = "";
	/** Index of the selected GPS connection.
	 */
	public static int portIndex = 0;
	/** Directory first displayed when opening files.
	 */
	public static File openDir = null;
	/** File type first displayed when opening files.
	 */
	public static int openFilter = 0;
	/** Directory first displayed when saving files.
	 */
	public static File saveDir = null;
	/** File type first displayed when saving files.
	 */
	public static int saveFilter = 0;
	/** Courtesy delay between geocache fetches.
	 */
	public static int courtesyTimer = 10;
	/** Whether to alter the appearance of drawn tracks to match MapSource as far as possible.
	 */
	public static boolean useMapSourceTrackStyle = true;
	/** Warn the user about missing Garmin drivers at startup.
	 */
	public static boolean warnAtStartup = true;
	/** Warn the user if the waypoint table is still dirty at exit.
	 */
	public static boolean warnAtExit = true;
	/** Geocaching.com cookie.
	 */
	public static String geocachingCookie = "";

	 /** Basename of preferences file in user's home directory.
	 */
	public static final String fileName = ".norsara.wpe";
	/** Key for {@link #nameLength}.
	 */
	static final String nameLengthKey="norsara.wpe.nameLength";
	/** Key for {@link #useGcNumberAsName}.
	 */
	static final String gcNumberAsNameKey="norsara.wpe.useGcNumberAsName";
	/** Key for {@link #stripInitialThe}.
	 */
	static final String stripInitialTheKey="norsara.wpe.stripInitialThe";
	/** Key for {@link #allowSpaces}.
	 */
	static final String allowSpacesKey="norsara.wpe.allowSpaces";
	/** Key for {@link #gcSymbol}.
	 */
	static final String gcSymbolKey="norsara.wpe.gcSymbol";
	/** Key for {@link #gcUsername}.
	 */
	static final String gcUsernameKey="norsara.wpe.username";
	/** Key for {@link #gcPassword}.
	 */
	static final String gcPasswordKey="norsara.wpe.password";
	/** Key for {@link #portIndex}.
	 */
	static final String portIndexKey="norsara.wpe.port";
	/** Key for {@link #openDir}.
	 */
	static final String openDirKey="norsara.wpe.openDir";
	/** Key for {@link #openFilter}.
	 */
	static final String openFilterKey="norsara.wpe.openFilter";
	/** Key for {@link #saveDir}.
	 */
	static final String saveDirKey="norsara.wpe.saveDir";
	/** Key for {@link #saveFilter}.
	 */
	static final String saveFilterKey="norsara.wpe.saveFilter";
	/** Key for {@link #courtesyTimer}.
	 */
	static final String courtesyTimerKey="norsara.wpe.gcCourtesy";
	/** Key for {@link #useMapSourceTrackStyle}.
	 */
	static final String trackStyleKey="norsara.wpe.useMapSourceTrackStyle";
	/** Key for {@link #warnAtStartup}.
	 */
	static final String warnAtStartupKey="norsara.wpe.warnDriversAtStartup";
	/** Key for {@link #warnAtExit}.
	 */
	static final String warnAtExitKey="norsara.wpe.warnUnsavedWaypointsAtExit";
	/** Key for {@link #geocachingCookie}.
	 */
	static final String geocachingCookieKey="cruplin.wpe.geocaching.cookie";
	/** List of geocache types to record in and fetch from GPS.
	 */
	static Vector<SymbolType> symbols = new Vector<SymbolType>();
	/**
	 * Number of symbol types read from the profile. setProperties writes only this many entries
	 * unless forced, so types added after loading, including the built-in list, are left out of
	 * the profile.
	 */
	private static int basicTypes;

	/** Read options from user's profile.
	 */
	public static void getProperties() {
		// Fallback layer for keys absent from the profile. These values must match the field
		// initialisers above; for example, 8255 is the decimal form of 0x203f.
		Properties defaults = new Properties();
		defaults.setProperty(nameLengthKey, "10");
		defaults.setProperty(gcNumberAsNameKey, "true");
		defaults.setProperty(stripInitialTheKey, "true");
		defaults.setProperty(allowSpacesKey, "true");
		defaults.setProperty(gcSymbolKey, "8255");
		defaults.setProperty(gcUsernameKey, "*");
		defaults.setProperty(gcPasswordKey, "");
		defaults.setProperty(portIndexKey, "0");
		defaults.setProperty(openDirKey, "");
		defaults.setProperty(openFilterKey, "0");
		defaults.setProperty(saveDirKey, "");
		defaults.setProperty(saveFilterKey, "0");
		defaults.setProperty(courtesyTimerKey, "10");
		defaults.setProperty(trackStyleKey, "true");
		defaults.setProperty(warnAtStartupKey, "true");
		defaults.setProperty(warnAtExitKey, "true");
		defaults.setProperty(geocachingCookieKey, "");

		// getProperty falls back to the defaults only when a key is missing. A key that is present
		// but holds a non-numeric value makes parseInt throw NumberFormatException out of this
		// method.
		Properties props = new Properties(defaults);
		try {
			String file = System.getProperty("user.home") +
				System.getProperty("file.separator") +
				WpeOptions.fileName;
			InputStream input = new FileInputStream(file);
			props.load(input);
			input.close();
		} catch (FileNotFoundException x) {
			// No profile yet: keep the defaults
		} catch (IOException x) {
			// After any other read error, whatever was loaded is used, with the defaults filling
			// the remaining keys.
			new ErrorPane().show(x);
		}
		nameLength = Integer.parseInt(props.getProperty(nameLengthKey));
		useGcNumberAsName = Boolean.valueOf(
			props.getProperty(gcNumberAsNameKey)).booleanValue();
		stripInitialThe = Boolean.valueOf(
			props.getProperty(stripInitialTheKey)).booleanValue();
		allowSpaces = Boolean.valueOf(
			props.getProperty(allowSpacesKey)).booleanValue();
		gcSymbol = Integer.parseInt(props.getProperty((gcSymbolKey)));
		gcUsername = props.getProperty(gcUsernameKey);
		gcPassword = props.getProperty(gcPasswordKey);
		portIndex = Integer.parseInt(props.getProperty(portIndexKey));
		// An empty value gives a File with an empty path, and setProperties writes that back as an
		// empty string.
		openDir = new File(props.getProperty(openDirKey));
		openFilter = Integer.parseInt(props.getProperty(openFilterKey));
		saveDir = new File(props.getProperty(saveDirKey));
		saveFilter = Integer.parseInt(props.getProperty(saveFilterKey));
		courtesyTimer = Integer.parseInt(props.getProperty(courtesyTimerKey));
		useMapSourceTrackStyle = Boolean.valueOf(
			props.getProperty(trackStyleKey)).booleanValue();
		warnAtStartup = Boolean.valueOf(
			props.getProperty(warnAtStartupKey)).booleanValue();
		warnAtExit = Boolean.valueOf(
			props.getProperty(warnAtExitKey)).booleanValue();
		geocachingCookie = props.getProperty(geocachingCookieKey);

		String name;
		// Reads symbol.0, symbol.1 and so on until the first index with no name. A gap in the
		// numbering ends the list, and an entry with no .gps value has GPS symbol -1.
		// The loop is left only through the return below.
		for (int i = 0 ; ; i++) {
			SymbolType type = new SymbolType();
			name = "norsara.wpe.symbol." + i;
			type.name = props.getProperty(name + ".name");
			if (type.name == null) {
				// This is recorded before the built-in types are added, so a profile with no
				// symbols gives 0.
				basicTypes = symbols.size();
				// The built-in list is used only when the profile has no symbols. Entry 0 is a
				// blank placeholder with symbol 0 and no GPX name.
				if (symbols.size() == 0) {
					// Basic geocache types
					symbols.add(new SymbolType("", Integer.valueOf(0), null));
					symbols.add(new SymbolType("Geocache", Integer.valueOf(8255), "Geocache"));
					symbols.add(new SymbolType("Funden Geocache", Integer.valueOf(8256), "Geocache Found"));
					symbols.add(new SymbolType("Multicache", Integer.valueOf(8217), "Stadium"));
					symbols.add(new SymbolType("Sti start", Integer.valueOf(175), "Trail Head"));
					symbols.add(new SymbolType("Reference", Integer.valueOf(8284), "Flag, Blue"));
					symbols.add(new SymbolType("Trin", Integer.valueOf(157), "Information"));
					symbols.add(new SymbolType("Finale", Integer.valueOf(7), "Fishing Area"));
					symbols.add(new SymbolType("Funden finale", Integer.valueOf(13), "Bar"));
					symbols.add(new SymbolType("Spørgsmål", Integer.valueOf(9), "Horn"));
					symbols.add(new SymbolType("Parkering", Integer.valueOf(158), "Parking Area"));
					symbols.add(new SymbolType("Bemærk", Integer.valueOf(1), "Bell"));
					symbols.add(new SymbolType("Advarsel", Integer.valueOf(14), "Skull and Crossbones"));
				}
				// The driver is assumed present and cleared if WinPorts cannot be constructed. A
				// failure in its static initialisation arrives as ExceptionInInitializerError.
				WpeOptions.serialPortDriverInstalled = true;
				try {
					new WinPorts();
				} catch (ExceptionInInitializerError x) {
					WpeOptions.serialPortDriverInstalled = false;
				} catch (WinPorts.WinPortNotInstalledException x) {
					WpeOptions.serialPortDriverInstalled = false;
				}
				GarminUSB usb = new GarminUSB();
				WpeOptions.garminUSBdriverInstalled = usb.load();
				// cancel runs whatever load returned; only the result of load is kept.
				usb.cancel();
				usb = null;
				return;
			}
			// setProperties leaves out a GPS symbol of -1.
			type.gps = Integer.parseInt(props.getProperty(name + ".gps", "-1"));
			type.gpx = props.getProperty(name + ".gpx");
			symbols.add(type);
		}
	}

	/** Write options into the user's profile.
	 */
	public static void setProperties(boolean all) {

		Properties props = new Properties();
		props.setProperty(nameLengthKey, Integer.toString(nameLength));
		props.setProperty(gcNumberAsNameKey, Boolean.toString(useGcNumberAsName));
		props.setProperty(stripInitialTheKey, Boolean.toString(stripInitialThe));
		props.setProperty(allowSpacesKey, Boolean.toString(allowSpaces));
		props.setProperty(gcSymbolKey, Integer.toString(gcSymbol));
		props.setProperty(gcUsernameKey, gcUsername);
		props.setProperty(gcPasswordKey, gcPassword);
		props.setProperty(portIndexKey, Integer.toString(portIndex));
		props.setProperty(openDirKey, openDir.getPath());
		props.setProperty(openFilterKey, Integer.toString(openFilter));
		props.setProperty(saveDirKey, saveDir.getPath());
		props.setProperty(saveFilterKey, Integer.toString(saveFilter));
		props.setProperty(courtesyTimerKey, Integer.toString(courtesyTimer));
		props.setProperty(trackStyleKey, Boolean.toString(useMapSourceTrackStyle));
		props.setProperty(warnAtStartupKey, Boolean.toString(warnAtStartup));
		props.setProperty(warnAtExitKey, Boolean.toString(warnAtExit));
		props.setProperty(geocachingCookieKey, geocachingCookie);

		// This raises basicTypes for good, so later calls with all set to false also write every
		// type known at this point.
		if (all) {
			// If forced write everything
			basicTypes = symbols.size();
		}
		for (int i = 0; i < basicTypes; i++) { // omits types added after loading unless all are forced
			SymbolType type = symbols.elementAt(i);
			String name = "norsara.wpe.symbol." + i;
			props.setProperty(name + ".name", type.name);
			// A GPS symbol of -1 and a null GPX name are omitted from the file.
			if (type.gps.intValue() != -1) {
				props.setProperty(name + ".gps", type.gps.toString());
			}
			if (type.gpx != null) {
				props.setProperty(name + ".gpx", type.gpx);
			}
		}

		try {
			String file = System.getProperty("user.home") +
				System.getProperty("file.separator") +
				WpeOptions.fileName;
			// FileOutputStream truncates the existing profile before the new one is stored.
			OutputStream output = new FileOutputStream(file);
			props.store(output, "Norsara Waypoint Editor");
			output.close();
		} catch (FileNotFoundException x) {
			new ErrorPane().show(x);
		} catch (IOException x) {
			new ErrorPane().show(x);
		}
	}

	/** @return <code>true</code> if a driver is missing and the user
	 * wants to be warned.
	 */
	public static boolean warnDrivers() {
		// Warns only when at least one driver is missing and startup warnings are enabled.
		if ((serialPortDriverInstalled && garminUSBdriverInstalled) || !warnAtStartup) {
			return false;
		}
		return true;
	}
}
