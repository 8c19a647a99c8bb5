/*
 * Reads and writes TomTom .ov2 files, a sequence of records that each start with a type byte.
 * openWpt dispatches on that byte, readln unpacks a waypoint record into an Ov2wpt, and readWp
 * turns it into a Waypoint. saveWpt builds the same record layout through writeWp. Coordinates are
 * stored as little-endian ints in hundred-thousandths of a degree.
 */
package norsara.wpe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

public class Ov2File {
    File file;
    
    public static FileFilter getFilter() {
        return new Filter();
    }
    
    Ov2File(File f) {
        file = f;
    }
    
    /**
     * One waypoint record as read: the total record length in bytes, longitude and latitude as
     * scaled ints, and the nul-terminated text.
     */
    class Ov2wpt {
        int length;
        int x;
        int y;
        String text;
    }
    
    public void openWpt(Vector<Waypoint> wpList) {
        FileInputStream reader;
        int c;
        try {
            reader = new FileInputStream(file);
        } catch (FileNotFoundException x) {
            (new ErrorPane()).show(x);
            return;    
        }
        try {
            while ((c = reader.read()) != -1) {
                // Type 1 is a header skipped by readheader and types 2 and 3 are waypoint records.
                // Any other byte ends reading with an error, leaving the waypoints already added
                // in the list.
                switch (c) {
                case 1:
                    readheader(reader);
                    break;
                case 2:
                case 3:
                    Ov2wpt line = readln(reader);
                    Waypoint wp = readWp(line);
                    if (wp != null)
                        wpList.add(wp);
                    break;
                default:
                    throw new IOException("Unknown record type " + c);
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
     * Consumes the 20 bytes that follow a type-1 byte; the text built from them is not returned.
     */
    void readheader(FileInputStream reader) throws IOException {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 20; i++)
            text.append(reader.read());
    }
    
    Ov2wpt readln(FileInputStream reader) throws IOException {
        int c = 0, i;
        Ov2wpt wpt = new Ov2wpt();
        wpt.length = readint(reader);
        wpt.x = readint(reader);
        wpt.y = readint(reader);
        StringBuffer text = new StringBuffer();
        // The length counts the type byte and the three ints, so the text starts at offset 13.
        // Reading stops at the nul or at the record's end.
        for (i = 13; i < wpt.length; i++) {
            c = reader.read();
            if (c == 0)
                break;
            text.append((char)c);
        }
        // Skips what is left after the nul: with length 20 and the nul at offset 19, i is 19 and
        // nothing is skipped.
        reader.skip(wpt.length - i-1);
        wpt.text = new String(text);
        return wpt;
    }

    int readint(FileInputStream reader) throws IOException {
        int i = 0;
        i |= readbyte(reader);
        i |= readbyte(reader) << 8;
        i |= readbyte(reader) << 16;
        i |= readbyte(reader) << 24;
        return i;
    }
    
    int readbyte(FileInputStream reader) throws IOException {
        int i;

        i = (byte)reader.read();
        i &= 0xff;
        return i;
    }

    Waypoint readWp(Ov2wpt line) {
        Waypoint waypoint = new Waypoint();
        // Divides the scaled ints back to degrees, so 489000 gives 4.89.
        waypoint.longitude = new Longitude((float)(line.x/100000.0));
        waypoint.latitude = new Latitude((float)(line.y/100000.0));
        // Text like "Old mill [GC1A2B]" gives description "Old mill" and name "GC1A2B". Otherwise
        // the first space splits name from description, so "Home base camp" gives name "Home" and
        // description "base camp".
        int temp = line.text.indexOf(" [GC");
        if (temp == -1) {
            temp = line.text.indexOf((int)' ');
            if (temp == -1) {
                waypoint.name = new WptName(line.text);
            }
            else {
                waypoint.name = new WptName(line.text.substring(0,temp));
                waypoint.description = line.text.substring(temp).trim();
            }
        }
        else {
            waypoint.description = line.text.substring(0,temp);
            waypoint.name = new WptName(line.text.substring(temp+2, line.text.indexOf((int)']',temp)));
            waypoint.symbol = new Symbol();
        }
        return waypoint;
    }

    
    public void saveWpt(Vector<Waypoint> wpList) {
        try {
            file.createNewFile();
            FileOutputStream writer = new FileOutputStream(file);
            for (int i = 0; i < wpList.size(); i++)
                writeWp(writer, wpList.elementAt(i));
            writer.close();
        } catch (IOException x) {
            (new ErrorPane()).show(x);
            return;
        }
    }
    
    void writeWp(FileOutputStream writer, Waypoint wp) throws IOException {
        StringBuffer text = new StringBuffer();
        // A name accepted by GcNumber.isGC with a non-empty description is written as the
        // description followed by the code in brackets, the form readWp splits back apart.
        if (GcNumber.isGC(wp.name.toString().toUpperCase()) &&
            wp.description.length() != 0) {
            text.append(wp.description);
            int gcnum = GcNumber.parseInt(wp.name.toString());
            text.append(" [" + GcNumber.toString(gcnum) + "]");
        }
        else {
           text.append(wp.name.toString().trim());
            if (wp.description.length() > 0)
                text.append(" " + wp.description);
        }
        writer.write(2);
        // The record length is the text plus 14 bytes: the type byte, three ints and the nul
        // terminator.
        writeint(writer, text.length()+14);
        // Degrees are scaled by 100000 and truncated to int, so 4.891234 becomes 489123.
        writeint(writer, (int)(wp.longitude.degrees()*100000.0));
        writeint(writer, (int)(wp.latitude.degrees()*100000.0));
        writeString(writer, text.toString());
    }

    void writeString(FileOutputStream writer, String str) throws IOException {
        for (int i = 0; i < str.length(); i++)
            writer.write(str.charAt(i));
        writer.write(0);
    }
    
    /**
     * Writes the low byte first, the same little-endian order readint uses.
     */
    void writeint(FileOutputStream writer, int value) throws IOException {
        writebyte(writer, value);
        value >>= 8;
        writebyte(writer, value);
        value >>= 8;
        writebyte(writer, value);
        value >>= 8;
        writebyte(writer, value);
    }
    
    void writebyte(FileOutputStream writer, int c) throws IOException {
        c &= 0xff;
        writer.write(c);
    }
    

    static class Filter extends FileFilter {
        public boolean accept(File pathname) {
            if (pathname.isDirectory())
                return true;
            String name = pathname.getName().toLowerCase();
            return name.endsWith(".ov2");
        }
        public String getDescription() {
            return new String("TomTom (.ov2)");
        }
    }
    
}
