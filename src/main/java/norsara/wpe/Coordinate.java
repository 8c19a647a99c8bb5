package norsara.wpe;

//    Class for handling coordinates
//                                        
// -Latitude: -90 (90 south) to 90 (90 north)
// -Longitude: -180 (180 west) to 180 (180 east)

public class Coordinate 
{

  /**
   * Holds one latitude and longitude pair.
   */
  Latitude latitude;
	Longitude longitude;

}
