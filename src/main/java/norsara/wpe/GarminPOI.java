/*
 * Reads and writes comma-separated point files where each line holds longitude, latitude, name and
 * a quoted description. Reading splits a line at commas outside quotes, stopping after the third
 * field, and turns each four-field line into a Waypoint with a zero value and a default Symbol.
 * Writing emits the same field order. The track methods do nothing, and errors are shown in an
 * ErrorPane rather than thrown.
 */
package norsara.wpe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/*
 *	Open and save Garmin .csv points of interest files.
 */

public class GarminPOI extends GpsFile {

    GarminPOI(File f) { super(f); }

    public void openWpt(Vector<Waypoint> wpList) {

	FileInputStream rd;
	try {
            rd = new FileInputStream(file);
	    } catch (FileNotFoundException x) {
		// If the file cannot be opened, the list is left unchanged.
		new ErrorPane().show(x);
		return;
	    }

	try {
		String line;
		String tok[];
		while ((line = readASCIIline(rd)) != null) {
			tok = new String[4];
			int p_first = 0;
			int p_last = line.length();
			int t = 0;
			boolean quote = false;
			// The quote flag stops commas inside quotes from splitting. For `10.5,59.9,Home,"x,
			// y"`, three commas give three fields; the comma in "x, y" is skipped because t is 3,
			// and after its quotes are stripped the last field becomes `x, y`.
			for (int i=0; i<line.length(); i++) {
				switch (line.charAt(i)) {
				case '"':
					quote = !quote;
					break;
				case '\n':
					tok[t++] = line.substring(p_first, i);
					p_first = i+1;
					break;
				case ',':
					// The last field takes the rest of the line, commas and all
					if ((t>=3) || quote) break;
					tok[t++] = line.substring(p_first, i);
					p_first = i+1;
					break;
					}
				}
			// Strip the quotes around the last field
			if ((p_last-p_first >= 2) && (line.charAt(p_first) == '"') && (line.charAt(p_last-1) == '"')) { p_first++; p_last--; }
			tok[t++] = line.substring(p_first, p_last);
			// Extract the fields
			if (t == 4) {
				WptName nm = new WptName(tok[2]);	// Name
				// Latitude is the second field; longitude comes first.
				Latitude lt = new Latitude(Float.parseFloat(tok[1]));	// Latitude
				Longitude ln = new Longitude(Float.parseFloat(tok[0]));// Longitude
				Waypoint w = new Waypoint(nm, lt, ln, new Float((float)0.0),
					new Symbol(), tok[3]);	// Description
				if (w != null) wpList.add(w);
				}
	    		}
		} catch (IOException | NumberFormatException x) {
			new ErrorPane().show(x);
		}
	try {
		// Runs even after a parse error, because the catch above does not return.
		rd.close();
		} catch (IOException x) {
			new ErrorPane().show(x);
		}
	}


  public void openTrk(TrackTree t) { }
	
	public void saveWpt(Vector<Waypoint> wpList) {
		try {
			// FileOutputStream truncates an existing file, so saving replaces the previous
			// contents.
			file.createNewFile();
			FileOutputStream wr = new FileOutputStream(file);
			for (int i=0; i<wpList.size(); i++) writeWp(wr, wpList.elementAt(i));
			wr.close();
		} catch (IOException x) { new ErrorPane().show(x); }
	}

	public void saveTrk(TrackTree t) { }

	void writeWp(FileOutputStream wr, Waypoint w) throws IOException {
		StringBuffer s = new StringBuffer();
		// Strip quotes from description
		String description = w.description.replaceAll("\"", "\'");
		s.append(w.longitude.degrees());
		s.append(',');
		s.append(w.latitude.degrees());
		s.append(',');
		s.append(w.name.toString());
		s.append(',');
		s.append('"');
		s.append(description);
		s.append('"');
		writeASCIIline(wr, s.toString());
		}

	static class Filter extends javax.swing.filechooser.FileFilter {
	
	    public boolean accept(File f) {
    		// Directories are accepted so the chooser can navigate into them, and the .csv check
    		// ignores case.
    		if (f.isDirectory()) return true;
    		if (f.getName().toLowerCase().endsWith(".csv")) return true;
    		return false;
    		}
    	
	    public String getDescription() { return new String("Garmin POI (.csv)"); }
    	}
 
	public static FileFilter getFilter() { return new Filter(); }

	}
