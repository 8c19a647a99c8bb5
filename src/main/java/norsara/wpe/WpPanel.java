/*
 * Swing panel that shows waypoints in a sortable table and lets the user add, delete and clear
 * them, and open geocaching web pages for the selected one. WpList holds the waypoints and is
 * wrapped by TableSorter, which is the JTable's model, so every view row is mapped through
 * sorter.getIndex before WpList is touched, and a model row is mapped back through
 * sorter.findIndex before it is selected. The load, store and abort buttons just call the
 * WpPanelEventListener given at construction, and enableGps and enableAbort switch them on and
 * off. After each change to the list, setRowCount reports the count to that listener and refreshes
 * the save and clear buttons.
 */
package norsara.wpe;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;

/**
 * Panel for manipulating waypoints
 */
public class WpPanel extends JPanel implements WpList.WpListEventListener, Avantgo.WaypointEvent {
    private static final long serialVersionUID = 1985281698244163757L;

    // Sorter for table
    TableSorter sorter;

    /**
     * Callbacks raised by the panel: wptCountChanged comes from setRowCount, while wptStartLoad,
     * wptStartStore and wptAbort come from the matching buttons with this panel as the argument.
     */
    public interface WpPanelEventListener extends EventListener {
        public void wptCountChanged (final int count);
        public void wptProgressCount (final int inx, final int count, final String descr);
        public void wptStartLoad (Object o);
        public void wptStartStore (Object o);
        public void wptAbort (Object o);
    }

    // Our listener
    WpPanelEventListener listener;
    
    /** Waypoint list and model for table. */
    private WpList wpList;

    /** GPS interface active. */
    boolean gpsActive;

    /** Create new form */
    public WpPanel (WpPanelEventListener listener) {
        initComponents();
        this.listener = listener;

        // Column 0 is sized to the configured name length at 12 pixels per character, so a length
        // of 8 gives 96; setNameLength repeats this when the option changes.
        jTable1.getColumnModel().getColumn(0).setPreferredWidth(12*WpeOptions.nameLength);
        jTable1.getColumnModel().getColumn(1).setPreferredWidth(100);
        jTable1.getColumnModel().getColumn(2).setPreferredWidth(110);
        jTable1.getColumnModel().getColumn(3).setPreferredWidth(125);
        jTable1.getColumnModel().getColumn(4).setPreferredWidth(300);
    }
    
