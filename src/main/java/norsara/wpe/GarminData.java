/*
 * Translates between the application's waypoint, trackpoint, almanac and position objects and the
 * fixed byte layouts of GarminPacket, choosing one codec per record family from the numeric levels
 * given to setDataLevel. Outbound, storeWaypoints snapshots a list, and each readyEvent from the
 * GarminAppl sends the next encoded waypoint until the list runs out and complete() is called.
 * Inbound, the GarminAppl.DataListener callbacks hand each packet to the current codec for its
 * family, which decodes it and forwards a typed event to the single registered listener, usually
 * followed by a RecordsEvent for progress. The count field is shared by every family and is reset
 * by each load or store entry point.
 */
package norsara.wpe;

import java.util.Date;
import java.util.EventObject;
import java.util.Vector;

public class GarminData implements GarminAppl.DataListener, GpsDebugInterface
{
    /**
     * Each constant equals its own level number, so setDataLevel can switch directly on the raw
     * integer and its debug line can print it as "D" + level. Values 100 to 155 select waypoint
     * layouts, 300 to 304 trackpoint layouts, 310 to 312 track header layouts, 500 to 551 almanac
     * layouts and 800 the position layout.
     */
    static final int D100 = 100, D101 = 101, D102 = 102, D103 = 103, 
        D104 = 104, D105 = 105, D106 = 106, D107 = 107,
        D108 = 108, D109 = 109, D110 = 110, D150 = 150, 
        D151 = 151, D152 = 152, D154 = 154, D155 = 155, 
        D300 = 300, D301 = 301, D302 = 302, D303 = 303,
        D304 = 304, D310 = 310, D311 = 311, D312 = 312, 
        D500 = 500, D501 = 501, D550 = 550, D551 = 551, 
        D800 = 800;
    /**
     * Only one listener is held, and addEventListener overwrites it. The decoding paths call it
     * without a null check, so it must be set before any transfer starts; readyEvent prints a
     * warning when it is null.
     */
    GarminDataEventListener listener;
    /**
     * Set by appl(). The codecs send their commands and waypoint packets through it, so it must be
     * set before any load, store or PVT start.
     */
    GarminAppl appl;
    /**
     * Current codec for each record family. Each stays null until setDataLevel receives a level of
     * that family, and a later level of the same family replaces it. Only readyEvent checks for
     * null; the other entry points and callbacks use these fields directly.
     */
    GarminDataWaypoint wpt;
    GarminDataTrackpoint trk;
    GarminDataTrackHeader hdr;
    GarminDataAlmanac alm;
    GarminDataPvt pvt;
    /**
     * Record counter shared by all families and reached by the inner codecs as the outer field.
     * The load and store entry points reset it to 0 and the event handlers advance it, so its
     * numbers only make sense when one transfer runs at a time.
     */
    int count;

    /**
     * Base for every event sent to the listener. The source is either the GarminData instance, for
     * the opening progress event of a load or store, or the inner codec object that produced the
     * event.
     */
    class Event extends EventObject
    {
        Event(Object source)
        {
            super(source);
        }
    }
    
    class WaypointEvent extends Event
    {
        Waypoint waypoint;
        
        WaypointEvent(Object source, Waypoint waypoint)
        {
            super(source);
            this.waypoint = waypoint;
        }
    }
    
    class TrackpointEvent extends Event
    {
        /**
         * name is the track name stored from the last header packet. start is true when this point
         * begins a new track segment, as decided by the trackpoint codec in use.
         */
        String name;
        Boolean start;
        Trackpoint trackpoint;
        
        TrackpointEvent(Object source, String name, Boolean start, Trackpoint trackpoint)
        {
            super(source);
            this.name = name;
            this.start = start;
            this.trackpoint = trackpoint;
        }
    }
    
    class RecordsEvent extends Event
    {
        /**
         * Progress value. Per-record events report the counter before it is incremented, so the
         * first record reports 0, and the closing event of an upload reports the full length.
         */
        int count;
        
        RecordsEvent(Object source, int count)
        {
            super(source);
            this.count = count;
        }
    }
    
    class AlmanacEvent extends Event
    {
        Almanac almanac;
        
        AlmanacEvent(Object source, Almanac almanac)
        {
            super(source);
            this.almanac = almanac;
        }
    }
    
    class PvtEvent extends Event
    {
        Pvt pvt;
        
        PvtEvent(Object source, Pvt pvt)
        {
            super(source);
            this.pvt = pvt;
        }
    }
    
    interface GarminDataEventListener
    {
        void waypointEvent(WaypointEvent wptEvent);
        void trackpointEvent(TrackpointEvent trkEvent);
        void recordsEvent(RecordsEvent recsEvent);
        void almanacEvent(AlmanacEvent almEvent);
        void pvtEvent(PvtEvent pvtEvent);
    }
    
    /**
     * Replaces any earlier listener rather than adding to a list.
     */
    void addEventListener(GarminDataEventListener gdl)
    {
        listener = gdl;
    }
    
    /**
     * Keeps the application object that the codecs use for their commands. The debug line names it
     * by its gpsDebugClass tag.
     */
    public void appl(GarminAppl appl)
    {
        this.appl = appl;
        GpsDebug.println(this, "Added event listener to " + appl.gpsDebugClass());
    }
    
    /**
     * Each call sets the codec of at most one family, so a device that reports several levels
     * needs one call per level. Across families the order of calls does not matter; within a
     * family the last call wins. A level missing from the switch leaves every codec unchanged,
     * though the attempt is still logged. Example: setDataLevel(108) followed by setDataLevel(301)
     * leaves wpt a D108 and trk a D301.
     */
    public void setDataLevel(int level)
    {
        GpsDebug.println(this, "Set data level D" + level);
        switch(level)
        {
            case D100:
                wpt = new D100();
                break;
            case D101:
                wpt = new D101();
                break;
            case D102:
                wpt = new D102();
                break;
            case D103:
                wpt = new D103();
                break;
            case D104:
                wpt = new D104();
                break;
            case D105:
                wpt = new D105();
                break;
            case D106:
                wpt = new D106();
                break;
            case D107:
                wpt = new D107();
                break;
            case D108:
                wpt = new D108();
                break;
            case D109:
                wpt = new D109();
                break;
            case D110:
                wpt = new D110();
                break;
            case D150:
                wpt = new D150();
                break;
            case D151:
                wpt = new D151();
                break;
            case D152:
                wpt = new D152();
                break;
            case D154:
                wpt = new D154();
                break;
            case D155:
                wpt = new D155();
                break;
            case D300:
                trk = new D300();
                break;
            case D301:
                trk = new D301();
                break;
            case D302:
                trk = new D302();
                break;
            case D303:
                trk= new D303();
                break;
            case D304:
                trk= new D304();
                break;
            case D310:
                hdr = new D310();
                break;
            case D311:
                hdr = new D311();
                break;
            case D312:
                hdr = new D312();
                break;
            case D500:
                alm = new D500();
                break;
            case D501:
                alm = new D501();
                break;
            case D550:
                alm = new D550();
                break;
            case D551:
                alm = new D551();
                break;
            case D800:
                pvt = new D800();
                break;
        }
    }
    
    /**
     * Base for waypoint codecs. Subclasses map one packet to a Waypoint and back, while this class
     * drives the upload sequence and reports progress. The waypoints array holds the pending
     * upload and is non-null only between storeWaypoints and the readyEvent that finishes it.
     */
    abstract class GarminDataWaypoint 
    {
        Waypoint[] waypoints;
        
