/*
 * Swing almanac viewer with a tree of almanacs on the left and a read-only table of 13 labelled
 * rows on the right. addAlmanac appends leaf nodes to the AlmanacTree model. Selecting a node that
 * holds an Almanac copies its fields into the Value column, one row per field. The Load button
 * stays disabled until enableGps(true) is called; after that, each press is forwarded to the
 * listener's almStartLoad, and the listener's owner does the actual loading.
 */
package norsara.wpe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * 
 *  This class holds an almanac viewer for GPS data.
 *  <dl>
 *  The user download dialog contains a tree like view of downloaded almanacs
 *  as well as a detailed data view of them.
 *  </dl>
 *    
 */
public class AlmanacPanel extends JPanel
{
  /**
   * Called on every Load press, so it must be non-null once the button can be enabled.
   */
  AlmanacPanelEventListener listener;
                                                 
  /**
   * Callback the panel's owner implements; the panel only signals the request and never downloads
   * almanacs itself.
   */
  interface AlmanacPanelEventListener extends EventListener
  {
    /**
     * The user wants to start almanac download.
     */
    void almStartLoad ();
                                                 
  }

                                                 
  /**
   * Column widths and the selection mode are set after initComponents, because the table and tree
   * do not exist until it has run.
   */
  public AlmanacPanel (AlmanacPanelEventListener listener)
  {
    this.listener = listener;
    initComponents ();
                                                   
    // Name, Value and Unit columns get preferred widths of 250, 200 and 100.
    jTable1.getColumnModel ().getColumn (0).setPreferredWidth (250);
    jTable1.getColumnModel ().getColumn (1).setPreferredWidth (200);
    jTable1.getColumnModel ().getColumn (2).setPreferredWidth (100);
                                                   
    // With single selection, getSelectionPath describes the one selected node that the selection
    // handler reads.
    jTree1.getSelectionModel ().
      setSelectionMode (TreeSelectionModel.SINGLE_TREE_SELECTION);
    
                                                   
  }
  private void initComponents()
  {//GEN-BEGIN:initComponents
    jSplitPane1 = new JSplitPane();
    jScrollPane1 = new JScrollPane();
    jTree1 = new JTree();
    // The tree field's initializer runs before the constructor body, so the model is already built
    // when it is installed here.
    jTree1.setModel (tree);
    jScrollPane2 = new JScrollPane();
    jTable1 = new JTable();
    jPanel1 = new JPanel();
    almLoadButton = new JButton();

    setLayout(new BorderLayout());

    jSplitPane1.setBorder(null);
    jSplitPane1.setDividerSize(1);
    jScrollPane1.setBorder(null);
    jScrollPane1.setPreferredSize(new Dimension(120, 100));
    jTree1.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent evt) {
        jTree1ValueChanged(evt);
      }
    }
    );

    jScrollPane1.setViewportView(jTree1);

    jSplitPane1.setLeftComponent(jScrollPane1);

    jScrollPane2.setBorder(null);
    jTable1.setBackground(new Color(204, 204, 204));
    // The row order of this model must match the order of the setValueAt calls in
    // jTree1ValueChanged. The Value column stays null until an almanac is selected.
    jTable1.setModel(new DefaultTableModel(
      new Object [][] {
        {"Sattelite ID", null, null},
        {"Week #", null, "(weeks)"},
        {"Reference time", null, "(s)"},
        {"Clock correction coefficient", null, "(s)"},
        {"Clock correction coefficient", null, null},
        {"Eccentricity", null, null},
        {"Semi-major axis", null, "(m**1/2)"},
        {"Mean anomaly", null, "(r)"},
        {"Perigee argument", null, "(r)"},
        {"Right ascension", null, "(r)"},
        {"Rate of right ascension", null, "(r/s)"},
        {"Inclination", null, "(r)"},
        {"Health", null, null}
      },
      new String [] {
        "Name", "Value", "Unit"
      }
    ) {
      // Every column reports String. Integer and Float values put into the Value column still
      // display through the default Object renderer, which shows their toString.
      Class[] types = new Class [] {
        String.class, String.class, String.class
      };
      // No cell is editable; the table only displays data.
      boolean[] canEdit = new boolean [] {
        false, false, false
      };

      public Class getColumnClass(int columnIndex) {
        return types [columnIndex];
      }

      public boolean isCellEditable(int rowIndex, int columnIndex) {
        return canEdit [columnIndex];
      }
    }
    );
    jScrollPane2.setViewportView(jTable1);

    jSplitPane1.setRightComponent(jScrollPane2);

    add(jSplitPane1, BorderLayout.CENTER);


    almLoadButton.setText("Load");
    // Starts disabled; enableGps turns it on only while a GPS is connected.
    almLoadButton.setEnabled(false);
    almLoadButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        almLoadButtonActionPerformed(evt);
      }
    }
    );

    jPanel1.add(almLoadButton);

    add(jPanel1, BorderLayout.NORTH);

  }//GEN-END:initComponents
  private void almLoadButtonActionPerformed (ActionEvent evt)
  {//GEN-FIRST:event_almLoadButtonActionPerformed
    listener.almStartLoad ();
  }//GEN-LAST:event_almLoadButtonActionPerformed
                                                 
  private void jTree1ValueChanged(TreeSelectionEvent evt)
  {//GEN-FIRST:event_jTree1ValueChanged
                                                   
    TreePath tp = jTree1.getSelectionPath ();
    if (tp == null)
      return; // Selection was cleared
    DefaultMutableTreeNode node =
      (DefaultMutableTreeNode)tp.getLastPathComponent ();
    // The root node carries a null user object, so selecting it leaves the previously shown values
    // in place.
    if (node.getUserObject () instanceof Almanac)
    {
      Almanac almanac = (Almanac)node.getUserObject ();
      TableModel m = jTable1.getModel ();
      // row advances once per field, so the 13 values land in rows 0 to 12 beside the matching
      // labels. Reordering either list would put values next to the wrong labels.
      int row = 0;
      m.setValueAt (almanac.sattelite, row++, 1); 
      m.setValueAt (almanac.week, row++, 1); 
      m.setValueAt (almanac.referenceTime, row++, 1); 
      m.setValueAt (almanac.clockCorrectionS, row++, 1); 
      m.setValueAt (almanac.clockCorrectionSS, row++, 1); 
      m.setValueAt (almanac.eccentricity, row++, 1); 
      m.setValueAt (almanac.semiMajorAxis, row++, 1); 
      m.setValueAt (almanac.meanAnomaly, row++, 1); 
      m.setValueAt (almanac.perigeeArgument, row++, 1); 
      m.setValueAt (almanac.rightAscension, row++, 1); 
      m.setValueAt (almanac.rateOfRightAscension, row++, 1); 
      m.setValueAt (almanac.inclination, row++, 1); 
      m.setValueAt (almanac.health, row++, 1); 
    }
  }//GEN-LAST:event_jTree1ValueChanged
                                                 
                                                 
  // Add an almanac to the tree                  
                                                 
  public void addAlmanac (Almanac almanac)
  {
    // Duplicates are not checked, so adding the same almanac twice gives two nodes.
    tree.add (almanac);
  }
                                                 
                                                 
  // Enable Gps                              
                                                 
  public void enableGps (boolean gpsConnected)
  {
    almLoadButton.setEnabled (gpsConnected);
  }
  private JButton almLoadButton;
  private JPanel jPanel1;
  private JScrollPane jScrollPane1;
  private JScrollPane jScrollPane2;
  private JSplitPane jSplitPane1;
  private JTable jTable1;
  private JTree jTree1;
  // End of variables declaration//GEN-END:variables

  
  // Class that actually holds almanacs

  class AlmanacTree extends DefaultTreeModel
  {
    /**
     * DefaultTreeModel is constructed with a null root. An empty DefaultMutableTreeNode is then
     * installed so that add can always cast the root.
     */
    AlmanacTree ()
    {
      super (null);
      setRoot (new DefaultMutableTreeNode ());
    }

    public void add (Almanac almanac)
    {
      DefaultMutableTreeNode root = (DefaultMutableTreeNode)getRoot ();
      // allowsChildren is false, so every almanac node is a leaf.
      root.add (new DefaultMutableTreeNode (almanac, false));
      // Without this reload of the root's subtree, the JTree would not show the new child.
      nodeStructureChanged (root); // Notify view of change
    }
  }

  /**
   * Created by a field initializer, so it exists before initComponents installs it as the tree's
   * model.
   */
  AlmanacTree tree = new AlmanacTree ();

}
