package norsara.wpe;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

public class Google
{
  static String cgiUrl = "http://www.wpe-host.example/cgi/";
  static String mapUrl = "http://www.wpe-host.example/gpx/viewgpx3.html?gpx=";

  // Lav en temp-fil, og kopier den til serveren
  // bliv staaende til vi har et filnavn
  static String upload(Vector<Waypoint> wpList, TrackTree trackTree)
  {
    // Skriv gpx til temp-filen og upload den
    // TEMP is set on Windows; elsewhere the JVM's temporary folder is used.
    String temp = System.getenv("TEMP") != null ? System.getenv("TEMP") : System.getProperty("java.io.tmpdir");
    String tempname = temp + System.getProperty("file.separator") + "wpe.gpx";
    GPXFile gpxFile = new GPXFile(new File(tempname));
    gpxFile.saveWpt(wpList);
    gpxFile.saveTrk(trackTree);

    // Forbind til serveren
    try
    {
      URL url = new URL(cgiUrl+"uploadWPE.pl");
      HttpURLConnection connection = (HttpURLConnection)url.openConnection();
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      connection.connect();

      // Skriv filen til serveren og fjern temp-filen
      DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
      String user = "brugernavn=" + URLEncoder.encode(WpeOptions.gcUsername, "UTF-8");
      // The body is one form-encoded username line followed by the raw GPX bytes.
      dos.writeBytes(user + "\n");
      File in = new File(tempname);
      FileInputStream dis = new FileInputStream(in);
      int c;
      while ((c = dis.read()) != -1)
        dos.write(c);
      dis.close();
      in.delete();
      dos.close();

      // Hent filnavn
      InputStream is = connection.getInputStream();
      InputStreamReader isr = new InputStreamReader(is, "ISO-8859-1");
      BufferedReader br = new BufferedReader(isr);
      String filename = br.readLine();
      br.close();
      return(filename);
    }
    catch(MalformedURLException x)
    { new ErrorPane().show(x); }
    catch(IOException x)
    { new ErrorPane().show(x); }
    return(null);
  }

  static String UTF8(String text)
  {
    // & must be replaced first, or the entities added after it would be escaped again.
    text = text.replace("&", "&amp;");
    text = text.replace("\"", "&quot;");
    text = text.replace("<", "&lt;");
    text = text.replace(">", "&gt;");
    // Each char gives at most three output chars, so three times the length is enough.
    char out[] = new char[text.length()*3];
    int j = 0;
    for (int i = 0; i < text.length(); ++i)
    {
      char c = text.charAt(i);
      if (c < 0x80)
        out[j++] = c;
      else if (c >= 0x800)
      {
        // Three-byte form, e.g. the euro sign 0x20AC becomes 0xE2 0x82 0xAC.
        out[j++] = (char)((c >> 12) | 0xE0);
        out[j++] = (char)(((c >> 6) & 0x3f) + 0x80);
        out[j++] = (char)((c & 0x3f) + 0x80);
      }
      else
      {
        // Two-byte UTF-8 form held in chars, e.g. 'ø' 0xF8 becomes 0xC3 0xB8.
        out[j++] = (char)((c >> 6) | 0xC0);
        out[j++] = (char)((c & 0x3f) + 0x80);
      }
    }
    return(new String(out, 0, j));
  }

  static void showMap(String filename)
  {
    // A failed upload returns null, and then no map is opened.
    if (filename != null)
      Browser.open(mapUrl+filename);
  }
}