        abstract protected Waypoint waypoint(GarminPacket packet);
        abstract protected GarminPacket packet(Waypoint waypoint);
        
        /**
         * Copies the vector's elements into a new array, so later changes to the vector's size or
         * order do not affect an upload already under way. No packet is sent here; the first one
         * goes out on the next readyEvent.
         */
        public void storeWaypoints(Vector<Waypoint> waypoints)
        {
            int records = waypoints.size();
            this.waypoints = new Waypoint[records];
            for (int i = 0; i < records; i++)
                this.waypoints[i] = waypoints.elementAt(i);
            // appl.records receives the total before any packet goes out. For an empty vector this
            // is 0, and the next readyEvent finds count == 0 == length, so it completes at once
            // with progress 0.
            appl.records(records);
        }
        
        /**
         * Only issues the request. Decoded waypoints arrive later through waypointEvent.
         */
        public void loadWaypoints()
        {
            appl.waypointsCmd();
        }
        
        /**
         * Called once per ready signal and sends at most one waypoint per call. Trace with two
         * stored waypoints and count reset to 0: the first call sends index 0 and reports 0, the
         * second sends index 1 and reports 1, and the third finds count == 2, clears the array,
         * calls complete() and reports 2. Later calls do nothing because the array is null.
         */
        public void readyEvent()
        {
            if (listener == null)
                System.out.println("Data listener is null!!!");
            // count indexes the pending array. The outer storeWaypoints must reset it to 0 so that
            // the first packet sent is index 0.
            if (waypoints != null && count < waypoints.length)
            {
                appl.waypoint(packet(waypoints[count]));
                listener.recordsEvent(new RecordsEvent(this, count));
                count++;
            }
            else if (waypoints != null && count == waypoints.length)
            {
                // Clearing the array before complete() turns any later readyEvent into a no-op, so
                // complete() is issued once per upload.
                waypoints = null;
                appl.complete();
                listener.recordsEvent(new RecordsEvent(this, count));
            }
        }
        
        /**
         * Decodes one incoming waypoint with the subclass layout and forwards it. It then reports
         * the counter before incrementing it, so the first received waypoint reports 0.
         */
        public void waypointEvent(GarminPacket wptPacket)
        {
            listener.waypointEvent(new WaypointEvent(this, waypoint(wptPacket)));
            listener.recordsEvent(new RecordsEvent(this, count++));
        }
        
        /**
         * Timeouts are ignored and no state is reset.
         */
        public void timeoutEvent()
        {
        }
    }
    
    /**
     * Base for trackpoint codecs. Subclasses decode the position and decide the new-segment flag,
     * and a null decode causes the packet to be dropped.
     */
    abstract class GarminDataTrackpoint
    {
        protected abstract Trackpoint trackpoint(GarminPacket packet);
        protected abstract Boolean start(GarminPacket packet);
        
        public void loadTrackpoints()
        {
            appl.trackpointsCmd();
        }
        
        /**
         * trackpoint(packet) runs before start(packet). D303 and D304 depend on this order: a
         * separator packet sets their newTrack flag inside trackpoint, and start consumes that
         * flag on the next real point. A null result sends nothing and leaves count unchanged. The
         * track name comes from hdr, so a header level must be set before track data arrives.
         */
        public void trackpointEvent(GarminPacket packet)
        {
            Trackpoint trackpoint = trackpoint(packet);
            if (trackpoint != null)
            {
                listener.trackpointEvent(new TrackpointEvent(this, hdr.currentName, start(packet), trackpoint));
                listener.recordsEvent(new RecordsEvent(this, count++));
            }
        }
        
        public void timeoutEvent()
        {
        }
    }
    
    /**
     * Keeps the name from the most recent header packet. Every trackpoint after it is labelled
     * with that name until the next header replaces it. Before any header arrives, currentName is
     * null.
     */
    abstract class GarminDataTrackHeader
    {
        String currentName;
        
        protected abstract String name(GarminPacket packet);
        
        public void trackheaderEvent(GarminPacket packet)
        {
            currentName = name(packet);
        }
    }
    
    /**
     * Base for almanac codecs. The number passed to almanac() is a 1-based arrival position; D500
     * and D501 use it, while D550 and D551 replace it.
     */
    abstract class GarminDataAlmanac
    {
        abstract Almanac almanac(GarminPacket packet, int number);
        
        public void loadAlmanac()
        {
            appl.almanacCmd();
        }
        
        /**
         * Passes count + 1 so the first record after loadAlmanac is numbered 1, then reports count
         * before incrementing it. For the first record this gives number 1 and progress 0.
         */
        public void almanacEvent(GarminPacket packet)
        {
            listener.almanacEvent(new AlmanacEvent(this, almanac(packet, count + 1)));
            listener.recordsEvent(new RecordsEvent(this, count++));
        }
    }
    
    /**
     * Base for position codecs. start and stop only send commands, and each incoming packet is
     * decoded and forwarded without a progress event or any change to count.
     */
    abstract class GarminDataPvt
    {
        abstract Pvt pvt(GarminPacket packet);
        
        public void start()
        {
            appl.startCmd();
        }
        
        public void stop()
        {
            appl.stopCmd();
        }
        
        public void pvtEvent(GarminPacket packet)
        {
            listener.pvtEvent(new PvtEvent(this, pvt(packet)));
        }
    }
    
    /**
     * Debug identity reported through GpsDebugInterface for lines logged with this object as
     * source. The inner codecs declare their own gpsDebugClass tags.
     */
    static final String gpsClass = "DTA"; 
    public String gpsDebugClass()
    {
        return gpsClass;
    } 
    public int gpsDebugLevel()
    {
        return 2;
    }
    
    /////
    // Data Level 100, 101, 102, 103, 104
    ////
    
    public void storeWaypoints(Vector<Waypoint> waypoints)
    {
        // The reset comes before delegating, so the upload starts at index 0, which readyEvent
        // relies on.
        count = 0;
        wpt.storeWaypoints(waypoints);
        // This opening progress event has the GarminData instance as source and reports 0, because
        // no packet goes out until the next readyEvent.
        listener.recordsEvent(new RecordsEvent(this, count));
    }
    
    public void loadWaypoints()
    {
        // Reset so that received waypoints are reported starting from 0.
        count = 0;
        wpt.loadWaypoints();
        listener.recordsEvent(new RecordsEvent(this, count));
    }
    
    /**
     * Fixed 58-byte layout: a 6-byte name at 0, latitude at 6, longitude at 10, a 4-byte field at
     * 14, and a 40-byte text field at 18 (6 + 4 + 4 + 4 + 40 = 58). It carries no altitude or
     * symbol, so decoding supplies altitude 0.0 and a default Symbol.
     */
    class D100 extends GarminDataWaypoint
    {
        static final String gpsClass = "D100"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 

        public Waypoint waypoint(GarminPacket wpt)
        {
            // Coordinates are stored as integers and multiplied by GarminPacket.resolution to get
            // degrees on decode. Encode divides by the same factor and casts to int, so a round
            // trip returns the value cut to a whole number of units.
            return new Waypoint(
                    new WptName(new String(wpt.string(0, 6))),
                    new Latitude(wpt.longValue(6) * GarminPacket.resolution),
                    new Longitude(wpt.longValue(10) * GarminPacket.resolution),
                    new Float(0.0),
                    new Symbol(),
                    new String(wpt.string(18, 40)));
        }

