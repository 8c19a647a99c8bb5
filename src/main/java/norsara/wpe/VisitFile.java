package norsara.wpe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Sections are kept in file order, so rewriting the file keeps sections this class never touches.
 */
public class VisitFile extends GpsFile 
{

	Vector sections;
	
	/**
	 * One "tag=value" entry, split at the first '='.
	 */
	class Variable
	{
		String tag, value;
	}
	
	/**
	 * A block of the file opened by a "[name]" header line; entries are kept as raw lines in file
	 * order.
	 */
	class Section
	{
		String name;
		Vector entries;
		
		Section (String name)	{this.name = name; entries = new Vector();}
		void add (String line)	{entries.add (line);}
		String get (int index)	{return (String)entries.elementAt(index);}
		Variable getVar (int index)	
		{
			String line = get (index);
			
			Variable var = new Variable();
			
			// Every entry read through getVar must contain '='; the value keeps any later '='
			// characters.
			var.tag = line.substring (0, line.indexOf ('='));
			
			var.value = line.substring (line.indexOf ('=') + 1);

			return var;
		
		}
		
		
		void put (String line) 	{entries.add (line);}
		/**
		 * Returns the index of the first entry that starts with tag, or -1. Because this is a
		 * prefix match, the tag must be long enough to pick out a single entry.
		 */
		int find (String tag)
		{
			int	index;
			
			for (index = 0; index < entries.size(); index++)
			{
				String line = get (index);
				
				if (line.startsWith (tag))
					return index;
			}
			return -1;
		}
		
	}

	/**
	 *	construct an VisitFile file from an existing file
	 */
	public VisitFile (File file)
	{
		super (file);
	}

	/**
	 * read Waypoints from file and add to supplied Vector
	 */
	public void openWpt (Vector<Waypoint> wpList)
	{
		// The file is parsed once; later calls reuse the in-memory sections, including any
		// replaced by a save.
		if (sections == null)
			parseFile();
		
		Section section = findSection ("TBookmarkSection");
		// A file without bookmarks has no waypoints to read.
		if (section == null)
			return;
		
		// Entry 0 holds the bookmark count and entries 1 and 2 are header entries, so bookmark i
		// takes entries 3+3i (name), 3+3i+1 (X) and 3+3i+2 (Y). For example, bookmark 2 is entries
		// 9, 10 and 11.
		Variable var = section.getVar(0);
		int count = Integer.parseInt (var.value);
		
		// Fallback names are zero-padded to 3 digits, or to 4 once there are 1000 or more
		// bookmarks; for example, i=7 gives "007".
		String form = "%03d";
		
		if (count >= 1000)
			form = "%04d";
		
		for (int i = 0; i < count; i++)
		{
			Waypoint wp = new Waypoint();

			var = section.getVar (3 + 3*i + 0);
			
			int start = var.value.lastIndexOf (" [");
			int end = var.value.lastIndexOf (']');
			int colon = var.value.indexOf (": ");

			// "Description [Code]" is the form wpName writes for GC names, also with no description.
			// Any other name is read as "Name: Description".
			if (start >= 0 && end > start && GcNumber.isGC (var.value.substring (start + 2, end)))
			{
				wp.name = new WptName (var.value.substring (start + 2, end));
				wp.description = var.value.substring (0, start);
			}
			else if (colon > 0)
			{
				wp.name = new WptName (var.value.substring (0, colon));
				wp.description = var.value.substring (colon + 2);
			} 
			else
			{
				wp.name = new WptName (String.format (form, new Integer (i)));
				wp.description = var.value;
			}		
	
			var = section.getVar (3 + 3*i + 1);
			// The file uses a decimal comma and stores radians. For example, "0,5" becomes 0.5 and
			// then 28.6479 degrees.
			var.value = var.value.replace (',', '.');
			wp.longitude = new Longitude (Float.parseFloat (var.value) * 180d / Math.PI);

			var = section.getVar (3 + 3*i + 2);
			var.value = var.value.replace (',', '.');
			wp.latitude = new Latitude (Float.parseFloat (var.value) * 180d / Math.PI);
			
			wpList.add (wp);
		}
	}
		
	/**
	 * build the bookmark name of a Waypoint.
	 */
	private String wpName (Waypoint wp)
	{
		// The output form must stay parseable by the name split in openWpt.
		if (GcNumber.isGC(wp.name.toString()))
		{
			//<Description> [<GcCode>]
			int gc = GcNumber.parseInt (wp.name.toString());

			return wp.description.trim() + " [" + GcNumber.toString (gc) + "]";
		} else
		{
			//<WptName>: <Description>
			return wp.name.toString().trim() + ": " + wp.description.trim();	
		}
	}

