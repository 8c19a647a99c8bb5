/*
 * Plain holder of one position, velocity and time solution, whose boxed fields stay null until
 * assigned.
 */
package norsara.wpe;

public class Pvt {
	/**
	 * Fix quality ratings from 0 to 5, where 2 and 3 are two- and three-dimensional and 4 and 5
	 * add differential correction.
	 */
	static final int UNUSABLE					      =0;
	static final int INVALID			          =1;
	static final int TWO_DIMENSIONAL		      =2;
	static final int THREE_DIMENSIONAL		    =3;
	static final int TWO_DIMENSIONAL_DIFFERENTIAL	=4;
	static final int THREE_DIMENSIONAL_DIFFERENTIAL	=5;
	public Float estimatedPositionError;
	public Float estimatedPositionErrorHorizontal;
	public Float estimatedPositionErrorVertical;
	public Integer fix;
	public Double timeOfWeek;
	public Latitude latitude;
	public Longitude longitude;
	public Float altitude;
	public Float velocityEast;
	public Float velocityNorth;
	public Float velocityUp;
	public Float heightOfWgs84;
	public Integer leapSeconds;
	public Long weekNumberDays;
}
