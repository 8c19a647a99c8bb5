package norsara.wpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;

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

		// A symbol name typed in the symbol cell is added to the list of symbols.
		SymbolField field = (SymbolField) ((DefaultCellEditor) table.getDefaultEditor(Symbol.class)).getComponent();
		field.actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, "Udsigt"));
		assertTrue(SymbolField.find("Udsigt").index > 0);
		table.setValueAt("Udsigt", 1, 3);
		assertEquals("Udsigt", panel.getWpList().get(1).symbol.toString());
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

		// A new row goes to the end of the view and is selected there at once.
		TestHome.button(panel, "Ny").doClick();
		assertEquals(3, table.getSelectedRow());
		String shown = name(3);
		assertEquals(panel.getWpList().get(3).name.toString().trim(), shown);
		// Deleting a row leaves the others in their sorted order.
		table.setRowSelectionInterval(1, 1);
		TestHome.button(panel, "Slet").doClick();
		assertEquals("DELTA", name(0));
		assertEquals("CHARLIE", name(1));
		assertEquals(3, table.getRowCount());
	}
}
