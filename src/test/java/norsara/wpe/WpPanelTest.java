package norsara.wpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The waypoint table: "Ny", "Slet", "Slet alt", cell edits and sorting by a header click. */
class WpPanelTest implements WpPanel.WpPanelEventListener {
	int count = -1;
	WpPanel panel;
	JTable table;

	public void wptCountChanged(int count) { this.count = count; }
	public void wptProgressCount(int inx, int count, String descr) { }
	public void wptStartLoad(Object o) { }
	public void wptStartStore(Object o) { }
	public void wptAbort(Object o) { }

	@BeforeEach
	void setUp() {
		TestHome.init();
		panel = new WpPanel(this);
		table = TestHome.find(panel, JTable.class, null);
	}

	String name(int viewRow) {
		return table.getValueAt(viewRow, 0).toString().trim();
	}

	void clickHeader(int column) {
		Rectangle r = table.getTableHeader().getHeaderRect(column);
		table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED,
				0, 0, r.x + 2, r.y + 2, 1, false));
	}

	@Test
	void newDeleteAndDeleteAll() {
		for (int i = 0; i < 3; i++)
			TestHome.button(panel, "Ny").doClick();
		assertEquals(3, table.getRowCount());
		assertEquals(3, count);
		assertEquals(2, table.getSelectedRow(), "the new row is selected");
		String kept0 = name(0), deleted = name(1), kept2 = name(2);
		table.setRowSelectionInterval(1, 1);
		TestHome.button(panel, "Slet").doClick();
		assertEquals(2, count);
		assertEquals(kept0, name(0));
		assertEquals(kept2, name(1));
		assertTrue(!panel.getWpList().toString().contains(deleted));
		TestHome.button(panel, "Slet alt").doClick();
		assertEquals(0, table.getRowCount());
		assertEquals(0, count);
	}

	@Test
	void cellEdits() {
		TestHome.button(panel, "Ny").doClick();
		TestHome.button(panel, "Ny").doClick();
		table.setValueAt("home", 0, 0);
		table.setValueAt("S12°30.000'", 0, 1);
		table.setValueAt("E010°15.000'", 0, 2);
		table.setValueAt("Parkering", 0, 3);
		table.setValueAt("Ved kajen", 0, 4);
		Waypoint w = panel.getWpList().get(0);
		assertEquals("HOME", w.name.toString().trim());
		assertEquals(-12.5f, w.latitude.degrees(), 1e-4);
		assertEquals(10.25f, w.longitude.degrees(), 1e-4);
		assertEquals("Parkering", w.symbol.toString());
		assertEquals("Ved kajen", w.description);

		// A name another row has already is not taken (edited in place, the cell keeps its padding).
		String other = name(1);
		table.setValueAt(table.getValueAt(0, 0).toString(), 1, 0);
		assertEquals(other, name(1));

		// A symbol name typed in the symbol cell and ended with Enter is added to the list of
		// symbols and set on the waypoint at once.
		SymbolField field = (SymbolField) ((DefaultCellEditor) table.getDefaultEditor(Symbol.class)).getComponent();
		table.editCellAt(1, 3);
		JTextField typed = (JTextField) field.getEditor().getEditorComponent();
		typed.setText("Bænk");
		typed.postActionEvent();
		assertFalse(table.isEditing());
		assertTrue(SymbolField.find("Bænk").index > 0);
		assertEquals("Bænk", table.getValueAt(1, 3));
		assertEquals("Bænk", panel.getWpList().get(1).symbol.toString());
	}

	@Test
	void coordinateSignsBelowOneDegree() {
		TestHome.button(panel, "Ny").doClick();
		TestHome.button(panel, "Ny").doClick();
		String[][] typed = { { "S00°30.000'", "W000°05.500'" }, { "N55°40.500'", "W012°30.000'" } };
		float[][] degrees = { { -0.5f, -0.091667f }, { 55.675f, -12.5f } };
		for (int row = 0; row < 2; row++)
			for (int col = 1; col <= 2; col++) {
				table.setValueAt(typed[row][col - 1], row, col);
				assertEquals(typed[row][col - 1], table.getValueAt(row, col).toString());
				assertEquals(degrees[row][col - 1], ((CoordinatePosition) table.getValueAt(row, col)).degrees(), 1e-5);
			}
	}

	@Test
	void namesAreReplacedWholeAndNotRepeated() {
		TestHome.button(panel, "Ny").doClick();
		TestHome.button(panel, "Ny").doClick();
		table.setValueAt("santiago", 0, 0);
		table.setValueAt("lima", 0, 0);
		assertEquals("LIMA", name(0), "a shorter new name leaves none of the old one");
		table.setValueAt("kirke", 0, 0);
		String other = name(1);
		table.setValueAt("kirke", 1, 0);
		assertEquals(other, name(1), "a name another row has is refused");

		// Rows are told apart by their names in a collection too.
		WpListWaypoint a = new WpListWaypoint(panel.getWpList().get(0)), b = new WpListWaypoint(panel.getWpList().get(1));
		assertEquals(1, new java.util.Vector<WpListWaypoint>(java.util.List.of(a, b)).indexOf(b));

		// A cache code shortened for six-character names reads back as the same cache.
		for (String code : new String[] { "GC1ABCD", "GC2ABCD" })
			assertEquals(GcNumber.parseInt(code), GcNumber.parseInt(GcNumber.toString(GcNumber.parseInt(code), 6)), code);
	}

	@Test
	void headerClickSortsAndRowsFollowTheList() {
		String[] names = { "delta", "alpha", "charlie" };
		for (int i = 0; i < names.length; i++) {
			TestHome.button(panel, "Ny").doClick();
			table.setValueAt(names[i], i, 0);
			table.setValueAt("N" + (50 + i) + "°00.000'", i, 1);
		}
		clickHeader(0);
		assertEquals("ALPHA", name(0));
		assertEquals("CHARLIE", name(1));
		assertEquals("DELTA", name(2));
		clickHeader(0);
		assertEquals("DELTA", name(0), "a second click reverses the order");
		clickHeader(1);
		assertEquals("DELTA", name(0), "latitudes sort by degrees");
		assertEquals("CHARLIE", name(2));

		// A new row goes to the end of the view and is selected there at once, and a click in the
		// table leaves it there; only a finished edit makes the order again.
		clickHeader(0);
		TestHome.button(panel, "Ny").doClick();
		assertEquals(3, table.getSelectedRow());
		String shown = name(3);
		assertEquals(panel.getWpList().get(3).name.toString().trim(), shown);
		release();
		assertEquals(shown, name(3));
		table.setValueAt("bravo", 3, 0);
		release();
		assertEquals("BRAVO", name(1));
		assertEquals(1, table.getSelectedRow(), "the edited row stays selected");
		// Deleting a row leaves the others in their sorted order.
		table.setRowSelectionInterval(1, 1);
		TestHome.button(panel, "Slet").doClick();
		assertEquals("ALPHA", name(0));
		assertEquals("CHARLIE", name(1));
		assertEquals(3, table.getRowCount());
	}

	void release() {
		table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0, 2, 2, 1, false));
	}
}
