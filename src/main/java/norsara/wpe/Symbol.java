/*
 * Points at one entry of WpeOptions.symbols by index, where -1 means none, and answers questions
 * about that entry through SymbolField's static lookups. predefined marks entries that were in the
 * list before any were added.
 */
package norsara.wpe;

public class Symbol {
    Integer index;
    boolean predefined;

    Symbol() {
        this.index = -1;
        this.predefined = false;
    }
    Symbol(int index, boolean user) {
        this.index = index;
        this.predefined = !user;
    }
    public String toString() {
        return SymbolField.getItem(index);
    }
    
    String gpx() {
        return SymbolField.getGpx(index);
    }
    
    /**
     * Index 0 never counts as GPX. Predefined entries always do, and an added entry counts only if
     * its GPS code is not -1.
     */
    boolean isGpx() {
        if(index<=0)
            return false;
        if(predefined)
            return true;
        if(SymbolField.getGps(index)==-1)
            return false;
        return true;
    }

    boolean isGps() {
        if(predefined)
            return true;
        if(SymbolField.getGps(index)>-1)
            return true;
        return false;
    }

    byte byteValue() {
        return SymbolField.getGps(index).byteValue();
    }

    short shortValue() {
        return SymbolField.getGps(index).shortValue();
    }
    
};