        public GarminPacket packet(Waypoint waypoint)
        {
            GarminPacket wpt = new GarminPacket(6 + 4 + 4 + 4 + 40);

            wpt.stringSet(0, waypoint.name.toString().getBytes());
            // The (int) cast truncates toward zero, so in both hemispheres the lost fraction moves
            // the value toward zero.
            wpt.longSet(6, (int)(waypoint.latitude.degrees() / GarminPacket.resolution));
            wpt.longSet(10, (int)(waypoint.longitude.degrees() / GarminPacket.resolution));
            wpt.longSet(14, 0); // link
            // Bytes 18 to 57 are set to 32, the ASCII space, so the 40-byte text field goes out
            // blank and the waypoint's description is not written.
            for (int i = 18; i < 6 + 4 + 4 + 4 + 40; i++)
                wpt.byteSet(i, 32);
            return wpt;
        }
    }
    
    /**
     * Extends the 58-byte D100 layout with a float at 58 and a one-byte symbol at 62, for 63 bytes
     * in all. Decode maps the symbol byte through SymbolField.findGps.
     */
    class D101 extends GarminDataWaypoint
    {
        static final String gpsClass = "D101"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 
        
        public Waypoint waypoint(GarminPacket wpt)
        {
            return new Waypoint(new WptName(new String(wpt.string(0, 6))),
                    new Latitude(wpt.longValue(6) * GarminPacket.resolution),
                    new Longitude(wpt.longValue(10) * GarminPacket.resolution),
                    new Float(0.0),
                    SymbolField.findGps(wpt.byteValue(62)),
                    new String(wpt.string(18, 40)));
        } 

        public GarminPacket packet(Waypoint waypoint)
        {
            GarminPacket wpt = new GarminPacket(6 + 4 + 4 + 4 + 40 + 4 + 1);

            wpt.stringSet(0, waypoint.name.toString().getBytes());
            wpt.longSet(6, (int) (waypoint.latitude.degrees() / GarminPacket.resolution));
            wpt.longSet(10, (int) (waypoint.longitude.degrees() / GarminPacket.resolution));
            wpt.longSet(14, 0); // link
            for (int i = 18; i < 6 + 4 + 4 + 4 + 40; i++)
                wpt.byteSet(i, 32);
            // The float at 58 always carries the constant 1e25F; no Waypoint value is sent there.
            wpt.floatSet(58, 1e25F);
            // Only one byte of the symbol fits this layout, and byteValue() narrows it to that
            // byte.
            wpt.byteSet(62, waypoint.symbol.byteValue());
            return wpt;
        }
    }
    
    /**
     * Same as D101 except the symbol at 62 takes two bytes, making 64 in all (62 + 2). So intValue
     * and intSet work on two-byte fields in this layout.
     */
    class D102 extends GarminDataWaypoint
    {
        static final String gpsClass = "D102"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 
        
        public Waypoint waypoint(GarminPacket wpt)
        {
            return new Waypoint(new WptName(new String(wpt.string(0, 6))),
                    new Latitude(wpt.longValue(6) * GarminPacket.resolution),
                    new Longitude(wpt.longValue(10) * GarminPacket.resolution),
                    new Float(0.0),
                    SymbolField.findGps(wpt.intValue(62)),
                    new String(wpt.string(18, 40)));
        } 

        public GarminPacket packet(Waypoint waypoint)
        {
            GarminPacket wpt = new GarminPacket(6 + 4 + 4 + 4 + 40 + 4 + 2);

            wpt.stringSet(0, waypoint.name.toString().getBytes());
            wpt.longSet(6, (int) (waypoint.latitude.degrees() / GarminPacket.resolution));
            wpt.longSet(10, (int) (waypoint.longitude.degrees() / GarminPacket.resolution));
            wpt.longSet(14, 0); // link
            for (int i = 18; i < 6 + 4 + 4 + 4 + 40; i++)
                wpt.byteSet(i, 32);
            wpt.floatSet(58, 1e25F);
            // shortValue keeps the full 16-bit symbol, unlike the single byte sent by D101.
            wpt.intSet(62, waypoint.symbol.shortValue());
            return wpt;
        }
    }
    
    /**
     * 60-byte layout: the D100 fields plus a symbol byte at 58 and a byte at 59 sent as 0. It has
     * no float field, and decode reads the symbol from 58.
     */
    class D103 extends GarminDataWaypoint
    {
        static final String gpsClass = "D103"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 
        
        public Waypoint waypoint(GarminPacket wpt)
        {
            return new Waypoint(new WptName(new String(wpt.string(0, 6))),
                    new Latitude(wpt.longValue(6) * GarminPacket.resolution),
                    new Longitude(wpt.longValue(10) * GarminPacket.resolution),
                    new Float(0.0),
                    SymbolField.findGps(wpt.byteValue(58)),
                    new String(wpt.string(18, 40)));
        } 

        public GarminPacket packet(Waypoint waypoint)
        {
            GarminPacket wpt = new GarminPacket(6 + 4 + 4 + 4 + 40 + 2);

            wpt.stringSet(0, waypoint.name.toString().getBytes());
            wpt.longSet(6, (int) (waypoint.latitude.degrees() / GarminPacket.resolution));
            wpt.longSet(10, (int) (waypoint.longitude.degrees() / GarminPacket.resolution));
            wpt.longSet(14, 0); // link
            for (int i = 18; i < 6 + 4 + 4 + 4 + 40; i++)
                wpt.byteSet(i, 32);
            wpt.byteSet(58, waypoint.symbol.byteValue());
            wpt.byteSet(59, 0); // dspl
            return wpt;
        }
    }
    
    /**
     * 65 bytes: the D100 fields, the constant 1e25F float at 58, a two-byte symbol at 62 and a
     * zero byte at 64 (58 + 4 + 2 + 1 = 65).
     */
    class D104 extends GarminDataWaypoint
    {
        static final String gpsClass = "D104"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 
        
        public Waypoint waypoint(GarminPacket wpt)
        {
            return new Waypoint(new WptName(new String(wpt.string(0, 6))),
                    new Latitude(wpt.longValue(6) * GarminPacket.resolution),
                    new Longitude(wpt.longValue(10) * GarminPacket.resolution),
                    new Float(0.0),
                    SymbolField.findGps(wpt.intValue(62)),
                    new String(wpt.string(18, 40)));
        } 

        public GarminPacket packet(Waypoint waypoint)
        {
            GarminPacket wpt = new GarminPacket(6 + 4 + 4 + 4 + 40 + 7);

            wpt.stringSet(0, waypoint.name.toString().getBytes());
            wpt.longSet(6, (int) (waypoint.latitude.degrees() / GarminPacket.resolution));
            wpt.longSet(10, (int) (waypoint.longitude.degrees() / GarminPacket.resolution));
            wpt.longSet(14, 0); // link
            for (int i = 18; i < 6 + 4 + 4 + 4 + 40; i++)
                wpt.byteSet(i, 32);
            wpt.floatSet(58, 1e25F);
            wpt.intSet(62, waypoint.symbol.shortValue());
            wpt.byteSet(64, 0); // dspl
            return wpt;
        }
    }
    
    ////
    // Data Level 105
    ////

    class D105 extends GarminDataWaypoint
    {
        /**
         * Variable-length layout with no fixed name width: latitude at 0, longitude at 4, a
         * two-byte symbol at 8, then the name from byte 10. The layout has no text field, so
         * decode returns an empty description.
         */
        static final String gpsClass = "D105"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 
        
