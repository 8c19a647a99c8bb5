/*
 * Connects a Physical transport to higher-level listeners through a swappable link-level object.
 * Outgoing calls (productRequest, command, records, complete, waypoint) are forwarded to the
 * current level, which picks that level's packet id and passes the bytes to transport.transmit.
 * Incoming packets come back through receive; the current level maps the id to a fire method, and
 * that method wraps the bytes in a GarminLinkEvent and calls every registered listener. Timeout
 * and ready notices skip the link level. transporter must be called before anything is sent, and
 * at least one listener must be added before any event fires, because the fire methods read
 * listeners.length and the array starts null.
 */
package norsara.wpe;

import java.util.EventListener;
import java.util.EventObject;

public class GarminLink implements Physical.PhysicalEventListener, GpsDebugInterface {
	Physical transport;
	/**
	 * Level 0 only knows product and protocol packets, so command, records, complete and waypoint
	 * do nothing until setLinkLevel picks level 1 or 2.
	 */
	LinkLevel0 link = new LinkLevel0();
	/**
	 * Stays null until the first addEventListener; each add replaces it with a longer copy.
	 */
	GarminLinkEventListener[] listeners;
	/**
	 * Values accepted by setLinkLevel; any other value leaves the current level in place.
	 */
	static final int L000 = 0;
	static final int L001 = 1;
	static final int L002 = 2;
	
	static final String debugClass = "LINK";
	public String gpsDebugClass() { return debugClass; }
	public int gpsDebugLevel() { return 3; }
	// Attach a lower-level transporter to this link
	public void transporter(Physical transport) {
		this.transport = transport;
		// Registering here is what routes the transport's receive, timeout and ready calls back
		// into this object.
		transport.addEventListener(this);
		GpsDebug.println(this, "Added event listener to "+transport.gpsDebugClass());
	}
	
	public GarminLink() { }
	
	/**
	 * Builds an array one slot longer, copies the old entries and puts the new listener last, so
	 * listeners are called in the order they were added. For example, with 2 listeners the new
	 * array has length 3 and the new one sits at index 2. Duplicates are not checked, so a
	 * listener added twice gets each event twice.
	 */
	void addEventListener(GarminLinkEventListener listener) {
		int count = (listeners == null) ? 0 : listeners.length;
		GarminLinkEventListener[] lstnrs = new GarminLinkEventListener[count+1];
		int i;
		for (i=0; i<count; i++) // Copy existing listeners
			lstnrs[i] = listeners[i];
		lstnrs[i] = listener;
		listeners = lstnrs;
	}
	
	public void setLinkLevel(int level) {
		// Each call creates a fresh level object, even when the requested level is the current
		// one.
		if (level == L000) link = new LinkLevel0();
		if (level == L001) link = new LinkLevel1();
		if (level == L002) link = new LinkLevel2();
	}
	
	/**
	 * Base level: only productRequest sends anything, and receive reacts only to product data and
	 * the protocol array, dropping every other id without notice.
	 */
	class LinkLevel0 implements GpsDebugInterface {
		static final byte Pid_Product_Data = -1;
		static final byte Pid_Product_Rqst = -2;
		static final byte Pid_Protocol_Array = -3;

		static final String debugClass = "L000";
		public String gpsDebugClass() { return debugClass; }
		public int gpsDebugLevel() { return 3; }
		public void productRequest() {
			GpsDebug.println(this, "Sending product request");
			// The product request carries an empty payload.
			transport.transmit(Pid_Product_Rqst, new byte[0]);
		}
		public void command(int c) { }
		public void records(int r) { }
		public void complete(int c) { }
		public void waypoint(byte [] data) { }
		protected void receive(byte id, byte[] data) {
			if (id == Pid_Product_Data) {
				GpsDebug.println(this, "Received product data");
				fireProductEvent(data);
			}
			// A separate if rather than else-if; the two ids differ, so at most one branch runs.
			if (id == Pid_Protocol_Array) {
				GpsDebug.println(this, "Received capabilities");
				fireCapabilitiesEvent(data);
			}
		}
	}
	
	/**
	 * Overrides the send methods with level-1 packet ids and handles more incoming ids; ids it
	 * does not recognise fall back to the level-0 handling.
	 */
	class LinkLevel1 extends LinkLevel0 {
		static final byte Pid_Command_Data = 10;
		static final byte Pid_Xfer_Cmplt = 12;
		static final byte Pid_Date_Time_Data = 14;
		static final byte Pid_Position_Data = 17;
		static final byte Pid_Prx_Wpt_Data = 19;
		static final byte Pid_Records = 27;
		static final byte Pid_Rte_Hdr = 29;
		static final byte Pid_Rte_Wpt_Data = 30;
		static final byte Pid_Almanac_Data = 31;
		static final byte Pid_Trk_Data = 34;
		static final byte Pid_Wpt_Data = 35;
		static final byte Pid_Pvt_Data = 51;
		static final byte Pid_Rte_Link_Data = 98;
		static final byte Pid_Trk_Hdr = 99;
		/**
		 * Gives log lines from this level their own class name; the debug level of 3 is inherited.
		 */
		static final String debugClassL001 = "L001";
		public String gpsDebugClass() { return debugClassL001; }
		
