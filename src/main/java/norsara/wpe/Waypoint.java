/*
 * Holds one waypoint: a name, a latitude and longitude, an altitude, a symbol and a description.
 * Equality compares names only. getGcNumber reads a number from the name, then from the
 * description, and gives 0 when neither parses.
 */
package norsara.wpe;

public class Waypoint 
{
	String			description;
	Latitude		latitude;
	Longitude		longitude;
	Float			altitude;
	Symbol			symbol;
	WptName			name;
	
	Waypoint()
	{
		this.name = new WptName();
		this.latitude = new Latitude (0f);
		this.longitude = new Longitude (0f);
		this.altitude = new Float (0d);
		this.symbol = new Symbol();
		this.description = new String();
	}
	
	Waypoint	(WptName	name, Latitude	latitude, Longitude	longitude, Float altitude, 
		Symbol symbol, String description)
	{
		this.name = name;
		this.symbol = symbol;
		this.description = description;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public String toString()
	{
		return new String (name + " " + latitude + " " + longitude + " " + symbol + " " + description);
	}
	
	/**
	 * Two waypoints with the same name are equal even when their positions differ.
	 */
	public boolean equals (Object o)
		{return name.equals (((Waypoint)o).name);}

	public void setNameLength()
	{
		this.name = new WptName (this.name);
	}
	
	 private int gcNumber (String name)
	{
		try
		{
			return GcNumber.parseInt (name.trim());
		} 
		catch (NumberFormatException x)
		{
			return 0;
		}
	}
	

	public int getGcNumber()
	{
		int gc = gcNumber (this.name.toString());
		// A name that parses to 0 also falls through to the description.
		if (gc == 0)
			gc = gcNumber (description);
		return gc;
	}

}
