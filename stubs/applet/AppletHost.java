/*
 * Stand-in for the web browser that ran the WpeApplet applet (no browser runs applets any more):
 * it does the browser's part and no more. It makes the applet, puts it in a frame, calls init()
 * and start(), and shows it; closing the frame calls stop() and destroy() and ends the program.
 *
 * Usage: java -cp target/wpe.jar stubs/applet/AppletHost.java
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import norsara.wpe.WpeApplet;

public class AppletHost {
	public static void main(String[] args) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame("WpeApplet");
			WpeApplet applet = new WpeApplet();
			frame.getContentPane().add(applet);
			frame.setSize(640, 480);
			applet.init();
			applet.start();
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					applet.stop();
					applet.destroy();
					System.exit(0);
				}
			});
			frame.setVisible(true);
		});
	}
}