		/**
		 * The payload is two bytes: the low byte of cmd, then zero. For example, cmd 0x1234 is
		 * sent as 0x34, 0x00, so bits above the low byte are lost.
		 */
		public void command(int cmd) { 
			byte[] data = new byte[2];
			data[0] = (byte)(cmd&0xff);
			data[1] = 0;
			GpsDebug.println(this, "Sending command: "+cmd);
			transport.transmit(Pid_Command_Data, data);
		}
		/**
		 * Sends the count as a 16-bit little-endian value. For example, 300 becomes 0x2C, 0x01.
		 * Counts above 65535 lose their upper bits.
		 */
		public void records(int num_records) { 
			byte[] data = new byte[2];
			data[0] = (byte)(num_records&0xff);
			data[1] = (byte)((num_records>>8)&0xff);
			GpsDebug.println(this, "Sending records: "+num_records);
			transport.transmit(Pid_Records, data);
		}
		/**
		 * Same two-byte layout as command, but sent under the transfer-complete id.
		 */
		public void complete(int cmd) { 
			byte[] data = new byte[2];
			data[0] = (byte)(cmd&0xff);
			data[1] = 0;
			GpsDebug.println(this, "Sending complete");
			transport.transmit(Pid_Xfer_Cmplt, data);
		}
		public void waypoint(byte [] data) {
			GpsDebug.println(this, "Sending waypoint");
			transport.transmit(Pid_Wpt_Data, data);
		}
		/**
		 * Ids not matched here, such as date/time, position or route ids, go to the base receive,
		 * which ignores everything except product and protocol packets.
		 */
		protected void receive(byte id, byte[] data) {
			if (id == Pid_Records) {
				GpsDebug.println(this, "Received records");
				fireRecordsEvent(data);
				}
			else if (id == Pid_Wpt_Data) {
			    	GpsDebug.println(this, "Received waypoint");
				fireWaypointEvent(data);
				}
			else if (id == Pid_Trk_Hdr) {
			    	GpsDebug.println(this, "Received track header");
				fireTrackEvent(data);
				}
			else if (id == Pid_Trk_Data) {
			    	GpsDebug.println(this, "Received trackpoint");
				fireTrackpointEvent(data);
				}
			else if (id == Pid_Xfer_Cmplt) {
			    	GpsDebug.println(this, "Transfer complete");
				fireCompleteEvent(data);
				}
			else if (id == Pid_Almanac_Data) {
			    	GpsDebug.println(this, "Received Almanac data");
				fireAlmanacEvent(data);
				}
			else if (id == Pid_Pvt_Data) {
			    	GpsDebug.println(this, "Received PVT data");
				firePvtEvent(data);
				}
			else super.receive(id, data); // Pass received info to the generic method
		}
	}

	/**
	 * Same structure as level 1 but with its own id numbers. It has no track or PVT branches, so
	 * those events never fire at this level.
	 */
	class LinkLevel2 extends LinkLevel0 {
		static final byte Pid_Command_Data = 11;
		static final byte Pid_Xfer_Cmplt = 12;
		static final byte Pid_Date_Time_Data = 20;
		static final byte Pid_Position_Data = 24;
		static final byte Pid_Records = 35;
		static final byte Pid_Rte_Hdr = 37;
		static final byte Pid_Rte_Wpt_Data = 39;
		static final byte Pid_Almanac_Data = 4;
		static final byte Pid_Wpt_Data = 43;
		static final String debugClassL002 = "L002";
		public String gpsDebugClass() { return debugClassL002; }
		
		public void command(int cmd) { 
			byte[] data = new byte[2];
			data[0] = (byte)(cmd&0xff);
			data[1] = 0;
			GpsDebug.println(this, "Sending command: "+cmd);
			transport.transmit(Pid_Command_Data, data);
		}
		public void records(int num_records) { 
			byte[] data = new byte[2];
			data[0] = (byte)(num_records&0xff);
			data[1] = (byte)((num_records>>8)&0xff);
			GpsDebug.println(this, "Sending records: "+num_records);
			transport.transmit(Pid_Records, data);
		}
		public void complete(int cmd) { 
			byte[] data = new byte[2];
			data[0] = (byte)(cmd&0xff);
			data[1] = 0;
			GpsDebug.println(this, "Sending complete");
			transport.transmit(Pid_Xfer_Cmplt, data);
		}
		public void waypoint(byte [] data) {
			GpsDebug.println(this, "Sending waypoint");
			transport.transmit(Pid_Wpt_Data, data);
		}
		protected void receive(byte id, byte[] data) {
			if (id == Pid_Records) {
				GpsDebug.println(this, "Received records");
				fireRecordsEvent(data);
				}
			else if (id == Pid_Wpt_Data) {
			    	GpsDebug.println(this, "Received waypoint");
				fireWaypointEvent(data);
				}
                        else if (id == Pid_Xfer_Cmplt) {
			    	GpsDebug.println(this, "Reception complete");
                            	fireCompleteEvent(data);
                                }
			else if (id == Pid_Almanac_Data) {
			    	GpsDebug.println(this, "Received Almanac data");
				fireAlmanacEvent(data);
				}
			else super.receive(id, data); // Pass received info to the generic method
		}
	}

