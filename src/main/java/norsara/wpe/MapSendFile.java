/*
 * Reads and writes MapSend binary waypoint files. The layout is a header (a length byte, an ID
 * string, a two-character version and an int file type), then a waypoint count and the waypoints,
 * and on writing a trailing zero int. checkWpt and openWpt open the file into the shared reader
 * field, and saveWpt opens it into the writer field. The private read and write helpers use that
 * stream, so they work only between the open and close inside those methods. All multi-byte
 * numbers are little-endian, and errors are shown in an ErrorPane rather than thrown.
 */
package norsara.wpe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

public class MapSendFile {
    File file;
    FileInputStream reader;
    FileOutputStream writer;
    
    public static FileFilter getWptFilter() {
        return new WptFilter();
    }
    
    public MapSendFile(File f) {
        file = f;
    }
    
    /**
     * Returns true only when the header parses and the file type is 1. A malformed header gives
     * false with no dialog, while I/O errors are also shown.
     */
    public boolean checkWpt() {
        boolean rv = false;
        try {
            reader = new FileInputStream(file);
        } catch (FileNotFoundException x) {
            (new ErrorPane()).show(x);
            return false;
        }
        try {
            if (readheader() == 1)
                rv = true;
        } catch (IOException x) {
            (new ErrorPane()).show(x);
        } catch (MapSendException x) {
            // Not a valid MapSend file; report false
        }
        try {
            reader.close();
        } catch (IOException x) {
            (new ErrorPane()).show(x);
        }
        return rv;
    }
    
    public void openWpt(Vector<Waypoint> wpList) {
        try {
            reader = new FileInputStream(file);
        } catch (FileNotFoundException x) {
            (new ErrorPane()).show(x);
            return;    
        }
        try {
            Waypoint wp;
            int type = readheader();
            int n;
            if (type != 1)
                throw new MapSendException("Not a Waypoint file (type=" +
                        Integer.toString(type) + ")"); 
            // The count must lie in 1..5000, so a count of 0 or a value such as 1,000,000 stops
            // reading before any waypoint is added.
            if ((n = readint()) < 1 || n > 5000)
                throw new MapSendException("Invalid number of " +
                        "waypoints (" + Integer.toString(n) + ")");
            while (n-- != 0) {
                if ((wp = readwpt()) != null)
                    wpList.add(wp);
            }
        } catch (IOException x) {
            (new ErrorPane()).show(x);
        } catch (MapSendException x) {
            (new ErrorPane()).show(x);
        }
        try {
            reader.close();
        } catch (IOException x) {
            (new ErrorPane()).show(x);
        }
    }

    public void saveWpt(Vector<Waypoint> wpList) {
        int n = wpList.size();
        try {
            file.createNewFile();
            writer = new FileOutputStream(file);
        } catch (FileNotFoundException x) {
            (new ErrorPane()).show(x);
            return;
        } catch (IOException x) {
            (new ErrorPane()).show(x);
            return;
        }
        try {
            // Always writes version "36" and type 1, so the file passes readheader and checkWpt.
            writeheader(1);
            writeint(n);
            for (int i = 0; i < n; i++)
                writewpt(wpList.elementAt(i), i);
            // A zero int follows the waypoints; openWpt reads exactly the stored count and never
            // reaches it.
            writeint(0);
        } catch (IOException x) {
            (new ErrorPane()).show(x);
        }
        try {
            writer.close();
        } catch (IOException x) {
            (new ErrorPane()).show(x);
        }
    }
    
    /**
     * The first byte, 13, is the length of the 11-character ID plus the 2-character version.
     * Versions "30", "34" and "36" are accepted, and the int after them is returned as the file
     * type.
     */
    private int readheader() throws IOException, MapSendException {
        if (reader.read() != 13)
            throw new MapSendException("Invalid length of ID string");
        String s = readstring(11);
        if (!s.equals("4D533336 MS"))
            throw new MapSendException("Invalid ID string (" + s + ")");
        s = readstring(2);
        if (!s.equals("30") && !s.equals("34") && !s.equals("36"))
            throw new MapSendException("Invalid version (" + s + ")");
        return readint();
    }
    
    private String readstring(int len) throws IOException {
        int i;
        StringBuffer s = new StringBuffer();
        for (i = 0; i < len; i++)
            s.append((char)reader.read());
        return s.toString();
    }

    /**
     * Reads a string prefixed by its length as one unsigned byte, so lengths run 0..255, with each
     * byte becoming one char.
     */
    private String readFunnyString() throws IOException {
        int i;
        int len = readbyte();
        StringBuffer s = new StringBuffer();
        for (i = 0; i < len; i++)
            s.append((char)reader.read());
        return s.toString();
    }
    
