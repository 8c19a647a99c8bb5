/*
 * Drives a TrackPanel as a user would: setUp fills it with two tracks through addTrackpoint, path
 * builds tree paths by child index, and the tests select them on the panel's JTree, click its
 * buttons and check both the TrackTree model and the count reported through trkCountChanged.
 */
package norsara.wpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The track tree: "Slet" of points, subtracks and tracks, "Slet alt" and "Stitch". */
class TrackPanelTest implements TrackPanel.TrkPanelEventListener {
	/**
	 * Stays -1 until the panel first reports. Each report overwrites it, so an assert sees the
	 * last count.
	 */
	int count = -1;
	TrackPanel panel;
	JTree tree;
	TrackTree tracks;

	public void trkCountChanged(int count) { this.count = count; }
	public void trkStartLoad() { }
	public void trkAbort() { }

	@BeforeEach
	void setUp() {
		TestHome.init();
		panel = new TrackPanel(this);
		tree = TestHome.find(panel, JTree.class, null);
		tracks = panel.getTrackTree();
		// Two tracks: A with subtracks of 2 and 1 points, B with one subtrack of 3 points.
		add("A", true, 2);
		add("A", true, 1);
		add("B", true, 3);
	}

	/**
	 * Only the first point of a call opens a subtrack, and only when start is true. Latitudes step
	 * by one degree, so three points lie at 55, 56 and 57.
	 */
	void add(String name, boolean start, int points) {
		for (int i = 0; i < points; i++)
			panel.addTrackpoint(name, start && i == 0, new Trackpoint(new Latitude(55f + i), new Longitude(12f), new Date()));
	}

	/**
	 * Indexes are resolved against the tree as it is now. For example, path(0, 1) is root, track
	 * A, A's second subtrack, and after a deletion the same indexes name whatever node sits there.
	 */
	TreePath path(int... indexes) {
		TreeNode node = (TreeNode) tracks.getRoot();
		TreePath path = new TreePath(node);
		for (int i : indexes) {
			node = node.getChildAt(i);
			path = path.pathByAddingChild(node);
		}
		return path;
	}

	@Test
	void deleteSelectedPointsSubtracksAndTracks() {
		assertEquals(6, count);
		// Selects the second point of A's first subtrack, all of A's second subtrack and all of
		// track B. What is left is A with one subtrack of one point, hence count 1.
		tree.setSelectionPaths(new TreePath[] { path(0, 0, 1), path(0, 1), path(1) });
		TestHome.button(panel, "Slet").doClick();
		assertEquals(1, count);
		assertEquals(1, tracks.tracks());
		assertEquals(1, ((TreeNode) tracks.getRoot()).getChildAt(0).getChildCount());
		// The labels show what each node holds now.
		assertEquals("A - 1 subtrack", path(0).getLastPathComponent().toString());
		assertTrue(path(0, 0).getLastPathComponent().toString().startsWith("000 - 1 trackpoint,"));
		TestHome.button(panel, "Slet alt").doClick();
		assertEquals(0, count);
		assertEquals(0, tracks.tracks());
		assertFalse(TestHome.button(panel, "Slet alt").isEnabled());
	}

	@Test
	void stitchJoinsSelectedSubtracks() {
		tree.setSelectionPaths(new TreePath[] { path(0, 0) });
		assertFalse(TestHome.button(panel, "Stitch").isEnabled(), "one subtrack cannot be stitched");
		tree.expandPath(path(0, 0));
		// The selection mixes subtracks of both tracks. Stitching gathers their 2 + 3 + 1 points
		// into A's one subtrack and leaves B empty but still in the tree.
		tree.setSelectionPaths(new TreePath[] { path(0, 0), path(1, 0), path(0, 1) });
		assertTrue(TestHome.button(panel, "Stitch").isEnabled());
		TestHome.button(panel, "Stitch").doClick();
		assertEquals(10, tree.getRowCount(), "the open subtrack shows the 6 points it holds now");
		TreeNode a = ((TreeNode) tracks.getRoot()).getChildAt(0);
		assertEquals(1, a.getChildCount());
		assertEquals(6, a.getChildAt(0).getChildCount());
		assertEquals(0, ((TreeNode) tracks.getRoot()).getChildAt(1).getChildCount());
		assertEquals("A - 1 subtrack", a.toString());
		assertEquals("B - 0 subtracks", ((TreeNode) tracks.getRoot()).getChildAt(1).toString());
		assertEquals(6, tracks.count());
	}
}
