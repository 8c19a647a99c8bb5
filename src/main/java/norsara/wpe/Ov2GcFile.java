/*
 * Splits waypoints by symbol code into up to five TomTom .ov2 files derived from one chosen name,
 * and writes each non-empty group with Ov2File.
 */
package norsara.wpe;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

public class Ov2GcFile {
    /**
     * Parallel arrays in which index i pairs a file-name suffix with a symbol code. Index 0
     * collects every waypoint whose code matches none of indices 1 to 4.
     */
    static String extensions[] = { "Other", "", "Found", "Park", "Stage" };
    static int wpNumber[] = { -1, 8255, 8256,  158, 8286 };
    File[] files;
    Vector[] lists;

    public static FileFilter getFilter() {
        return new Filter();
    }
    
    public Ov2GcFile(File f) {
        int len = wpNumber.length;
        files = new File[len];
        lists = new Vector[len];
        String filename = f.getAbsolutePath();
        // A trailing .ov2 is removed before the suffixes are added, so "caches.ov2" yields
        // "cachesOther.ov2", "caches.ov2", "cachesFound.ov2" and so on.
        filename = filename.replaceAll("\\.ov2$", "");
        for (int i = 0; i < wpNumber.length; i++) {
            files[i] = new File(filename + extensions[i] + ".ov2");
            lists[i] = new Vector();
        }
    }

    public void saveWpt(Vector wpList) {
        for (int j = 0; j < wpList.size(); j++) {
            Waypoint w = (Waypoint)wpList.elementAt(j);
            for (int i = 1; i < wpNumber.length; i++) {
                // lists is a field that saveWpt never clears, so a second call adds to the groups
                // from the first.
                if (wpNumber[i] == w.symbol.shortValue()) {
                    lists[i].add(w);
                    w = null;
                    break;
                }
            }
            if (w != null)
                lists[0].add(w);
        }
        for (int i = 0; i < wpNumber.length; i++) {
            if (lists[i].size() > 0) {
                Ov2File testfile = new Ov2File(files[i]);
                testfile.saveWpt(lists[i]);
            }
        }
    }
    
    static class Filter extends FileFilter {
        public boolean accept(File pathname) {
            if (pathname.isDirectory())
                return true;
            String name = pathname.getName().toLowerCase();
            return name.endsWith(".ov2");
        }
        public String getDescription() {
            return new String("TomTom extended (.ov2)");
        }
    }
}
