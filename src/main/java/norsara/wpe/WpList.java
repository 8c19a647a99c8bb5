package norsara.wpe;

import java.text.ParseException;
import java.util.EventListener;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * <p>
 * A list of waypoints.
 * </p>
 */
public class WpList extends AbstractTableModel implements WpListWaypoint.Listener {
	private static final long serialVersionUID = 1L;

	/**
	 * <p>
	 * The interface to implement to receive updatification of a change.
	 * </p>
	 */
	public interface WpListEventListener extends EventListener {
		/**
		 * <p>
		 * Selection has changed
		 * </p>
		 * @param row row where it changed.
		 */
		void selectionRowChanged(int row);
		/**
		 * <p>
		 * Update of list content.
		 * </p>
		 */
		void contentChanged();
	}

	/**
	 * <p>
	 * Headng line
	 * </p>
	 */
	String title[] = { "Navn", "Bredde", "Længde", "Symbol", "Beskrivelse" };

	/**
	 * <p>
	 * The vector of waypoints.
	 * </p>
	 */
	Vector<WpListWaypoint> wp = new Vector<WpListWaypoint>();
	/**
	 * <p>
	 * Event listener
	 * </p>
	 */
	WpListEventListener listener;

	/**
	 * <p>
	 * Create an instance
	 * </p>
	 * @param listener event listener
	 */
	public WpList(WpListEventListener listener) {
		super();
		// WpListWaypoint keeps one static listener, so the latest WpList created receives the name
		// changes of all waypoints.
		WpListWaypoint.addEventListener(this);
		this.listener = listener;
	}

	/**
	 * <p>
	 * Set up special editors for cells in tables
	 * </p>
	 * @param table table set up
	 */
	public void setEditors(JTable table) {
		table.setDefaultEditor(WptName.class, new DefaultCellEditor(new WptNameField()));
		table.setDefaultEditor(Latitude.class, new DefaultCellEditor(new LatitudeField()));
		table.setDefaultEditor(Longitude.class, new DefaultCellEditor(new LongitudeField()));
		table.setDefaultEditor(Symbol.class, new DefaultCellEditor(new SymbolField()));
	}

	/**
	 * <p>
	 * The number of attributes
	 * </p>
	 * @return length of {@link WpList#title}
	 */
	public int getColumnCount() {
		return title.length;
	}

	/**
	 * <p>
	 * The number of waypoints
	 * </p>
	 * @return the size of {@link WpList#wp}
	 */
	public int getRowCount() {
		if (wp == null) {
			return (0);
		}
		return wp.size();
	}

	/**
	 * <p>
	 * Get heading for {@link WpList}
	 * </p>
	 * @param col column
	 * @return corresponding heading
	 */
	public String getColumnName(int col) {
		return title[col];
	}

	/**
	 * <p>
	 * Get class for {@link WpList}
	 * </p>
	 * @param col column
	 * @return corresponding class
	 */
	public Class getColumnClass(int col) {
		return WpListWaypoint.getElementClass(col);
	}

	/**
	 * <p>
	 * Get object in position specified
	 * </p>
	 * @param row row 
	 * @param col column
	 */
	public Object getValueAt(int row, int col) {
		WpListWaypoint waypoint = wp.elementAt(row);
		return waypoint.elementAt(col);
	}

	/**
	 * <p>
	 * Add a row
	 * </p>
	 */
	public void addRow() {
		wp.addElement(new WpListWaypoint());
		// The new row is the last one; with 3 rows before, it is inserted at index 3.
		fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
		listener.contentChanged();
	}

	/**
	 * <p>
	 * Add a {@link Waypoint} row and notify listeners.
	 * </p>
	 * @param waypoint waypoint to add.
	 */
	public void addRow(Waypoint waypoint) {
		wp.addElement(new WpListWaypoint(waypoint));
		fireTableDataChanged();
		listener.contentChanged();
	}

	/**
	 * <p>
	 * Add a {@link Waypoint} row without notifying listeners.
	 * </p>
	 * @param waypoint waypoint to add.
	 */
	public void addRowNoFire(Waypoint waypoint) {
		// Listeners are not told; call fire() once after a batch of these.
		wp.addElement(new WpListWaypoint(waypoint));
	}

