package norsara.wpe;

import javax.swing.JTextField;

/**
 * Text field editing a waypoint name cell. The name rules are applied by WptName when the value
 * is set.
 */
public class WptNameField extends JTextField {
    private static final long serialVersionUID = 1L;

    WptNameField() {
        super();
    }
}
