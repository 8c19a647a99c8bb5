/*
 * Reads and writes EasyGPS .loc waypoint files. open streams the file through the inner
 * EasyGpsParser, which calls back handleTag and handleData. These callbacks fill the name,
 * coordinate and description fields, and each closing waypoint tag appends a Waypoint built from
 * the current field values to the caller's list. save writes a list back as a loc document. Filter
 * limits file choosers to directories and .loc files.
 */
package norsara.wpe;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

public class EasyGps
{

  File file;
  WptName name;
  Latitude northing;
  Longitude easting;
  /**
   * Every waypoint read from a file gets altitude 0.
   */
  Float altitude = new Float (0);
  /**
   * Every waypoint read from a file gets the symbol found for code 8255.
   */
  Symbol symbol = SymbolField.findGps (8255);
                                                 
                                                 
  /**
   * These fields are not reset between waypoints. A waypoint that lacks a name, coord or CDATA
   * element therefore takes the previous waypoint's value.
   */
  String description;
  /**
   * open appends to the caller's list without clearing it.
   */
  Vector <Waypoint> list;

  public EasyGps (File f)
  {
    this.file = f;
  }

  public static FileFilter getFilter ()
  {
    return new Filter();
  }

  public static void main (String argv[])
  {
    EasyGps e = new EasyGps (new File ("E:\\Documents and Settings\\user\\My Documents\\geocaching.loc"));
    e.open (new Vector <Waypoint>());

  }


  public void open (Vector <Waypoint> list)
  {
    this.list = list;
    try {
      // Read and written in ISO-8859-1, the encoding that save declares.
      FileReader reader = new FileReader (file, StandardCharsets.ISO_8859_1);
      // On an IOException, the list keeps any waypoints added before the failure and the error is
      // shown in a dialog.
      new EasyGpsParser ().parse (reader, this);
      reader.close ();

    } catch (IOException x)
    {
      new ErrorPane().show (x);
    }
  }
                                                   

  public void save (Vector <Waypoint> list)
  {
    this.list = list;
    try {
      // createNewFile leaves an existing file in place; the FileWriter then truncates it.
      file.createNewFile ();
      FileWriter writer = new FileWriter (file, StandardCharsets.ISO_8859_1);
      writer.write ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n");
      writer.write ("<loc version=\"1.0\" src=\"Norsara\">\r\n");
      for (int i=0; i<list.size (); i++)
      {
        writeWp (writer, list.elementAt (i));
      }
      writer.write ("</loc>\r\n");
      writer.close ();
    } catch (IOException x)
    {
      new ErrorPane().show (x);
    }
  }

  
  // Write one waypoint as a <waypoint> element of the .loc file
  void writeWp (FileWriter writer, Waypoint w) throws IOException
  {
    int gc = w.getGcNumber ();

    writer.write ("<waypoint>");
    writer.write ("<name id=\"" + w.name + "\">");
    writer.write ("<![CDATA[" + w.description + "]]>");
    writer.write ("</name>");
    // Coordinates are written in decimal degrees, the same form handleTag parses back.
    writer.write ("<coord lat =\"" + w.latitude.degrees () + "\" lon=\"" +
                  w.longitude.degrees () + "\"/>");
    writer.write ("<type>geocache</type>");
    writer.write ("<link text=\"Cache Details\">http://www.geocaching.com/seek/cache_details.asp?ID=" + gc + "</link>");
    writer.write ("</waypoint>\r\n");
  }



  /**
   * Gets one call per attribute as (tag, param, value), and one call with null param and value for
   * each tag that has no attributes. A Waypoint is built from whatever the fields hold when the
   * closing waypoint tag arrives.
   */
  public void handleTag (String tag, String param, String value)
  {
    if (tag.equals ("name") && param.equals ("id"))
      name = new WptName (value);

    if (tag.equals ("coord") && param.equals ("lat"))
      northing = new Latitude (Float.valueOf (value).floatValue ());

    if (tag.equals ("coord") && param.equals ("lon"))
      easting = new Longitude (Float.valueOf (value).floatValue ());

    // readTag keeps the slash in the tag name, so the end tag arrives as "/waypoint".
    if (tag.equals ("/waypoint"))
    {
      list.add (new Waypoint (name, northing, easting, altitude, symbol,
                                     description));
    }

  }
  public void handleText (String text)
  {
  }