	/**
	 * arrange waypoints in alphabetical order
	 */	
	private Vector sortByValue (Vector wpList)
	{
		Vector list = new Vector (wpList.size());

		for (int i = 0; i < wpList.size(); i++)
		{
			boolean	inserted = false; 
			
			Waypoint wp = (Waypoint)wpList.elementAt(i);

			String name = wpName (wp);

			// compare against existing entries in alphabetical order
			for (int j = 0; j < list.size(); j++)
			{
				Waypoint wpj = (Waypoint)list.elementAt (j);
				String wpname = wpName (wpj);

				// if an existing waypoint name is greater than new name
				//	then insert new waypoint at this location	
				if (wpname.compareToIgnoreCase (name) > 0)
				{
					list.insertElementAt (wp, j);
					inserted = true;
					break;
				}

			}
			// if new name is still last then append it
			if (!inserted)
				list.add (wp);
		}
		
		return list;
	}

	/**
	 * Save Waypoints to file
	 */
	public void saveWpt (Vector<Waypoint> wpList)
	{
		// An empty list leaves the file and its existing bookmarks untouched.
		if (wpList.size() == 0)
			return;
		
		// The file is parsed before replacing, so the other sections are written back unchanged. A
		// new file has no sections yet.
		if (sections == null && !file.exists())
			sections = new Vector();
		if (sections == null)
			parseFile();

		// reorder waypoints by name
		Vector list = sortByValue (wpList);

		Section section = new Section ("TBookmarkSection");

		// These three header entries must come first, since openWpt reads bookmarks from entry 3
		// onward.
		section.put ("idBookmarkidCount=" + Integer.toString (list.size()));
		
		section.put ("idBookmarkidCoorSystem=geo_wgs84");
		section.put ("idBookmarksLocked=False");

		for (int i = 0; i < list.size(); i++)
		{
			Waypoint wp = (Waypoint)list.elementAt(i);
			
			String index = Integer.toString (i);
			
			section.put ("idBookmark" + index + "idName" + "=" + wpName (wp));
			
			// Degrees are converted to radians at float precision, with '.' turned back into the
			// file's decimal comma.
			section.put ("idBookmark" + index + "idX" + "=" + 
				Float.toString ((float)(wp.longitude.degrees() / 180d * Math.PI)).replace ('.', ','));
			
			section.put ("idBookmark" + index + "idY" + "=" + 
				Float.toString ((float)(wp.latitude.degrees() / 180d * Math.PI)).replace ('.', ','));
		}
		
		replaceSection (section);
		
		writeFile();
	}

	/**
	 * read Trackpoints from file and add to supplied TrackTree
	 */
	public void openTrk (TrackTree trackTree)
	{
		// True only for the very first point across all drawings read.
		boolean isStartPoint = true;
		
		if (sections == null)
			parseFile();

		Section section = findSection ("TDrawingsSection");
		// A file without drawings has no tracks to read.
		if (section == null)
			return;
		
		Variable var = section.getVar(0);
		int count = Integer.parseInt (var.value);

		for (int i = 0; i < count; i++)
		{
			// Each drawing is found by its Name entry. From there, +1 is ClassName, +2 Notes, +3
			// PointCount, and X/Y pairs start at +4. Drawings that are not TLineDrawing are
			// skipped.
			int index = section.find ("Drawing" + i + "Name");
			
			var = section.getVar (index);
			String name = var.value;
			
			var = section.getVar (index + 1);
			if (var.value.equals ("TLineDrawing"))
			{
				var = section.getVar (index + 3);
				int points = Integer.parseInt (var.value);
				
				for (int j = 0; j < points; j++)
				{
					Trackpoint trk = new Trackpoint();

					var = section.getVar (index + 4 + 2*j + 0);
					var.value = var.value.replace (',', '.');
					trk.longitude = new Longitude (Float.parseFloat (var.value) * 180d / Math.PI);

					var = section.getVar (index + 4 + 2*j + 1);
					var.value = var.value.replace (',', '.');
					trk.latitude = new Latitude (Float.parseFloat (var.value) * 180d / Math.PI);
			
					trackTree.add (name, isStartPoint, trk);
					isStartPoint = false;
				}
			}
		}
	}

	/**
	 * Save Trackpoints into file
	 */	
	public void saveTrk (TrackTree trackTree)
	{
		// With no tracks, the file is left untouched.
		if (trackTree.tracks() == 0)
			return;
		
		if (sections == null && !file.exists())
			sections = new Vector();
		if (sections == null)
			parseFile();

		Section section = new Section ("TDrawingsSection");

		section.put ("DrawingsCount=" + Integer.toString (trackTree.tracks()));
		section.put ("DrawingsCoorSystem=geo_wgs84");
		section.put ("DrawingsLocked=False");
		
		try
		{
			for (int i = 0; i < trackTree.treeRoot.getChildCount(); i++)
			{
				DefaultMutableTreeNode trk = (DefaultMutableTreeNode)trackTree.treeRoot.getChildAt (i);

				section.put ("Drawing" + i + "Name=" + ((TrackTree.Track)trk).name);

				section.put ("Drawing" + i + "ClassName=TLineDrawing");
				section.put ("Drawing" + i + "Notes=");
				
				// A drawing is one line: one PointCount for the whole track, and its points
				// numbered on through all its segments.
				int count = 0;
				for (int j = 0; j < trk.getChildCount(); j++)
					count += trk.getChildAt (j).getChildCount();

				section.put ("Drawing" + i + "PointCount=" + count);

				int k = 0;
				for (int j = 0; j < trk.getChildCount(); j++)
				{
					DefaultMutableTreeNode segment = (DefaultMutableTreeNode)trk.getChildAt (j);

					for (int p = 0; p < segment.getChildCount(); p++, k++)
					{
						DefaultMutableTreeNode tpnode = (DefaultMutableTreeNode)segment.getChildAt (p);

						Trackpoint tp = (Trackpoint)tpnode.getUserObject();			
			
						section.put ("Drawing" + i + "Point" + k + "X" + "=" + 
							Float.toString ((float)(tp.longitude.degrees() / 180d * Math.PI)).replace ('.', ','));
			
						section.put ("Drawing" + i + "Point" + k + "Y" + "=" + 
							Float.toString ((float)(tp.latitude.degrees() / 180d * Math.PI)).replace ('.', ','));
			
					}
				}			

				section.put ("Drawing" + i + "Color=16711680");

			}
		} catch (NoSuchElementException x)
		{
			new ErrorPane().show (x);
		}
		
	
		for (int i = 0; i < trackTree.tracks(); i++)
		{
		}
		
		replaceSection (section);
		writeFile();
	}