        public Waypoint waypoint(GarminPacket wpt)
        {
            return new Waypoint(new WptName(new String(wpt.string(10))),
                    new Latitude(wpt.longValue(0) * GarminPacket.resolution),
                    new Longitude(wpt.longValue(4) * GarminPacket.resolution),
                    new Float(0.0),
                    SymbolField.findGps(wpt.intValue(8)),
                    new String());
        } 

        public GarminPacket packet(Waypoint waypoint)
        {
            String name = waypoint.name.toString();
            // One byte beyond the name is reserved. Example: the name "HOME" gives 4 + 4 + 2 + 4 +
            // 1 = 15 bytes.
            GarminPacket wpt = new GarminPacket(4 + 4 + 2 + name.length() + 1);
            wpt.longSet(0, (int) (waypoint.latitude.degrees() / GarminPacket.resolution));
            wpt.longSet(4, (int) (waypoint.longitude.degrees() / GarminPacket.resolution));
            wpt.intSet(8, waypoint.symbol.shortValue());
            wpt.stringSet(10, name.getBytes());
            return wpt;
        }
    }
    
    ////
    // Data Level 106
    ////
    
    class D106 extends GarminDataWaypoint
    {
        /**
         * The name starts at 24, after a prefix of latitude at 14, longitude at 18 and a two-byte
         * symbol at 22. Encode sets only bytes 0 and 1 of the first 14 explicitly and leaves bytes
         * 2 to 13 as GarminPacket creates them.
         */
        static final String gpsClass = "D106"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 
        
        public Waypoint waypoint(GarminPacket wpt)
        {
            return new Waypoint(new WptName(new String(wpt.string(24))),
                    new Latitude(wpt.longValue(14) * GarminPacket.resolution),
                    new Longitude(wpt.longValue(18) * GarminPacket.resolution),
                    new Float(0.0),
                    SymbolField.findGps(wpt.intValue(22)),
                    new String(wpt.string(24)));
        } 

        public GarminPacket packet(Waypoint waypoint)
        {
            String name = waypoint.name.toString();
            // Example: the name "HOME" gives 1 + 13 + 4 + 4 + 2 + 4 + 2 = 30 bytes.
            GarminPacket wpt = new GarminPacket(1 + 13 + 4 + 4 + 2 + name.length() + 2);
            wpt.byteSet(0, 0);
            wpt.byteSet(1, 0);
            wpt.longSet(14, (int) (waypoint.latitude.degrees() / GarminPacket.resolution));
            wpt.longSet(18, (int) (waypoint.longitude.degrees() / GarminPacket.resolution));
            wpt.intSet(22, waypoint.symbol.shortValue());
            wpt.stringSet(24, name.getBytes());
            return wpt;
        }
    }
    
    ////
    // Data Level 107
    ////
    
    class D107 extends GarminDataWaypoint
    {
        /**
         * 65 bytes: the D100 fields, a symbol byte at 58, a zero at 59, the constant 1e25F float
         * at 60 and a zero byte at 64 (58 + 1 + 1 + 4 + 1 = 65). Decode reads the same 58-byte
         * head and takes the symbol from 58, as D103 does.
         */
        static final String gpsClass = "D107"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 
        
        public Waypoint waypoint(GarminPacket wpt)
        {
            return new Waypoint(new WptName(new String(wpt.string(0, 6))),
                    new Latitude(wpt.longValue(6) * GarminPacket.resolution),
                    new Longitude(wpt.longValue(10) * GarminPacket.resolution),
                    new Float(0.0),
                    SymbolField.findGps(wpt.byteValue(58)),
                    new String(wpt.string(18, 40)));
        } 

        public GarminPacket packet(Waypoint waypoint)
        {
            GarminPacket wpt = new GarminPacket(6 + 4 + 4 + 4 + 40 + 1 + 1 + 4 + 1);

            wpt.stringSet(0, waypoint.name.toString().getBytes());
            wpt.longSet(6, (int) (waypoint.latitude.degrees() / GarminPacket.resolution));
            wpt.longSet(10, (int) (waypoint.longitude.degrees() / GarminPacket.resolution));
            wpt.longSet(14, 0); // link
            for (int i = 18; i < 6 + 4 + 4 + 4 + 40; i++)
                wpt.byteSet(i, 32);
            wpt.byteSet(58, waypoint.symbol.byteValue());
            wpt.byteSet(59, 0); // dspl
            wpt.floatSet(60, 1e25F);
            wpt.byteSet(64, 0);
            return wpt;
        }
    }
    
    ////
    // Data Level 108
    ////
    
    class D108 extends GarminDataWaypoint
    {
        /**
         * Variable layout: a 48-byte fixed head, then the trimmed name and the trimmed
         * description, each followed by one byte. Decode finds the description at the offset
         * nextString(48) returns for the string after the name, so the two strings must be
         * adjacent as encode writes them. Altitude is a float at 32 and the symbol a two-byte
         * value at 4, both ways.
         */
        static final String gpsClass = "D108"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 
        
        public Waypoint waypoint(GarminPacket wpt)
        {
            return new Waypoint(new WptName(new String(wpt.string(48))),
                    new Latitude(wpt.longValue(24) * GarminPacket.resolution),
                    new Longitude(wpt.longValue(28) * GarminPacket.resolution),
                    new Float(wpt.floatValue(32)),
                    SymbolField.findGps(wpt.intValue(4)),
                    new String(wpt.string(wpt.nextString(48))));
        } 

        public GarminPacket packet(Waypoint waypoint)
        {
            // Trimming happens before sizing, so leading and trailing spaces are left out of both
            // the packet and its length. Example: name "CAMP" and description "LAKE" give 48 + 4 +
            // 4 + 6 = 62 bytes, with the description at 48 + 4 + 1 = 53.
            String name = waypoint.name.toString().trim();
            String desc = waypoint.description.trim();
            GarminPacket wpt = new GarminPacket(48 + name.length() + desc.length() + 6);
            // Bytes 0 to 3 are the same constants for every waypoint. D109 and D110 write
            // different values in the same positions.
            wpt.byteSet(0, 0);
            wpt.byteSet(1, 255);
            wpt.byteSet(2, 0);
            wpt.byteSet(3, 96);
            wpt.intSet(4, waypoint.symbol.shortValue());
            // Bytes 6 to 11 are set to zero and bytes 12 to 23 to 255.
            for (int i = 6; i < 6 + 6; i++)
                wpt.byteSet(i, 0);
            for (int i = 12; i < 12 + 12; i++)
                wpt.byteSet(i, 255);
            wpt.longSet(24, (int) (waypoint.latitude.degrees() / GarminPacket.resolution));
            wpt.longSet(28, (int) (waypoint.longitude.degrees() / GarminPacket.resolution));
            wpt.floatSet(32, waypoint.altitude);
            // The floats at 36 and 40 both carry the constant 1e25F, and the two-byte fields at 44
            // and 46 are each filled with two spaces.
            wpt.floatSet(36, 1e25F);
            wpt.floatSet(40, 1e25F);
            wpt.stringSet(44, new String("  ").getBytes());
            wpt.stringSet(46, new String("  ").getBytes());
            wpt.stringSet(48, name.getBytes());
            // The + 1 skips one byte after the name. The reader's nextString(48) must land at that
            // offset for the description to be found.
            wpt.stringSet(48 + name.length() + 1, desc.getBytes());
            return wpt;
        }
    }
    