    /**
     * Assembles four bytes little-endian: bytes 0x01 0x00 0x00 0x00 give 1, and 0x34 0x12 0x00
     * 0x00 give 0x1234.
     */
    int readint() throws IOException {
        int i = 0;
        i |= readbyte();
        i |= readbyte() << 8;
        i |= readbyte() << 16;
        i |= (reader.read() << 24);
        return i;
    }
    
    long readlong() throws IOException {
        long l = 0;
        l |= readbyte();
        l |= (long)readbyte() << 8;
        l |= (long)readbyte() << 16;
        l |= (long)readbyte() << 24;
        l |= (long)readbyte() << 32;
        l |= (long)readbyte() << 40;
        l |= (long)readbyte() << 48;
        l |= ((long)reader.read() << 56);
        return l;
    }
    
    double readdouble() throws IOException {
        long l = readlong();
        return Double.longBitsToDouble(l);
    }
    
    int readbyte() throws IOException {
        int i;

        // The byte cast followed by the mask leaves the value in 0..255.
        i = (byte)reader.read();
        i &= 0xff;
        return i;
    }
    
    /**
     * Reads the fields in file order: name, description, four skipped bytes, a symbol code, one
     * skipped byte, then altitude, longitude and latitude as doubles. Latitude is stored with its
     * sign inverted, so it is negated here and again in writewpt.
     */
    private Waypoint readwpt() throws IOException {
        Waypoint wpt = new Waypoint();

        wpt.name = new WptName(readFunnyString());
        wpt.description = readFunnyString();
        readint();  // Unknown
        wpt.symbol = SymbolField.findGps(readbyte());
        readbyte(); // Unknown
        wpt.altitude = new Float(readdouble());
        wpt.longitude = new Longitude(readdouble());
        wpt.latitude = new Latitude(-readdouble());
        return wpt;
    }
    
    private void writeheader(int type) throws IOException {
        writebyte(0xd);
        writestring("4D533336 MS");
        writestring("36");
        writeint(type);
    } 
    
    private void writebyte(long i) throws IOException {
        writer.write((int)i & 0xff);
    }
    
    private void writeint(int i) throws IOException {
        writebyte(i);
        writebyte(i >> 8);
        writebyte(i >> 16);
        writebyte(i >> 24);
    }
    
    private void writelong(long l) throws IOException {
        writebyte(l);
        writebyte(l >> 8);
        writebyte(l >> 16);
        writebyte(l >> 24);
        writebyte(l >> 32);
        writebyte(l >> 40);
        writebyte(l >> 48);
        writebyte(l >> 56);
    }
    
    private void writestring(String s) throws IOException {
        int i;
        for (i = 0; i < s.length(); i++)
            writer.write(s.charAt(i));
    }
    
    /**
     * The length goes out as a single byte keeping only the low 8 bits, matching readFunnyString,
     * and each char is written as its low byte.
     */
    private void writeFunnystring(String s) throws IOException {
        writebyte(s.length());
        for (int i = 0; i < s.length(); i++)
            writer.write(s.charAt(i));
    }
    
    private void writewpt(Waypoint wpt, int n) throws IOException {
        writeFunnystring(wpt.name.toString());
        writeFunnystring(wpt.description);
        writeint(n); // Unknown
        // Symbol codes above 41 are written as 0, and the unknown byte after the symbol is always
        // 1.
        int s = ((Number)wpt.symbol.byteValue()).intValue();
        if (s > 41)
            s = 0;
        writebyte(s);
        writebyte(1);
        writelong(Double.doubleToRawLongBits(wpt.altitude.doubleValue()));
        writelong(Double.doubleToRawLongBits(wpt.longitude.degrees()));
        writelong(Double.doubleToRawLongBits(-wpt.latitude.degrees()));
    }
    
    /**
     * Accepts directories and .wpt files, opening each .wpt file through checkWpt so that only
     * files with a type-1 header are listed.
     */
    static class WptFilter extends FileFilter {
        public boolean accept(File pathname) {
            if (pathname.isDirectory())
                return true;
            String name = pathname.getName().toLowerCase();
            if (name.endsWith(".wpt")) {
                MapSendFile test = new MapSendFile(pathname);
                if (test.checkWpt())
                    return true;
            }
            return false;
        }
        public String getDescription() {
            return new String("MapSend (.wpt)");
        }
    }
    
        /**
         * Signals a malformed header or count; the message gets a fixed prefix before ErrorPane
         * shows it.
         */
        class MapSendException extends Exception {
        MapSendException(String s) {
            super("Error in MapSend file:\n" + s);
        }
    }
}
