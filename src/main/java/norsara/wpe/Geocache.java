/*
 * Fetches a cache details page through the inherited URLReader and builds a Waypoint from it. The
 * startTag, simpleTag and text handlers run while the inherited get and post read a page, since
 * read() uses the fields they set straight afterwards. Most of them set one-shot flags so that the
 * next text fragment is taken as the cache name, position, cache number or an extra waypoint. If
 * the text shows the visitor is logged out, read() fetches the login form, posts the credentials
 * with the hidden fields simpleTag collected, and reads the page again. On success it finishes wp
 * and keeps the session cookie in a static field for later readers.
 */
package norsara.wpe;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Vector;

public class Geocache extends URLReader
{
  /**
   * The absolute, parent-relative and root-relative forms of the details address that isCache
   * accepts as links.
   */
  private static final String address1 = "http://www.geocaching.com/seek/cache_details.aspx";
  private static final String address2 = "../seek/cache_details.aspx";
  private static final String address3 = "/seek/cache_details.aspx";
  /**
   * Shared by every instance; getPosition uses them to parse the two halves of a coordinate
   * string.
   */
  static LatitudeFormat latitudeFormat = new LatitudeFormat();
  static LongitudeFormat longitudeFormat = new LongitudeFormat();
  /**
   * Set only at the end of a successful read() and handed to each new Geocache and GeocacheList,
   * so later requests reuse the session.
   */
  static String geocacheCookie;
  String cache;
  private String viewstate;
  private String eventvalidation;
  boolean nextValueIsViewstate = false;
  boolean notLoggedIn;
  /**
   * Starts empty; text() copies into it the first coordinates seen, and read() may replace it with
   * the position parsed from the LatLon span.
   */
  Waypoint wp = new Waypoint();
  int gcNumber = 0;

  public static void main(String[] args)
  {
    Geocache gc = new Geocache("guid=2f42afce-ab37-46b1-9c69-8a2655a83ea5");

    try
    {
      gc.debug = true;
      WpeOptions.gcUsername = "exampleuser";
      WpeOptions.gcPassword = "PASSWORD";
      WpeOptions.gcSymbol = GarminSymbol.sym_geocache;
      gc.read();
    }
    catch(MalformedURLException x) { new ErrorPane().show(x); }
    catch(IOException x) { new ErrorPane().show(x); }
    catch(NotLoggedInException x) { new ErrorPane().show(x); }
    System.out.println("Done");
  }

  class NotLoggedInException extends Exception
  {
    private static final long serialVersionUID = 5221806151568175834L;

    NotLoggedInException(String text)
    {
      super(text);
    }
  }

  /**
   * Never reset by read(), so only the first degree-sign text across all passes of this instance
   * fills wp.
   */
  boolean waypointReceived = false;
  boolean nextTextMayBeWaypoint = false;
  /**
   * Countdown of text fragments to append to the pending comment; set to 3 once a waypoint prefix
   * is seen.
   */
  int nextTextMayBeComment = 0;
  boolean nextImgMayBeCacheType = false;
  /**
   * A Garmin symbol code; read() seeds it from WpeOptions.gcSymbol, and simpleTag overrides it
   * only for the three known alt texts.
   */
  int cacheType;
  /**
   * The pending extra waypoint: its two-letter prefix, comment and symbol are gathered from
   * earlier fragments and used when a coordinate text arrives.
   */
  String nextPrefix = null;
  String nextComment = null;
  Symbol nextSymbol = null;
  Vector<Waypoint> additionalWaypoints = new Vector<Waypoint>();

  public Geocache(String cache)
  {
    // cache is the query part of the details address, such as "guid=...", and is reused by url()
    // and by both page requests in read().
    super("http://www.geocaching.com/seek/", geocacheCookie);
    this.cache = cache;
  }

  /**
   * Returns the length of the matched prefix, or 0 for no match. For example,
   * "/seek/cache_details.aspx?guid=x" gives 24, and a caller that takes substring(24 + 1) gets
   * "guid=x" without the "?".
   */
  public static int isCache(String url)
  {
    if (url.startsWith(address1))
      return(address1.length());
    if (url.startsWith(address2))
      return(address2.length());
    if (url.startsWith(address3))
      return(address3.length());
    return(0);
  }

  public String url()
  {
    return(address1 + "?" + cache);
  }

  /*
   * The read() method reads the Geocache page into memory and retrieves a
   * Waypoint object containing information about this cache. If the user has
   * not authenticated at geocaching.com, then the method does so.
   */

