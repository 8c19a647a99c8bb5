/*
 * Downloads waypoints over HTTP. load posts the configured user name as a form field to wpe.asp
 * under the base URL and reads the reply as ISO-8859-1 text. Each reply line goes through
 * readLine, which builds a Waypoint and hands it to the listener. waypointFinish is called only
 * after every line has been read. A connection or read error is shown through ErrorPane and ends
 * load before waypointFinish.
 */
package norsara.wpe;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class Avantgo
{

  String urlString;
  WaypointEvent listener;
	boolean debug = false;

  public Avantgo (WaypointEvent listener, String urlString)
  {
    this.listener = listener;
    this.urlString = urlString;
  }

  void load ()
  {
    BufferedReader br;
		if (debug)
			System.out.println ("Loading...");
		
    try
    {
      URL url = new URL (urlString + "wpe.asp");
      HttpURLConnection hc = (HttpURLConnection)url.openConnection ();
      // Output must be enabled before connect so the form body can be written afterwards.
      hc.setDoOutput (true);
      hc.setRequestMethod ("POST");
      hc.setRequestProperty ("Content-Type",
                             "application/x-www-form-urlencoded");
      hc.connect ();

      DataOutputStream dataOut = new DataOutputStream (hc.getOutputStream ());

      // The user name is URL-encoded in UTF-8 so it is a valid form value.
      String authString = new String ("brugernavn=" +
                                      URLEncoder.encode
                                      (WpeOptions.gcUsername, "UTF-8"));

      dataOut.writeBytes (authString);
      dataOut.close ();

      InputStream is = hc.getInputStream ();

      // The reply is decoded as ISO-8859-1 whatever the server declares.
      InputStreamReader isr = new InputStreamReader (is, "ISO-8859-1");
      br = new BufferedReader (isr);

    }
    catch (MalformedURLException x)
    {
      new ErrorPane ().show (x);
      return;
    }
    catch (IOException x)
    {
      new ErrorPane ().show (x);
      return;
    }

    try
    {
      String line;
      while ((line = br.readLine ()) != null)
      {
        readLine (line);
      }
      br.close ();
    }
    catch (IOException x)
    {
      new ErrorPane ().show (x);
      return;
    }
    listener.waypointFinish (); // Telling that we are finished
  }

  // Each line holds tab separated fields: id, latitude, longitude, name, symbol
  private void readLine (String line)
  {
		// A line with fewer than five fields, such as a blank one, is skipped. A non-numeric
		// coordinate or symbol throws an exception that is not caught here. Field 3 is always the
		// description.
		String [] texts = line.split ("\t");
		if (texts.length < 5)
			return;
		if (debug)
			System.out.println ("Text: " + line);
		Waypoint wp = new Waypoint ();
		// The option decides whether field 0 (the id) or field 3 becomes the name.
		if (WpeOptions.useGcNumberAsName)
			wp.name = new WptName (texts [0]);
		else
			wp.name = new WptName (texts [3]);
		wp.latitude = new Latitude (Float.parseFloat(texts [1]));
		wp.longitude = new Longitude (Float.parseFloat(texts [2]));
		// Field 4 is a numeric symbol code, looked up through SymbolField.
		wp.symbol = SymbolField.findGps (Integer.parseInt (texts [4]));
		wp.description = texts [3];
		listener.waypointAdd (wp);
  }
  
 
  /**
   * load calls waypointAdd once per accepted line, then waypointFinish once at the end.
   */
  public interface WaypointEvent  // Interface for handling callbacks
  {
    public void waypointAdd (Waypoint wp);
    public void waypointFinish ();
  }
  

  

}
