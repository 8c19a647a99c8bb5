package norsara.wpe;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;

/**
 * Points user.home at a temporary folder (WpeOptions writes ~/.norsara.wpe there) and loads the
 * options as Wpe does before it builds its panels. Also finds the components of a panel.
 */
final class TestHome {
	static Path home;

	static synchronized Path init() {
		if (home == null) {
			try {
				home = Files.createTempDirectory("wpe-home");
			} catch (IOException x) {
				throw new RuntimeException(x);
			}
			System.setProperty("user.home", home.toString());
			WpeOptions.getProperties();
			new SymbolField();
		}
		return home;
	}

	static AbstractButton button(Container c, String text) {
		AbstractButton b = find(c, AbstractButton.class, text);
		if (b == null)
			throw new AssertionError("No button " + text);
		return b;
	}

	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || ((AbstractButton) child).getText().equals(text)))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