    /** Initialize form. */
    private void initComponents() {
        // Top panel with general buttons
        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        emptyButton = new JButton();
        jPanel6 = new JPanel();
        wpLoadButton = new JButton();
        wpSaveButton = new JButton();
        wpAbortButton = new JButton();
        jPanel3 = new JPanel();
        unfoundButton = new JButton();
        
        // Setup table
        jScrollPane1 = new JScrollPane();
        // WpList is given this panel as its WpListEventListener, so it calls back into
        // selectionRowChanged and contentChanged.
        wpList = new WpList(this);
        // From here on, table row numbers are view rows of the sorter and must be translated
        // before indexing wpList.
        sorter = new TableSorter(wpList);
        jTable1 = new JTable();
        // The sorter hooks header clicks for sorting, plus mouse and key events on the table body.
        sorter.addMouseListenerToHeaderInTable(jTable1);
        sorter.addMouseListenerToTable(jTable1);
        sorter.addKeyListenerToTable(jTable1);
        wpList.setEditors(jTable1);
        jPanel5 = new JPanel();
        jPanel4 = new JPanel();
        addButton = new JButton();
        deleteButton = new JButton();
        jPanel7 = new JPanel();
        nearestCachesButton = new JButton();
        watchButton = new JButton();
        cacheButton = new JButton();
        logButton = new JButton();
        
        setPreferredSize(new Dimension(477, 119));
        setLayout(new BorderLayout());
        
        // Setup panel with general buttons
        jPanel1.setLayout(new BorderLayout());
        
        // Most buttons start disabled because the list is empty and nothing is selected;
        // setRowCount, listSelectionChanged and enableGps enable them later, while addButton and
        // unfoundButton stay enabled throughout.
        emptyButton.setText("Slet alt");
        emptyButton.setEnabled(false);
        emptyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) { emptyButtonActionPerformed(evt); }
        });
        jPanel2.add(emptyButton);
        jPanel1.add(jPanel2, BorderLayout.EAST);
        
        wpLoadButton.setText("Hent");
        wpLoadButton.setEnabled(false);
        wpLoadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) { wpLoadButtonActionPerformed(evt); }
        });
        jPanel6.add(wpLoadButton);
        wpSaveButton.setText("Gem");
        wpSaveButton.setEnabled(false);
        wpSaveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) { wpSaveButtonActionPerformed(evt); }
        });
        jPanel6.add(wpSaveButton);
        wpAbortButton.setText("Afbryd");
        wpAbortButton.setEnabled(false);
        wpAbortButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) { wpAbortButtonActionPerformed(evt); }
        });
        jPanel6.add(wpAbortButton);
        jPanel1.add(jPanel6, BorderLayout.CENTER);
        
        unfoundButton.setText("Danske cacher");
        unfoundButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) { unfoundButtonActionPerformed(evt); }
        });
        jPanel3.add(unfoundButton);
        jPanel1.add(jPanel3, BorderLayout.WEST);
        add(jPanel1, BorderLayout.NORTH);
        
        // Setup table
        jScrollPane1.setAutoscrolls(true);
        jScrollPane1.setPreferredSize(new Dimension(22, 22));
        jTable1.setModel(sorter);
        // Selection changes drive which row-dependent buttons are enabled; see
        // listSelectionChanged.
        ListSelectionModel rowSm = jTable1.getSelectionModel();
        rowSm.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) { listSelectionChanged(e); }
        });
        
        jScrollPane1.setViewportView(jTable1);
        add(jScrollPane1, BorderLayout.CENTER);
        
        // Setup panel with table related buttons
        jPanel5.setLayout(new BorderLayout());
        
        addButton.setText("Ny");
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) { addButtonActionPerformed(evt); }
        });
        jPanel4.add(addButton);
        
        deleteButton.setText("Slet");
        deleteButton.setEnabled(false);
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) { deleteButtonActionPerformed(evt); }
        });
        jPanel4.add(deleteButton);
        jPanel5.add(jPanel4, BorderLayout.WEST);
        
        nearestCachesButton.setText("N\u00e6rmeste");
        nearestCachesButton.setEnabled(false);
        nearestCachesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) { nearestCachesButtonActionPerformed(evt); }
        });
        jPanel7.add(nearestCachesButton);
        
        watchButton.setText("Watch");
        watchButton.setEnabled(false);
        watchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) { watchButtonActionPerformed(evt); }
        });
        jPanel7.add(watchButton);
        
        cacheButton.setText("Beskrivelse");
        cacheButton.setEnabled(false);
        cacheButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) { cacheButtonActionPerformed(evt); }
        });
        jPanel7.add(cacheButton);
        
        logButton.setText("Log bes\u00f8g");
        logButton.setEnabled(false);
        logButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) { logButtonActionPerformed(evt); }
        });
        jPanel7.add(logButton);
        jPanel5.add(jPanel7, BorderLayout.EAST);
        add(jPanel5, BorderLayout.SOUTH);
    }

    private void logButtonActionPerformed(ActionEvent evt) {
        // gcNumber gives 0 when the selected waypoint has no geocache number, in which case
        // nothing is opened.
        int cache = gcNumber();
        if (cache != 0) {
            // The cache number becomes the ID query parameter, so cache 12345 opens the log page
            // with ID=12345.
            StringBuffer url = new StringBuffer("http://www.geocaching.com/seek/log.aspx?ID=");
            url.append(cache);
            Browser.open(url.toString());
        }
    }

    private void wpAbortButtonActionPerformed(ActionEvent evt) {
        listener.wptAbort(this);
    }

    private void wpSaveButtonActionPerformed(ActionEvent evt) {
        listener.wptStartStore(this);
    }

    private void wpLoadButtonActionPerformed(ActionEvent evt) {
        listener.wptStartLoad(this);
    }

    private void unfoundButtonActionPerformed(ActionEvent evt) {
        // Results come back through this panel's Avantgo.WaypointEvent methods, waypointAdd and
        // waypointFinish.
        Avantgo avantgo = new Avantgo(this, "http://www.geocaching.dk/avantgo/");
        avantgo.load();
    }

    private void nearestCachesButtonActionPerformed(ActionEvent evt) {
        // The button is enabled only while a row is selected; the view row is translated to a
        // model index before the waypoint is fetched.
        int row = jTable1.getSelectedRow();
        Waypoint waypoint = wpList.getWaypoint(sorter.getIndex(row));
        StringBuffer url = new StringBuffer("http://www.geocaching.com/seek/nearest.aspx");
        // The waypoint's latitude and longitude in degrees are passed as query parameters to the
        // nearest-caches search.
        url.append("?lat=" + waypoint.latitude.degrees());
        url.append("&lon=" + waypoint.longitude.degrees());
        Browser.open(url.toString());
    }

    private void cacheButtonActionPerformed(ActionEvent evt) {
        int cache = gcNumber();
        if (cache != 0) {
            // The page opened is the one Geocache builds from "ID=" plus the cache number.
            Geocache geo = new Geocache("ID="+cache);
            StringBuffer url = new StringBuffer("http://www.geocaching.com/seek/log.aspx?ID=");
            url.append(cache);
            Browser.open(geo.url());
        }
    }

    private void emptyButtonActionPerformed(ActionEvent evt) {
        wpList.deleteAll();
        emptyButton.setEnabled(false);
        setRowCount();
    }

    private void deleteButtonActionPerformed(ActionEvent evt) {
        // Commits any active cell edit first, so the editor does not write into a row that is
        // about to disappear or shift.
        stopEditing();
        int row = 0;
        int[] rows = jTable1.getSelectedRows();
        // Walks the selected view rows from last to first, so the lower view indices stay in place
        // while higher rows are removed; when the loop ends, row holds the lowest selected view
        // row.
        for (int i=rows.length-1; i>=0; i--) {
            row = rows[i];
            wpList.deleteRow(sorter.getIndex(row));
        }
        
        // Keep selection within the remaining rows
        int remaining = jTable1.getRowCount();
        // Selects the row that moved into the first deleted position, or the new last row if that
        // position fell off the end: deleting rows 3 and 4 of 5 leaves 3 rows, so row 3 becomes 2.
        // If the table is now empty, row becomes -1 and nothing is selected.
        if (row >= remaining) row = remaining-1;
        if (row >= 0) jTable1.setRowSelectionInterval(row,row);
        emptyButton.setEnabled(wpList.getRowCount() != 0);
        setRowCount();
    }

    private void addButtonActionPerformed(ActionEvent evt) {
        wpList.addRow();
        // -1 stands for the last model row, which is the row just appended.
        setViewport(-1);
        emptyButton.setEnabled(wpList.getRowCount() != 0);
        setRowCount();
    }

    private void watchButtonActionPerformed(ActionEvent evt) {
        int cache = gcNumber();
        if (cache != 0) {
            StringBuffer url = new StringBuffer("http://www.geocaching.com/my/watchlist.aspx?w=");
            url.append(cache);
            Browser.open(url.toString());
        }
    }

    /** Listener calling after selection of table rows */
    public void selectionRowChanged (int row) {
        // Callback from WpList; the row is a model index, which setViewport maps to a view row
        // before selecting and scrolling.
        setViewport(row);
    }
    
    /** listener for content changed callback from table model */
    public void contentChanged () {
        setRowCount();
    }
    
    /** Listener for change in selected row in table */
    private void listSelectionChanged(ListSelectionEvent e) {
        // Skips the intermediate events fired while the user is still dragging a selection.
        if (e.getValueIsAdjusting()) return;
        ListSelectionModel lsm = (ListSelectionModel)e.getSource();
        boolean empty = lsm.isSelectionEmpty();
        deleteButton.setEnabled(!empty);
        nearestCachesButton.setEnabled(!empty);
        // The short-circuit keeps gcNumber from running with no selection; the three web buttons
        // are enabled only for a selected waypoint with a nonzero geocache number.
        if (empty || gcNumber() == 0) {
            logButton.setEnabled(false);
            cacheButton.setEnabled(false);
            watchButton.setEnabled(false);
        } else {
            logButton.setEnabled(true);
            cacheButton.setEnabled(true);
            watchButton.setEnabled(true);
        }
    }

    /** Get geocache number of the selected waypoint */
    private int gcNumber() {
        // Callers reach this only while a row is selected, so the view row is translated through
        // the sorter as usual.
        int row = jTable1.getSelectedRow();
        Waypoint waypoint = wpList.getWaypoint(sorter.getIndex(row));
        return waypoint.getGcNumber();
    }

    /**
     * Enable/disable store/load operating by gps state.
     * @param enable true => gps communication available
     */
    public void enableGps(boolean enable) {
        // gpsActive is kept because setRowCount also needs it to decide whether saving is
        // possible.
        gpsActive = enable;
        wpLoadButton.setEnabled(gpsActive);
        // Saving needs both an active GPS and at least one waypoint.
        wpSaveButton.setEnabled(gpsActive && (wpList.getRowCount() != 0));
        // Any GPS state change clears Abort; enableAbort turns it on while a transfer runs.
        wpAbortButton.setEnabled(false);
    }

    /** Enable/disable Abort button. */
    public void enableAbort(boolean enable) {
        wpAbortButton.setEnabled(enable);
    }
    
    /**
     * Add waypoint, replacing any duplicate.
     * @param waypoint Waypoint
     * @param focus true => select and show the added waypoint
     */
    public void addWaypoint(Waypoint waypoint, boolean focus) {
        // find returns -1 when no matching waypoint exists; otherwise the old entry is removed, so
        // the waypoint appears once and always ends up as the last model row.
        int index = wpList.find(waypoint);
        if (index != -1) {
            wpList.deleteRow(index);
        }
        wpList.addRow(waypoint);
        if (focus) setViewport(-1);
        emptyButton.setEnabled(true);
        setRowCount();
    }

    /**
     * Set column with for dynamic waypoint name length.
     */
    public void setNameLength() {
        wpList.setNameLength();
        // Reapplies the width rule from the constructor using the updated name length.
        jTable1.getColumnModel().getColumn(0).setPreferredWidth(12*WpeOptions.nameLength);
        setRowCount();
    }

    /**
     * Get current waypoint list.
     */
    public Vector<Waypoint> getWpList() {
        return wpList.getWaypoints();
    }

    /** Ensure given row is visible. */
    private int setViewport(int row) {
        // -1 selects the last model row; the model row is then converted to its view row before it
        // is selected.
        if (row == -1) row = wpList.getRowCount()-1;
        row = sorter.findIndex(row);
        jTable1.setRowSelectionInterval(row,row);
        Rectangle rect = jTable1.getCellRect(row,0,true); // get bounding rectangle
        Rectangle view = jScrollPane1.getViewport().getViewRect(); // and view rectangle
        if (rect.y < view.y || rect.y+rect.height > view.y+view.height) {
            // Centres the row when it lies outside the view; for example, with a row at y 400,
            // height 16 and a view height of 200, view.y becomes 416 - 100 = 316.
            view.y = rect.y + rect.height - view.height/2; // rectangle in center of view
            // Near the top the position is clamped to 0; otherwise it is snapped down to a whole
            // number of rows, so 316 becomes 19 * 16 = 304 and rows are not cut in half.
            if (view.y < 0) {
                view.y = 0;
            } else {
                view.y = (view.y/rect.height) * rect.height;
            }
            jScrollPane1.getViewport().setViewPosition(view.getLocation());
        }
        // Returns the view row, not the model row passed in.
        return row;
    }

    /** Set row count and buttons states */
    private void setRowCount() {
        int count = wpList.getRowCount();
        // Every list change ends here, so the listener always sees the current count.
        listener.wptCountChanged(count);
        wpSaveButton.setEnabled(gpsActive && (count != 0));
        emptyButton.setEnabled(count != 0);
    }

    /**
     * Add waypoint from avantgo. Does not check of valid waypoint.
     */
    public void waypointAdd(Waypoint wp) {
        // Adds rows without notifying the table, so a bulk load avoids one update per waypoint;
        // waypointFinish sends a single notification at the end.
        wpList.addRowNoFire(wp);
    }

    /**
     * Done adding from avantgo.
     */
    public void waypointFinish() {
        wpList.fire();
    }

    public void stopEditing() {
        // Does nothing when no cell is being edited; otherwise it commits the pending value so
        // that the list reflects it.
        TableCellEditor editor = jTable1.getCellEditor();
        if (editor != null) {
            editor.stopCellEditing();
        }
    }

    // Variables declaration - do not modify                     
    private JButton addButton;
    private JButton deleteButton;
    private JButton emptyButton;
    private JButton wpAbortButton;
    private JButton wpLoadButton;
    private JButton wpSaveButton;
    private JButton unfoundButton;
    private JButton nearestCachesButton;
    private JButton logButton;
    private JButton cacheButton;
    private JButton watchButton;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JScrollPane jScrollPane1;
    /**
     * Its model is the sorter, so its row numbers are view rows.
     */
    private JTable jTable1;
    // End of variables declaration                   
}
