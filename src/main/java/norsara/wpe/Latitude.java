/*
 * Holds a latitude and converts it to and from text through one shared LatitudeFormat; toString
 * shows an error pane and returns null if formatting fails.
 */
package norsara.wpe;

import java.text.ParseException;

public class Latitude
		extends CoordinatePosition {

		static LatitudeFormat format = new LatitudeFormat();

		Latitude(float pos) {super(pos);}
		Latitude(double pos) {super(pos);}
		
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

			this.position = ((Latitude)format.stringToValue(string)).position;
		}
}
