package norsara.wpe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

/**
 *	This Class is used for reading Vito track files.
 *	Only lines starting with '5' are read as trackpoints.
 */

public class Vito 
{

	File file;
	
	final static DecimalFormat altitude = new DecimalFormat ("0");

	final static SimpleDateFormat dateFormat = new SimpleDateFormat("dd-M-yyyy HH:mm:ss");
	
	static Pcx5LatitudeFormat	latitudeFormat;
	static Pcx5LongitudeFormat	longitudeFormat;

	
	/**
	 *	construct a Vito file from an existing file
	 */
	Vito (File	file)
	{
		this.file = file;

		// These formatters are static fields, so every construction replaces the ones shared by
		// all instances.
		latitudeFormat = new Pcx5LatitudeFormat();
		longitudeFormat = new Pcx5LongitudeFormat();
	}


	/**
	 * read Trackpoints from file and add to supplied TrackTree
	 */
	public void openTrk (TrackTree trackTree)
	{
		FileReader reader;
		
		try
		{
			 reader = new FileReader (file);
		}
		catch (FileNotFoundException x)
		{
			new ErrorPane().show (x);
			return;
		}
		
		String line;
		String trackName = "Vito";
		boolean isStartPoint = true;
			
		try
		{
			while ((line = readln (reader)) != null)
			{
				// Only lines of at least 12 characters that start with '5' are trackpoints; all
				// others are skipped.
				if ((line.length() >= 12) && line.substring(0, 1).equals ("5"))
				{
					Trackpoint trk = readTrk (line);
					// A line that gives no trackpoint is skipped.
					if (trk != null)
					{
						trackTree.add (trackName, new Boolean (isStartPoint), trk);
						isStartPoint = false;
					}
				}
					
			}
				
		}
		catch (IOException | NumberFormatException e){new ErrorPane().show (e);}
		
		try
		{
			reader.close();
		}
		catch (IOException x)
		{
			new ErrorPane().show	(x);
		}
	}


	/**
	 * Read one Line in Vito File
	 */	
	String readln	(FileReader reader) throws IOException
	{
		StringBuffer	line = new StringBuffer();
		
		while (true)
		{
			int	c = reader.read();

			if (line.length() == 0 && c == -1)
				return null;

			else if (c == '\r')
				continue; // ignore carriage returns

			// A last line with no line break ends at the end of the file.
			else if (c == '\n' || c == -1)
				break;

			line.append ((char)c);
		}

		return new String (line);
	}

	/**
	 * Extract one Trackpoint from Base-String
	 */	
	Trackpoint readTrk	(String line)
	{
		// Decimal commas become points before splitting, so fields are separated only by ';'.
		line = line.replace (',', '.');

		// parse the fields
		StringTokenizer tokens =  new StringTokenizer	(line, ";\n\r");

		// Fields are read in this order: latitude, longitude, altitude, one ignored field, then
		// the date. Any other field count yields null.
		if (tokens.countTokens() != 5)
			return null;

		
		Latitude latitude = new Latitude (new Double (tokens.nextToken()).doubleValue());

		Longitude	longitude = new Longitude (new Double (tokens.nextToken()).doubleValue());

		Float altitude = Float.valueOf (tokens.nextToken());

		tokens.nextToken();

		Date date;

		try
		{
			// Pattern "dd-M-yyyy HH:mm:ss": the day has two digits, and the month may have one.
			date = dateFormat.parse (tokens.nextToken());
	
			return new Trackpoint (latitude, longitude, date, altitude);
		}
		catch	(ParseException	x)
		{
			new ErrorPane().show	(x);
		}		

		return null;
	}

	/**
	 * format an altitude as a whole number with leading spaces, ala: '  123' or ' -432'
	 */
	String formatAltitude	(Float alt)
	{
		// Rounds to a whole number, then left-pads to 5 characters; for example, 123.6 gives "
		// 124". Longer strings are not cut.
		String str = altitude.format (alt);

		// pad it to 5 characters
		StringBuffer buffer = new StringBuffer();

		while (buffer.length() < (5 - str.length()))
			buffer.append (" ");

		buffer.append (str);

		return new String (buffer);
	}

