package norsara.wpe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Base for GPS file formats. Subclasses implement reading and writing of waypoints and tracks.
 */
public abstract class GpsFile {

	protected File file;

	/**
	 * Construct a new GpsFile for the given file
	 * 
	 * @param file a File object
	 */
	public GpsFile(File file) {

		this.file = file;
	}

	/**
	 * Read a GPS file and create a vector of waypoints 
	 * 
	 * @param gpsWpts a vector to add the read waypoints to 
	 */
	public abstract void openWpt(Vector<Waypoint> gpsWpts);
	
	/**
	 * Write a vector of waypoints to a GPS file 
	 * 
	 * @param gpsWpts a vector of waypoints to be written to file
	 */
	public abstract void saveWpt(Vector<Waypoint> gpsWpts);

	/**
	 * Read a GPS file and add the tracks to the TrackTree
	 * 
	 * @param gpsTrks a tree to add the read tracks to 
	 */
	public abstract void openTrk(TrackTree gpsTrks);
	
	/**
	 * Write a tree of tracks to a GPS file 
	 * 
	 * @param gpsTrks a tree of tracks to be written to file
	 */
	public abstract void saveTrk(TrackTree gpsTrks);

	/**
	 * Read a line from an ASCII format file 
	 * 
	 * @return a line from the file, or null at end of file
	 * 
	 * @throws IOException
	 */
	public String readASCIIline(FileInputStream in) throws IOException {
		
		// Each byte becomes the char with the same code (0-255), so the file is read as
		// ISO-8859-1.
		int i;
		StringBuffer line = new StringBuffer();

		while (true) {
			
			i = in.read();
			
			// At end of file, null comes back only if nothing was read. A last line with no
			// terminator is still returned.
			if (i == -1) {
				if (line.length() == 0)
						return null;
				break;
			} 
			else if (i == 0x0D)
				continue;
			else if (i == 0x0A)
				break;
			else
				line.append((char)i);
		}
		return new String(line);
	}
	
	/**
	 * Write a line to an ASCII format file 
	 * 
	 * @param message the line to be written to the file
	 * 
	 * @throws IOException
	 */
	public void writeASCIIline(FileOutputStream out, String message) throws IOException {

		// write(int) keeps only the low 8 bits, so chars above 255 lose their high byte. Every
		// line ends with CR LF.
		for (int i = 0; i < message.length(); i++)
			out.write(message.charAt(i));
		
		out.write(0x0D);
		out.write(0x0A);
	}
}
