package norsara.wpe;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;

public class LongitudeFormat extends CoordinateFormatter {
    public LongitudeFormat() {
        super(3, "E", "W");
    }
    
    public Object stringToValue(String text) throws ParseException {
        ParsePosition pos = new ParsePosition(0);
        Number deg, min;
        
        text = clean(text);
        deg = degrees.parse(text, pos);
        if (deg == null)
            throw new ParseException("Longitude degree: " + text, pos.getIndex());    
        // Skips the single character between degrees and minutes, such as the degree sign.
        pos.setIndex(pos.getIndex()+1);
        min = minutes.parse(text, pos);
        if (min == null)
            throw new ParseException("Longitude minute:" + text, pos.getIndex());
        // Minutes take the sign of the degrees: "-3 30" gives -3.5, not -2.5. "W000" parses as
        // -0.0, so the sign is read from the value's sign bit.
        if (Math.copySign(1.0, deg.doubleValue()) < 0)
            return new Longitude((float)(deg.floatValue() - min.floatValue()/60.0));
        else
            return new Longitude((float)(deg.floatValue() + min.floatValue()/60.0));
    }
    
    public String valueToString(Object value) throws ParseException {
        int temp = 0;
        StringBuffer text = new StringBuffer();
        
        if (value != null)
            temp = round(((Longitude)value).position * 60000.0);
        // Below one degree the degrees are zero, so they carry the sign as -0.0 ("W000").
        degrees.format(Math.copySign(Math.abs(temp)/60000, temp), text, new FieldPosition(0));
        text.append((char)0xb0);
        // Only the degrees carry the sign; the minutes are printed from the absolute value.
        if (temp < 0)
            temp = -temp;
        minutes.format((temp%60000)/1000.0, text, new FieldPosition(1));
        text.append('\'');
        return text.toString();
    }
}
