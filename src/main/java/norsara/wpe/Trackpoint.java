/*
 * Holds one position with an optional time and altitude and renders it as text. The time is kept
 * as a TrackDate, whose text form follows the shared yyyy-MM-dd HH:mm:ss pattern, so a full point
 * prints as latitude, longitude, time, altitude.
 */
package norsara.wpe;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * <CODE>Trackpoint</CODE> is a trackpoint storing item.
 * 
 */
public class Trackpoint {
	Latitude  latitude;
	Longitude longitude;
	TrackDate date;
	Float     altitude;

	/**
	 * Constructs an empty trackpoint.
	 */
	public Trackpoint() {}

	Trackpoint(Latitude latitude, Longitude longitude, Date date){
		this.latitude  = latitude;
		this.longitude = longitude;
		// date must not be null here, since the wrapper reads its milliseconds; copying them means
		// later changes to the caller's Date do not reach the point.
		this.date      = new TrackDate(date);
	}
	
	/** date and altitude may be null: the point then has no time or no altitude. */
	Trackpoint(Latitude latitude, Longitude longitude, Date date, Float altitude){
		this.latitude  = latitude;
		this.longitude = longitude;
		this.date      = date == null ? null : new TrackDate(date);
		this.altitude  = altitude;
	}

	@Override
	public String toString(){
		// Without a time only the position is printed, even when an altitude is set; with a time,
		// a missing altitude prints as null.
		if(date==null)
		return latitude+", "+longitude;
	
		return latitude+", "+longitude+", "+date+", "+altitude;
	}
	
    static SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    class TrackDate extends Date{

       TrackDate(Date date) {
            super(date.getTime());
        }
        
        @Override
        public String toString(){
            StringBuffer sb = new StringBuffer();
            return dateFormat.format(this, sb, new FieldPosition(0)).toString();
        }
    }
	
}
