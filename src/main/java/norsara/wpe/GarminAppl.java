/*
 * Connects a device link to two application listeners. Callbacks from the link are handed to small
 * protocol objects, which wrap the raw bytes in a packet and raise typed events. Command methods
 * go out through whichever command-level object is selected and end up as link calls. The inner
 * protocol classes are non-static, so they all share this instance's link, listener and counter
 * fields. Before use, link, both listeners and the command and track levels must be set, because
 * those fields start null and are used without checks. Records, completion, timeout, product and
 * capabilities events go to the control listener; ready, waypoint, track, almanac and PVT events
 * go to the data listener.
 */
package norsara.wpe;

import java.util.EventListener;
import java.util.EventObject;

public class GarminAppl implements
    GarminLink.GarminLinkEventListener,
    GpsDebugInterface
{
    /**
     * Level codes accepted by setCmndLevel and setTrackLevel; each number matches the inner class
     * the setter creates for it.
     */
    static final int A010 = 10;
    static final int A011 = 11;
    static final int A300 = 300;
    static final int A301 = 301;
    static final int A302 = 302;

    /**
     * Set by link(); commands, records and waypoint all call it, so it must be assigned before any
     * of them run.
     */
    GarminLink link;
    /**
     * Each listener field holds a single listener, so a second add call replaces the first instead
     * of adding to it.
     */
    ControlListener controlListener;
    DataListener dataListener;
    /**
     * The product, capabilities, waypoint, almanac and PVT handlers are created up front, while
     * cmnd and trk stay null until the level setters run.
     */
    A000 a000 = new A000();
    A001 a001 = new A001();
    A01x cmnd;
    A100 wpt = new A100();
    A300 trk;
    A500 alm = new A500();
    A800 pvt = new A800();
    /**
     * Counts waypoints sent since the last records call and is used only in debug output.
     */
    int counter;

    void addControlListener(ControlListener cl) {
        controlListener = cl;
    }
    
    void addDataListener(DataListener dl) {
        dataListener = dl;
    }
    
    public void link(GarminLink l) {
        link = l;
        GpsDebug.println(this,"Added event listener to "+l.gpsDebugClass());
    }
    
    /**
     * Each level is tested on its own; any other value leaves cmnd as it was, which is still null
     * if no valid level was ever set.
     */
    public void setCmndLevel(int l) {
        GpsDebug.println(this,"Set command level A"+l);
        if (l == A010) {
            cmnd = new A010();
        }
        if (l == A011) {
            cmnd = new A011();
        }
    }
    
    /**
     * A level other than 300, 301 or 302 leaves trk unchanged, and trackData and trackpointData
     * need a non-null trk.
     */
    public void setTrackLevel(int l) {
        GpsDebug.println(this,"Set track level A"+l);
        if (l == A300) {
            trk = new A300();
        }
        if (l == A301) {
            trk = new A301();
        }
        if (l == A302) {
            trk = new A302();
        }
    }
    
    static final String debugClass = "APPL";
    public String gpsDebugClass() {
        return debugClass;
    }
    
    public int gpsDebugLevel() {
        return 2;
    }
    
    /**
     * Command methods delegate to the selected level object, so one call may send different
     * command numbers or nothing at all; under A011, for example, trackpointsCmd only prints an
     * error.
     */
    public void waypointsCmd() {
        cmnd.waypointsCmd();
    }
    
    public void trackpointsCmd() {
        cmnd.trackpointsCmd();
    }
    
    public void complete() {
        cmnd.complete();
    }
    
    public void abort() {
        cmnd.abort();
    }
    
    public void powerOff() {
        cmnd.powerOff();
    }
    
    public void almanacCmd() {
        cmnd.almanacCmd();
    }
    
    public void startCmd() {
        cmnd.startPvtCmd();
    }
    
    public void stopCmd() {
        cmnd.stopPvtCmd();
    }
    
    /**
     * Sends the record count ahead of the waypoints and restarts the counter, so the first
     * following waypoint logs as 1.
     */
    public void records(int n) {
        GpsDebug.println(this,"Sending records: "+n);
        link.records(n);
        counter = 0;
    }
    
    /**
     * The counter is incremented before it is logged, and only the packet's data bytes are passed
     * to the link.
     */
    void waypoint(GarminPacket p) {
        GpsDebug.println(this,"Sending waypoint: "+(++counter));
        link.waypoint(p.data);
    }
    
    /**
     * Events raised by this outer class use it as their source, whereas events raised by the inner
     * protocol objects use that object instead.
     */
    public void readyData(GarminLink.GarminLinkEvent e) {
        GpsDebug.println(this,"Ready");
        dataListener.readyEvent(new Event(this));
    }
    
    public void productData(GarminLink.GarminLinkEvent e) {
        a000.productData(e.data);
    }

    public void capabilities(GarminLink.GarminLinkEvent e) {
        a001.capabilities(e.data);
    }
    
    /**
     * The record count is read from offset 0 of the payload and forwarded as a RecordsEvent.
     */
    public void recordsData(GarminLink.GarminLinkEvent e) {
        GarminPacket p = new GarminPacket(e.data);
        int count = p.intValue(0);
        GpsDebug.println(this,"Got records: "+count);
        controlListener.recordsEvent(new RecordsEvent(this,count));
    }
    
    public void completeData(GarminLink.GarminLinkEvent e) {
        GpsDebug.println(this,"Got completion");
        controlListener.completeEvent(new Event(this));
    }
    
    public void waypointData(GarminLink.GarminLinkEvent e) {
        wpt.waypointData(e.data);
    }
    
    /**
     * Track headers and track points both go to the selected track handler; under A300 a header is
     * rejected.
     */
    public void trackData(GarminLink.GarminLinkEvent e) {
        trk.trackHeader(e.data);
    }
    
    public void trackpointData(GarminLink.GarminLinkEvent e) {
        trk.trackData(e.data);
    }
    
    public void timeout(GarminLink.GarminLinkEvent e) {
        GpsDebug.println(this,"Timeout");
        controlListener.timeoutEvent(new Event(this));
    }
    
    public void almanacData(GarminLink.GarminLinkEvent e) {
        alm.almanacData(e.data);
    }
    
    public void pvtData(GarminLink.GarminLinkEvent e) {
        pvt.pvtData(e.data);
    }
    
    interface ControlListener extends EventListener {
        public void timeoutEvent(Event e);
        public void productEvent(ProductEvent e);
        public void capabilitiesEvent(CapabilitiesEvent e);
        public void recordsEvent(RecordsEvent e);
        public void completeEvent(Event e);
    }
    interface DataListener extends EventListener {
        public void readyEvent(Event e);
        public void waypointEvent(WaypointEvent e);
        public void trackHeaderEvent(TrackHeaderEvent e);
        public void trackEvent(TrackEvent e);
        public void almanacEvent(AlmanacEvent e);
        public void pvtEvent(PvtEvent e);
    }
    /**
     * The event classes are inner, non-static classes, so creating one needs an enclosing
     * instance, which the inner protocol classes supply implicitly.
     */
    class Event extends EventObject {
        Event(Object o) { super(o); }
    }
    class ProductEvent extends Event {
        int type, software;
        String id;
        ProductEvent(Object o, int type, int software, String id) {
            super(o); this.type = type; this.software = software;
            this.id = id;
        }
    }
    class CapabilitiesEvent extends Event {
        String[] capabilities;
        /**
         * Only allocates the array; A001 fills every slot after construction.
         */
        CapabilitiesEvent(Object o, int length) {
            super(o); capabilities = new String[length];
        }
    }
    class WaypointEvent extends Event {
        GarminPacket packet;
        WaypointEvent(Object o, GarminPacket p) {
            super(o); this.packet = p;
        }
    } 
    class TrackEvent extends Event {
        GarminPacket packet;
        TrackEvent(Object o, GarminPacket p) {
            super(o); this.packet = p;
        }
    }
    class TrackHeaderEvent extends Event {
        GarminPacket packet;
        TrackHeaderEvent(Object o, GarminPacket p) {
            super(o); this.packet = p;
        }
    }
    class PvtEvent extends Event {
        GarminPacket packet;
        PvtEvent(Object o, GarminPacket p) {
            super(o); this.packet = p;
        }
    }
    class RecordsEvent extends Event {
        int records;
        RecordsEvent(Object o, int n) {
            super(o); records = n;
        }
    }
    class AlmanacEvent extends Event {
        GarminPacket packet;
        AlmanacEvent(Object o, GarminPacket p) {
            super(o); this.packet = p;
        }
    }
    /**
     * Base for all handler classes; it gives each a fixed debug level of 2 and requires it to
     * supply its own debug class name.
     */
    abstract class GarminApplProtocol implements GpsDebugInterface {
        public abstract String gpsDebugClass();
        public int gpsDebugLevel() {
            return 2;
        }
    }
    class A000 extends GarminApplProtocol {
        static final String debugClass = "A000";
        public String gpsDebugClass() {
            return debugClass;
        }

        /**
         * Reads the type at offset 0, the software revision at offset 2 and a string from offset
         * 4, decoding the string twice: once for the log and once for the event.
         */
        public void productData(byte[] b) {
            GarminPacket p = new GarminPacket(b);
            GpsDebug.println(this,"GPS is of type "+p.intValue(0)
                    +" software revision "+p.intValue(2)+" "
                    +new String(p.string(4)));
            controlListener.productEvent(new ProductEvent(this,p.intValue(0),
                    p.intValue(2),new String(p.string(4))));
        }
    }
    
    class A001 extends GarminApplProtocol {
        static final String debugClass = "A001";
        public String gpsDebugClass() {
            return debugClass;
        }
        
        public void capabilities(byte[] b) {
            GarminPacket p = new GarminPacket(b);
            // The entry count is the byte length divided by 3 with truncation. For example, 10
            // bytes give 3 entries at offsets 0, 3 and 6, and the last byte is ignored; fewer than
            // 3 bytes give an empty array.
            CapabilitiesEvent e = new CapabilitiesEvent(this,b.length/3);
            for (int i=0; i<b.length/3; i++)
                e.capabilities[i] = new String(p.charValue(i*3))+(new Integer(p.intValue(i*3+1)));
            GpsDebug.println(this,"Got capabilities");
            controlListener.capabilitiesEvent(e);
        }
    }
    
    /**
     * Command-level base: each subclass maps the same eight operations to its own command numbers
     * on the link.
     */
    abstract class A01x extends GarminApplProtocol {
        public abstract void almanacCmd();
        public abstract void waypointsCmd();
        public abstract void trackpointsCmd();
        public abstract void complete();
        public abstract void abort();
        public abstract void powerOff();
        public abstract void startPvtCmd();
        public abstract void stopPvtCmd();
    }
    
    class A010 extends A01x {
        /**
         * Command numbers that this level's methods pass to the link.
         */
        static final int Cmnd_Abort_Transfer = 0;
        static final int Cmnd_Transfer_Alm = 1;
        static final int Cmnd_Transfer_Posn = 2;
        static final int Cmnd_Transfer_Prx = 3;
        static final int Cmnd_Transfer_Rte = 4;
        static final int Cmnd_Transfer_Time = 5;
        static final int Cmnd_Transfer_Trk = 6;
        static final int Cmnd_Transfer_Wpt = 7;
        static final int Cmnd_Turn_Off_Pwr = 8;
        static final int Cmnd_Start_Pvt_Data = 49;
        static final int Cmnd_Stop_Pvt_Data = 50;
        static final String debugClass = "A010";
        public String gpsDebugClass() {
            return debugClass;
        }
        
        public void waypointsCmd() {
            GpsDebug.println(this,"Sending waypoint command: "+Cmnd_Transfer_Wpt);
            link.command(Cmnd_Transfer_Wpt);
        }
        public void trackpointsCmd() {
            GpsDebug.println(this,"Sending trackpoint command: "+Cmnd_Transfer_Trk);
            link.command(Cmnd_Transfer_Trk);
        }
        /**
         * Completion goes through link.complete with the waypoint transfer number as its argument.
         */
        public void complete() {
            GpsDebug.println(this,"Sending complete command: "+Cmnd_Transfer_Wpt);
            link.complete(Cmnd_Transfer_Wpt);
        }
        public void abort() {
            GpsDebug.println(this,"Sending abort command: "+Cmnd_Abort_Transfer);
            link.command(Cmnd_Abort_Transfer);
        }
        public void powerOff() {
            GpsDebug.println(this,"Sending power off command: "+Cmnd_Turn_Off_Pwr);
            link.command(Cmnd_Turn_Off_Pwr);
        }
        public void almanacCmd() {
            GpsDebug.println(this,"Sending almanac command: "+Cmnd_Transfer_Alm);
            link.command(Cmnd_Transfer_Alm);
        }
        public void startPvtCmd() {
            GpsDebug.println(this,"Sending startPVT command: "+Cmnd_Start_Pvt_Data);
            link.command(Cmnd_Start_Pvt_Data);
        }
        public void stopPvtCmd() {
            GpsDebug.println(this,"Sending stopPVT command: "+Cmnd_Stop_Pvt_Data);
            link.command(Cmnd_Stop_Pvt_Data);
        }
    }
    /**
     * Same operations with a different numbering; this level defines no track or PVT numbers, so
     * those methods send nothing.
     */
    class A011 extends A01x {
        static final int Cmnd_Abort_Transfer = 0;
        static final int Cmnd_Transfer_Alm = 4;
        static final int Cmnd_Transfer_Rte = 8;
        static final int Cmnd_Transfer_Time = 20;
        static final int Cmnd_Transfer_Wpt = 21;
        static final int Cmnd_Turn_Off_Pwr = 26;
        static final String debugClass = "A011";
        public String gpsDebugClass() {
            return debugClass;
        }
        public void waypointsCmd() {
            GpsDebug.println(this,"Sending waypoint command: "+Cmnd_Transfer_Wpt);
            link.command(Cmnd_Transfer_Wpt);
        }
        /**
         * Writes to standard error instead of the debug log and sends no command.
         */
        public void trackpointsCmd() {
            System.err.println("Cannot send trackpoint command through "+debugClass+" protocol");
        }
        public void complete() {
            GpsDebug.println(this,"Sending complete command: "+Cmnd_Transfer_Wpt);
            link.complete(Cmnd_Transfer_Wpt);
        }
        public void abort() {
            GpsDebug.println(this,"Sending abort command: "+Cmnd_Abort_Transfer);
            link.command(Cmnd_Abort_Transfer);
        }
        public void powerOff() {
            GpsDebug.println(this,"Sending power off command: "+Cmnd_Turn_Off_Pwr);
            link.command(Cmnd_Turn_Off_Pwr);
        }
        public void almanacCmd() {
            GpsDebug.println(this,"Sending almanac command: "+Cmnd_Transfer_Alm);
            link.command(Cmnd_Transfer_Alm);
        }
        /**
         * Both PVT calls only log, so callers get no error and the link receives nothing.
         */
        public void startPvtCmd() {
            GpsDebug.println(this,"Ignoring startPVT command");
        }
        public void stopPvtCmd() {
            GpsDebug.println(this,"Ignoring stopPVT command");
        }
    }
       
    class A100 extends GarminApplProtocol {
        static final String debugClass = "A100";
        public String gpsDebugClass() {
            return debugClass;
        }
        
        /**
         * Wraps the payload and forwards it unparsed, leaving decoding to the data listener.
         */
        public void waypointData(byte[] b) {
            GarminPacket p = new GarminPacket(b);
            GpsDebug.println(this,"Got waypoint");
            dataListener.waypointEvent(new WaypointEvent(this,p));
        }
    }
    
    class A300 extends GarminApplProtocol {
        static final String debugClass = "A300";
        public String gpsDebugClass() {
            return debugClass;
        }
        
        /**
         * Here a header is only reported as an error and no event is raised; the subclasses
         * override this to forward it.
         */
        public void trackHeader(byte[] b) {
            System.err.println("Track header should not be possible with "+debugClass+" protocol");
        }
        public void trackData(byte[] b) {
            GarminPacket p = new GarminPacket(b);
            GpsDebug.println(this,"Got track");
            dataListener.trackEvent(new TrackEvent(this,p));
        }
    }
    
    /**
     * Inherits trackData from A300 and adds header forwarding; it returns its own name constant
     * because the inherited gpsDebugClass would report A300.
     */
    class A301 extends A300 {
        static final String debugClassA301 = "A301";
        public String gpsDebugClass() {
            return debugClassA301;
        }
        
        public void trackHeader(byte[] b) {
            GarminPacket p = new GarminPacket(b);
            GpsDebug.println(this,"Got track header");
            dataListener.trackHeaderEvent(new TrackHeaderEvent(this,p));
        }
    }
    
    /**
     * Behaves the same as A301 but reports its own debug name.
     */
    class A302 extends A300 {
        static final String debugClassA302 = "A302";
        public String gpsDebugClass() {
            return debugClassA302;
        }
        
        public void trackHeader(byte[] b) {
            GarminPacket p = new GarminPacket(b);
            GpsDebug.println(this,"Got track header");
            dataListener.trackHeaderEvent(new TrackHeaderEvent(this,p));
        }
    }
    
    class A500 extends GarminApplProtocol {
        static final String debugClass = "A500";
        public String gpsDebugClass() {
            return debugClass;
        }
        
        /**
         * Forwards the raw almanac payload as an event without parsing it.
         */
        public void almanacData(byte[] b) {
            GarminPacket p = new GarminPacket(b);
            GpsDebug.println(this,"Got almanac data");
            dataListener.almanacEvent(new AlmanacEvent(this,p));
        }
    }
    
    class A800 extends GarminApplProtocol {
        static final String debugClass = "A800";
        public String gpsDebugClass() {
            return debugClass;
        }
        
        /**
         * Forwards the raw PVT payload as an event without parsing it.
         */
        public void pvtData(byte[] b) {
            GarminPacket p = new GarminPacket(b);
            GpsDebug.println(this,"Got PVT data");
            dataListener.pvtEvent(new PvtEvent(this,p));
        }
    }
}
