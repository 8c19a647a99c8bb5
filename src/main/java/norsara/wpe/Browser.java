package norsara.wpe;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens addresses in the desktop's web browser.
 */
public class Browser {
    static void open(String url) {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception x) {
            new ErrorPane().show("Kan ikke åbne " + url + "\n" + x);
        }
    }
}
