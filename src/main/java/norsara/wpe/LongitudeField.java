/*
 * Text field that edits longitudes through LongitudeFormat and shows an empty text as "E" instead.
 */
package norsara.wpe;

import javax.swing.JFormattedTextField;

public class LongitudeField extends JFormattedTextField {
    LongitudeField() {
        super(new LongitudeFormat());
    }
    
    public void setText(String t) {
        if (t.length() == 0)
            t = "E";
        super.setText(t);
    }
}
