/*
 * Runs the editor as a standalone window that holds a Wpe panel with a preferred size of 640×480,
 * packs itself, and ends the JVM when closed. main shows the frame, then opens the first
 * command-line argument as a file, if one is given. The frame is published in topLevelFrame before
 * its components are built.
 */
package norsara.wpe;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The Norsara Waypoint Editor - Main frame.
 */
public class WpeFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    public WpeFrame() {
	// Assigned before initComponents, so topLevelFrame already refers to this frame while the Wpe
	// panel is being constructed.
	topLevelFrame = this;
	initComponents();
    }

    private void initComponents() {
	jPanel1 = new Wpe();

	setTitle("Norsara Waypoint Editor - 0.12.5");
	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent evt) {
		    exitForm(evt);
		}
	    });

	jPanel1.setPreferredSize(new Dimension(640, 480));
	getContentPane().add(jPanel1, BorderLayout.CENTER);

	pack();
    }

    /** Exit the Application */
    private void exitForm(WindowEvent evt) {
	System.exit(0);
    }

    public void nameLengthChanged() {
	// Skipped while jPanel1 is still null, i.e. before initComponents has assigned it.
	if (jPanel1 != null)
	    ((WpPanel)((Wpe)jPanel1).getWpPanel()).setNameLength();
    }

    public void openFile(String name) {
	Wpe w = (Wpe)jPanel1;
	w.openFile(name);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
	WpeFrame f = new WpeFrame();

	f.setVisible(true);

	// Only the first argument is used; it is echoed to standard output, and any further arguments
	// are ignored.
	if (args.length >= 1) {
	    System.out.println(args[0]);
	    f.openFile(args[0]);
	}
    }

    public static JFrame topLevelFrame = null;

    private JPanel jPanel1;
}
