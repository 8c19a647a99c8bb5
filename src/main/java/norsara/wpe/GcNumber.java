/*
 * Converts cache numbers between ints and GC codes. Values up to 0xFFFF are written as uppercase
 * hex, and larger ones in a base-31 alphabet shifted by base31offset, so that 65536 becomes G000.
 * parseInt reverses both forms, and it also accepts the GD prefix that the two-argument toString
 * uses to drop a leading 1 from five-digit codes.
 */
package norsara.wpe;

/**
   This class handles conversion between integers and the
   GCnnnn format used for numbering caches
 */
public final class GcNumber {
  // Base 31 digits
  static final String digits = "0123456789ABCDEFGHJKMNPQRTVWXYZ";
  /// value = base31value(string)-base31offset
  static final int base31offset = base31value("G000")-65536;
  /**
   * 31^4 = 923521 is the value of the leading 1 that a GD code leaves out.
   */
  static final int fiveDigitOffset = base31value("10000");

  private static String base31string(int value) {
    StringBuffer buf = new StringBuffer();
    while (value > 0) {
      buf.append(digits.charAt(value % 31));
      value /= 31;
    }
    return buf.reverse().toString();
  }

  private static int base31value(String s)
    throws NumberFormatException
  {
    int value = 0;
    for (int i=0; i<s.length(); i++) {
      // The alphabet leaves out I, L, O, S and U, so GCGSSS is rejected here.
      int digit = digits.indexOf(s.charAt(i));
      if (digit == -1)
	throw new NumberFormatException(s.charAt(i) + " is not in [" + 
					digits + "]");
      value *= 31;
      value += digit;
    }
    return value;
  }

  /**
     Returns the GC number string for a value
   */
  public static String toString(int value) {
    return "GC" + gcString(value);
  }

  static String toString(int value, int len) {
    String gc = gcString(value);
    // For a five-digit base-31 code starting with 1 and len at most 6, the 1 is dropped and the
    // prefix becomes GD, which parseInt reads back.
    if (len <= 6 && gc.length() > 4 && gc.charAt(0) == '1')
      return "GD" + gc.substring(1);
    return "GC" + gc;
  }


  public static String gcString(int value) {
    if (value > 0xffff)
      return base31string(value+base31offset);
    return Integer.toString(value, 16).toUpperCase();
  }

  /**
     @param s the GCnnnn number of this cache
     @exception NumberFormatException this number cannot be converted
   */
  static int parseInt(String s)
    throws NumberFormatException
  {
    s = s.trim();
    if (s.length() < 3) {
      throw new NumberFormatException("GC number " + s + " is less than 3 characters long");
    }
    if (!s.substring(0,2).equals("GC") && !s.substring(0,2).equals("GD")) {
      throw new NumberFormatException("GC number " + s + " is not starting with \"GC\"");
    }
    // Hex is chosen when the third character is a digit or A to F and the code has at most four
    // digits, e.g. GC1234 gives 4660. GCZZZZ instead gives 923520 - 411120 = 512400, the largest
    // four-digit base-31 value.
    if (s.charAt(2) < 'G' && s.length() <= 6 &&
	!s.substring(0,2).equals("GD")) {
      return Integer.parseInt(s.substring(2).trim(), 16);
    }
    int value = base31value(s.substring(2)) - base31offset;
    if (s.substring(0,2).equals("GD"))
      value += fiveDigitOffset;

    return value;
  }

  static boolean isGC(String s) {
    try {
      parseInt(s);
    } catch (NumberFormatException x) {
      return false;
    }
    return true;
  }

  public static void main(String[] args) {
    String GC;
    int i;
    System.out.println("offset = " + base31offset);
    // Both loops straddle a format boundary: 65535 to 65536 switches from hex to base 31, and
    // 512400 to 512401 is where codes grow to five digits.
    for (i=65530; i<65570; i++) {
      GC = new String(toString(i));
      System.out.println(i + " = " + GC + " = " + parseInt(GC));
    }
    for (i=512397; i<512403; i++) {
      GC = new String(toString(i));
      System.out.println(i + " = " + GC + " = " + parseInt(GC));
    }
    System.out.println("GCZZZZ = " + parseInt("GCZZZZ"));
    try {
      parseInt("GB1234");
    } catch (NumberFormatException x) {
      new ErrorPane().show(x);
    }
    try {
      parseInt("GC12345");
    } catch (NumberFormatException x) {
      new ErrorPane().show(x);
    }
    try {
      parseInt("GCFGHJ");
    } catch (NumberFormatException x) {
      new ErrorPane().show(x);
    }
    try {
      parseInt("GCGSSS");
    } catch (NumberFormatException x) {
      new ErrorPane().show(x);
    }
  }

}