	/**
	 *  format a latitude as Axxmm.mmm
	 *      A is hemisphere
	 *      x is number of degrees
	 *      m is number of minutes
	 */
	class Pcx5LatitudeFormat extends NumberFormat
	{
		public StringBuffer format (double param, StringBuffer stringBuffer, FieldPosition fieldPosition)
		{
			// Degrees times 60000 gives thousandths of a minute. For example, 51.5 gives 3090000.
			return format (Math.round (param * 60000), stringBuffer, fieldPosition);
		}
		
		/**
		 * For example, 3090000 gives 51 degrees, 30 minutes and fraction 000, so "N5130.000".
		 */
		public StringBuffer format (long param, StringBuffer stringBuffer, FieldPosition fieldPosition)
		{
			// write hemisphere indicator
			stringBuffer.append ((param >= 0) ? 'N' : 'S');

			if (param < 0)
				param = -param;

			// write the degrees
			new DecimalFormat	("00").format (param / (60 * 1000), stringBuffer, fieldPosition);
			
			// write the minutes
			new DecimalFormat	("00").format (((param % (60 * 1000)) / 1000), stringBuffer, fieldPosition);

			// decimal point
			stringBuffer.append ('.');

			// write fractional minutes
			new DecimalFormat	("000").format (param % 1000, stringBuffer, fieldPosition);

			return stringBuffer;
		}

		/**
		 * Fixed positions: hemisphere at 0, degrees at 1-2, minutes at 3-4, '.' at 5 and the
		 * fraction at 6-8. parsePosition is ignored. "N5130.000" returns 51.5.
		 */
		public Number parse	(String str, ParsePosition parsePosition)
		{
			// extract degrees and minutes in thousandths
			long	position = (Integer.parseInt (str.substring (1, 3)) * 60 * 1000);
			
			// add whole minutes
			position += (Integer.parseInt (str.substring (3, 5)) * 1000);
			
			// add fractional minutes
			position += (Integer.parseInt (str.substring (6, 9)));

			// correct for hemisphere
			if (str.substring (0, 1).equals ("S"))
				position = -position;

			// convert to degrees and return
			return new Float (position / 60000d);
		}
	}

	/**
	 *  format a longitude as Axxxmm.mmm
	 *      A is hemisphere
	 *      x is number of degrees
	 *      m is number of minutes
	 */
	class Pcx5LongitudeFormat extends NumberFormat
	{
		public StringBuffer format (double param, StringBuffer stringBuffer, FieldPosition fieldPosition)
			{return format (Math.round (param * 60000), stringBuffer, fieldPosition);}
		
		/**
		 * The same layout as latitude, but with three degree digits; for example, 12.25 gives
		 * "E01215.000".
		 */
		public StringBuffer format (long param, StringBuffer stringBuffer, FieldPosition fieldPosition)
		{
			// write the hemisphere indicator
			stringBuffer.append ((param >= 0) ? 'E' : 'W');
			if (param < 0)
				param = -param;

			// write the degrees
			new DecimalFormat	("000").format (param / (60 * 1000), stringBuffer, fieldPosition);
			
			// write the minutes
			new DecimalFormat	("00").format (((param % (60 * 1000)) / 1000), stringBuffer, fieldPosition);

			// decimal point
			stringBuffer.append ('.');

			// write fractional minutes
			new DecimalFormat	("000").format (param % 1000, stringBuffer, fieldPosition);

			return stringBuffer;
		}

		/**
		 * Positions are shifted by one from latitude: degrees at 1-3, minutes at 4-5, '.' at 6 and
		 * the fraction at 7-9.
		 */
		public Number parse (String str, ParsePosition parsePosition)
		{
			// extract degrees and minutes in thousandths
			long position = (Integer.parseInt (str.substring (1, 4)) * 60 * 1000);
			
			// add whole minutes
			position += (Integer.parseInt (str.substring (4, 6)) * 1000);
			
			// add fractional minutes
			position += Integer.parseInt (str.substring (7, 10));

			if (str.substring (0, 1).equals ("W"))
				position = -position;

			return new Float (position / 60000d);
		}
	}

	/**
	 *  file name filter
	 */
	static class TrkFilter extends FileFilter 
	{
		public boolean	accept	(File file)
		{
			if	(file.isDirectory())
				return true;

			return file.getName().toLowerCase().endsWith	(".trk");
		}

		public String getDescription() 
		{
			return new String	("Vito (.trk)");
		}
	}

	/**
	 *	@return a javax.swing.FileFilter to select *.trk files
	 */
	public static FileFilter getTrkFilter()
	{
		return new TrkFilter();
	}
}
