/*
 * An editable combo box over the shared WpeOptions.symbols list, plus static lookups by name, GPS
 * code and GPX name. Combo item i and symbols element i stay aligned because each new type is
 * appended to both. Entries below basicTypes, the list size when the box was built, count as
 * predefined. findGps and findGpx add a new entry instead of failing, which uses symbolCellEditor,
 * so a SymbolField must be constructed before either is called.
 */
package norsara.wpe;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;

public class SymbolField extends JComboBox {
    /**
     * Holds the last constructed instance; the static methods add new items to it.
     */
    static SymbolField symbolCellEditor = null;

    static int basicTypes;

    static int addedTypes = 0;

    SymbolField() {
        this.setEditable(true);
        // The look and feel's editor listener makes the table take the cell's value, so this box
        // hears the typed text first: a new type is then in the list when the table looks for it.
        getEditor().removeActionListener(this);
        getEditor().addActionListener(this);
        SymbolField.basicTypes = WpeOptions.symbols.size();
        for(int i=0; i<WpeOptions.symbols.size(); i++) { 
            this.addItem(WpeOptions.symbols.get(i).name);
        }
        SymbolField.symbolCellEditor = this;
        System.out.println("Symbols initialized "+ SymbolField.basicTypes);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // 1001 is ActionEvent.ACTION_PERFORMED. Typed text that is not already in the list becomes
        // a new type with GPS code 0 and its own text as GPX name; it is then selected and the
        // options are saved.
        if(e.getID()==1001) {
            if(SymbolField.find(e.getActionCommand()).index == -1) {
                SymbolField.addedTypes++;
                WpeOptions.symbols.addElement(
                        new SymbolType(e.getActionCommand(),
                            0, e.getActionCommand()));
                symbolCellEditor.addItem(e.getActionCommand());
                this.setSelectedIndex(WpeOptions.symbols.size()-1);
                WpeOptions.setProperties(false);
            }
        }
        super.actionPerformed(e);
    }
    
    static Symbol find(String item) {
        for(int i=0; i<WpeOptions.symbols.size(); i++) {
            if(WpeOptions.symbols.elementAt(i).name.equals(item)) {
                // An index below basicTypes gives user false, so the returned Symbol is marked
                // predefined.
                return new Symbol(i, i >= basicTypes);
            }
        }
        return new Symbol(-1, true);
    }

    static String getItem(int index) {
        if(index==-1) 
            return "";
        return WpeOptions.symbols.elementAt(index).name;
    }

    /**
     * Example: findGps(42) with no match appends a type named "42" with code 42, saves the
     * options, and returns it as an added, not predefined, entry at the new last index.
     */
    static Symbol findGps(Integer gpsSymbol) {
        for(int i=0; i<WpeOptions.symbols.size(); i++) {
            if(WpeOptions.symbols.elementAt(i).gps.equals(gpsSymbol)) {
                return new Symbol(i, i >= basicTypes);
            }
        }
        SymbolField.symbolCellEditor.addItem( 
                Integer.toString(gpsSymbol));
        addedTypes++;
        WpeOptions.symbols.addElement(
                new SymbolType(Integer.toString(gpsSymbol), 
                        gpsSymbol, 
                        Integer.toString(gpsSymbol)));
        WpeOptions.setProperties(false);
        return new Symbol(WpeOptions.symbols.size()-1, true);
    }
    static Integer getGps(int index) {
        if(index==-1)
            return -1;
        return WpeOptions.symbols.elementAt(index).gps;
    }

    static Symbol findGpx(String item) {
        if(item==null) {
            return new Symbol();
        }
        // The loop starts at 1, so entry 0 is never matched by GPX name, and a null name returns
        // the empty Symbol.
        for(int i=1; i<WpeOptions.symbols.size(); i++) {
            if(WpeOptions.symbols.elementAt(i).gpx.equals(item)) {
                return new Symbol(i, i >= basicTypes);
            }
        }
        SymbolField.symbolCellEditor.addItem(item);
        addedTypes++;
        WpeOptions.symbols.addElement(
                new SymbolType(item, 0, item));
        WpeOptions.setProperties(false);
        return new Symbol(WpeOptions.symbols.size()-1, true);
    }
    static String getGpx(int index) {
        return WpeOptions.symbols.elementAt(index).gpx;
    }
}