    ////
    // Data Level 109
    ////
    
    class D109 extends GarminDataWaypoint
    {
        /**
         * Same head as D108 but 52 bytes long: an extra 4-byte field at 48, written as -1, moves
         * the name to 52 and the description to 52 + name length + 1. The constants in bytes 0 to
         * 3 differ from D108. Example: "CAMP" with "LAKE" gives 52 + 4 + 4 + 6 = 66 bytes.
         */
        static final String gpsClass = "D109"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 
        
        public Waypoint waypoint(GarminPacket wpt)
        {
            return new Waypoint(new WptName(new String(wpt.string(52))),
                    new Latitude(wpt.longValue(24) * GarminPacket.resolution),
                    new Longitude(wpt.longValue(28) * GarminPacket.resolution),
                    new Float(wpt.floatValue(32)),
                    SymbolField.findGps(wpt.intValue(4)),
                    new String(wpt.string(wpt.nextString(52))));
        } 

        public GarminPacket packet(Waypoint waypoint)
        {
            String name = waypoint.name.toString().trim();
            String desc = waypoint.description.trim();
            GarminPacket wpt = new GarminPacket(52 + name.length() + desc.length() + 6);
            wpt.byteSet(0, 1);
            wpt.byteSet(1, 0);
            wpt.byteSet(2, 31);
            wpt.byteSet(3, 112);
            wpt.intSet(4, waypoint.symbol.shortValue());
            for (int i = 6; i < 6 + 6; i++)
                wpt.byteSet(i, 0);
            for (int i = 12; i < 12 + 12; i++)
                wpt.byteSet(i, 255);
            wpt.longSet(24, (int) (waypoint.latitude.degrees() / GarminPacket.resolution));
            wpt.longSet(28, (int) (waypoint.longitude.degrees() / GarminPacket.resolution));
            wpt.floatSet(32, waypoint.altitude);
            wpt.floatSet(36, 1e25F);
            wpt.floatSet(40, 1e25F);
            wpt.stringSet(44, new String("  ").getBytes());
            wpt.stringSet(46, new String("  ").getBytes());
            wpt.longSet(48, -1);
            wpt.stringSet(52, name.getBytes());
            wpt.stringSet(52 + name.length() + 1, desc.getBytes());
            return wpt;
        }
    }
    
    ////
    // Data Level 110
    ////
    
    class D110 extends GarminDataWaypoint
    {
        /**
         * Extends D109 to a 62-byte head by adding a float at 52, a 4-byte field at 56 and a
         * two-byte field at 60 before the name at 62. Example: the name "CAMP" with an empty
         * description gives 62 + 4 + 0 + 6 = 72 bytes.
         */
        static final String gpsClass = "D110"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 
        
        public Waypoint waypoint(GarminPacket wpt)
        {
            return new Waypoint(new WptName(new String(wpt.string(62))),
                    new Latitude(wpt.longValue(24) * GarminPacket.resolution),
                    new Longitude(wpt.longValue(28) * GarminPacket.resolution),
                    new Float(wpt.floatValue(32)),
                    SymbolField.findGps(wpt.intValue(4)),
                    new String(wpt.string(wpt.nextString(62))));
        } 

        public GarminPacket packet(Waypoint waypoint)
        {
            String name = waypoint.name.toString().trim();
            String desc = waypoint.description.trim();
            GarminPacket wpt = new GarminPacket(62 + name.length() + desc.length() + 6);
            wpt.byteSet(0, 1);
            wpt.byteSet(1, 0);
            wpt.byteSet(2, 31);
            wpt.byteSet(3, 128);
            wpt.intSet(4, waypoint.symbol.shortValue());
            for (int i = 6; i < 6 + 6; i++)
                wpt.byteSet(i, 0);
            for (int i = 12; i < 12 + 12; i++)
                wpt.byteSet(i, 255);
            wpt.longSet(24, (int) (waypoint.latitude.degrees() / GarminPacket.resolution));
            wpt.longSet(28, (int) (waypoint.longitude.degrees() / GarminPacket.resolution));
            wpt.floatSet(32, waypoint.altitude);
            wpt.floatSet(36, 1e25F);
            wpt.floatSet(40, 1e25F);
            wpt.stringSet(44, new String("  ").getBytes());
            wpt.stringSet(46, new String("  ").getBytes());
            wpt.longSet(48, -1);                // ct
            wpt.floatSet(52, 1e25F);            // temp
            wpt.longSet(56, -1);                // time
            wpt.intSet(60, 0);                  // Category
            wpt.stringSet(62, name.getBytes()); // name
            wpt.stringSet(62 + name.length() + 1, desc.getBytes()); // cmnt
            return wpt;
        }
    }

    ////
    // Data Level 150
    ////
    
    class D150 extends GarminDataWaypoint
    {
        /**
         * 116-byte fixed layout: a 6-byte name, spaces at 6 and 7, byte 8 set to 4, latitude at 9,
         * longitude at 13, a two-byte altitude at 17, 56 spaces from 19 to 74, and a 40-byte
         * description from 75. No symbol is carried, so decode uses a default Symbol.
         */
        static final String gpsClass = "D150"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 
        
        public Waypoint waypoint(GarminPacket wpt)
        {
            return new Waypoint(new WptName(new String(wpt.string(0, 6))),
                    new Latitude(wpt.longValue(9) * GarminPacket.resolution),
                    new Longitude(wpt.longValue(13) * GarminPacket.resolution),
                    new Float(wpt.intValue(17)),
                    new Symbol(),
                    new String(wpt.string(75, 40)));
        } 

        public GarminPacket packet(Waypoint waypoint)
        {
            GarminPacket wpt = new GarminPacket(116);
            wpt.stringSet(0, waypoint.name.toString().getBytes());
            wpt.byteSet(6, 32);
            wpt.byteSet(7, 32);
            wpt.byteSet(8, 4);
            wpt.longSet(9, (int) (waypoint.latitude.degrees() / GarminPacket.resolution));
            wpt.longSet(13, (int) (waypoint.longitude.degrees() / GarminPacket.resolution));
            // Altitude travels as a whole number because intValue() truncates the float: 123.7 is
            // sent as 123 and decodes as 123.0.
            wpt.intSet(17, waypoint.altitude.intValue());
            for (int i = 19; i < 19 + 56; i++)
                wpt.byteSet(i, 32);
            wpt.stringSet(75, waypoint.description.toString().getBytes());
            return wpt;
        }
    }
    
    /**
     * 124-byte layout: the 58-byte D100 head with the description written into the 40-byte field
     * at 18, a float of 0.0 at 58, 56 spaces from 62 to 117, a two-byte altitude at 118, spaces at
     * 120 and 121, a zero at 122 and the value 2 at 123 (58 + 4 + 56 + 2 + 2 + 1 + 1 = 124).
     * Unlike D100 to D107, this layout sends the description.
     */
    class D151 extends GarminDataWaypoint
    {
        static final String gpsClass = "D151"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 
        
        public Waypoint waypoint(GarminPacket wpt)
        {
            return new Waypoint(new WptName(new String(wpt.string(0, 6))),
                    new Latitude(wpt.longValue(6) * GarminPacket.resolution),
                    new Longitude(wpt.longValue(10) * GarminPacket.resolution),
                    new Float(wpt.intValue(118)),
                    new Symbol(),
                    new String(wpt.string(18, 40)));
        } 