  public void read() throws MalformedURLException, IOException, NotLoggedInException
  {
    // The flags are cleared before each request because the handlers only ever set them while
    // parsing.
    inLongDescription = false;
    notLoggedIn = false;
    cacheType = WpeOptions.gcSymbol;
    super.get("cache_details.aspx", cache);
    if (notLoggedIn)
    {
      if (debug)
        System.out.println("Logging in to www.geocaching.com...");
      // The login page is asked to come back to this cache's details address, URL-encoded so it
      // fits in a single query value.
      String redir = URLEncoder.encode(urlString + "cache_details.aspx?" + cache, "UTF-8");
      // This request exists to let simpleTag harvest the hidden __VIEWSTATE and __EVENTVALIDATION
      // values and the form's control names.
      super.get("https://www.geocaching.com", "/login/default.aspx", "RESETCOMPLETE=Y&redir=" + redir);
      if (viewstate == null)
        throw new NotLoggedInException("Could not get viewstate");

      // The body is form-urlencoded. The hidden values were already encoded in simpleTag, so they
      // are appended as they are, while username and password are encoded here.
      String param = "__EVENTTARGET=&__EVENTARGUMENT=&__VIEWSTATE=";

      param = param.concat(viewstate);

      if (eventvalidation != null)
      {
        param = param.concat("&__EVENTVALIDATION=");
        param = param.concat(eventvalidation);
      }

      param = param.concat("&" + usernameCtl + "=");
      param = param.concat(URLEncoder.encode(WpeOptions.gcUsername, "UTF-8"));
      param = param.concat("&" + passwordCtl + "=" + URLEncoder.encode(String.valueOf(WpeOptions.gcPassword), "UTF-8"));
      param = param.concat("&" + cookieCtl + "=checked");
      param = param.concat("&" + submitCtl + "=Login");

      if (debug)
        System.out.println("using viewstate=" + viewstate);
      super.post("https://www.geocaching.com", "/login/default.aspx", param);
      // The flags are reset again so that the second read of the details page decides afresh
      // whether the login worked.
      inLongDescription = false;
      notLoggedIn = false;
      super.get("cache_details.aspx", cache);
    }
    if (notLoggedIn)
      throw new NotLoggedInException("Could not log in to www.geocaching.com as " + WpeOptions.gcUsername);
    // Without a position of its own, the cache keeps the first one the page showed, if any.
    Waypoint cachePosition = getPosition(position);
    if (cachePosition != null)
      wp = cachePosition;
    // The option swaps which of the cache number and the cache name becomes the waypoint name; the
    // other one becomes the description.
    if (WpeOptions.useGcNumberAsName)
    {
      wp.name = new WptName(cachenumber);
      wp.description = cachename.trim();
    }
    else
    {
      wp.name = new WptName(cachename);
      wp.description = cachenumber;
    }
    wp.symbol = SymbolField.findGps(cacheType);
    // Reached only when no NotLoggedInException was thrown.
    geocacheCookie = cookie;
  }

  /**
   * One-shot flag: startTag sets it on the CacheName span, and the next text fragment becomes
   * cachename.
   */
  private boolean nextIsCachename = false;
  private String cachename;
  private boolean nextIsLatLon = false;
  /**
   * The last text that followed a LatLon span outside the long description; it is parsed only in
   * read().
   */
  private String position;
  private String cachenumber;
  /**
   * Once the LongDescription span starts, LatLon texts are ignored until the next read() so that
   * coordinates in the description don't replace the cache's own.
   */
  private boolean inLongDescription = false;
  /**
   * The form field names are found in simpleTag by their suffix, so read() needs no fixed control
   * ids.
   */
  private String usernameCtl;
  private String passwordCtl;
  private String cookieCtl;
  private String submitCtl;

