/*
 * Holds a position in degrees as a float; double input is narrowed to float.
 */
package norsara.wpe;

public class CoordinatePosition 
{

  // handle position

  float position;

  CoordinatePosition (float pos)
  {
    this.position = pos;
  }
  CoordinatePosition (double pos)
  {
    this.position = (float)pos;
  }

  public float degrees ()
  {
    return position;
  }
}
