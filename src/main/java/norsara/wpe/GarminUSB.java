/*
 * Moves Garmin data frames over USB through native methods from a JNI library. load() links the
 * library and starts this object's reading thread, whose run loop turns each packet read into a
 * data event, or a failed read into a timeout event. transmit writes a frame and then either fires
 * a timeout at once or lets the ReadyFeeder thread fire the ready event. deviceId is shared state:
 * it holds the NoDevice sentinel until USBinit succeeds, and a failed write or read resets it, so
 * the next init() asks the library again.
 */
package norsara.wpe;

public class GarminUSB
  extends Physical
  implements GpsDebugInterface
{

  public static native int USBwrite(short id, byte[] data);
  public static native int USBread(short[] id, byte[] data);
  public static native long USBinit();
  /**
   * Sentinel for no open device, stored as the positive long 4294967295 rather than -1.
   */
  static final long NoDevice = 0xffffffffL;

  public static void main (String[] args) {
    // load the library
    GarminUSB usb = new GarminUSB();
    if (!usb.load()) {
      System.err.println("No .dll file");
      return;
    }
    // main reads the answer itself, so the reading thread that load() started is stopped first.
    usb.cancel();

    // initialize device
    usb.deviceId = usb.USBinit();
    if (!usb.init()) {
      System.err.println("No USB device!");
      return;
    }
    // The id -2 becomes 254 when transmit widens it to a short.
    DataFrame packet = new DataFrame((byte)(-2), 0);
    usb.transmit(packet);
    packet = usb.receive();
    if (packet == null) {
      System.err.println("No answer from the USB device!");
      return;
    }
    GarminPacket gp = new GarminPacket(packet.data);
    System.out.println("Received data type " + packet.id + 
		       " from device id " + usb.getDeviceId());
    System.out.println("Product ID: " + gp.intValue(0));
    System.out.println("Software version: " + gp.intValue(2));
    System.out.println("Product description: " + new String(gp.string(4)));
    int startIndex = gp.nextString(4);
    System.out.println("Product description: " + new String(gp.string(startIndex)));
    startIndex = gp.nextString(startIndex);
    System.out.println("Product description: " + new String(gp.string(startIndex)));

  }

  long deviceId;
  ReadyFeeder feeder;

  public GarminUSB() {
    super("GarminUSB");
    // Daemon threads, so that they do not keep the program running once it is done.
    setDaemon(true);
    debugClass = new String("P001");
    deviceId = NoDevice;
    feeder = new ReadyFeeder(this);
  }

  public boolean load() {
    try {
      System.loadLibrary("GarminUSBforJava");
    } catch(UnsatisfiedLinkError e) {
      return false;
    }
    GpsDebug.println(this, "Library loaded");
    start();
    return true;
  }

  /**
   * Calls USBinit only while no device is known, and returns whether a device id is now set.
   */
  private boolean init() {
    if (deviceId == NoDevice) {
      deviceId = USBinit();
      GpsDebug.println(this, "Device initialized: " + deviceId);
    }
    if (deviceId != NoDevice) {
      return true;
    } else {
      return false;
    }
  }

  public long getDeviceId() {
    init();
    return deviceId;
  }

  /**
   * Writes first, so a failed write has already reset deviceId and the timeout fires on the
   * caller's thread. Otherwise the ready event arrives later from the feeder thread.
   */
  public void transmit(byte id, byte[] data) {
    DataFrame frame = new DataFrame(id, data, data.length);
    transmit(frame);
    if (deviceId == NoDevice) {
      fireTimeoutEvent(frame);
    } else {
      feeder.gimmeOne(frame);
    }
  }

  private void transmit(DataFrame packet) {
    if (!init()) return;
    short t = packet.id;
    // Maps the signed byte into 0 to 255, e.g. -2 becomes 254.
    if (t < 0) t = (short)(t + 256);
    int sent = USBwrite(t, packet.data);
    if (sent != packet.length) {
      deviceId = NoDevice;
    }
  }

  public void run() {
    while (!cancelled) {
      // With no device the loop waits ten seconds and then still tries a read.
      if (deviceId == NoDevice) {
	try {
	  sleep(10000);
	} catch (InterruptedException x) {
	  GpsDebug.println(this, "Interrupted");
	  continue;
	}
      }
      DataFrame packet = receive();
      if (packet == null) {
	DataFrame frame = new DataFrame((byte)0, 0);
	GpsDebug.println(this, "Failed to read, frame=" + packet);
	fireTimeoutEvent(frame);
      } else if (packet.length != -12) {
	GpsDebug.println(this, "Read packet " + packet.id);
	fireDataEvent(packet);
      }
    }
    feeder.cancel();
  }

  /** Read one packet from port
   */
  public DataFrame receive() {
    byte[] data = new byte[256];
    short[] id = new short[1];

    int read = USBread(id, data);
    GpsDebug.println(this, "Read " + read);
    if (read == -1) {
      deviceId = NoDevice;
      return null;
    }
    return new DataFrame((byte)id[0], data, read);
  }

  class ReadyFeeder
    extends Thread
  {
    GarminUSB parent;
    boolean go, cancelled, sleeping;
    DataFrame frame;

    ReadyFeeder(GarminUSB p) {
      super("Feeder");
      parent = p; go = false; cancelled = false;
      setDaemon(true);
      start();
    }

    /**
     * Keeps only the latest frame, so a second call before the feeder fires replaces the first.
     * Waking the sleeping feeder makes the ready event fire promptly instead of after up to ten
     * seconds.
     */
    public void gimmeOne(DataFrame f) {
      frame = f;
      go = true;
      if (sleeping) interrupt();
    }

    public void cancel() {
      cancelled = true;
      interrupt();
    }

    public void run() {
      while (!cancelled) {
	try {
	  sleeping = true;
	  sleep(10000);
	} catch (InterruptedException x) {
	  // ignore interupt
	}
	sleeping = false;
	while (go && !cancelled) {
	  go = false;
	  parent.fireReadyEvent(frame);
	}
	frame = null;
      }
    }
  }

}
