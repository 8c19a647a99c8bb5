/*
 * Acts as the editor's central Swing panel, linking the GPS connection panel, the waypoint, track,
 * almanac, PVT and screen tabs, and the file panel. Each sub-panel is built with this object as
 * its listener, and its callbacks are routed here to whichever panel owns the data. GPS events
 * feed the list panels, requests from the list panels drive the GPS panel, and file events open or
 * save formats through one reader/writer class per format. Dropped files are opened like
 * file-panel events, and a dropped string is fetched as a geocache page or list. The last waypoint
 * and trackpoint counts keep the tab titles and the file panel's combined count current, and a
 * shared progress bar reports transfers.
 */
package norsara.wpe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Wpe extends JPanel
    implements DropTargetListener,
	GpsPanel.GpsPanelEventListener,
	WpPanel.WpPanelEventListener,
	TrackPanel.TrkPanelEventListener,
	FilePanel.FilePanelEventListener,
	AlmanacPanel.AlmanacPanelEventListener,
	PvtPanel.PvtPanelEventListener {

    private static final long serialVersionUID = 1L;

    /** Creates new form Wpe */
    public Wpe() {
	// Registers this panel as its own drop target so that drop() receives anything dragged onto
	// it.
	new DropTarget(this, this);
	// Loads the stored options before the driver warning is decided.
	WpeOptions.getProperties();
	if (WpeOptions.warnDrivers()) {
	    JOptionPane.showMessageDialog(this, "Der er ikke installeret alle de drivere der skal bruges til at\noverf\u00f8re mellem serielle og/eller USB-baserede GPS-apparater.\nV\u00e6lg \"Egenskaber...\" i programmet for at installere dem,\neller for at fjerne denne advarsel.");
	}
	// Must run before ready(), because gpsPanel is only assigned inside initComponents; the cast
	// call on the next line would otherwise throw NullPointerException.
	initComponents();
	((GpsPanel) gpsPanel).ready();
    }

    /**
     * Used for a file named as text; the file panel turns the name into an event, and a null event
     * opens nothing.
     */
    void openFile(String name) {
	FilePanel.Event event = ((FilePanel)filePanel).event(this, name);
	if (event != null) {
	    openFile(event);
	}
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
	// Layout result: the GPS panel sits at the top, the tabbed pane in the centre, and the file
	// panel with the progress bar below it at the bottom.
	jOptionPane3 = new JOptionPane();
	jPanel1 = new JPanel();
	gpsPanel = new GpsPanel(this);
	ptPanel = new JPanel();
	jTabbedPane1 = new JTabbedPane();
	wpListPanel = new WpPanel(this);
	trackPanel = new TrackPanel(this);
	almanacPanel = new AlmanacPanel(this);
	pvtPanel = new PvtPanel(this);
	displayPanel = new DisplayPanel();
	jPanel2 = new JPanel();
	filePanel = new FilePanel(this);
	jPanel3 = new JPanel();
	countProgressBar = new JProgressBar();

	setLayout(new BorderLayout());

	jPanel1.setLayout(new BorderLayout());

	jPanel1.add(gpsPanel, BorderLayout.NORTH);

	ptPanel.setBorder(BorderFactory.createEtchedBorder());
	ptPanel.setPreferredSize(new Dimension(89, 400));
	ptPanel.setLayout(new BorderLayout());

	jTabbedPane1.addChangeListener(new ChangeListener() {
    public void stateChanged(ChangeEvent evt) {
        jTabbedPane1StateChanged(evt);
    }
});

	// The order in which tabs are added fixes the indexes that jTabbedPane1StateChanged switches
	// on and that setTitleAt(0) and setTitleAt(1) rename; adding a tab in front shifts both.
	jTabbedPane1.addTab("Ingen waypoints", wpListPanel);

	jTabbedPane1.addTab("Ingen tracks", trackPanel);

	jTabbedPane1.addTab("Almanac", almanacPanel);

	jTabbedPane1.addTab("PVT", pvtPanel);

	jTabbedPane1.addTab("Screen", displayPanel);


	ptPanel.add(jTabbedPane1, BorderLayout.CENTER);

	jPanel1.add(ptPanel, BorderLayout.CENTER);

	jPanel2.setLayout(new BorderLayout());

	jPanel2.add(filePanel, BorderLayout.CENTER);

	jPanel3.setBorder(BorderFactory.createEtchedBorder());
	jPanel3.setLayout(new BorderLayout());

	// The bar shows an empty string until setProgress writes a label.
	countProgressBar.setBackground(UIManager.getDefaults().getColor("Button.background"));
	countProgressBar.setForeground(Color.gray);
	countProgressBar.setBorderPainted(false);
	countProgressBar.setPreferredSize(new Dimension(10, 12));
	countProgressBar.setString("");
	countProgressBar.setStringPainted(true);
	jPanel3.add(countProgressBar, BorderLayout.SOUTH);


	jPanel2.add(jPanel3, BorderLayout.SOUTH);


	jPanel1.add(jPanel2, BorderLayout.SOUTH);


	add(jPanel1, BorderLayout.CENTER);

    }

    /**
     * Keeps the file panel's mode in step with the selected tab: index 0 selects WAYPOINT, 1
     * selects TRACKPOINT, and 2 to 4 select NONE. Any other index, such as -1 when no tab is
     * selected, leaves the mode as it was.
     */
    private void jTabbedPane1StateChanged(ChangeEvent evt) {
	switch (jTabbedPane1.getSelectedIndex()) {
	case 0:
	    ((FilePanel)filePanel).setMode(FilePanel.WAYPOINT); break;
	case 1:
	    ((FilePanel)filePanel).setMode(FilePanel.TRACKPOINT); break;
	case 2:
	    ((FilePanel)filePanel).setMode(FilePanel.NONE); break;
	case 3:
	    ((FilePanel)filePanel).setMode(FilePanel.NONE); break;
	case 4:
	    ((FilePanel)filePanel).setMode(FilePanel.NONE); break;
	}
    }

    /**
     * The sub-panels are held as JPanel and cast at each use; each cast must match the concrete
     * type built in initComponents.
     */
    private JPanel almanacPanel;
    private JProgressBar countProgressBar;
    private JPanel displayPanel;
    private JPanel filePanel;
    private JPanel gpsPanel;
    private JOptionPane jOptionPane3;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JTabbedPane jTabbedPane1;
    private JPanel ptPanel;
    private JPanel pvtPanel;
    private JPanel trackPanel;
    private JPanel wpListPanel;

    public JPanel getWpPanel() {
	return wpListPanel;
    }

    public void dragEnter(DropTargetDragEvent dropTargetDragEvent) {
    }

    public void dragExit(DropTargetEvent dropTargetEvent) {
    }

    public void dragOver(DropTargetDragEvent dropTargetDragEvent) {
    }

    /**
     * Stops editing on the waypoint list, then accepts either a file list or a string. Every other
     * flavour is rejected, and IO, flavour and login failures mark the drop as failed.
     */
    public void drop(DropTargetDropEvent dropTargetDropEvent) {
	((WpPanel)wpListPanel).stopEditing();
	try {
	    Transferable tr = dropTargetDropEvent.getTransferable();
	    if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
		dropTargetDropEvent.acceptDrop(
		    DnDConstants.ACTION_COPY_OR_MOVE);
		List fileList = (List) tr.getTransferData(
                    DataFlavor.javaFileListFlavor);
		// Files are opened in drop order, and any file the file panel returns no event for is
		// skipped.
		for (int i=0; i<fileList.size(); ++i) {
		    File f = (File) fileList.get(i);
		    FilePanel.Event event = ((FilePanel)filePanel).event(this, f);
		    if (event != null)
			openFile(event);
		}
		dropTargetDropEvent.getDropTargetContext().dropComplete(true);
	    } else if (tr.isDataFlavorSupported(DataFlavor.stringFlavor)) {
		dropTargetDropEvent.acceptDrop(
		    DnDConstants.ACTION_COPY_OR_MOVE);
		String url = (String) tr.getTransferData(DataFlavor.stringFlavor);
		// Only the first line of a multi-line string is used, so "a\nb" becomes "a".
		if (url.indexOf("\n") != -1)
		    url = url.substring(0, url.indexOf("\n"));
		// Copies the stored geocaching cookie into Geocache before any fetch, so the requests
		// below use it.
		if (!WpeOptions.geocachingCookie.equals(Geocache.geocacheCookie))
		    Geocache.geocacheCookie = WpeOptions.geocachingCookie;
		// A positive result means the string is a single cache page; the text after that length
		// plus one character goes to Geocache, and any other result treats the whole string as a
		// list address.
		int length = Geocache.isCache( url );
		if (length > 0) {
		    Geocache gc = new Geocache(url.substring(length+1));
		    gc.read();
		    ((WpPanel)wpListPanel).addWaypoint(gc.wp, true);
		    for (int i=0; i<gc.additionalWaypoints.size(); ++i)
			((WpPanel)wpListPanel).addWaypoint(gc.additionalWaypoints.get(i), true);
		} else {
		    GeocacheList gl = new GeocacheList(url);
		    gl.get();
		    gl.process( this );
		}
		// If the fetch changed the cookie, the new value is copied back into the options and
		// saved.
		if (!WpeOptions.geocachingCookie.equals(Geocache.geocacheCookie)) {
		    WpeOptions.geocachingCookie = Geocache.geocacheCookie;
		    WpeOptions.setProperties(false);
		}
		dropTargetDropEvent.getDropTargetContext().dropComplete(true);
	    } else {
		System.err.println("Rejected");
		dropTargetDropEvent.getDropTargetContext().dropComplete(false);
	    }
	} catch (IOException io) {
	    dropTargetDropEvent.getDropTargetContext().dropComplete(false);
	    io.printStackTrace();
	} catch (UnsupportedFlavorException ufe) {
	    dropTargetDropEvent.getDropTargetContext().dropComplete(false);
	    ufe.printStackTrace();
	} catch (Geocache.NotLoggedInException nli) {
	    dropTargetDropEvent.getDropTargetContext().dropComplete(false);
	    new ErrorPane().show( nli );
	}
    }

    public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent) {
    }

    /**
     * The null check covers calls that arrive before initComponents has assigned wpListPanel,
     * since gpsPanel is constructed first.
     */
    public void gpsEnable(Boolean enable) {
	if (wpListPanel != null) {
	    ((WpPanel)wpListPanel).enableGps(enable);
	    ((TrackPanel)trackPanel).enableGps(enable);
	    ((AlmanacPanel)almanacPanel).enableGps(enable);
	    ((PvtPanel)pvtPanel).enableGps(enable);
	}
    }

    /**
     * Waypoints read from the GPS are added without taking focus.
     */
    public void addGpsWaypoint(GpsPanel.GpsPanelWaypointEvent gpsPanelWaypointEvent) {
	((WpPanel)wpListPanel).addWaypoint(gpsPanelWaypointEvent.waypoint, false);
    }

    public void addGpsTrackpoint(GpsPanel.GpsPanelTrackpointEvent e) {
	((TrackPanel)trackPanel).addTrackpoint(e.name, e.start, e.trackpoint);
    }

    public void addGpsAlmanac(GpsPanel.GpsPanelAlmanacEvent e) {
	((AlmanacPanel)almanacPanel).addAlmanac(e.almanac);
    }

    public void addGpsPvt(GpsPanel.GpsPanelPvtEvent e) {
	((PvtPanel)pvtPanel).setPvt(e.pvt);
    }

    /**
     * Progress is labelled "Waypoint", and the abort controls stay enabled while count differs
     * from total: at 3 of 10 they are on, at 10 of 10 they are off.
     */
    public void countGps(GpsPanel.GpsPanelCountEvent e) {
	setProgress(e.count, e.total, "Waypoint");
	((WpPanel)wpListPanel).enableAbort(e.count != e.total);
	((TrackPanel)trackPanel).enableAbort(e.count != e.total);
    }

    public void addFileWaypoint(FilePanel.WaypointEvent
				filePanelWaypointEvent) {
	((WpPanel)wpListPanel).addWaypoint(filePanelWaypointEvent.waypoint, false);
    }

    /**
     * Static, so it is shared by every Wpe instance; it holds the maximum last set on the progress
     * bar, and 0 means a new run must set it again.
     */
    static int countTotal=0;

    /**
     * TXT_FILE and VTO_FILE are open-only, and any unlisted type saves nothing. Only GPX_FILE and
     * VIP_FILE save waypoints and tracks together.
     */
    public void saveFile(FilePanel.Event e) {
	((WpPanel)wpListPanel).stopEditing();
	// Stopping the edit first makes an unfinished cell edit part of what is saved.
	switch (e.fileType) {
	case FilePanel.Event.OV2_FILE:
	    Ov2File ov2File = new Ov2File(e.file);
	    ov2File.saveWpt(((WpPanel)wpListPanel).getWpList());
	    break;
	case FilePanel.Event.OVX_FILE:
	    Ov2GcFile ov2GcFile = new Ov2GcFile(e.file);
	    ov2GcFile.saveWpt(((WpPanel)wpListPanel).getWpList());
	    break;
	case FilePanel.Event.WPT_FILE:
	    // Sets the global name length option to 6 and applies it to the list before writing, so
	    // the shorter names stay in force after the save.
	    WpeOptions.nameLength = 6;
	    ((WpPanel)wpListPanel).setNameLength();
	    Pcx5File pcx5File = new Pcx5File(e.file);
	    pcx5File.saveWpt(((WpPanel)wpListPanel).getWpList());
	    break;
	case FilePanel.Event.LOC_FILE:
	    EasyGps easyGps = new EasyGps(e.file);
	    easyGps.save(((WpPanel)wpListPanel).getWpList());
	    break;
	case FilePanel.Event.MPS_FILE:
	    MapSendFile mapSendFile = new MapSendFile(e.file);
	    mapSendFile.saveWpt(((WpPanel)wpListPanel).getWpList());
	    break;
	case FilePanel.Event.GPX_FILE:
	    GPXFile gpxfile = new GPXFile(e.file);
	    gpxfile.saveWpt(((WpPanel)wpListPanel).getWpList());
	    gpxfile.saveTrk(((TrackPanel)trackPanel).getTrackTree());
	    break;
	case FilePanel.Event.VIP_FILE: {
		VisitFile visitFile = new VisitFile(e.file);
		visitFile.saveWpt(((WpPanel)wpListPanel).getWpList());
		visitFile.saveTrk(((TrackPanel)trackPanel).getTrackTree());
		break;
	    }
	case FilePanel.Event.POI_FILE: {
		GarminPOI poi = new GarminPOI(e.file);
		poi.saveWpt(((WpPanel)wpListPanel).getWpList());
		break;
	    }
	case FilePanel.Event.WGS_FILE: {
		WGSFile wgsFile = new WGSFile(e.file);
		wgsFile.saveWpt(((WpPanel)wpListPanel).getWpList());
		break;
	    }
	case FilePanel.Event.TRK_FILE:
	    // Reuses the pcx5File variable declared in the WPT_FILE case, which is in scope across the
	    // whole switch but has to be assigned again here.
	    pcx5File = new Pcx5File(e.file);
	    pcx5File.saveTrk(((TrackPanel)trackPanel).getTrackTree());
	    break;
	}
    }

    public void openFile(FilePanel.Event e) {
	((WpPanel)wpListPanel).stopEditing();
	// File types above 20 hold tracks only
	if (e.fileType > FilePanel.Event.TRK_CLASS) {
	    // Only TRK_FILE and VTO_FILE are read here; any other track-class type just refreshes the
	    // count and returns.
	    TrackTree tracks = ((TrackPanel)trackPanel).getTrackTree();
	    if (e.fileType == FilePanel.Event.TRK_FILE) {
		Pcx5File pcx5File = new Pcx5File(e.file);
		pcx5File.openTrk(tracks);
	    }
	    if (e.fileType == FilePanel.Event.VTO_FILE) {
		Vito vito = new Vito(e.file);
		vito.openTrk(tracks);
	    }
	    ((TrackPanel)trackPanel).trackpointCount();
	    return;
	}
	// Waypoints are gathered into a temporary vector and added after the switch, so a type with no
	// case adds nothing.
	Vector<Waypoint> waypoints = new Vector<Waypoint>();
	switch (e.fileType) {
	case FilePanel.Event.OV2_FILE: {
		Ov2File ov2File = new Ov2File(e.file);
		ov2File.openWpt(waypoints);
		break;
	    }
	case FilePanel.Event.WPT_FILE: {
		Pcx5File pcx5File = new Pcx5File(e.file);
		pcx5File.openWpt(waypoints);
		break;
	    }
	case FilePanel.Event.LOC_FILE: {
		EasyGps easyGps = new EasyGps(e.file);
		easyGps.open(waypoints);
		break;
	    }
	case FilePanel.Event.MPS_FILE: {
		MapSendFile mapSendFile = new MapSendFile(e.file);
		mapSendFile.openWpt(waypoints);
		break;
	    }
	case FilePanel.Event.TXT_FILE: {
		// TXT, GPX and VIP files read tracks straight into the existing track tree alongside their
		// waypoints, then refresh the track count.
		TrackTree tracks = ((TrackPanel)trackPanel).getTrackTree();
		MapSourceFile mapSourceFile = new MapSourceFile(e.file);
		mapSourceFile.openWpt(waypoints);
		mapSourceFile.openTrk(tracks);
		((TrackPanel)trackPanel).trackpointCount();
		break;
	    }
	case FilePanel.Event.GPX_FILE: {
		TrackTree tracks = ((TrackPanel)trackPanel).getTrackTree();
		GPXFile gpxFile = new GPXFile(e.file);
		gpxFile.openWpt(waypoints);
		gpxFile.openTrk(tracks);
		((TrackPanel)trackPanel).trackpointCount();
		break;
	    }
	case FilePanel.Event.VIP_FILE: {
		TrackTree tracks = ((TrackPanel)trackPanel).getTrackTree();
		VisitFile visitFile = new VisitFile(e.file);
		visitFile.openWpt(waypoints);
		visitFile.openTrk(tracks);
		((TrackPanel)trackPanel).trackpointCount();
		break;
	    }
	case FilePanel.Event.POI_FILE: {
		GarminPOI poiFile = new GarminPOI(e.file);
		poiFile.openWpt(waypoints);
		break;
	    }
	case FilePanel.Event.WGS_FILE: {
		WGSFile wgsFile = new WGSFile(e.file);
		wgsFile.openWpt(waypoints);
		break;
	    }
	}
	// Opened waypoints are appended without taking focus.
	for (int i=0; i<waypoints.size(); ++i)
	    ((WpPanel)wpListPanel).addWaypoint(waypoints.elementAt(i), false);
    }

    public void showMap() {
	// Uploads the current waypoints and tracks together and shows the map for the file name that
	// the upload returns.
	String filename = Google.upload(((WpPanel)wpListPanel).getWpList(),
					((TrackPanel)trackPanel).getTrackTree());
	Google.showMap(filename);
    }

    public void wptCountChanged(int count) {
	// Picks the singular or plural title: 0 gives "No waypoints", 1 gives "1 waypoint" and 12
	// gives "12 waypoints".
	if (count == 0) {
	    jTabbedPane1.setTitleAt(0, "No waypoints");
	} else if (count == 1) {
	    jTabbedPane1.setTitleAt(0, "1 waypoint");
	} else {
	    jTabbedPane1.setTitleAt(0, ""+count+" waypoints");
	}
	((GpsPanel)gpsPanel).waypointCount(count);
	wptCount = count;
	((FilePanel)filePanel).pointCount(wptCount + trkCount);
    }

    /** The last counts of waypoints and trackpoints; the file panel gets them together. */
    private int wptCount, trkCount;

    /**
     * Same title rule for the track tab; unlike waypoints, the count goes only to the file panel
     * and not to the GPS panel.
     */
    public void trkCountChanged(int count) {
	if (count == 0) {
	    jTabbedPane1.setTitleAt(1, "No trackpoints");
	} else if (count == 1) {
	    jTabbedPane1.setTitleAt(1, "1 trackpoint");
	} else {
	    jTabbedPane1.setTitleAt(1, ""+count+" trackpoints");
	}
	trkCount = count;
	((FilePanel)filePanel).pointCount(wptCount + trkCount);
    }

    public void wptProgressCount(int count, int total, String text) {
	setProgress(count, total, text);
    }

    public void wptStartLoad(Object object) {
	((GpsPanel)gpsPanel).gpsLoadWaypoints();
    }

    public void wptStartStore(Object object) {
	((GpsPanel)gpsPanel).gpsStoreWaypoints(((WpPanel)wpListPanel).getWpList());
    }

    /**
     * Aborts from the waypoint and the track panel both call the same gpsAbort.
     */
    public void wptAbort(Object object) {
	((GpsPanel)gpsPanel).gpsAbort();
    }

    public void trkStartLoad() {
	((GpsPanel)gpsPanel).gpsLoadTrackpoints();
    }

    public void trkAbort() {
	((GpsPanel)gpsPanel).gpsAbort();
    }

    public void almStartLoad() {
	((GpsPanel)gpsPanel).gpsLoadAlmanac();
    }

    public void pvtStart() {
	((GpsPanel)gpsPanel).gpsStartPvtData();
    }

    public void pvtStop() {
	((GpsPanel)gpsPanel).gpsStopPvtData();
    }

    /**
     * count is zero-based and shown plus one: count 4 of total 10 shows "text 5 af 10" with value
     * 5. The maximum is reset only when total changes. When count plus one reaches total (count 9
     * of 10), the bar is cleared and countTotal goes back to 0. A null text keeps the previous
     * label.
     */
    void setProgress(int count, int total, String text) {
	++count;
	if (text != null) countProgressBar.setString(String.format("%s %d af %d", text, count, total));
	if (countTotal != total) {
	    countTotal = total;
	    countProgressBar.setMaximum(total);
	}
	if (count >= total) {
	    countProgressBar.setValue(0);
	    countProgressBar.setString("");
	    countTotal = 0;
	} else {
	    countProgressBar.setValue(count);
	}
    }

    /**
     * Package-level entry that forwards a waypoint and its focus flag to the waypoint list.
     */
    void addWaypoint(Waypoint waypoint, boolean focus) {
	((WpPanel)wpListPanel).addWaypoint(waypoint, focus);
    }

}