        public GarminPacket packet(Waypoint waypoint)
        {
            GarminPacket wpt = new GarminPacket(6 + 4 + 4 + 4 + 40 + 4 + 56 + 2 + 2 + 1 + 1);
            wpt.stringSet(0, waypoint.name.toString().getBytes());
            wpt.longSet(6, (int) (waypoint.latitude.degrees() / GarminPacket.resolution));
            wpt.longSet(10, (int) (waypoint.longitude.degrees() / GarminPacket.resolution));
            wpt.longSet(14, 0); // link
            wpt.stringSet(18, waypoint.description.toString().getBytes());
            wpt.floatSet(58, 0.0F);
            for (int i = 62; i < 62 + 56; i++)
                wpt.byteSet(i, 32);
            wpt.intSet(118, waypoint.altitude.intValue());
            wpt.byteSet(120, 32);
            wpt.byteSet(121, 32);
            wpt.byteSet(122, 0);
            wpt.byteSet(123, 2);
            return wpt;
        }
    }

    ////
    // Data Level 152
    ////
    
    class D152 extends GarminDataWaypoint
    {
        /**
         * Identical to D151 except that byte 123 is written as 4. Decode is the same, so altitude
         * comes from the two-byte field at 118 and no symbol is read.
         */
        static final String gpsClass = "D152"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 
        
        public Waypoint waypoint(GarminPacket wpt)
        {
            return new Waypoint(new WptName(new String(wpt.string(0, 6))),
                    new Latitude(wpt.longValue(6) * GarminPacket.resolution),
                    new Longitude(wpt.longValue(10) * GarminPacket.resolution),
                    new Float(wpt.intValue(118)),
                    new Symbol(),
                    new String(wpt.string(18, 40)));
        } 

        public GarminPacket packet(Waypoint waypoint)
        {
            GarminPacket wpt = new GarminPacket(6 + 4 + 4 + 4 + 40 + 4 + 56 + 2 + 2 + 1 + 1);
            wpt.stringSet(0, waypoint.name.toString().getBytes());
            wpt.longSet(6, (int) (waypoint.latitude.degrees() / GarminPacket.resolution));
            wpt.longSet(10, (int) (waypoint.longitude.degrees() / GarminPacket.resolution));
            wpt.longSet(14, 0); // link
            wpt.stringSet(18, waypoint.description.toString().getBytes());
            wpt.floatSet(58, 0.0F);
            for (int i = 62; i < 62 + 56; i++)
                wpt.byteSet(i, 32);
            wpt.intSet(118, waypoint.altitude.intValue());
            wpt.byteSet(120, 32);
            wpt.byteSet(121, 32);
            wpt.byteSet(122, 0);
            wpt.byteSet(123, 4);
            return wpt;
        }
    }
    
    ////
    // Data Level 154
    ////
    
    class D154 extends GarminDataWaypoint
    {
        /**
         * D152 plus a two-byte symbol at 124, for 126 bytes. Decode reads that symbol through
         * SymbolField.findGps instead of using a default.
         */
        static final String gpsClass = "D154"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 
        
        public Waypoint waypoint(GarminPacket wpt)
        {
            return new Waypoint(new WptName(new String(wpt.string(0, 6))),
                    new Latitude(wpt.longValue(6) * GarminPacket.resolution),
                    new Longitude(wpt.longValue(10) * GarminPacket.resolution),
                    new Float(wpt.intValue(118)),
                    SymbolField.findGps(wpt.intValue(124)),
                    new String(wpt.string(18, 40)));
        } 

        public GarminPacket packet(Waypoint waypoint)
        {
            GarminPacket wpt = new GarminPacket(6 + 4 + 4 + 4 + 40 + 4 + 56 + 2 + 2 + 1 + 1 + 2);
            wpt.stringSet(0, waypoint.name.toString().getBytes());
            wpt.longSet(6, (int) (waypoint.latitude.degrees() / GarminPacket.resolution));
            wpt.longSet(10, (int) (waypoint.longitude.degrees() / GarminPacket.resolution));
            wpt.longSet(14, 0); // link
            wpt.stringSet(18, waypoint.description.toString().getBytes());
            wpt.floatSet(58, 0.0F);
            for (int i = 62; i < 62 + 56; i++)
                wpt.byteSet(i, 32);
            wpt.intSet(118, waypoint.altitude.intValue());
            wpt.byteSet(120, 32);
            wpt.byteSet(121, 32);
            wpt.byteSet(122, 0);
            wpt.byteSet(123, 4);
            wpt.intSet(124, waypoint.symbol.shortValue());
            return wpt;
        }
    }
    
    ////
    // Data Level 155
    ////
    
    class D155 extends GarminDataWaypoint
    {
        /**
         * D154 plus a zero byte at 126, for 127 bytes. Decode ignores the extra byte and works as
         * in D154.
         */
        static final String gpsClass = "D155"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 
        
        public Waypoint waypoint(GarminPacket wpt)
        {
            return new Waypoint(new WptName(new String(wpt.string(0, 6))),
                    new Latitude(wpt.longValue(6) * GarminPacket.resolution),
                    new Longitude(wpt.longValue(10) * GarminPacket.resolution),
                    new Float(wpt.intValue(118)),
                    SymbolField.findGps(wpt.intValue(124)),
                    new String(wpt.string(18, 40)));
        } 

        public GarminPacket packet(Waypoint waypoint)
        {
            GarminPacket wpt = new GarminPacket(6 + 4 + 4 + 4 + 40 + 4 + 56 + 2 + 2 + 1 + 1 + 2 + 1);
            wpt.stringSet(0, waypoint.name.toString().getBytes());
            wpt.longSet(6, (int) (waypoint.latitude.degrees() / GarminPacket.resolution));
            wpt.longSet(10, (int) (waypoint.longitude.degrees() / GarminPacket.resolution));
            wpt.longSet(14, 0); // link
            wpt.stringSet(18, waypoint.description.toString().getBytes());
            wpt.floatSet(58, 0.0F);
            for (int i = 62; i < 62 + 56; i++)
                wpt.byteSet(i, 32);
            wpt.intSet(118, waypoint.altitude.intValue());
            wpt.byteSet(120, 32);
            wpt.byteSet(121, 32);
            wpt.byteSet(122, 0);
            wpt.byteSet(123, 4);
            wpt.intSet(124, waypoint.symbol.shortValue());
            wpt.byteSet(126, 0);
            return wpt;
        }
    }
    
    ////
    // Data Level 300, 301, 302, 303, 304
    ////
    
    public void loadTrackpoints()
    {
        // Reset before the request so incoming trackpoints are counted from 0. trk.loadTrackpoints
        // is dispatched to the subclass, so D303 and D304 clear their segment state first.
        count = 0;
        trk.loadTrackpoints();
        // This opening event reports 0 with GarminData as source, before any point has arrived.
        listener.recordsEvent(new RecordsEvent(this, count));
    }
    