	public void productRequest() { link.productRequest(); } // Asks the device to return its product identification
	/**
	 * All four send methods delegate to whichever level setLinkLevel last chose.
	 */
	public void command(int c) { link.command(c); }
	public void records(int r) { link.records(r); }
	public void complete(int c) { link.complete(c); }
	public void waypoint(byte [] data) { link.waypoint(data); }
	public void receive(Physical.PhysicalEvent evt) {
		// evt.data must not be null, since its length is logged before dispatch.
		GpsDebug.println(this, "Received "+evt.data.length+" bytes");
		// Sort received data
		link.receive(evt.id, evt.data);
	}
	/**
	 * Timeout and ready bypass the link level, so they reach listeners at every level.
	 */
	public void timeout(Physical.PhysicalEvent evt) {
		GpsDebug.println(this, "Timeout");
		fireTimeoutEvent(evt.data);
	}
	public void ready(Physical.PhysicalEvent evt) {
		GpsDebug.println(this, "Ready");
		fireReadyEvent(evt.data);
	}

	/**
	 * Each fire method builds one event that all listeners share, holding the same data array. It
	 * calls listeners in the order added, and an exception thrown by one listener stops the loop
	 * for the rest.
	 */
	protected void fireReadyEvent(byte[] data) {
		GarminLinkEvent event = new GarminLinkEvent(this, data);
		for (int i=0; i<listeners.length; i++)
			listeners[i].readyData(event);
	}

	protected void fireProductEvent(byte[] data) {
		GarminLinkEvent event = new GarminLinkEvent(this, data);
		for (int i=0; i<listeners.length; i++)
			listeners[i].productData(event);
	}
	protected void fireCapabilitiesEvent(byte[] data) {
		GarminLinkEvent event = new GarminLinkEvent(this, data);
		for (int i=0; i<listeners.length; i++)
			listeners[i].capabilities(event);
	}
	protected void fireRecordsEvent(byte[] data) {
		GarminLinkEvent event = new GarminLinkEvent(this, data);
		for (int i=0; i<listeners.length; i++)
			listeners[i].recordsData(event);
	}
	protected void fireWaypointEvent(byte[] data) {
		GarminLinkEvent event = new GarminLinkEvent(this, data);
		for (int i=0; i<listeners.length; i++) {
                    listeners[i].waypointData(event);
                }
	}
	protected void fireTrackEvent(byte[] data) {
		GarminLinkEvent event = new GarminLinkEvent(this, data);
		for (int i=0; i<listeners.length; i++)
			listeners[i].trackData(event);
	}
	protected void fireTrackpointEvent(byte[] data) {
		GarminLinkEvent event = new GarminLinkEvent(this, data);
		for (int i=0; i<listeners.length; i++)
			listeners[i].trackpointData(event);
	}
	protected void fireCompleteEvent(byte[] data) {
		GarminLinkEvent event = new GarminLinkEvent(this, data);
		for (int i=0; i<listeners.length; i++)
			listeners[i].completeData(event);
	}
	protected void fireTimeoutEvent(byte[] data) {
		GarminLinkEvent event = new GarminLinkEvent(this, data);
		for (int i=0; i<listeners.length; i++)
			listeners[i].timeout(event);
	}
	protected void fireAlmanacEvent(byte[] data) {
		GarminLinkEvent event = new GarminLinkEvent(this, data);
		for (int i=0; i<listeners.length; i++)
			listeners[i].almanacData(event);
	}
	protected void firePvtEvent(byte[] data) {
		GarminLinkEvent event = new GarminLinkEvent(this, data);
		for (int i=0; i<listeners.length; i++)
			listeners[i].pvtData(event);
	}
	// Event management
	class GarminLinkEvent extends EventObject {
		/**
		 * Holds the array passed to the constructor itself, not a copy.
		 */
		byte[] data;
		GarminLinkEvent(Object source, byte[] data) {
			super(source);
			this.data = data;
		}
	}
	
	/**
	 * Implementers must supply all eleven callbacks; each fire method calls exactly one of them.
	 */
	interface GarminLinkEventListener extends EventListener {
		public void readyData(GarminLinkEvent event);
		public void productData(GarminLinkEvent event);
		public void capabilities(GarminLinkEvent event);
		public void recordsData(GarminLinkEvent event);
		public void waypointData(GarminLinkEvent event);
		public void trackData(GarminLinkEvent event);
		public void trackpointData(GarminLinkEvent event);
		public void completeData(GarminLinkEvent event);
		public void timeout(GarminLinkEvent event);
		public void almanacData(GarminLinkEvent event);
		public void pvtData(GarminLinkEvent event);
	}

}
