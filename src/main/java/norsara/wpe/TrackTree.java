/*
 * Builds a Swing tree model of routes for display: the invisible root holds one Track per route
 * name, each Track holds numbered SubTrack runs, and each SubTrack holds TrackLeaf nodes wrapping
 * Trackpoint objects. Points enter through add, which finds or creates the route and its current
 * run before appending the leaf. Every structural change is reported through nodeStructureChanged
 * or removeNodeFromParent, so any view listening to the model stays in step. stitch merges two
 * nodes' children, and clear empties the model. Node labels come from the nested classes'
 * toString, which read the shared number formats.
 */
package norsara.wpe;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.NoSuchElementException;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * 
 * <CODE>TrackTree</CODE> is a tree consisting of a name node (route), a sequence number node (trackpoints sequence) and a trackpoint leaf.
 * The name node is placed as child of the tree root, and the sequence numbers are added to the name node.
 * Each trackpoint is added as a leaf. Trackpoints added under an equal name are placed in the same route.
 * 
 */
public class TrackTree extends DefaultTreeModel {

	/**
	 * Leaf labels pad a leaf's index to four digits and subtrack labels pad a subtrack number to
	 * three, so 7 shows as 0007 and 007; both formats are shared by every tree.
	 */
	static DecimalFormat trackpointNumberFormat= new DecimalFormat("0000");
	static DecimalFormat trackNumberFormat= new DecimalFormat("000");
	
	private String name;
	private int count=0;
	
    /**
     * The children of this root are Track nodes, theirs are SubTrack nodes and theirs are
     * TrackLeaf nodes; findName, findTrack and count all depend on that three-level layout.
     */
    DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode();
    
    /** Creates a new instance of Tree */
    public TrackTree() {
        super(null);
        setRoot(treeRoot);
    }

    
    /**
     * Appends the point to the route's latest run, or opens a new run first when start is true or
     * the route has none. Example: on an empty tree, add("A", false, p1) creates route A with run
     * 0; add("A", true, p2) opens run 1; add("A", false, p3) joins p3 to run 1.
     */
    public void add(String name, Boolean start, Trackpoint trackpoint) {
        Track track = findName(name);
        if(track == null){
            track = new Track(name);
            treeRoot.add(track);
            nodeStructureChanged(treeRoot);
        }
        SubTrack subtrack = findTrack(track);
         if(subtrack == null || start){
            // The Track's running counter gives the new run its number before add raises the
            // counter, so runs are numbered 0, 1, 2 in order of creation.
            subtrack = new SubTrack(track.subtracks);
            track.add(subtrack);
            nodeStructureChanged(track);
        }
        TrackLeaf leaf = new TrackLeaf(trackpoint);
        subtrack.add(leaf);
        nodeStructureChanged(subtrack);
        count++;
    }
    
    
    public int tracks(){
        return treeRoot.getChildCount();
    }
    
    /**
     * Walks root, routes and runs and adds up the leaf counts of every run, so the result reflects
     * the tree as it now is, including points moved by stitch or removed by clear.
     */
    public int count(){
    	int cnt=0;
        for(int trackIx=0; trackIx<treeRoot.getChildCount(); trackIx++){
            DefaultMutableTreeNode track     = (DefaultMutableTreeNode)treeRoot.getChildAt(trackIx);
        	for(int subtrackIx=0; subtrackIx<track.getChildCount(); subtrackIx++){
                DefaultMutableTreeNode subtrack     = (DefaultMutableTreeNode)track.getChildAt(subtrackIx);
        		cnt+= subtrack.getChildCount();
        	}
        }
        return cnt;
    }
    
    /**
     * Moves all children of from to the end of to in their existing order, then removes from
     * itself from the model.
     */
    public void stitch(DefaultMutableTreeNode to, DefaultMutableTreeNode from) {
        while(from.getChildCount()>0){
            // add detaches the child from its old parent before appending it, so each pass takes a
            // new first child and the loop stops once from is empty.
            to.add((DefaultMutableTreeNode)from.getFirstChild());
        }
        nodeStructureChanged(to);
        removeNodeFromParent(from);
    }

    public void clear() {
        treeRoot.removeAllChildren();
        nodeStructureChanged(treeRoot);
    }
    

    private Track findName(String name) {
        try{
            // getFirstChild throws on a childless root, which the catch turns into null; otherwise
            // the walk ends when getChildAfter returns null past the last route.
            for(TreeNode track=treeRoot.getFirstChild(); track!=null; track = treeRoot.getChildAfter(track)){
                if(name.equals(((Track)track).name))
                    return (Track)track;
            }
        } catch(NoSuchElementException e){
        }
        return null;
    }

    
     /** Returns the latest subtrack of the track, or null if it has none.
     */
    private SubTrack findTrack(Track track) {
        try{
            // getLastChild throws when the route has no runs, which the catch turns into null.
            return  (SubTrack)track.getLastChild();
        } catch(NoSuchElementException e){
        }
        return null;
    }

    
    /**
     * Route node keyed by name; its subtracks field counts every child ever added to it and is
     * never lowered.
     */
    class Track extends DefaultMutableTreeNode{
        String name;
        int subtracks;

        public Track(String name) {
            super();
            this.name = name;
            subtracks= 0;
        }

        @Override
        public void add(MutableTreeNode newChild) {
            super.add(newChild);
            // Children moved in by stitch also raise the counter, so later run numbers continue
            // past them.
            subtracks++;
        }

        /** The label counts the subtracks the node holds; subtracks numbers the next one. */
        @Override
        public String toString(){
        	return name+" - "+getChildCount()+" subtrack"+(getChildCount()==1?"":"s");
        }
    }

    class SubTrack extends DefaultMutableTreeNode{
        int number;
        
        
        public SubTrack(int number) {
            super();
            this.number = number;
        }

        @Override
        public String toString(){
        	StringBuffer sb = new StringBuffer();
            trackNumberFormat.format(number, sb, new FieldPosition(0));
            sb.append(" - "+getChildCount()+" trackpoint"+(getChildCount()==1?"":"s"));
            
        	// On a run with no points getFirstLeaf returns the run itself, which fails the
        	// instanceof test, so no start time is shown.
        	DefaultMutableTreeNode first = getFirstLeaf();
        	if(first instanceof  TrackLeaf){
        		Trackpoint trackpoint = (Trackpoint)first.getUserObject();
        		if(trackpoint.date != null)
        			sb.append(", starting "+trackpoint.date.toString());
        	}
        	return sb.toString();
        }
    }


    class TrackLeaf extends DefaultMutableTreeNode {
        TrackLeaf(Trackpoint trackpoint){
            super(trackpoint,false);
            
        }
        
        @Override
        public String toString(){
        	StringBuffer sb = new StringBuffer();
            // The index is the leaf's current position in its run, read on each call, so labels
            // renumber after points are moved.
            trackpointNumberFormat.format(getParent().getIndex(this), sb, new FieldPosition(0));
            sb.append(" - "+getUserObject().toString());
        	return sb.toString();
        }
    }
    
    
}
