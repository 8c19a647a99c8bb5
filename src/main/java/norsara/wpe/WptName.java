package norsara.wpe;

import java.text.DecimalFormat;

/** Waypoint name working around Garmin's restrictions.
 */
public class WptName {
	/**
	 * The length is fixed at construction from nameLength; changing the option later does not
	 * resize existing names.
	 */
	char[] name;

	/** Create a blank name.
	 */
	public WptName() {
		name = new char[WpeOptions.nameLength];
		for (int i = 0; i < name.length; i++) {
			name[i] = ' ';
		}
	}

	/** Create a name from a string.
	 * @param str the string to carry
	 */
	public WptName(String str) {
		this();
		fromString(str);
	}

	/** Copy constructor.
	 */
	WptName(WptName src) {
		this();
		// Copies only up to the shorter length, so the copy is truncated or space-padded.
		for (int i = 0; i < src.name.length && i < this.name.length; i++) {
			this.name[i] = src.name[i];
		}
	}

	/** Filter a character valid in names.
	 * @param in the input character
	 * @return the input character if legal, or 0 if illegal
	 */
	public static char wptChar(char in) {
		// Spaces are checked first; when allowSpaces is false, a space falls through and is
		// rejected.
		if (in == ' ' && WpeOptions.allowSpaces) {
			return in;
		}
		// Only ASCII letters are converted, for example 'b' becomes 'B'; all other characters end
		// up rejected.
		if (in >= 'a' && in <= 'z') {
			// Convert to upper case
			in -= 'a' - 'A';
		}
		if ((in >= 'A' && in <= 'Z') || (in >= '0' && in <= '9')) {
			return in;
		}
		return (char) 0;
	}

	/** Construct a name from a string.
	 * @param in the input string
	 */
	public void fromString(String in) {
		int j = 0;
		// GC numbers are reformatted to nameLength before filtering.
		if (GcNumber.isGC(in)) {
			in = GcNumber.toString(GcNumber.parseInt(in), WpeOptions.nameLength);
		}
		// Rejected characters take no slot. Positions after the last accepted character are
		// spaces, so a shorter new name leaves none of the old one.
		int i = 0;
		while (i < name.length && j < in.length()) {
			char ch;
			if ((ch = wptChar(in.charAt(j++))) != 0) {
				name[i++] = ch;
			}
		}
		while (i < name.length) {
			name[i++] = ' ';
		}
	}

	/** Return the name as a string conforming to Garmin's restrictions.
	 * @return the name as a string
	 */
	public String toString() {
		return new String(name, 0, name.length);
	}

	/** Compare with another object.
	 * @param other the other object
	 */
	public int compare(Object other) {
		int result;
		// Two GC names compare by number; otherwise the padded strings are compared.
		if (GcNumber.isGC(toString()) && GcNumber.isGC(other.toString())) {
			result = GcNumber.parseInt(toString()) -
				GcNumber.parseInt(other.toString());
		} else {
			result = toString().compareTo(other.toString());
		}
		return result < 0 ? -1 : result > 0 ? 1 : 0;
	}

	/** Compare with another object.
	 * @param other the other object
	 */
	public boolean equals(Object other) {
		// Only compare the name
		return toString().equals(other.toString());
	}

	/** Hash code.
	 */
	public int hashCode() {
		return 7;
	}

	/** Check whether the name is blank.
	 * @return <code>true</code> if the name contains only spaces
	 */
	public boolean blank() {
		for (int i = 0; i < name.length; i++) {
			if (name[i] != ' ') {
				return false;
			}
		}
		return true;
	}

	/** Extract the number from a waypoint name.
	 * @return the number, or -1 if the name is not a three-digit number
	 */
	public int getNumber() {
		// Trailing padding is removed first, so "007" followed by spaces gives 7.
		String str = toString().trim();
		int result = -1;
		if (str.length() == 3) {
			try {
				result = new Integer(str).intValue();
			} catch (NumberFormatException x) {
			}
		}
		return result;
	}

	/** Assign a number to the name.
	 * @param no The number to assign, 0 to 999 inclusive
	 */
	public void assignNumber(int no) {
		// Pads to three digits, for example 7 becomes "007"; longer results are cut to nameLength
		// by fromString.
		DecimalFormat form = new DecimalFormat("000");
		fromString(form.format(no));
	}
}
