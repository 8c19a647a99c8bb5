package norsara.wpe;

/** Handles transmission of packets over a serial port, Garmin-style
    - includes retransmission on NAKs or timeouts, plus byte-stuffing
    of the stream
 */
public class GarminSerial
  extends Physical
  implements GpsDebugInterface
{
  /**
   * DLE opens every frame and, followed by ETX, closes it. A DLE inside the id, length, data or
   * checksum is sent twice by stuff() and collapsed again by retrieve().
   */
  private static byte DLE = 0x10;
  private static byte ETX = 0x03;
  private static final byte Pid_Ack_Byte = 6;
  private static final byte Pid_Nak_Byte = 21;

  private Port port;
  /// The checksum calculator for the current frame
  private GarminChecksum checksum = new GarminChecksum();
  /// The packet currently awaiting an ACK/NAK or null if none
  private DataFrame lastFrame;
  /// Number of retransmissions done for the current packet
  private int retransmitCount;
  /// Timeout timer for sent packets
  private GarminSerialTimer timer;

  GarminSerial(Port p) {
    super("GarminSerial");
    debugClass = new String("P000");
    port = p;
    start();
  }

  /**
     Implementation of the transmit method.
   */
  public void transmit(byte id, byte[] data) {
    // Only one frame may await an ACK or NAK at a time. A call made while lastFrame is set sends
    // nothing.
    if (lastFrame == null) {
      lastFrame = new DataFrame(id, data, data.length);
      retransmitCount = 0;
      try {
	// start timer
	timer = new GarminSerialTimer(this);
	send(lastFrame);
      } catch (Port.PortIsClosedException x) {
	GpsDebug.println(this, "Port was closed");
	cancelled = true;
      }
    }
  }

  /**
     Receives the data and sends notification of it
   */
  public void run() {
    try {
      while (!cancelled) {
	DataFrame packet;
	try {
	  packet = receive(255);
	} catch (FramingError x) {
	  // send NAK
	  GpsDebug.println(this, x.getMessage() + ", sending NAK");
	  // A frame with bad stuffing or a bad checksum is dropped and answered with a NAK. Reading
	  // then resumes at the next frame start.
	  send(new DataFrame(Pid_Nak_Byte, 2));
	  continue;
	} catch (ChecksumError x) {
	  // send NAK
	  GpsDebug.println(this, x.getMessage() + ", sending NAK");
	  send(new DataFrame(Pid_Nak_Byte, 2));
	  continue;
	}
	// NAK
	if (packet.id == Pid_Nak_Byte && lastFrame != null) {
	  // Post-increment: the first three NAKs (count 0, 1, 2) retransmit. The fourth gives up and
	  // reports a timeout.
	  if (retransmitCount++ < 3) {
	    GpsDebug.println(this, "Received NAK, retransmitting");
	    send(lastFrame);
	    continue;
	  }
	  DataFrame temp = lastFrame;
	  GpsDebug.println(this, "Too many retransmissions");
	  lastFrame = null;
	  // The timeout is reported here, so the timer must not report it again later.
	  timer.cancel();
	  fireTimeoutEvent(temp);
	  continue;
	}
	// ACK
	if (packet.id == Pid_Ack_Byte && lastFrame != null) {
	  DataFrame temp = lastFrame;
	  GpsDebug.println(this, "Received ACK");
	  lastFrame = null;
	  // Cancel the timer so that when it wakes it does not report a timeout for a frame that was
	  // already acknowledged.
	  timer.cancel();
	  fireReadyEvent(temp);
	  continue;
	}
	// Anything else, we fire the event and send an ACK packet
	fireDataEvent(packet);
	// The ACK carries the id of the packet it acknowledges in its first data byte.
	byte pid = packet.id;
	packet = new DataFrame(Pid_Ack_Byte, 2);
	packet.data[0] = pid;
	GpsDebug.println(this, "Sending ACK");
	send(packet);
      }
      GpsDebug.println(this, "Tread cancelled");
    } catch (Port.PortIsClosedException x) {
      GpsDebug.println(this, "Port was closed");
    }
  }

  /**
     Handles Timeout event
   */
  public void timeout() {
    fireTimeoutEvent(lastFrame);
    lastFrame = null;
    GpsDebug.println(this, "Timeout in transmission");
  }

  /**
     Sends a packet
     */
  private void send(DataFrame packet) 
    throws Port.PortIsClosedException
  {
    // Start of frame
    checksum.clear();
    // The frame is DLE, id, length, data, checksum, then DLE ETX. Only the fields between the DLEs
    // are stuffed and summed.
    put(DLE);

    // Type
    stuff(packet.id);

    // Length
    stuff((byte)packet.length);

    // Data
    for (int i=0; i<packet.length; i++)
      stuff(packet.data[i]);

    // Checksum
    stuff(checksum.get());

    // End of frame
    put(DLE);
    // The closing DLE is not stuffed, so the receiver sees DLE followed by a byte other than DLE.
    put(ETX);
  }

  /**
     Receive frame from port
     @return received frame (if any)
     @exception PortIsClosedException port was shut down
     @exception FramingError bad byte-stuffing in packet
     @exception ChecksumError packet received, but checksum failed
   */
  private DataFrame receive(int max) 
    throws Port.PortIsClosedException, FramingError, ChecksumError
  {
    // catchUp() consumes the opening DLE, so the next byte read is the id.
    catchUp();

    checksum.clear();
    byte id = retrieve();
    GpsDebug.println(this, "Received id: " + id);
    // Length
    byte len = retrieve();
    GpsDebug.println(this, "Received length: " + DataFrame.byteLength(len));
    int length = DataFrame.byteLength(len);

    DataFrame packet = new DataFrame(id, length);

    // Data
    for (int i=0; i<length; i++)
      packet.data[i] = retrieve();

    // Checksum
    retrieve();
    // retrieve() also added the checksum byte to the sum, so a good frame totals zero. Example: id
    // 6, length 1, data 2 sum to 9, the sender's checksum is -9, and the total is 0.
    if (checksum.get() != 0)
      throw new ChecksumError("Checksum mismatch (was "+
			      checksum.get()+")");

    // End of frame
    if (get() != DLE)
      throw new FramingError("DLE missing from frame end");
    if (get() != ETX)
      throw new FramingError("ETX missing from frame end");
    
    return packet;
  }

  /**
     Stuff out single byte
   */
  private void stuff(byte b)
    throws Port.PortIsClosedException
  {
    put(b);
    if (b == DLE)
      put(DLE);
    checksum.add(b);
  }

  /**
     Retrieves a byte from stream while checking byte-stuffing
   */
  private byte retrieve()
    throws Port.PortIsClosedException, FramingError
  {
    byte b = get();
    if (b == DLE) {
      // Inside a frame, DLE must be followed by a second DLE. Any other byte means a frame
      // boundary.
      if ((b = get()) != DLE) {
	throw new FramingError("New frame start received");
      }
    }
    checksum.add(b);
    return b;
  }

  /**
     Catches the beginning of a new frame
   */
  private void catchUp()
    throws Port.PortIsClosedException
  {
    byte t;
    boolean seenDLE = false;
    // This starts true so that a DLE read as the very first byte is taken as a frame start.
    boolean seenETX = true;

    while (!cancelled) {
      t = get();
      if (t == DLE && seenETX) {
	GpsDebug.println(this, "Cought frame start");
	return;
      }
      if (t == DLE) {
	// Toggling makes a stuffed DLE DLE pair cancel out, so only an odd DLE before ETX counts as a
	// frame end.
	seenDLE = !seenDLE;
	seenETX = false;
	GpsDebug.println(this, "DLE = " + seenDLE + ", ETX = false");
      } else if (t == ETX && seenDLE) {
	seenETX = true;
	GpsDebug.println(this, "ETX = true");
      } else {
	seenDLE = false;
	seenETX = false;
	GpsDebug.println(this, "DLE = false, ETX = false");
      }	
    }
  }
	  

  /**
     Write one data byte
   */
  private void put(byte b)
    throws Port.PortIsClosedException
  {
    port.write(b);
  }

  /**
     Get one data byte
   */
  private byte get()
    throws Port.PortIsClosedException
  {
    return port.read();
  }

  /**
     Keeps track of the bytes in the current packet
   */
  final class GarminChecksum {
    private byte sum = 0;
    /// Adds byte to the accumulated sum
    public void add(byte b) {
      // Byte addition wraps modulo 256.
      sum += b;
    }
    /// Returns the correct checksum
    public byte get() {
      // The negated sum makes sum plus checksum equal 0 modulo 256.
      return (byte)(-sum);
    }
    /// Clears the sum
    public void clear() {
      sum = 0;
    }
  }

  /**
     Handles timeout for sent packets
   */
  class GarminSerialTimer
    extends Thread
  {
    GarminSerial transport;

    GarminSerialTimer(GarminSerial t) {
      super("GarminTimeout");
      transport = t;
      start();
    }

    /// Cancel the timeout
    public void cancel() {
      // transport is cleared before the interrupt, so run() does not call timeout() even if its
      // sleep had already ended.
      transport = null;
      interrupt();
    }

    /// Wait for 3 sec before firing timeout event
    public void run() {
      try {
	sleep(3000L);
      } catch (InterruptedException x) {
	// this was cancelled
      }
      if (transport != null) {
	transport.timeout();
      }
    }
  }


  /** The checksum for a received packet was wrong
    */
  public class ChecksumError
    extends Exception
  {
    ChecksumError(String s) {
      super(s);
    }
  }

  /** The DLE/ETX packet framing was incorrect
    */
  public class FramingError
    extends Exception
  {
    FramingError(String s) {
      super(s);
    }
  }


}
