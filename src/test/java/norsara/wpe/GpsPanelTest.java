package norsara.wpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.HeadlessException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.Test;

import wpestub.GarminDevice;

/**
 * The GPS panel: the Port list with "None", the serial ports and "USB", the choice kept in the
 * options, and the GPS identified and its waypoints stored and loaded over USB.
 */
class GpsPanelTest implements GpsPanel.GpsPanelEventListener {
	final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

	public void gpsEnable(Boolean enable) { events.add(enable); }
	public void addGpsWaypoint(GpsPanel.GpsPanelWaypointEvent e) { events.add(e.waypoint); }
	public void addGpsTrackpoint(GpsPanel.GpsPanelTrackpointEvent e) { }
	public void addGpsAlmanac(GpsPanel.GpsPanelAlmanacEvent e) { }
	public void addGpsPvt(GpsPanel.GpsPanelPvtEvent e) { }
	public void countGps(GpsPanel.GpsPanelCountEvent e) { }

	/** The GPS stand-in on USB, for the first connection to the server. */
	static void startDevice(ServerSocket server) {
		Thread device = new Thread(() -> {
			try (Socket s = server.accept()) {
				new GarminDevice("stubs/gps/gps.txt", s.getInputStream(), s.getOutputStream(), false).run();
			} catch (IOException x) {
			}
		});
		device.setDaemon(true);
		device.start();
	}

	/** GarminUSB's main, run as a user runs it, identifies the GPS on the USB line. */
	@Test
	void garminUsbMainIdentifiesTheGps() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			startDevice(server);
			ProcessBuilder java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"-Djava.library.path=" + System.getProperty("java.library.path"),
					"-cp", System.getProperty("java.class.path"), "norsara.wpe.GarminUSB");
			java.environment().put("GARMIN_USB_GPS", "localhost:" + server.getLocalPort());
			Process p = java.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			assertTrue(p.waitFor(20, TimeUnit.SECONDS));
			assertTrue(out.contains("Product ID: 59\nSoftware version: 400\nProduct description: WPE GPS stand-in"), out);
		}
	}

	@Test
	void identifyAndTransferOverUsb() throws Exception {
		System.setProperty("javax.comm.ports", "/dev/wpe-test-gps");
		TestHome.init();
		assertTrue(WpeOptions.garminUSBdriverInstalled, "the USB library stand-in is on java.library.path");
		WpeOptions.portIndex = 0;
		GpsPanel panel = new GpsPanel(this);
		// The second combo box, after "Protokol:", "Port:" and their labels.
		JComboBox<?> ports = (JComboBox<?>) TestHome.find(panel, JComboBox.class, null).getParent().getComponent(3);
		assertEquals("None", ports.getItemAt(0));
		assertEquals("/dev/wpe-test-gps", ports.getItemAt(ports.getItemCount() - 2));
		assertEquals("USB", ports.getItemAt(ports.getItemCount() - 1));
		// A named port that is not there is shown as in use (ErrorPane, headless here).
		assertThrows(HeadlessException.class, () -> ports.setSelectedIndex(ports.getItemCount() - 2));
		events.remove(Boolean.FALSE); // the failed choice also disables the GPS buttons

		// The GPS stand-in on the loopback port that the test environment names in GARMIN_USB_GPS.
		ServerSocket server = new ServerSocket(19721, 1, InetAddress.getLoopbackAddress());
		startDevice(server);
		try {
			ports.setSelectedIndex(ports.getItemCount() - 1);
			panel.ready();
			Properties saved = new Properties();
			saved.load(new FileInputStream(TestHome.home.resolve(".norsara.wpe").toFile()));
			assertEquals(Integer.toString(ports.getItemCount() - 1), saved.getProperty("norsara.wpe.port"));

			// The choice disables the GPS buttons until the GPS answers the poll.
			assertEquals(Boolean.FALSE, events.poll(5, TimeUnit.SECONDS));
			assertEquals(Boolean.FALSE, events.poll(5, TimeUnit.SECONDS));
			assertEquals(Boolean.TRUE, events.poll(25, TimeUnit.SECONDS), "the GPS answers");
			Thread.sleep(500); // the border title is set just after the buttons are enabled
			assertEquals("GPS - WPE GPS stand-in", ((TitledBorder) panel.getBorder()).getTitle());

			Vector<Waypoint> list = new Vector<Waypoint>();
			list.add(new Waypoint(new WptName("USB1"), new Latitude(56.25f), new Longitude(9.5f), 7f,
					SymbolField.find("Trin"), "Over USB"));
			panel.gpsStoreWaypoints(list);
			Thread.sleep(1500);
			panel.gpsLoadWaypoints();
			Object got = events.poll(5, TimeUnit.SECONDS);
			assertTrue(got instanceof Waypoint, "a waypoint comes back: " + got);
			assertEquals("USB1", ((Waypoint) got).name.toString().trim());
			assertEquals(56.25f, ((Waypoint) got).latitude.degrees(), 1e-5);
			assertEquals("Over USB", ((Waypoint) got).description);
		} finally {
			ports.setSelectedIndex(0);
			server.close();
		}
	}
}
