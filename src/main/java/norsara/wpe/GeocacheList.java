/*
 * Gathers cache detail links from a listing page, then reads each cache on a background thread.
 * readPage runs the inherited get, during which startTag adds every anchor href that
 * Geocache.isCache accepts, without duplicates. readPage returns how many links were found, or 0
 * on an I/O error. process starts a GeocacheReader, which sends the main waypoint and any extra
 * waypoints of each cache to the Wpe.
 */
package norsara.wpe;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Vector;

public class GeocacheList extends URLReader
{
  Vector<String> geocacheList = new Vector<String>();

  public GeocacheList(String url)
  {
    // The cookie is copied when the list is built, so a login made later by a Geocache doesn't
    // reach this reader.
    super(url, Geocache.geocacheCookie);
  }

  public int readPage()
  {
    try
    {
      get();
    }
    catch(MalformedURLException x)
    {
      x.printStackTrace();
      return(0);
    }
    catch(IOException x)
    {
      x.printStackTrace();
      return(0);
    }
    return(geocacheList.size());
  }

  public void process(Wpe wpe)
  {
    new GeocacheReader(this, wpe).start();
  }

  class GeocacheReader extends Thread
  {
    GeocacheList list;
    Wpe wpe;

    public GeocacheReader(GeocacheList list, Wpe wpe)
    {
      this.list = list;
      this.wpe = wpe;
    }

    public void run()
    {
      int total = list.geocacheList.size();
      for (int i = 0; i < total; ++i)
      {
        wpe.setProgress(i, total, "Henter");
        // Waits the courtesy delay in seconds before each request, including the first; an
        // interruption only shortens the wait.
        try
        { sleep(1000 * WpeOptions.courtesyTimer); }
        catch(InterruptedException x) { }
        String url = GeocacheList.this.geocacheList.get(i);
        // For "../seek/cache_details.aspx?guid=abc", isCache gives 26, and substring(27) passes
        // "guid=abc".
        Geocache geocache = new Geocache(url.substring(Geocache.isCache(url)+1));
        try
        { geocache.read(); }
        catch(MalformedURLException x)
        {
          x.printStackTrace();
          continue;
        }
        catch(IOException x)
        {
          x.printStackTrace();
          continue;
        }
        catch(Geocache.NotLoggedInException x)
        {
          x.printStackTrace();
          continue;
        }
        // The flag is false for the cache itself and true for its extra waypoints. A cache that
        // fails to read is skipped with a stack trace.
        wpe.addWaypoint(geocache.wp, false);
        for (int j = 0; j < geocache.additionalWaypoints.size(); ++j)
          wpe.addWaypoint(geocache.additionalWaypoints.get(j), true);
      }
      wpe.setProgress(0, 0, null);
    }
  }

  /**
   * The duplicate check is a linear scan with equals, so a listing with n links costs about n²/2
   * comparisons.
   */
  private void addToList(String content)
  {
    for (int i = 0; i < geocacheList.size(); ++i)
    {
      Object url = geocacheList.get(i);
      if (url.equals(content))
      {
        System.out.println("Already in list: " + content);
        return;
      }
    }
    geocacheList.add(content);
  }

  public void startTag(String tag, String attribute, String value)
  {
    if (debug)
      System.out.println("Start tag: " + tag + " " + attribute + "=" + value);
    if (tag.equals("a") && attribute.equals("href") && (Geocache.isCache(value) > 0))
    {
      addToList(value);
      if (debug)
        System.out.println("Geocache!" + value);
    }
  }
}