  /**
   * Handles each text fragment. The checks run in a fixed order on the same text, so one fragment
   * can fill several fields at once, for example the first coordinate text both sets wp and ends
   * an extra waypoint.
   */
  public void text(String text)
  {
    if (debug)
      System.out.println("Text: " + text);
    // Any of these exact marker texts means the page was served to a visitor who is not logged in.
    if (text.equals("Welcome, Visitor!"))
      notLoggedIn = true;
    if (text.equals("you are not logged in."))
      notLoggedIn = true;
    if (text.equals("You are not logged in. "))
      notLoggedIn = true;
    if (nextIsCachename)
    {
      cachename = text;
      nextIsCachename = false;
    }

    if (nextIsLatLon && !inLongDescription)
    {
      // The masked coordinate pattern is shown in place of real coordinates when the visitor is
      // logged out.
      if (text.equals("N/S ? ??.??? W/E ??? ??.???"))
        notLoggedIn = true;
      position = text;
      if (debug)
        System.out.println("position=" + position);
    }
    // Cleared after every fragment, so only the text directly after a LatLon span is taken as the
    // position.
    nextIsLatLon = false;

    // For example, "GC1A2B3 created by someone" gives cachenumber "GC1A2B3": everything before the
    // first space.
    if (text.startsWith("GC") && text.indexOf(" created by ") != -1)
    {
      cachenumber = text.substring(0, text.indexOf(' '));
      gcNumber = GcNumber.parseInt(cachenumber);
      if (debug)
        System.out.println("gcNumber=" + gcNumber);
    }

    // Only the first coordinate-looking text on a logged-in page is used, and it still counts as
    // received if parsing fails.
    if (text.indexOf("°") != -1 && !waypointReceived && !notLoggedIn)
    {
      Waypoint wpt = getPosition(text);
      if (wpt != null)
      {
        wp.latitude = wpt.latitude;
        wp.longitude = wpt.longitude;
      }
      waypointReceived = true;
    }

    // Up to three fragments after a prefix are joined with spaces. A keyword found in any of them
    // picks the symbol, and a later match replaces an earlier one.
    if (nextTextMayBeComment > 0)
    {
      if (nextComment == null)
        nextComment = text;
      else
        nextComment = nextComment.concat(" " + text);
      if (text.indexOf("Final Location") != -1)
        nextSymbol = SymbolField.find("Finale");
      if (text.indexOf("Parking Area") != -1)
        nextSymbol = SymbolField.find("Parkering");
      if (text.indexOf("Question to Answer") != -1)
        nextSymbol = SymbolField.find("Spørgsmål");
      if (text.indexOf("Stages of a Multicache") != -1)
        nextSymbol = SymbolField.find("Trin");
      if (text.indexOf("Trailhead") != -1)
        nextSymbol = SymbolField.find("Sti start");
      if (text.indexOf("Reference Point") != -1)
        nextSymbol = SymbolField.find("Reference");
      --nextTextMayBeComment;
    }

    // Armed by the viewable icon in simpleTag. A lone ">" fragment is skipped, and the next text
    // counts as a prefix only if it is exactly two characters.
    if (nextTextMayBeWaypoint && !text.equals(">"))
    {
      // text may be code
      // Check for valid two-letter code
      if (text.length() == 2)
        nextPrefix = text;
      else
        nextPrefix = null;
      nextTextMayBeWaypoint = false;
      // text after may be comment
      nextTextMayBeComment = 3;
      nextSymbol = null;
    }

    // Builds a name from the prefix and the cache number minus its first two characters. If
    // GcNumber.toString gave "GC1A2B3", prefix "PK" would give "PK1A2B3".
    if (text.indexOf("°") != -1 && nextPrefix != null)
    {
      Waypoint wpt = getPosition(text);
      if (wpt != null)
      {
        String name = nextPrefix.concat(GcNumber.toString(gcNumber, WpeOptions.nameLength).substring(2));
        wpt.name = new WptName(name);
        wpt.description = nextComment;
        wpt.symbol = nextSymbol;
        additionalWaypoints.add(wpt);
      }
      // The pending state is cleared even when parsing fails, so a bad coordinate can't leak its
      // prefix or comment into the next waypoint.
      nextPrefix = null;
      nextComment = null;
      nextTextMayBeComment = 0;
    }
  }