	/**
	 * Returns the first section whose name matches exactly, or null.
	 */
	Section findSection (String name)
	{
		for (int i = 0; i < sections.size(); i++)
		{
			Section section = (Section)sections.elementAt (i);
			
			if (name.equals (section.name))
				return section;
		}
		
		return null;
	}
	
	/**
	 * A section with the same name is replaced at its old position. If there is none, the loop
	 * ends with i equal to the size, so the new section is appended.
	 */
	void  replaceSection (Section nsection)
	{
		int	i; 
		
		for (i = 0; i < sections.size(); i++)
		{
			Section section = (Section)sections.elementAt (i);
		
			if (nsection.name.equals (section.name))
			{
				sections.remove (i);

				break;
			}
		}

		sections.add (i, nsection);

	}
	
	/**
	 * read the file into its sections
	 */
	private void parseFile ()
	{
		Section section = null;
		
		// Reset before reading, so parsing again does not duplicate sections.
		sections = new Vector();
		
		FileReader reader;
		
		try
		{
			 reader = new FileReader (file);
		}
		catch (FileNotFoundException x)
		{
			new ErrorPane().show( x);
			return;
		}
	
		String line;
		
		try
		{
			// Blank lines are dropped, and every other non-header line belongs to the latest
			// header; lines before the first header belong to none. The header name is the text
			// between the first and last characters, so "[X]" gives "X".
			while ((line = readln	(reader)) != null)
			{
				if (line.length() == 0)
					;
				else if (line.charAt (0) == '[')
				{
					section = new Section (line.substring (1, line.length() - 1));
					
					sections.add (section);
				}
				else if (section != null)
					section.add (line);
			}
		}
		catch (IOException e)
			{new ErrorPane().show (e);}
		
		try
		{
			reader.close();
		}
		catch (IOException x)
		{
			new ErrorPane().show( x);
		}
	}

	/**
	 * Strips '\r' and ends a line at '\n'. Returns null only when end of file is reached with
	 * nothing buffered.
	 */
	String readln (FileReader reader) throws IOException
	{
		StringBuffer	line = new StringBuffer();
		
		while (true)
		{
			int	c = reader.read();

			if (line.length() == 0 && c == -1)
				return null;

			else if (c == '\r')
				continue;

			// A last line with no line break ends at the end of the file.
			else if (c == '\n' || c == -1)
				break;

			line.append ((char)c);
		}

		return new String (line);
	}
	
	/**
	 * Rewrites the whole file from the in-memory sections, using CRLF line ends and a blank line
	 * after each section.
	 */
	private void writeFile()
	{
		try
		{
			file.createNewFile();
			
			FileWriter writer = new FileWriter (file);
			
			for (int i = 0; i < sections.size(); i++)
			{
				Section section = (Section)sections.elementAt (i);
			
				writer.write ("[" + section.name + "]\r\n");
				
				for (int j = 0; j < section.entries.size(); j++)
					writer.write (section.get (j) + "\r\n");
				
				writer.write ("\r\n");
			}
			writer.close();
		}
		catch	(IOException	x)
		{
			new ErrorPane().show (x);
		}
	}
	
	public static void main (String [] argv)
	{
		VisitFile my = new VisitFile (new File ("c:\\\\Documents and Settings\\jdoe\\Desktop\\Projekt1.vip"));
		
		Vector<Waypoint> v = new Vector<Waypoint>();
		
		my.openWpt (v);
	}


	/**
	 *  filter files by extension
	 */
	static class WptFilter extends FileFilter 
	{
		/**
		 * Directories are accepted so the chooser can still navigate.
		 */
		public boolean	accept	(File file)	
		{
			if	(file.isDirectory())
				return true;

			return file.getName().toLowerCase().endsWith	(".vip");
		}

		public String getDescription() 
		{
			return new String	("Visit Project (.vip)");
		}
	}

	/**
	 *	@return a fileFilter for restricting files to those ending ".vip"
	 */
	public static FileFilter	getWptFilter()
	{
		return new WptFilter();
	}
}
