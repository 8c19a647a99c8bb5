/*
 * Holds a longitude and converts it to and from text through one shared LongitudeFormat; toString
 * shows an error pane and returns null if formatting fails.
 */
package norsara.wpe;

import java.text.ParseException;

class Longitude
	extends CoordinatePosition {

	static LongitudeFormat format = new LongitudeFormat();

	Longitude(float pos) {super(pos);}
	Longitude(double pos) {super(pos);}
	
	public String toString() {
		try {
			return format.valueToString(this);
		}
		
		catch (ParseException x) {
			new ErrorPane().show(x);
			return null;
		}
	}

	public void fromString(String string)
		throws ParseException {

		this.position = ((Longitude)format.stringToValue(string)).position;
	}
}
