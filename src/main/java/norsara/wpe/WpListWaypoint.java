package norsara.wpe;

import java.text.ParseException;
import java.util.EventListener;
import java.util.Vector;

/**
 * <p>
 * A {@link Vector} of {@link Object}s from the {@link Waypoint} class and
 * access functions in the correct order for use with the {@link WpList} class.
 * </p>
 */
public class WpListWaypoint extends Vector {
	/**
	 * <p>
	 * index of the name of the waypoint
	 * </p>
	 */
	public static final int NAME = 0;
	/**
	 * <p>
	 * index of the northing of the waypoint
	 * </p>
	 */
	public static final int NORTHING = 1;
	/**
	 * <p>
	 * index of the easting attribute of the waypoint
	 * </p>
	 */
	public static final int EASTING = 2;
	/**
	 * <p>
	 * index of the symbol attribute of the waypoint
	 * </p>
	 */
	public static final int SYMBOL = 3;
	/**
	 * <p>
	 * index of the description attribute of the waypoint
	 * </p>
	 */
	public static final int DESCRIPTION = 4;
	/**
	 * <p>
	 * Hightest number in use
	 * </p>
	 */
	static int highestNumber;
	/**
	 * <p>
	 * Name change listener
	 * </p>
	 */
	static Listener listener;

	/**
	 * <p>
	 * The {@link Waypoint}
	 * </p>
	 */
	public Waypoint waypoint;

	/**
	 * <p>
	 * Default constructor
	 * </p>
	 */
	public WpListWaypoint() {
		// Values are read from waypoint, not from the vector's own storage; 6 is only the initial
		// capacity.
		super(6);
		waypoint = new Waypoint();
		// Keeps highestNumber at least as large as the number of any waypoint seen, so numbers
		// given to blank names do not repeat it.
		checkMax();
	}

	/**
	 * <p>
	 * Create from {@link Waypoint}
	 * </p>
	 * @param WayPt the Waypoint
	 */
	public WpListWaypoint(Waypoint WayPt) {
		super(6);
		waypoint = WayPt;
		checkMax();
	}

	/**
	 * <p>
	 * Get class of element
	 * </p>
	 * @param index index of element
	 * @return class of element
	 */
	public static Class getElementClass(int index) {
		switch (index) {

			case NAME:
				return WptName.class;
			case NORTHING:
				return Latitude.class;
			case EASTING:
				return Longitude.class;
			case SYMBOL:
				return Symbol.class;
			case DESCRIPTION:
				return String.class;
			default:
				return null;
		}
	}

	/**
	 * <p>
	 * Get element
	 * </p>
	 * 
	 * @param index index of element of interest
	 * @return element corresponding to index
	 */
	public Object elementAt(int index) {
		// A blank name gets the next number on any read; with highestNumber at 7 it becomes 8.
		// Reading a cell can thus change the waypoint.
		if (waypoint.name.blank()) {
			waypoint.name.assignNumber(++highestNumber);
		}

		switch (index) {
			case NAME:
				return waypoint.name;
			case NORTHING:
				return waypoint.latitude;
			case EASTING:
				return waypoint.longitude;
			case SYMBOL:
				return waypoint.symbol.toString();
			case DESCRIPTION:
				return waypoint.description;
			default:
				return null;
		}
	}

	/**
	 * <p>
	 * Update {@link WpListWaypoint}
	 * </p>
	 * 
	 * @param value value
	 * @param index index of element
	 * @throws ParseException if string could not be parsed to this point
	 */
	public void update(Object value, int index) throws ParseException {
		String s = null;
		if (index == NAME) {
			s = value.toString();
		}

		switch (index) {
			case NAME:
				waypoint.name.fromString(s);
				break;
			case NORTHING:
				waypoint.latitude.fromString(value.toString());
				break;
			case EASTING:
				waypoint.longitude.fromString(value.toString());
				break;
			case SYMBOL:
				// SYMBOL and DESCRIPTION values must be Strings; other types throw
				// ClassCastException.
				waypoint.symbol = SymbolField.find((String) value);
				break;
			case DESCRIPTION:
				waypoint.description = new String((String) value);
				break;
		}
		checkMax();
		// A listener must have been registered, as WpList's constructor does, before a name is
		// updated.
		if (index == NAME) listener.nameChanged();
	}

	/**
	 * <p>
	 * Set highest number
	 * </p>
	 */
	private void checkMax() {
		if (waypoint.name.getNumber() > highestNumber) highestNumber = waypoint.name.getNumber();
	}

	/**
	 * <p>
	 * Check equality.
	 * </p>
	 * <p>
	 * Returns true if the name attribute of this waypoint
	 * is equal to the name attribute of the given one.
	 * </p>
	 * @param other wp to compare with.
	 */
	public boolean equals(Object other) {
		// Overrides the Vector's equals, which compares the empty storage and finds all equal.
		return other instanceof WpListWaypoint && elementAt(0).equals(((WpListWaypoint) other).elementAt(0));
	}

	static void addEventListener(Listener lsner) {
		listener = lsner;
	}

	interface Listener extends EventListener {
		void nameChanged();

		String smartName(String newName, String oldName);
	}
}
