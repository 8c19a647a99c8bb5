/*
 * Converts between Latitude values and text of degrees plus decimal minutes, passing N and S to
 * CoordinateFormatter. Parsing reads degrees, skips one separator character, reads minutes and
 * adds or subtracts minutes/60 by the degree's sign. Formatting rounds to thousandths of a minute:
 * 55.5 gives 3330000, so 55 degrees and 30.0 minutes.
 */
package norsara.wpe;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;

public class LatitudeFormat
		extends CoordinateFormatter {

		LatitudeFormat() {
			super(2, "N", "S");
		}

	    public Object stringToValue(String string)
       		throws ParseException {
	 		
    		ParsePosition pos = new ParsePosition(0);
	
    		string = this.clean(string);
    		
    		// Degrees
    		Number deg = degrees.parse(string, pos);
    		if (deg == null)
					throw new ParseException("Latitude degree", pos.getIndex());
				// Exactly one character between degrees and minutes is skipped, so the cleaned
				// text must have a single separator there.
				pos.setIndex(pos.getIndex()+1);

    		// Minutes
    		Number min = minutes.parse(string, pos);
    		if (min == null)
					throw new ParseException("Latitude minute", pos.getIndex());
    		
    		// North and south; "S00" parses as -0.0, so the sign is read from the sign bit.
    		if (Math.copySign(1.0, deg.doubleValue()) < 0)
    			return new Latitude((float)(deg.floatValue() - ((min.floatValue()/60.0))));
    		else
    			return new Latitude((float)(deg.floatValue() + ((min.floatValue()/60.0))));
		}
  		
  	public String valueToString(Object value) 
  		throws ParseException {

		StringBuffer r = new StringBuffer();
  		int val = 0;
  		
  		if (value != null) {
  			Latitude l = (Latitude)value;
				// A null value formats as zero degrees and zero minutes.
				val = round(l.position*60000.0);
  		}
			
  		// The degrees keep their sign, also below one degree, where they are -0.0 ("S00").
  		degrees.format(Math.copySign(Math.abs(val)/60000, val), r, new FieldPosition(0));
  		r.append('°');
	    if (val < 0) val = -val;
	    minutes.format(val%60000 / 1000.0, r, new FieldPosition(1));
	    r.append('\'');
	    
	    return r.toString();
	  }
}