    /**
     * Simplest trackpoint layout: it carries no altitude, so the Trackpoint is built from three
     * values, and the start flag is read from the packet instead of being inferred.
     */
    class D300 extends GarminDataTrackpoint
    {
        /**
         * Layout: latitude at 0, longitude at 4, time at 8, and the new-track flag byte at 12. The
         * epoch offset is a long, so the *1000 to milliseconds cannot overflow int; device time 0
         * gives 631065600000 ms.
         */
        protected Trackpoint trackpoint(GarminPacket trk)
        {
            // device time counts seconds from 1989-12-31 00:00 UTC
            return new Trackpoint(
                    new Latitude(trk.longValue(0) * GarminPacket.resolution),
                    new Longitude(trk.longValue(4) * GarminPacket.resolution),
                    new Date((trk.longValue(8) + GarminPacket.dateOffset)*1000));
        }
        
        /**
         * Any nonzero byte counts as a start, not only 1.
         */
        protected Boolean start(GarminPacket trk)
        {
            return trk.byteValue(12) != 0;
        }
    }
    
    /**
     * An altitude float at 12 follows the time, and the new-segment byte sits at 20; bytes 16 to
     * 19 are not decoded.
     */
    class D301 extends GarminDataTrackpoint
    {
        protected Trackpoint trackpoint(GarminPacket trk)
        {
            return new Trackpoint(
                    new Latitude(trk.longValue(0) * GarminPacket.resolution),
                    new Longitude(trk.longValue(4) * GarminPacket.resolution),
                    new Date((trk.longValue(8) + GarminPacket.dateOffset)*1000),
                    new Float(trk.floatValue(12)));
        }
        
        protected Boolean start(GarminPacket trk)
        {
            return trk.byteValue(20) != 0;
        }
    }
    
    /**
     * Decodes the same first 16 bytes as D301. Only the flag moves, to offset 24, and bytes 16 to
     * 23 are not decoded.
     */
    class D302 extends GarminDataTrackpoint
    {
        protected Trackpoint trackpoint(GarminPacket trk)
        {
            return new Trackpoint(
                    new Latitude(trk.longValue(0) * GarminPacket.resolution),
                    new Longitude(trk.longValue(4) * GarminPacket.resolution),
                    new Date((trk.longValue(8) + GarminPacket.dateOffset)*1000),
                    new Float(trk.floatValue(12)));
        }
        
        protected Boolean start(GarminPacket trk)
        {
            return trk.byteValue(24) != 0;
        }
    }
    
    /**
     * The packet has no flag byte, so segment starts are inferred. newTrack is raised by a fresh
     * download or a separator packet and lowered by the first real point after it. Example: points
     * A, B, a separator, then C report A as a start, B as not, and C as a start.
     */
    class D303 extends GarminDataTrackpoint
    {
        /**
         * Starts as true, so the first point is flagged even when the codec is used without
         * loadTrackpoints.
         */
        private boolean newTrack = true;
        
        // Each download begins a track, whatever the last one ended on.
        public void loadTrackpoints()
        {
            newTrack = true;
            super.loadTrackpoints();
        }
        
        protected Trackpoint trackpoint(GarminPacket trk)
        {
            // A converted latitude above 90 degrees is not a real position, so such a packet marks
            // a break. Returning null makes trackpointEvent drop it with no event and no change to
            // count.
            if (GarminPacket.resolution * trk.longValue(0) > 90.0)
            {
                newTrack = true;
                return null;
            }
            else
            {
                return new Trackpoint(
                        new Latitude(trk.longValue(0) * GarminPacket.resolution),
                        new Longitude(trk.longValue(4) * GarminPacket.resolution),
                        new Date((trk.longValue(8) + GarminPacket.dateOffset)*1000),
                        new Float(trk.floatValue(12)));
            }
        }
        
        /**
         * Called only after trackpoint returned non-null, so it sees any flag trackpoint has just
         * set. It returns true once, then false until the next break.
         */
        protected Boolean start(GarminPacket trk)
        {
            if (newTrack)
            {
                newTrack = false;
                return true;
            }
            return false;
        }
    }
    
    /**
     * Same decoding and segment inference as D303. setDataLevel(304) creates this class, which has
     * its own newTrack flag.
     */
    class D304 extends GarminDataTrackpoint
    {
        private boolean newTrack = true;
        
        // Each download begins a track, whatever the last one ended on.
        public void loadTrackpoints()
        {
            newTrack = true;
            super.loadTrackpoints();
        }
        
        protected Trackpoint trackpoint(GarminPacket trk)
        {
            if (GarminPacket.resolution * trk.longValue(0) > 90.0)
            {
                newTrack = true;
                return null;
            }
            else
            {
                return new Trackpoint(
                        new Latitude(trk.longValue(0) * GarminPacket.resolution),
                        new Longitude(trk.longValue(4) * GarminPacket.resolution),
                        new Date((trk.longValue(8) + GarminPacket.dateOffset)*1000),
                        new Float(trk.floatValue(12)));
            }
        }
        
        protected Boolean start(GarminPacket trk)
        {
            if (newTrack)
            {
                newTrack = false;
                return true;
            }
            return false;
        }
    }
    
    ////
    // Data Level 310, 311, 312
    ////
    
    @Override
    public void trackHeaderEvent(GarminAppl.TrackHeaderEvent hdrEvent)
    {
        // Only stores the name; nothing reaches the listener until trackpoints arrive.
        this.hdr.trackheaderEvent(hdrEvent.packet);
    }
    
    @Override
    public void trackEvent(GarminAppl.TrackEvent trkEvent)
    {
        // No null check here, so trk must be set by a level from 300 to 304 before track packets
        // arrive.
        this.trk.trackpointEvent(trkEvent.packet);
    }
    
    @Override
    public void waypointEvent(GarminAppl.WaypointEvent wptEvent)
    {
        // Received waypoints go to the current waypoint codec, so wpt must already be set.
        this.wpt.waypointEvent(wptEvent.packet);
    }
    
    @Override
    public void readyEvent(GarminAppl.Event event)
    {
        // Ready signals drive waypoint uploads only. With no waypoint codec they are ignored, and
        // the codec does nothing when no upload is pending.
        if (wpt != null)
            wpt.readyEvent();
    }
    
    /**
     * Takes the track name from a string starting at byte 2; bytes 0 and 1 are not read.
     */
    class D310 extends GarminDataTrackHeader
    {
        protected String name(GarminPacket hdr)
        {
            return new String(hdr.string(2));
        }
    }
    
    /**
     * The packet carries no name, so a label is built from the two-byte number at 0. A value of 3
     * becomes "TRACK-3", with no zero padding.
     */
    class D311 extends GarminDataTrackHeader
    {
        protected String name(GarminPacket hdr)
        {
            return new String("TRACK-" + hdr.intValue(0));
        }
    }
    
    /**
     * Reads the name from byte 2, as D310 does.
     */
    class D312 extends GarminDataTrackHeader
    {
        protected String name(GarminPacket hdr)
        {
            return new String(hdr.string(2));
        }
    }
    
    ////
    // Data Level 500, 501, 550, 551 
    ////
    
    public void loadAlmanac()
    {
        // count restarts so that the satellites are numbered from PRN-01.
        count = 0;
        // Unlike the waypoint and track loads, this sends no opening RecordsEvent; the first
        // progress event comes with the first almanac record.
        alm.loadAlmanac();
    }
    
    @Override
    public void almanacEvent(GarminAppl.AlmanacEvent almEvent)
    {
        // alm must be set by a level from 500 to 551 before almanac packets arrive.
        this.alm.almanacEvent(almEvent.packet);
    }
    
    /**
     * Layout: a two-byte value at 0, then ten floats at 2, 6, and so on up to 38, so 2 + 10 × 4 =
     * 42 bytes are read. The satellite label comes from the arrival number, and the last Almanac
     * argument is always 0 here.
     */
    class D500 extends GarminDataAlmanac
    {
        static final String gpsClass = "D500"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 
        
