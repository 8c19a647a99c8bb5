/*
 * Applet wrapper that places one Wpe editor panel in the centre of its content pane, built in the
 * constructor.
 */
package norsara.wpe;

import java.awt.BorderLayout;

import javax.swing.JApplet;
import javax.swing.JPanel;

public class WpeApplet extends JApplet {

    private static final long serialVersionUID = 1L;

    /** Initializes the applet WpeApplet */
    public WpeApplet() {
        initComponents();
    }

    private void initComponents() {
        jPanel1 = new Wpe();
        getContentPane().add(jPanel1, BorderLayout.CENTER);
    }

    private JPanel jPanel1;
}
