/*
 * Lets the user pick a serial or Garmin USB connection, opens it as a GarminGps and relays that
 * device's events to a GpsPanelEventListener. Choosing a combo entry tears down any open Gps, its
 * polling GpsTimer and serial Port, builds new ones and saves the index to WpeOptions. Each
 * GpsTimer waits for ready() to set go, then calls identify() every 10 seconds while the Gps is
 * not busy. Product and timeout callbacks switch the listener, power-off button and border title
 * on or off; data callbacks are wrapped in the inner event classes with this panel as source.
 */
package norsara.wpe;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;

public class GpsPanel
	extends JPanel
	implements Gps.GpsEventListener {

	
	public static final int WAYPOINT = 0;
	public static final int TRACKPOINT = 1;
	public static final int ALMANAC = 2;
	public static final int PVTDATA = 3;
	public static final int DISPLAY = 4;
	
	static int mode = WAYPOINT;
	
	GpsPanelEventListener listener;

	/**
	 * True from a product event until a timeout, power-off or port change.
	 */
	boolean active = false;
	int wptCount = 0;

	
	private Ports ports = null;
    private GarminUSB usb = null;
    private Gps gps;
    private GpsTimer timer;

	
	Port currentPort = null;
	/**
	 * Stays -2 unless buildPortList adds a USB entry; getSelectedIndex never returns -2, so the
	 * USB branch is only taken for a real USB item.
	 */
	int usbIndex = -2;
	/**
	 * -1 only until buildPortList first runs; portComboBoxActionPerformed ignores events while it
	 * is -1.
	 */
	int currentIndex = -1;
	
	/**
	 * Set by ready() on another thread. GpsTimer waits for it before the first identify().
	 */
	volatile boolean go = false;
	int transferCount;
	int countToTransfer;
	private JComboBox portComboBox;
	private JPanel jPanel1;
	private JLabel jLabel1;
	private JComboBox protocol;
	private JPanel jPanel6;
	private JPanel jPanel2;
	private JPanel jPanel7;
	private JOptionPane jOptionPane1;
	private JOptionPane jOptionPane2;
	private JButton powerOffButton;
	private JButton gpsDebugButton;
	private JLabel jLabel2;

	/** Creates new form GpsPanel */
	public GpsPanel(GpsPanelEventListener listener) {
		
		// If loading WinPorts fails, the constructor returns before listener, components and port
		// list are set up, and initialized() reports false.
		if (WpeOptions.serialPortDriverInstalled) {
			try {
				this.ports = new WinPorts();
			}
			catch (ExceptionInInitializerError x) {
				new ErrorPane().show(x);
				System.err.println("win32com.dll probably not installed in your runtime environment");
				return;
			}
			catch (WinPorts.WinPortNotInstalledException x) {

				new ErrorPane().show(x);
				return;
			}
		}

		this.listener = listener;
		
		this.initComponents();
		this.buildPortList();

		// Restoring the saved index goes through portComboBoxActionPerformed, so the saved
		// connection opens as if the user chose it.
		portComboBox.setSelectedIndex(WpeOptions.portIndex);
	}
	
	private void initComponents() {
		jOptionPane1 = new JOptionPane();
		jOptionPane2 = new JOptionPane();
		jPanel2 = new JPanel();
		jPanel7 = new JPanel();
		jLabel1 = new JLabel();
		protocol = new JComboBox();
		jLabel2 = new JLabel();
		portComboBox = new JComboBox();
		jPanel6 = new JPanel();
		gpsDebugButton = new JButton();
		jPanel1 = new JPanel();
		powerOffButton = new JButton();

		jOptionPane1.setMessageType(JOptionPane.WARNING_MESSAGE);
		jOptionPane1.setOptionType(JOptionPane.YES_NO_OPTION);
		jOptionPane2.setMessageType(JOptionPane.INFORMATION_MESSAGE);

		setBorder(BorderFactory.createTitledBorder("GPS"));

		setLayout(new BorderLayout());

		jPanel2.setLayout(new BorderLayout());

		jLabel1.setText("Protokol:");
		jPanel7.add(jLabel1);

		protocol.addItem("Garmin");
		jPanel7.add(protocol);

		jLabel2.setText("Port:");
		jPanel7.add(jLabel2);

		portComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				portComboBoxActionPerformed(evt);
			}
		});

		jPanel7.add(portComboBox);

		jPanel2.add(jPanel7, BorderLayout.WEST);

		gpsDebugButton.setText("Debug...");
		gpsDebugButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				gpsDebugButtonActionPerformed(evt);
			}
		});

		jPanel6.add(gpsDebugButton);

		jPanel2.add(jPanel6, BorderLayout.EAST);

		powerOffButton.setText("Sluk");
		powerOffButton.setEnabled(false);
		powerOffButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				powerOffButtonActionPerformed(evt);
			}
		});
		jPanel1.add(powerOffButton);
		jPanel2.add(jPanel1, BorderLayout.CENTER);

		add(jPanel2, BorderLayout.NORTH);

	}

	private void jTabbedPane1StateChanged(ChangeEvent evt) {
		
	}
	private void gpsDebugButtonActionPerformed(ActionEvent evt) {

		new GpsDebugDialog(WpeFrame.topLevelFrame).setVisible(true);
	}

	/**
	 * The button is enabled only by gpsProductEvent and disabled whenever the connection is torn
	 * down.
	 */
	private void powerOffButtonActionPerformed(ActionEvent evt) {
		
		gps.powerOff();
		listener.gpsEnable(false);
		powerOffButton.setEnabled(false);
		active = false;

	}

	private void portComboBoxActionPerformed(ActionEvent evt) {
		
		if (currentIndex == -1)	// True during initialization, when nothing is connected yet. 
						return;	// Return here to avoid NullPointerException below.
		
		Port curPort = null;

		int index = portComboBox.getSelectedIndex();
		
		// Close any open connections
		if (this.usb != null) {
			// USB has no Port to close; cancelling the Gps and its timer thread is all the
			// teardown it gets.
			this.gps.cancel();
			this.timer.cancel();
			this.usb = null;
		}
			
		if (currentPort != null) {
			this.gps.cancel();
			this.timer.cancel();
			currentPort.close();
			currentPort = null;
		}
		// Resetting before the new connection means a failed open below leaves the panel
		// disconnected, with listener and power button disabled.
		this.gps = null;
		this.timer = null;
		this.active = false;

		listener.gpsEnable(false);
		powerOffButton.setEnabled(false);

		// Set up new connection
		if (index > 0) {
			
			// Index 0 is None; serial ports follow from 1, and USB, when present, comes after
			// them.
			if (index == this.usbIndex) {

				this.currentPort = null;
				this.usb = new GarminUSB();
				this.usb.load();
				gps = new GarminGps(this.usb);
				this.gps.addGpsEventListener(this);
				// GpsTimer starts its thread in its constructor, so polling is armed as soon as
				// the Gps exists, at a 10000 ms interval.
				this.timer = new GpsTimer(10000, this.gps);
			}	
			else {
				// index-1 removes the None offset: with ports A and B, picking B (index 2) opens
				// getPort(1).
				curPort = this.ports.getPort(index-1);
				
				try {
					curPort.open();
				}
				catch(Port.PortIsInUseException x) {
					new ErrorPane().show(x);
					// Returning skips saving, so WpeOptions and currentIndex keep the previous
					// choice while the combo box shows the failed one.
					return;
				}
				
				// connection is ok, now we can start the action
				currentPort = curPort;
	
				this.gps = new GarminGps(this.currentPort);
				this.gps.addGpsEventListener(this);
				this.timer = new GpsTimer(10000, this.gps);
			}
		}

		// Reached after every change that did not fail, including a switch to None.
		WpeOptions.portIndex = index;
		WpeOptions.setProperties(false);
		this.currentIndex = index;
		
		System.gc();
	}

	void buildPortList() {

		// Layout is None, then serial ports, then USB. With two serial ports the loop leaves i at
		// 2 and i++ makes usbIndex 3; without USB, i stays 2, the last index, and the clamp below
		// keeps a saved portIndex within range.
		int i = 0;
		
		portComboBox.removeAllItems();
		portComboBox.addItem("None");
		
		if (WpeOptions.serialPortDriverInstalled) {
			
			for (i = 0; i < this.ports.getPortCount(); i++)
				portComboBox.addItem(this.ports.getPort(i).getName());
		}
		
		if (WpeOptions.garminUSBdriverInstalled) {
			// With the serial option off the loop never runs, so USB lands at index 1.
			i++;
			this.usbIndex = i;
			portComboBox.addItem("USB");
		}

		if (WpeOptions.portIndex > i)
			WpeOptions.portIndex = i;
		
		this.currentIndex = WpeOptions.portIndex;

	}

	/** GPS handling */
	public void ready() {
		this.go = true;
	}
	public void waypointCount(int value) {
		wptCount = value;
	}
	
	/**
	 * These delegate to the current Gps, which is null while None is selected or after a failed
	 * open.
	 */
	public void gpsLoadWaypoints() {
		gps.loadWaypoints();
	}

	public void gpsLoadTrackpoints() {
		gps.loadTrackpoints();
	}

	public void gpsStoreWaypoints(Vector<Waypoint> waypoints) {
		gps.storeWpts(waypoints);
	}

	public void gpsAbort() {
		gps.abort();
	}
	
	public void gpsLoadAlmanac() {
		gps.loadAlmanac();
	}
	
	public void gpsStartPvtData() {
		gps.startPvtData();
	}
	
	public void gpsStopPvtData() {
		gps.stopPvtData();
	}
	
	private void fireWaypointEvent(Waypoint wpt)		{listener.addGpsWaypoint(new GpsPanel.GpsPanelWaypointEvent(this, wpt));}
	private void fireTrackpointEvent(String routeName, Boolean headerFlag, Trackpoint trk)	{listener.addGpsTrackpoint(new GpsPanel.GpsPanelTrackpointEvent(this, routeName, headerFlag, trk));}
	private void fireAlmanacEvent(Almanac alm)			{listener.addGpsAlmanac(new GpsPanel.GpsPanelAlmanacEvent(this, alm));}
	private void firePvtEvent(Pvt pvt)					{listener.addGpsPvt(new GpsPanel.GpsPanelPvtEvent(this, pvt));}
	private void fireCountEvent(int count, int total)	{listener.countGps(new GpsPanel.GpsPanelCountEvent(this, count, total));}

	/**
	 * Reports only whether WinPorts was created, so it is also false when the serial driver option
	 * is off.
	 */
	public boolean initialized() {
		
		if (this.ports != null) 
			return true;
		else
			return false;
	}
	
	public void gpsProductEvent(Gps.GpsProductEvent e) {

		listener.gpsEnable(true);
		powerOffButton.setEnabled(true);
        // The cast holds because initComponents installs a TitledBorder; the title shows the
        // product until a timeout.
        TitledBorder tb = (TitledBorder)getBorder();
        tb.setTitle("GPS - " + e.product);
        repaint(getVisibleRect());
		active = true;
	}
	
    public void gpsTimeoutEvent(Gps.GpsTimeoutEvent e) {

		listener.gpsEnable(false);
		powerOffButton.setEnabled(false);
        TitledBorder tb = (TitledBorder)getBorder();
        tb.setTitle("GPS");
        repaint(getVisibleRect());
		active = false;
    }


    /**
     * Transfer progress reaches the listener as count out of records.
     */
    public void gpsTransferEvent(Gps.GpsTransferEvent e) {
    	fireCountEvent(e.count, e.records);
    }

    public void gpsWaypointEvent(Gps.GpsWaypointEvent e) {
   		fireWaypointEvent(e.waypoint);
    }

    public void gpsTrackpointEvent(Gps.GpsTrackpointEvent e) {
   		fireTrackpointEvent(e.name, e.start, e.trackpoint);
    }

    public void gpsAlmanacEvent(Gps.GpsAlmanacEvent e) {
    	fireAlmanacEvent(e.almanac);
    }

    public void gpsPvtEvent(Gps.GpsPvtEvent e) {
    	firePvtEvent(e.pvt);
    }

  		/** EVENTS and INTERFACE */

	public interface GpsPanelEventListener extends EventListener {

		void gpsEnable				(Boolean enable);
		void addGpsWaypoint			(GpsPanelWaypointEvent event);
		void addGpsTrackpoint		(GpsPanelTrackpointEvent event);
		void addGpsAlmanac			(GpsPanelAlmanacEvent event);
		void addGpsPvt				(GpsPanelPvtEvent event);
		void countGps				(GpsPanelCountEvent event);
	}

	/**
	 * The events are inner, not static, classes, so they are created through a GpsPanel instance,
	 * as the fire methods do.
	 */
	public abstract class GpsPanelEvent extends EventObject {
		GpsPanelEvent(Object source) {
			super(source);
		}
	}

	public class GpsPanelWaypointEvent extends GpsPanelEvent {
		Waypoint waypoint;
		GpsPanelWaypointEvent(Object source, Waypoint waypoint) {
			super(source);
			this.waypoint = waypoint;
		}
	}
	
	public class GpsPanelTrackpointEvent extends GpsPanelEvent {
		String name;
		Boolean start;
		Trackpoint trackpoint;
		GpsPanelTrackpointEvent(Object source, String name, Boolean start, Trackpoint trackpoint) {
			super(source);
			this.name = name;
			this.start = start;
			this.trackpoint = trackpoint;
		}
	}
	
	public class GpsPanelAlmanacEvent extends GpsPanelEvent {
		Almanac almanac;
		GpsPanelAlmanacEvent(Object source, Almanac almanac) {
			super(source);
			this.almanac = almanac;
		}
	}

	public class GpsPanelPvtEvent extends GpsPanelEvent {
		Pvt pvt;
		GpsPanelPvtEvent(Object source, Pvt pvt) {
			super(source);
			this.pvt = pvt;
		}
	}

	public class GpsPanelStoreEvent extends GpsPanelEvent {
		GpsPanelStoreEvent(Object source) {
			super(source);
		}
	}

	public class GpsPanelCountEvent extends GpsPanelEvent {
		int count;
		int total;
		GpsPanelCountEvent(Object source, int count, int total) {
			super(source);
			this.count = count;
			this.total = total;
		}
	}

	/** Inner class Gps-timer: every x milliseconds we will call identify() */
	class GpsTimer extends Thread {
    	
    	Gps gps;
    	int interval;
    	/**
    	 * Volatile because cancel() is called from the panel while run() reads it on the timer
    	 * thread.
    	 */
    	volatile boolean cancelled;
    	
    	GpsTimer(int interval, Gps gps) {
    		
    		super("GpsPollTimer");
    		this.gps = gps;
    		this.interval = interval;
    		this.cancelled = false;
    		start();
    	}
    	
    	public void cancel() {
    		this.cancelled = true;
    		// Interrupting cuts a 1 s or 10 s sleep short, so the thread sees cancelled promptly.
    		this.interrupt();
    	}
    	public void run() {

    		// go is never cleared in this class, so after the first ready() later timers skip this
    		// wait.
    		while (!this.cancelled && !go) {
    			
    			try {
    				sleep(1000);
    			}
    			catch(InterruptedException x) {}
    		}
    		
    		while (!this.cancelled) {
            	// Whether or not identify() runs, the thread sleeps the full interval before
            	// checking again.
            	if (!gps.isBusy())
            		gps.identify();
        		try {
            		sleep(interval);
        		}
        		catch(InterruptedException x) {}
        	}
    	}
	}
}
