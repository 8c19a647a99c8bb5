/*
 * Lists loaded tracks in a JTree backed by a TrackTree model, with buttons to load, abort, clear,
 * delete and stitch. Load and abort only call the TrkPanelEventListener. The owner feeds points
 * back through addTrackpoint and switches buttons with enableGps and enableAbort. Clear, delete
 * and stitch change the model directly. After a clear, a delete or each added point,
 * trackpointCount reports the new total to the listener and decides whether clearing is allowed.
 */
package norsara.wpe;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class TrackPanel extends JPanel {
    /**
     * Owner callbacks. trkCountChanged receives the model's count after each recount; the other
     * two come from the load and abort buttons.
     */
    interface TrkPanelEventListener extends EventListener {
        public void trkCountChanged(int count);
        public void trkStartLoad();
        public void trkAbort();
    }
    TrkPanelEventListener listener;
    /** Creates new form TrackPanel */
    TrackPanel(TrkPanelEventListener listener) {
        // initComponents never calls the listener, so assigning it afterwards is enough.
        // Discontiguous selection lets several subtracks be picked at once for stitching or
        // deleting.
        initComponents();
        this.listener = listener;
        jTree1.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        jPanel11 = new JPanel();
        jPanel3 = new JPanel();
        emptyButton = new JButton();
        jPanel2 = new JPanel();
        trackLoadButton = new JButton();
        trackAbortButton = new JButton();
        jScrollPane1 = new JScrollPane();
        jTree1 = new JTree();
        // tracks is set by its field initializer, which runs before the constructor body, so the
        // model already exists here even though the field is declared last.
        jTree1.setModel(tracks);
        jPanel1 = new JPanel();
        deleteButton = new JButton();
        stitchButton = new JButton();

        // The preferred size is small. BorderLayout gives the tree in the centre whatever space is
        // left after the button rows.
        setPreferredSize(new Dimension(152, 82));
        setLayout(new BorderLayout());

        jPanel11.setLayout(new BorderLayout());

        emptyButton.setText("Slet alt");
        // Clear, load, abort and stitch start disabled; trackpointCount, enableGps, enableAbort
        // and the tree's selection listener turn them on. Delete is always enabled.
        emptyButton.setEnabled(false);
        emptyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                emptyButtonActionPerformed(evt);
            }
        });

        jPanel3.add(emptyButton);

        jPanel11.add(jPanel3, BorderLayout.EAST);

        trackLoadButton.setText("Hent");
        trackLoadButton.setEnabled(false);
        trackLoadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                trackLoadButtonActionPerformed(evt);
            }
        });

        jPanel2.add(trackLoadButton);

        trackAbortButton.setText("Afbryd");
        trackAbortButton.setEnabled(false);
        trackAbortButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                trackAbortButtonActionPerformed(evt);
            }
        });

        jPanel2.add(trackAbortButton);

        jPanel11.add(jPanel2, BorderLayout.CENTER);

        add(jPanel11, BorderLayout.NORTH);

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());
        jScrollPane1.setPreferredSize(new Dimension(31, 46));
        jTree1.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                jTree1ValueChanged(evt);
            }
        });

        jScrollPane1.setViewportView(jTree1);

        add(jScrollPane1, BorderLayout.CENTER);


        deleteButton.setText("Slet");
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });

        jPanel1.add(deleteButton);

        stitchButton.setText("Stitch");
        stitchButton.setEnabled(false);
        stitchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                stitchButtonActionPerformed(evt);
            }
        });

        jPanel1.add(stitchButton);

        add(jPanel1, BorderLayout.SOUTH);

    }
    // </editor-fold>

    private void trackAbortButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_trackAbortButtonActionPerformed
        listener.trkAbort();
    }//GEN-LAST:event_trackAbortButtonActionPerformed

    private void trackLoadButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_trackLoadButtonActionPerformed
        listener.trkStartLoad();
    }//GEN-LAST:event_trackLoadButtonActionPerformed

    private void emptyButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_emptyButtonActionPerformed
        // Empties the model and recounts, which disables this button again and reports 0 to the
        // listener.
        tracks.clear();
        trackpointCount();
    }//GEN-LAST:event_emptyButtonActionPerformed

    private void jTree1ValueChanged(TreeSelectionEvent evt) {//GEN-FIRST:event_jTree1ValueChanged
        stitchButton.setEnabled(isStitchingPossible());
    }//GEN-LAST:event_jTree1ValueChanged

    /**
     * The first selected subtrack, in selection-path order, is stitched with each later one:
     * selecting A, B and C calls stitch(A, B) and then stitch(A, C). Leaves and tracks in the
     * selection are ignored.
     */
    private void stitchButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_stitchButtonActionPerformed
        TreePath[] treePaths = jTree1.getSelectionPaths();
        DefaultMutableTreeNode subTrack1 = null;
        for(int i=0; i<treePaths.length; i++) {
            if(treePaths[i].getLastPathComponent() instanceof TrackTree.SubTrack) {
                if(subTrack1 == null) {
                    subTrack1 = (DefaultMutableTreeNode)treePaths[i].getLastPathComponent();
                } else {
                    tracks.stitch(subTrack1, (DefaultMutableTreeNode)treePaths[i].getLastPathComponent());
                }
            }
        }
        
    }//GEN-LAST:event_stitchButtonActionPerformed

    private void deleteButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_deleteButtonActionPerformed
        TreePath[] treePaths = jTree1.getSelectionPaths();
        if(treePaths == null)
            return;
        // leaves first, then subtracks, then whole tracks
        for(int i=0; i<treePaths.length; i++) {
            // Children go first, so a selected leaf inside a selected subtrack is still attached
            // to its parent when it is removed.
            if(treePaths[i].getLastPathComponent() instanceof TrackTree.TrackLeaf) {
                tracks.removeNodeFromParent(
                        (DefaultMutableTreeNode)treePaths[i].getLastPathComponent());
            }
        }
        for(int i=0; i<treePaths.length; i++) {
            if(treePaths[i].getLastPathComponent() instanceof TrackTree.SubTrack) {
                tracks.removeNodeFromParent(
                        (DefaultMutableTreeNode)treePaths[i].getLastPathComponent());
            }
        }
        for(int i=0; i<treePaths.length; i++) {
            if(treePaths[i].getLastPathComponent() instanceof TrackTree.Track) {
                tracks.removeNodeFromParent(
                        (DefaultMutableTreeNode)treePaths[i].getLastPathComponent());
            }
        }
        trackpointCount();
    }//GEN-LAST:event_deleteButtonActionPerformed
    
    /**
     * name and hasRealDate pass straight to TrackTree.add. The recount after each point fires
     * trkCountChanged once per point.
     */
    public void addTrackpoint(String name, Boolean hasRealDate,
            Trackpoint trackpoint) {
        tracks.add(name,hasRealDate,trackpoint);
        trackpointCount();
    }
    public TrackTree getTrackTree() {
        return(tracks);
    }
    /**
     * Returns true only when at least two subtracks are selected and no whole track is; selected
     * leaves do not block it. Two subtracks plus a leaf give true, and two subtracks plus a track
     * give false.
     */
    private boolean isStitchingPossible() {
        int i;
        int selectedSubtracks = 0;
        TreePath[] treePaths = jTree1.getSelectionPaths();
        if(treePaths == null)
            return(false);
        for(i=0; i<treePaths.length; i++) {
            if(treePaths[i].getLastPathComponent() instanceof TrackTree.SubTrack)
                selectedSubtracks++;
        }
        for(i=0; i<treePaths.length; i++) {
            if(treePaths[i].getLastPathComponent() instanceof TrackTree.Track)
                return(false);
        }
        if(selectedSubtracks > 1)
            return(true);
        return(false);
    }    
    
    /**
     * A count of 0 disables the clear button, and any other count enables it. The listener is told
     * every time, even when the count has not changed.
     */
    public void trackpointCount() {
        int count = tracks.count();
        emptyButton.setEnabled(count==0?false:true);
        listener.trkCountChanged(count);
    }
    
    /**
     * Load follows enable, but abort is disabled either way; only enableAbort turns it back on.
     */
    public void enableGps(boolean enable) {
        trackLoadButton.setEnabled(enable);
        trackAbortButton.setEnabled(false);
    }
    public void enableAbort(boolean enable) {
        trackAbortButton.setEnabled(enable);
    }
    
    private JButton trackLoadButton;
    private JButton emptyButton;
    private JButton stitchButton;
    private JPanel jPanel11;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JPanel jPanel2;
    private JTree jTree1;
    private JButton deleteButton;
    private JButton trackAbortButton;
    private JPanel jPanel3;
    /**
     * This is the panel's only model, and getTrackTree returns this same instance rather than a
     * copy.
     */
    private TrackTree tracks = new TrackTree();
    
}
