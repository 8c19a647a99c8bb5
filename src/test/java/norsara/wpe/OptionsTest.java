package norsara.wpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** "Egenskaber...": a new name length is kept in ~/.norsara.wpe and the table follows it. */
class OptionsTest {
	@AfterEach
	void restore() {
		WpeOptions.nameLength = 10;
		WpeOptions.setProperties(false);
	}

	@Test
	void nameLengthIsKeptAndApplied() throws IOException {
		TestHome.init();
		WpPanel panel = new WpPanel(new WpPanelTest());
		JTable table = TestHome.find(panel, JTable.class, null);
		TestHome.button(panel, "Ny").doClick();
		TestHome.button(panel, "Ny").doClick();
		table.setValueAt("ABCDEFGHIJ", 0, 0);
		table.setValueAt("ABCDEFGHXY", 1, 0);

		// As the dialog's OK does: set the options, save them, then the frame applies the length.
		WpeOptions.nameLength = 6;
		WpeOptions.gcUsername = "exampleuser";
		WpeOptions.courtesyTimer = 3;
		WpeOptions.setProperties(false);
		panel.setNameLength();

		assertEquals(1, table.getRowCount(), "names equal after shortening are merged");
		assertEquals("ABCDEF", table.getValueAt(0, 0).toString());
		Properties saved = new Properties();
		saved.load(new FileInputStream(TestHome.home.resolve(".norsara.wpe").toFile()));
		assertEquals("6", saved.getProperty("norsara.wpe.nameLength"));
		assertEquals("exampleuser", saved.getProperty("norsara.wpe.username"));

		WpeOptions.nameLength = 10;
		WpeOptions.courtesyTimer = 10;
		WpeOptions.getProperties();
		assertEquals(6, WpeOptions.nameLength);
		assertEquals(3, WpeOptions.courtesyTimer);
	}

	@Test
	void savedSymbolsLoadAgainWithASymbolTheGpsHasNoCodeFor() {
		TestHome.init();
		SymbolField.findGps(-1); // a blank symbol comes back from the GPS as -1
		WpeOptions.setProperties(true); // "Gem symboler"
		int count = WpeOptions.symbols.size();
		WpeOptions.symbols.clear();
		WpeOptions.getProperties(); // the next start
		assertEquals(count, WpeOptions.symbols.size());
		assertTrue(WpeOptions.symbols.stream().anyMatch(type -> type.gps == -1));
	}
}