  /**
   * names and values are parallel arrays with count entries. When the name attribute marks a
   * hidden field, the whole list is scanned again for its value attribute, whatever order the
   * attributes came in.
   */
  protected void simpleTag(String tag, String[] names, String[] values, int count)
  {
    if (debug)
      System.out.println("Simple tag: " + tag);
    for (int i = 0; i < count; ++i)
    {
      if (debug)
        System.out.print("\tname=" + names[i]);
      if (debug)
        System.out.println(", value=" + values[i]);
      if (tag.equals("input") && names[i].equals("name"))
      {
        if (values[i].equals("__VIEWSTATE"))
        {
          for (int j = 0; j < count; ++j)
          {
            if (names[j].equals("value"))
            {
              try
              {
                // The value is encoded here so that read() can paste it into the form body without
                // further work.
                viewstate = URLEncoder.encode(values[j], "UTF-8");
                if (debug)
                  System.out.println("catching viewstate=" + viewstate);
              }
              catch(UnsupportedEncodingException x)
              { new ErrorPane().show(x); }
            }
          }
        }
        // All four suffix tests are applied to the same name, so one input can match more than one
        // of them.
        if (values[i].endsWith("Username"))
          usernameCtl = values[i];
        if (values[i].endsWith("Password"))
          passwordCtl = values[i];
        if (values[i].endsWith("RememberMe"))
          cookieCtl = values[i];
        if (values[i].endsWith("SignIn"))
          submitCtl = values[i];
      }
      if (tag.equals("input") && names[i].equals("name") && values[i].equals("__EVENTVALIDATION"))
      {
        for (int j = 0; j < count; ++j)
        {
          if (names[j].equals("value"))
          {
            try
            {
              eventvalidation = URLEncoder.encode(values[j], "UTF-8");
              if (debug)
                System.out.println("catching eventvalidation=" + eventvalidation);
            }
            catch(UnsupportedEncodingException x)
            { new ErrorPane().show(x); }
          }
        }
      }

      // Look for icon_viewable.jpg: The <img> which has this
      // for its src= attribute may be a waypoint identifier
      if (tag.equals("img") && names[i].equals("src"))
      {
        if (values[i].equals("/images/icons/icon_viewable.jpg"))
          nextTextMayBeWaypoint = true;
      }

      // After an a.title="About Cache Types" anchor, the alt text
      //   of the next <img> tag indicates the type of geocache:
      //   Traditional, Multi, etc.
      if (nextImgMayBeCacheType && tag.equals("img") && names[i].equals("alt"))
      {
        if (values[i].equals("Traditional Cache"))
          cacheType = GarminSymbol.sym_geocache;
        if (values[i].equals("Multi-cache"))
          cacheType = GarminSymbol.sym_stadium;
        if (values[i].equals("Unknown Cache"))
          cacheType = GarminSymbol.sym_skull;
      }
    }
  }

  /**
   * Takes one attribute per call: span ids arm the name and position captures or mark the long
   * description, and anchors steer the cache-type image search.
   */
  protected void startTag(String tag, String attribute, String value)
  {
    if (debug)
      System.out.println("Start tag: " + tag + " " + attribute + "=" + value);
    if (tag.equals("span") && attribute.equals("id") && value.equals("ctl00_ContentBody_CacheName"))
      nextIsCachename = true;
    if (tag.equals("span") && attribute.equals("id") && value.equals("ctl00_ContentBody_LatLon"))
      nextIsLatLon = true;
    if (tag.equals("span") && attribute.equals("id") && value.equals("uxLatLon"))
      nextIsLatLon = true;
    if (tag.equals("span") && attribute.equals("id") && value.equals("LongDescription"))
      inLongDescription = true;
    if (tag.equals("a"))
    {
      // Any anchor other than a.target="_blank" ends the search
      //   for the geocache type image
      if (!(attribute.equals("target") && value.equals("_blank")) &&
              !(attribute.equals("target") && value.equals("_blank")))
        nextImgMayBeCacheType = false;
      if (attribute.equals("title") && value.equals("About Cache Types"))
        nextImgMayBeCacheType = true;
    }

  }

  /**
   * Returns null on null text, a missing hemisphere letter or a parse error. The first N or S must
   * come before the first E or W, or substring throws.
   */
  Waypoint getPosition(String text)
  {
    if (text == null)
      return(null);
    // Each letter is searched in the whole text, and S is tried only when there is no N at all.
    // For "N 55° 40.123 E 012° 34.567" the latitude part is "N 55° 40.123 " and the longitude part
    // is "E 012° 34.567".
    int northingIndex = text.indexOf("N");
    if (northingIndex == -1)
      northingIndex = text.indexOf("S");
    if (northingIndex == -1)
    {
      System.err.println("No northing in: " + text);
      return(null);
    }
    int eastingIndex = text.indexOf("E");
    if (eastingIndex == -1)
      eastingIndex = text.indexOf("W");
    if (eastingIndex == -1)
    {
      System.err.println("No easting in: " + text);
      return(null);
    }
    Waypoint wpt = null;
    try
    {
      wpt = new Waypoint();
      wpt.latitude = (Latitude)latitudeFormat.stringToValue(text.substring(northingIndex, eastingIndex));
      wpt.longitude = (Longitude)longitudeFormat.stringToValue(text.substring(eastingIndex, text.length()));
    }
    catch(ParseException x)
    {
      // A parse error is shown to the user, and null is returned.
      new ErrorPane().show(x);
      wpt = null;
    }
    return(wpt);
  }
}
