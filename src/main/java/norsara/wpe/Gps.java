/*
 * Abstract base for GPS drivers. Subclasses implement the device operations and report results by
 * building the inner event objects and passing them to the matching fire method. Each fire method
 * forwards to the single registered listener, or drops the event when none is set. The inner event
 * classes are not static, so each event is created through a Gps instance.
 */
package norsara.wpe;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Vector;

public abstract class Gps
{
  // Access methods

  abstract public boolean isBusy();

  abstract public void identify();

  abstract public void loadAlmanac();

  abstract public void loadWaypoints();

  abstract public void loadTrackpoints();

  abstract public void startPvtData();

  abstract public void stopPvtData();

  /**
   * The waypoints to store are passed as a Vector.
   */
  abstract public void storeWpts(Vector<Waypoint> wpList);

  abstract public void abort();

  abstract public void cancel();

  abstract public void powerOff();

  abstract public void loadDisplay();

  // Events

  public class GpsEvent extends EventObject
  {
    /**
     * The constructors are package-private, so events can be built only within this package.
     */
    GpsEvent(Object source)
    {
      super(source);
    }
  }

  public class GpsTimeoutEvent extends GpsEvent
  {
    GpsTimeoutEvent(Object source)
    {
      super(source);
    }
  }

  public class GpsProductEvent extends GpsEvent
  {
    /**
     * Carries the product text reported by the device.
     */
    String product;

    GpsProductEvent(Object source, String product)
    {
      super(source);
      this.product = product;
    }
  }

  public class GpsTransferEvent extends GpsEvent
  {
    /**
     * count and records are both stored as given.
     */
    int count;
    int records;

    GpsTransferEvent(Object source, int count, int records)
    {
      super(source);
      this.count = count;
      this.records = records;
    }
  }

  public class GpsWaypointEvent extends GpsEvent
  {
    Waypoint waypoint;

    GpsWaypointEvent(Object source, Waypoint waypoint)
    {
      super(source);
      this.waypoint = waypoint;
    }
  }

  public class GpsTrackpointEvent extends GpsEvent
  {
    String name;
    /**
     * Boxed, so it may be null as well as true or false.
     */
    Boolean start;
    Trackpoint trackpoint;

    GpsTrackpointEvent(Object source, String name, Boolean start, Trackpoint trackpoint)
    {
      super(source);
      this.name = name;
      this.start = start;
      this.trackpoint = trackpoint;
    }
  }

  public class GpsAlmanacEvent extends GpsEvent
  {
    Almanac almanac;

    GpsAlmanacEvent(Object source, Almanac almanac)
    {
      super(source);
      this.almanac = almanac;
    }
  }

  public class GpsPvtEvent extends GpsEvent
  {
    Pvt pvt;

    GpsPvtEvent(Object source, Pvt pvt)
    {
      super(source);
      this.pvt = pvt;
    }
  }

  /**
   * An implementor must provide all seven callbacks, even for events it ignores.
   */
  public interface GpsEventListener extends EventListener
  {
    public void gpsTimeoutEvent(GpsTimeoutEvent event);

    public void gpsProductEvent(GpsProductEvent event);

    public void gpsTransferEvent(GpsTransferEvent event);

    public void gpsWaypointEvent(GpsWaypointEvent event);

    public void gpsTrackpointEvent(GpsTrackpointEvent event);

    public void gpsAlmanacEvent(GpsAlmanacEvent event);

    public void gpsPvtEvent(GpsPvtEvent event);
  }

  /**
   * Only one listener is held, and null means events are discarded.
   */
  GpsEventListener listener;

  /**
   * Replaces any earlier listener instead of adding to a list, despite the add prefix.
   */
  public void addGpsEventListener(GpsEventListener listener)
  {
    this.listener = listener;
  }

  /**
   * The listener runs synchronously on the calling thread, so a slow listener delays the driver.
   */
  public void fireGpsTimeoutEvent(GpsTimeoutEvent event)
  {
    if (listener != null)
      listener.gpsTimeoutEvent(event);
  }

  public void fireGpsProductEvent(GpsProductEvent event)
  {
    if (listener != null)
      listener.gpsProductEvent(event);
  }

  public void fireGpsTransferEvent(GpsTransferEvent event)
  {
    if (listener != null)
      listener.gpsTransferEvent(event);
  }

  public void fireGpsWaypointEvent(GpsWaypointEvent event)
  {
    if (listener != null)
      listener.gpsWaypointEvent(event);
  }

  public void fireGpsTrackpointEvent(GpsTrackpointEvent event)
  {
    if (listener != null)
      listener.gpsTrackpointEvent(event);
  }

  public void fireGpsAlmanacEvent(GpsAlmanacEvent event)
  {
    if (listener != null)
      listener.gpsAlmanacEvent(event);
  }

  public void fireGpsPvtEvent(GpsPvtEvent event)
  {
    if (listener != null)
      listener.gpsPvtEvent(event);
  }
}
