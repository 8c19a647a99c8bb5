/*
 * Formatted field backed by LatitudeFormat; setting empty text substitutes "N".
 */
package norsara.wpe;

import javax.swing.JFormattedTextField;

public class LatitudeField
	extends JFormattedTextField {

	LatitudeField() {
		super(new LatitudeFormat());
	}

	public void setText(String t) {

		if (t.length() == 0)
			t = "N";

		super.setText(t);
	}
}
