package norsara.wpe;

/**
 * Static logger shared by every GPS class; it is never instantiated.
 */
public final class GpsDebug
{
  public static final int NO = 0;       // No debug logging
  public static final int DTA = 1;      // Data logging (use only for GPX files)
  public static final int APP = 2;      // Highest level of error logging
  public static final int LNK = 3;      // Lowest level of error logging. Verbose normal logging.
  public static final int PORT = 4;     // Know all details of segments - for porting to new platform
  public static final int DATA = 5;     // For debugging specific data structures

  /**
   * A message prints when its class level is at most lvl. At NO, only classes reporting level 0 or
   * lower print.
   */
  private static int lvl = NO;

  static int gpsType;
  static int gpsSoftware;

  //
  // Debug output - used when not running from command line
  //

  static GpsDebugDialog dialog = null;

  /**
   * While a dialog is set, output goes there; null sends it back to the console.
   */
  public static void setOutput(GpsDebugDialog d)
  {
    dialog = d;
  }

  public static void setLevel(int level)
  {
    lvl = level;
  }

  public static int getLevel()
  {
    return(lvl);
  }

  /**
   * NO and DTA have no name of their own and get "?: ".
   */
  public static String levelName(int level)
  {
    switch(level)
    {
      case APP:
        return(new String("GPS APP: "));
      case LNK:
        return(new String("GPS LNK: "));
      case PORT:
        return(new String("GPS PORT: "));
      case DATA:
        return(new String("GPS DATA: "));
      default:
        return(new String("?: "));
    }
  }

  /**
   * Synchronized so that messages from several threads do not interleave within one call.
   */
  public static synchronized void print(GpsDebugInterface gpsIf, String string)
  {
    if (gpsIf.gpsDebugLevel() <= lvl)
    {
      if (dialog != null)
        dialog.print("GPS " + gpsIf.gpsDebugClass() + ": " + string);
      else
        System.out.print("GPS " + gpsIf.gpsDebugClass() + ": " + string);
    }
  }

  public static synchronized void println(GpsDebugInterface gpsIf, String string)
  {
    if (gpsIf.gpsDebugLevel() <= lvl)
    {
      if (dialog != null)
        dialog.println("GPS " + gpsIf.gpsDebugClass() + ": " + string);
      else
        System.out.println("GPS " + gpsIf.gpsDebugClass() + ": " + string);
    }
  }
}