	/**
	 * <p>
	 * fire change
	 * </p>
	 */
	public void fire() {
		fireTableDataChanged();
		listener.contentChanged();
	}
	/**
	 * <p>
	 * Find a waypoint.
	 * </p>
	 * @param waypoint waypoint to find.
	 * @return where found.
	 */
	public int find(Waypoint waypoint) {
		for (int i = 0; i < wp.size(); i++) {
			Waypoint wpoint = (wp.elementAt(i)).waypoint;
			// Uses Waypoint.equals, so the first equal waypoint wins; -1 when none matches.
			if (wpoint.equals(waypoint)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * <p>
	 * Returns the waypoint at the given index.
	 * </p>
	 * @param index index at which to return waypoint
	 * @return waypoint
	 */
	public Waypoint getWaypoint(int index) {
		return wp.get(index).waypoint;
	}
	/**
	 * <p>
	 * Remove a row
	 * </p>
	 * @param row row to remove.
	 */
	public void deleteRow(int row) {
		wp.remove(row);
		fireTableRowsDeleted(row, row);
		listener.contentChanged();
	}

	/**
	 * <p>
	 * Remove all rows
	 * </p>
	 */
	public void deleteAll() {
		wp.clear();
		wp = new Vector<WpListWaypoint>();
		fireTableDataChanged();
		listener.contentChanged();
	}

	/**
	 * <p>
	 * Is the given cell editable
	 * </p>
	 * @param row row
	 * @param col column
	 * @return true always
	 */
	public boolean isCellEditable(int row, int col) {
		return true;
	}

	/**
	 * <p>
	 * Set value of a cell.
	 * </p>
	 * @param value new value
	 * @param row row
	 * @param col column
	 */
	public void setValueAt(Object value, int row, int col) {
		WpListWaypoint waypoint = wp.elementAt(row);
		
		// If name, then check if there is another WP with this name
		if (col == 0) {
			// A name already used by another row is dropped silently, with no update and no
			// notification. The typed text is compared as the name it gives (upper case, padded).
			// Reading column 0 may also number blank names.
			for (int i = 0; i < wp.size(); i++) {
				if (i != row) {
					if (wp.elementAt(i).elementAt(0).equals(new WptName(value.toString()))) {
						return;
					}
				}
			}
		}
		
		try {
			// On a parse error the message is shown, and listeners are still told of a change.
			waypoint.update(value, col);
		}
		catch (ParseException x) {
			new ErrorPane().show(x);
		}
		// Only a name change counts as a selection change.
		if (col == 0) {
			listener.selectionRowChanged(row);
		}
		listener.contentChanged();
	}

	/**
	 * <p>
	 * Ajust name length
	 * </p>
	 */
	public void setNameLength() {
		int i;
		// Names are shortened first, because shortening can make two names equal; duplicates are
		// then removed, keeping the earliest row.
		for (i = 0; i < wp.size(); i++) {
			wp.elementAt(i).waypoint.setNameLength();
		}
		for (i = 0; i < wp.size(); i++) {
			for (int j = i + 1; j < wp.size(); j++) {
				if (wp.elementAt(j).equals(wp.elementAt(i))) {
					// j-- rechecks this index, since the next element has moved into it.
					wp.removeElementAt(j--);
				}
			}
		}
		// Only the table is refreshed; contentChanged is not sent here.
		fireTableDataChanged();
	}

	/**
	 * <p>
	 * Get all {@link Waypoint}s in a vector
	 * </p>
	 * @return all {@link Waypoint}s in a vector
	 */
	public Vector<Waypoint> getWaypoints() {
		Vector<Waypoint> waypoints = new Vector<Waypoint>();
		for (int i = 0; i < wp.size(); i++) {
			// The vector is new, but it holds the same Waypoint objects.
			waypoints.add(wp.get(i).waypoint);
		}
		return waypoints;
	}

	/**
	 * <p>
	 * Name changed
	 * </p>
	 */
	public void nameChanged() {
		fireTableDataChanged();
	}

	/**
	 * <p> 
	 * Report if the name is already in use by another waypoint
	 * </p>
	 * @param name name
	 * @param myName myName
	 * @return the name, unchanged
	 */
	public String smartName(String name, String myName) {
		for (int i = 0; i < wp.size(); i++) {
			// Only reports to standard output, and the name is returned unchanged even when taken.
			// A name equal to myName is never reported.
			if (!name.equals(myName)) {
				if (name.equals(wp.get(i).waypoint.name.toString())) {
					System.out.println("Name " + name + " already exists");
				}
			}
		}
		return name;
	}
}
