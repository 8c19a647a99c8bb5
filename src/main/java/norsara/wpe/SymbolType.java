/*
 * Holds a symbol's display name, numeric GPS code and GPX name; the no-argument constructor leaves
 * all three null.
 */
package norsara.wpe;

public class SymbolType {
    String name;
    Integer gps;
    String gpx;
    
    SymbolType() {
        name = null;
        gps = null;
        gpx = null;
    }
    
    SymbolType(String name, Integer gps, String gpx) {
        this.name = name;
        this.gps = gps;
        this.gpx = gpx;
    }
}