        Almanac almanac(GarminPacket almanac, int number)
        {
            // Pads single digits with one zero: 7 gives "PRN-07", 12 gives "PRN-12", and values of
            // 100 or more keep all their digits.
            return new Almanac(new String("PRN-" + (number < 10 ? "0" : "") +
                    Integer.toString(number)),
                    new Integer(almanac.intValue(0)),
                    new Float(almanac.floatValue(2)),
                    new Float(almanac.floatValue(6)),
                    new Float(almanac.floatValue(10)),
                    new Float(almanac.floatValue(14)),
                    new Float(almanac.floatValue(18)),
                    new Float(almanac.floatValue(22)),
                    new Float(almanac.floatValue(26)),
                    new Float(almanac.floatValue(30)),
                    new Float(almanac.floatValue(34)),
                    new Float(almanac.floatValue(38)),
                    new Integer(0));
        }
    }
    
    /**
     * D500 plus a byte at 42, passed as the final Almanac argument instead of 0.
     */
    class D501 extends GarminDataAlmanac
    {
        static final String gpsClass = "D501"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 
        
        Almanac almanac(GarminPacket almanac, int number)
        {
            return new Almanac(new String("PRN-" + (number < 10 ? "0" : "") +
                    Integer.toString(number)),
                    new Integer(almanac.intValue(0)),
                    new Float(almanac.floatValue(2)),
                    new Float(almanac.floatValue(6)),
                    new Float(almanac.floatValue(10)),
                    new Float(almanac.floatValue(14)),
                    new Float(almanac.floatValue(18)),
                    new Float(almanac.floatValue(22)),
                    new Float(almanac.floatValue(26)),
                    new Float(almanac.floatValue(30)),
                    new Float(almanac.floatValue(34)),
                    new Float(almanac.floatValue(38)),
                    new Integer(almanac.byteValue(42)));
        }
    }
    
    /**
     * Every field sits one byte later than in D500 because byte 0 carries the satellite index. The
     * label uses that index, not the arrival order.
     */
    class D550 extends GarminDataAlmanac
    {
        static final String gpsClass = "D550"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 
        
        Almanac almanac(GarminPacket almanac, int number)
        {
            // Replaces the number passed in. Index 0 becomes PRN-01 and index 4 becomes PRN-05,
            // whatever order the records arrive in.
            number = almanac.byteValue(0) + 1;
            return new Almanac(new String("PRN-" + (number < 10 ? "0" : "") +
                    Integer.toString(number)),
                    new Integer(almanac.intValue(1)),
                    new Float(almanac.floatValue(3)),
                    new Float(almanac.floatValue(7)),
                    new Float(almanac.floatValue(11)),
                    new Float(almanac.floatValue(15)),
                    new Float(almanac.floatValue(19)),
                    new Float(almanac.floatValue(23)),
                    new Float(almanac.floatValue(27)),
                    new Float(almanac.floatValue(31)),
                    new Float(almanac.floatValue(35)),
                    new Float(almanac.floatValue(39)),
                    new Integer(0));
        }
    }
    
    /**
     * D550 plus a byte at 43, passed as the final Almanac argument.
     */
    class D551 extends GarminDataAlmanac
    {
        static final String gpsClass = "D551"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 
        
        Almanac almanac(GarminPacket almanac, int number)
        {
            // As in D550, the label is byte 0 + 1, so a satellite absent from the download leaves
            // a gap in the labels instead of shifting the labels of later ones.
            number = almanac.byteValue(0) + 1;
            return new Almanac(new String("PRN-" + (number < 10 ? "0" : "") +
                    Integer.toString(number)),
                    new Integer(almanac.intValue(1)),
                    new Float(almanac.floatValue(3)),
                    new Float(almanac.floatValue(7)),
                    new Float(almanac.floatValue(11)),
                    new Float(almanac.floatValue(15)),
                    new Float(almanac.floatValue(19)),
                    new Float(almanac.floatValue(23)),
                    new Float(almanac.floatValue(27)),
                    new Float(almanac.floatValue(31)),
                    new Float(almanac.floatValue(35)),
                    new Float(almanac.floatValue(39)),
                    new Integer(almanac.byteValue(43)));
        }
    }
    
    ////
    // Data Level 800
    ////
    
    public void startPvtData()
    {
        // Only sends the start command; positions then arrive as pvtEvent callbacks. pvt must be
        // set by level 800 first.
        pvt.start();
    }
    
    public void stopPvtData()
    {
        // Sends the stop command; no local state changes.
        pvt.stop();
    }
    
    @Override
    public void pvtEvent(GarminAppl.PvtEvent pvtEvent)
    {
        // Each position packet is decoded and forwarded at once, and count is not touched.
        this.pvt.pvtEvent(pvtEvent.packet);
    }
    
    /**
     * Decodes one position packet into a Pvt: floats at 0 to 15, a two-byte fix at 16, doubles at
     * 18, 26 and 34, floats at 42 to 57, a two-byte value at 58 and a four-byte value at 60.
     * Latitude and longitude arrive in radians and are converted to degrees. It implements
     * GpsDebugInterface, so its own tag and level apply to the debug lines it logs.
     */
    class D800 extends GarminDataPvt implements GpsDebugInterface
    {
        static final String gpsClass = "D800"; 
        public String gpsDebugClass()
        {
            return gpsClass;
        } 
        
        Pvt pvt(GarminPacket packet)
        {
            Pvt pvt = new Pvt();
            // The raw coordinate fields are logged before conversion, read with hugeValue at the
            // same offsets the doubleValue reads below use.
            GpsDebug.println(this, "Latitude = " + packet.hugeValue(26) + " radians");
            GpsDebug.println(this, "Longitude = " + packet.hugeValue(34) + " radians");
            pvt.altitude = new Float(packet.floatValue(0));
            pvt.estimatedPositionError = new Float(packet.floatValue(4));
            pvt.estimatedPositionErrorHorizontal = new Float(packet.floatValue(8));
            pvt.estimatedPositionErrorVertical = new Float(packet.floatValue(12));
            pvt.fix = new Integer(packet.intValue(16));
            pvt.timeOfWeek = new Double(packet.doubleValue(18));
            // Radians are converted by multiplying by 180 / π and then narrowed to float. For
            // example, 0.7853981633974483 becomes 45.0; the float keeps about seven significant
            // digits, so the double's finer precision is lost.
            pvt.latitude = new Latitude(
                    (float)(packet.doubleValue(26) * 180.0 / 3.141592653589793));
            pvt.longitude = new Longitude(
                    (float)(packet.doubleValue(34) * 180.0 / 3.141592653589793));
            pvt.velocityEast= new Float(packet.floatValue(42));
            pvt.velocityNorth = new Float(packet.floatValue(46));
            pvt.velocityUp = new Float(packet.floatValue(50));
            pvt.heightOfWgs84 = new Float(packet.floatValue(54));
            pvt.leapSeconds = new Integer(packet.intValue(58));
            // longValue reads a four-byte field here, which starts where the two-byte field at 58
            // ends.
            pvt.weekNumberDays = new Long(packet.longValue(60));
            return pvt;
        }
        
        /**
         * Same level as the outer class reports for its own debug output.
         */
        public int gpsDebugLevel()
        {
            return 2;
        }
    }
}