  /**
   * Receives everything after "<!" up to the next '>'. For example, "[CDATA[Old mill]]" loses its
   * first 7 characters "[CDATA[" and last 2 "]]", leaving "Old mill".
   */
  public void handleData (String data)
  {
    if (data.startsWith ("[CDATA["))
      description = data.substring (7, data.length () - 2);
  }



  /**
   * Directories pass so the chooser can navigate into them; files match on a case-insensitive .loc
   * ending.
   */
  static class Filter extends FileFilter
  {
    public boolean accept (File f)
    {
      if (f.isDirectory ())
        return true;

      String name = f.getName ().toLowerCase ();
      return name.endsWith (".loc");

    }
    public String getDescription ()
    {
      return new String ("EasyGPS (.loc)");
    }
  }

  // **********************************************************************
  // EasyGpsParser
  // **********************************************************************

  class EasyGpsParser
  {
    FileReader reader;
    EasyGps callback;

    public EasyGpsParser ()
    {
    }

    // Parse through reader, sending results through interface
    public void parse (FileReader reader, EasyGps callback)
      throws IOException
    {


      // Text between tags gathers here and goes to handleText at each '<'. Line breaks are dropped
      // before anything is stored.
      StringBuffer buffer = new StringBuffer ();
      boolean tagFound = false;
      
      int i;
      this.reader = reader;
      this.callback = callback;

      while ((i = reader.read ()) != -1)
      {
        if ((i == '\n' || i == '\r'))
          continue;

        if (i == '<')
        {
          callback.handleText (new String (buffer));
          buffer = new StringBuffer ();
          
          readTag ('>');
        }
        else
        {
          buffer.append ((char)i);
        }
      }
    }

    private void readTag (int limit) throws IOException
    {
      StringBuffer buf = new StringBuffer ();
      int i = 0;
      i = reader.read ();
      // A "<?...?>" declaration is read by recursing with '?' as the limit, so its attributes
      // reach handleTag under the tag "xml". Back here, the '?' itself is then reported as a
      // one-character tag closed by the '>'.
      if (i == '?')
        readTag (i);
      // "<!" starts raw data such as CDATA, which readData reads up to the limit.
      if (i == '!')
      {
        readData (limit);
        return ;
      }
      else
        buf.append ((char)i);
      while ((i = reader.read ()) != -1)
      {
        if (i == limit)
        {
          // End of tag
          callback.handleTag (new String (buf), null, null);
          break;
        }
        // A space ends the tag name, and readParam consumes the rest of the tag through the limit.
        if (i == ' ')
        {
          readParam (new String (buf), limit);
          break;
        }
        else
         if (i == '\n' || i == '\r')
        {
          continue;
        }
        else
        {
          buf.append ((char)i);
        }
      }
    }

    /**
     * Collects an attribute name until '=', then lets readValue read the quoted value. Spaces
     * between attributes are skipped, and reaching the limit ends the tag.
     */
    private void readParam (String tag, int limit) throws IOException
    {
      StringBuffer buf = new StringBuffer ();
      int i;
      while ((i = reader.read ()) != -1)
      {
        if (i == limit)
        {
          // End of tag
          return ;
        }
        else
         if (i == ' ')
        {
          continue;
        }
        else
         if (i == '=')
        {
          readValue (tag, new String (buf));
          buf = new StringBuffer ();
        }
        else
        {
          buf.append ((char)i);
        }
      }
    }

    private void readValue (String tag, String param) throws IOException
    {
      StringBuffer buf = new StringBuffer ();
      int i;
      while ((i = reader.read ()) != -1)
      {
        // The opening quote is skipped while the buffer is empty, and the first quote after any
        // character closes the value, so a value cannot contain a quote.
        if (i == '\"')
        {
          if (buf.length () == 0)
            continue;
          else
          {
            callback.handleTag (tag, param, new String (buf));
            break;
          }
        }
        else
        {
          buf.append ((char)i);
        }
      }
    }

    /**
     * Reads raw characters up to the limit and passes them to handleData unchanged.
     */
    private void readData (int limit) throws IOException
    {
      StringBuffer buf = new StringBuffer ();
      int i;
      
      while ((i = reader.read ()) != -1)
      {
        if (i == limit)
        {
          callback.handleData (new String (buf));
          return;
        }
        else
          buf.append ((char)i);

      }
    }
  }


}
