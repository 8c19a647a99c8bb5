/*
 * openWpt and openTrk read the file one line at a time through readln and choose lines by their
 * leading tab field. Each chosen line goes to readWp or readTrk, which split on tabs and then on
 * spaces and convert hemisphere-prefixed degrees and decimal minutes with degrees. Waypoints go
 * into the caller's list and trackpoints into a TrackTree, while read errors are shown in an
 * ErrorPane.
 */
package norsara.wpe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * Reads tab-separated MapSource text exports: waypoint lines into waypoints, trackpoint lines into
 * tracks.
 */
public class MapSourceFile {
    File file;
    
    public static FileFilter getWptFilter() {
        return new WptFilter();
    }
    
    public static FileFilter getTrkFilter() {
        return new TrkFilter();
    }
    
    public MapSourceFile(File f) {
        file = f;
    }

    public void openWpt(Vector<Waypoint> wpList) {
        FileReader reader;
        String line;
        try {
            reader = new FileReader(file);
        } catch (FileNotFoundException x) {
            (new ErrorPane()).show(x);
            return;    
        }
        try {
            // Only lines starting with "Waypoint" and a tab become waypoints; all other lines are
            // ignored.
            while ((line = readln(reader)) != null) {
                if (line.length() < 1)
                    continue;
                if (line.startsWith("Waypoint\t"))
                    wpList.add(readWp(line));
            }
        } catch (IOException x) {
            (new ErrorPane()).show(x);
        }
        try {
            reader.close();
        } catch (IOException x) {
            (new ErrorPane()).show(x);
        }
    }

    public void openTrk(TrackTree trackTree) {
        FileReader reader;
        String line;
        // Every trackpoint is added under the one name "PCX5", whatever track name the file gives.
        String name = "PCX5";
        // True for the first trackpoint in the file and for the first one after each Track line,
        // and false for the rest.
        boolean start = true;
        try {
            reader = new FileReader(file);
        } catch (FileNotFoundException x) {
            System.out.println("Exception opening file");
            return;    
        }
        try {
            while ((line = readln(reader)) != null) {
                // "Trackpoint" plus its tab is 11 characters, so a shorter line can carry no point
                // data.
                if (line.length() < 12)
                    continue;
                if (line.startsWith("Track\t"))
                    start = true;
                if (line.startsWith("Trackpoint\t")) {
                    trackTree.add(name, new Boolean(start), readTrk(line));
                    start = false;
                }
            }
        } catch (IOException x) {
            (new ErrorPane()).show(x);
        }
        try {
            reader.close();
        } catch (IOException x) {
            (new ErrorPane()).show(x);
        }
    }

    /**
     * Uses tab fields 1 for the name, 2 for the description, 4 for the position, 5 for the
     * altitude and 11 for the type. For example, a position of "N51 30.000 E4 15.000" splits into
     * four parts giving latitude 51.5 and longitude 4.25.
     */
    Waypoint readWp(String line) {
        Waypoint w = new Waypoint();
        String[] token = line.split("\t");
        w.name = new WptName(token[1]);
        w.description = token[2];
        if (token[5].length() > 0)
            w.altitude = new Float(token[5].split(" ")[0]);
        String[] l = token[4].split(" ");
        w.latitude = new Latitude(degrees(l[0], l[1]));
        w.longitude = new Longitude(degrees(l[2], l[3]));
        // Only the type "Geocache" sets a symbol, the GPS symbol with code 8255.
        if (token[11].equals("Geocache"))
            w.symbol = SymbolField.findGps(8255);
        return w;
    }

    /**
     * Degrees from a hemisphere letter with whole degrees, and minutes: "S51", "30.000" gives -51.5.
     */
    static float degrees(String value, String minutes) {
        float f = Float.parseFloat(value.substring(1)) + Float.parseFloat(minutes)/60;
        return (value.charAt(0) == 'S' || value.charAt(0) == 'W') ? -f : f;
    }

    /**
     * Uses tab fields 1 for the position, written as in a waypoint line, 2 for the time
     * ("dd-MM-yyyy HH:mm:ss") and 3 for the altitude (text before the first space).
     */
    Trackpoint readTrk(String line) {
        String[] token = line.split("\t");
        String[] l = token[1].split(" ");
        // A missing or empty field 3 gives a null altitude instead of an exception.
        Float altitude = token.length > 3 && token[3].length() > 0 ? new Float(token[3].split(" ")[0]) : null;
        try {
            return new Trackpoint(new Latitude(degrees(l[0], l[1])), new Longitude(degrees(l[2], l[3])),
                    new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(token[2]), altitude);
        } catch (ParseException x) {
            (new ErrorPane()).show(x);
            return null;
        }
    }
    
    /**
     * Carriage returns are dropped and a line feed ends the line, so LF and CRLF files read alike.
     * An empty line returns "", and null comes only at end of input with nothing pending.
     */
    String readln(FileReader r) throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        while (true) {
            c = r.read();
            if (c == -1)
                return line.length() == 0 ? null : new String(line);
            else if (c == 13)
                continue;
            else if (c == 10) 
                return new String(line);
            else
                line.append((char)c);
        }
    }
    
    /**
     * Accepts directories and any .txt file without reading its contents.
     */
    static class WptFilter extends FileFilter {
        public boolean accept(File pathname) {
            if (pathname.isDirectory())
                return true;
            String name = pathname.getName().toLowerCase();
            return name.endsWith(".txt");
        }
        public String getDescription() {
            return new String("MapSource (.txt)");
        }
    }
    
    static class TrkFilter extends FileFilter {
        public boolean accept(File pathname) {
            if (pathname.isDirectory())
                return true;
            String name = pathname.getName().toLowerCase();
            return name.endsWith(".txt");
        }
        public String getDescription() {
            return new String("MapSource (.txt)");
        }
    }

    /**
     * Reads waypoints from a fixed path into a list that is not used afterwards.
     */
    public static void main(String args[]) {
        MapSourceFile mine = new MapSourceFile(new File("C:\\Documents and Settings\\User\\My Documents\\Garmin\\Example.txt"));
        Vector<Waypoint> wp = new Vector<Waypoint>();
        mine.openWpt(wp);
    }

}
