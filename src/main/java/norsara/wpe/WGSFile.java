package norsara.wpe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 *	This Class is used for reading/writing WGS files.
 *  One entry looks like this:
 *	<degree,fraction>,<degree,fraction>,"DESCRIPTION"
 */
public class WGSFile extends GpsFile 
{
	public WGSFile (File file)
		{super (file);}

	public void openWpt (Vector<Waypoint>	wpList)
	{
		FileInputStream	reader;
		String line;
		int wptCount;

		reader = null;
		wptCount = 0;
		try
			{reader = new FileInputStream	(file);}
		catch	(FileNotFoundException	x)
		{
			new ErrorPane().show	(x);
			return;
		}

		int	col;
		int	nextcol;
		try
		{
			while ((line = readASCIIline (reader)) != null)
			{
				// A blank line, such as one at the end of the file, holds no waypoint.
				if (line.trim().length() == 0)
					continue;
				// the latitude ends at the second comma
				col = line.indexOf (',');
				// Each number contains its own decimal comma, so a value ends at every second
				// comma. For example, "51,5,7,25,\"X\"" gives a latitude of "51,5", which is 51.5.
				col = line.indexOf (',', col+1);
				Latitude lat = new Latitude (Float.parseFloat (line.substring (0, col).replace (',', '.')));

				// the longitude ends two commas further on
				nextcol = line.indexOf (',', col+1);
				nextcol = line.indexOf (',', nextcol+1);
				Longitude lon = new Longitude (Float.parseFloat (line.substring (col+1, nextcol).replace (',', '.')));				

				// the description without its quotes
				String description = line.substring (nextcol+2, line.length() - 1);
				// Names are numbered WGS001, WGS002 and so on in file order, and the count
				// restarts on each call.
				WptName name = new WptName ("WGS" + String.format ("%03d", ++wptCount));
				Waypoint	wp = new Waypoint	(name, lat, lon, new Float (0d), new Symbol(), description);

				if (wp != null)
					wpList.add (wp);
			}
		}
		// A line that is not a waypoint ends the reading with a message; the file is closed below.
		catch	(IOException | IndexOutOfBoundsException | NumberFormatException	x)
		{
			new ErrorPane().show	(x);
		}

		try
		{
			reader.close();
		}
		catch	(IOException	x)
		{
			new ErrorPane().show	(x);
		}
	}

	public void saveWpt	(Vector<Waypoint>	wpList)
	{
		FileOutputStream writer;
		
		try
		{
			file.createNewFile();
			
			writer = new FileOutputStream (file);
			
			// Unlike VisitFile, an empty list still truncates the file to empty.
			int size = wpList.size();
			for (int i = 0; i < size; i++)
			writeWp (writer, wpList.elementAt (i));
			writer.close();
		}
		catch	(IOException	x)
			{new ErrorPane().show (x);}
	}

	/**
	 * write one waypoint as a line
	 */
	void writeWp (FileOutputStream	writer,	Waypoint	w) throws IOException
	{
		// Syntax: <degree,fraction>,<degree,fraction>,"DESCRIPTION"
		StringBuffer	buffer = new StringBuffer();

		// Double quotes become single, so the only double quotes on the line are the pair around
		// the description.
		String description = w.description.replaceAll	("\"",	"'");

		// write the latitude
		buffer.append (Float.toString	(w.latitude.degrees()).replace ('.', ','));
		buffer.append (',');

		// write the longitude
		buffer.append (Float.toString	(w.longitude.degrees()).replace ('.', ','));
		buffer.append (',');

		// write the description
		buffer.append ('\"');
		buffer.append (description);
		buffer.append ('\"');

		writeASCIIline (writer,	buffer.toString());
	}

	/**
	 * Tracks are neither read nor written for this format.
	 */
	public void openTrk (TrackTree trackList)
	{}

	public void saveTrk (TrackTree trackList)
	{}

	/**
	 *	filter files by extension
	 */
	static class Filter extends FileFilter 
	{
		public boolean accept	(File	file)
		{
			if	(file.isDirectory())
				return true;

			return file.getName().toLowerCase().endsWith	(".wgs");
		}

		public String getDescription() 
		{
			return new String	("WGS (.wgs)");
		}
	}
	
	/**
	 *	@return a javax.swing.FileFilter to select *.wgs files
	 */
	public static FileFilter getFilter()
	{
		return new Filter();
	}
}
