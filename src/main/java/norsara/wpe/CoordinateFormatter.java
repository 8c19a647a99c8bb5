/*
 * Swing MaskFormatter for coordinate input: a hemisphere letter, 2 or 3 degree digits, a degree
 * sign, minutes with three decimals, and a minute mark. The constructor builds the mask, limits
 * typing to digits and the two hemisphere letters in either case, and prepares DecimalFormats for
 * degrees and minutes. clean and round are protected helpers.
 */
package norsara.wpe;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.text.MaskFormatter;

public class CoordinateFormatter extends MaskFormatter {
  /**
   * US symbols force a '.' decimal separator, matching the dot in the mask.
   */
  static DecimalFormatSymbols symbols = new DecimalFormatSymbols (Locale.US);
  DecimalFormat degrees;
  DecimalFormat minutes;
                                                 
                                                 
                                                 
  public CoordinateFormatter (int width, String posSign, String negSign)
  {
    StringBuffer mask = new StringBuffer ();
    String digits;
    // Any width other than 2 gives three degree digits; e.g. width 3 yields the mask
    // U###°##.###''.
    if (width == 2)
      digits = new String ("00");
    else
      digits = new String ("000");

    mask.append ('U');
    mask.append (digits.replace ('0', '#'));
    mask.append ("\u00b0");
    mask.append ("##.###");
    // A quote is MaskFormatter's escape character, so the doubled quote puts one literal minute
    // mark in the field.
    mask.append ("''");
    try
    {
      setMask (mask.toString ());
    }
    catch (ParseException x)
    {
      new ErrorPane ().show (x);
    }
                                                   
    StringBuffer validChars = new StringBuffer ();
    validChars.append ("0123456789");
    validChars.append (posSign.toUpperCase ());
    validChars.append (posSign.toLowerCase ());
    validChars.append (negSign.toUpperCase ());
    validChars.append (negSign.toLowerCase ());
    setValidCharacters (validChars.toString ());
    setPlaceholderCharacter ('0');
    degrees = new DecimalFormat (digits, symbols);
    // The sign letter replaces the minus sign. With posSign N, negSign S and width 2, 5 formats as
    // N05 and -5 as S05.
    degrees.setPositivePrefix (posSign);
    degrees.setNegativePrefix (negSign);

    // Minutes always show two integer and three fraction digits; e.g. 7.5 gives 07.500.
    minutes = new DecimalFormat ("00.000", symbols);
                                                  
  }
                                                 
  protected String clean (String str)
  {
    str = str.replaceAll ("\\s","");  // Remove whitespace
    return str;
  }

  /**
   * Rounds half away from zero: 2.5 gives 3, -2.5 gives -3, and -2.4 gives -2.
   */
  protected int round (double x)
  {
    if (x < 0.0)
      return (int)(x - 0.5);
    else
      return (int)(x + 0.5);
  }
                                                 
}
