/*
 * Adapts a Garmin receiver, reached over USB or a serial port, to the generic Gps interface by
 * stacking four layers: transporter, link, command (GarminAppl) and data (GarminData). Caller
 * requests go down to the layer that handles them, while replies come back up as command-layer
 * control events and data-layer record events, which this class re-fires as Gps events. The first
 * product event and the first capabilities event each set the protocol levels of the layers, and a
 * timeout re-arms both. The busy flag is raised by transfers and lowered on completion, cancel,
 * abort, power off, timeout, or when the received record count reaches the expected total.
 */
package norsara.wpe;

import java.util.Vector;

public class GarminGps extends Gps implements  GarminAppl.ControlListener,
                                        GarminData.GarminDataEventListener
{
    

	/**
	 * Byte-level channel under the link layer; cancel() talks to it directly, bypassing the link
	 * and command layers.
	 */
	Physical transporter;
    GarminLink link;
    GarminAppl cmnd;
    GarminData data;

    /**
     * Number of records expected in the current transfer; storeWpts sets it from the list size and
     * a command-layer records announcement overwrites it; data-layer progress events are measured
     * against it.
     */
    int total;
    boolean busy;
    /**
     * Latches so only the first product event and the first capabilities event configure the
     * layers; timeoutEvent clears both so a fresh reply can reconfigure.
     */
    boolean gotProductData;
    boolean gotCapabilities;

    /**
     * For USB the GarminUSB object itself serves as the transporter; each layer is given its lower
     * layer and then registered as an event listener on it, so replies climb link to command to
     * data to this object, with control events going from the command layer straight to this
     * object.
     */
    public GarminGps(GarminUSB usb) {
        transporter = usb;

        busy = false;
        gotProductData = false;
        gotCapabilities = false;

        // make a link and connect it to the transporter
        link = new GarminLink();
        link.transporter(transporter);

        // connect command layer to the link
        cmnd = new GarminAppl();
        cmnd.link(link);
        cmnd.addControlListener(this);
        link.addEventListener(cmnd);

        // connect data layer to the command
        data = new GarminData();
        data.appl(cmnd);
        data.addEventListener(this);
        cmnd.addDataListener(data);

    }

    /**
     * Serial variant wraps the port in a GarminSerial transporter; the wiring below is the same as
     * in the USB constructor, so a change to one must be made in both.
     */
    public GarminGps(Port port) {
        transporter = new GarminSerial(port);

        busy = false;
        gotProductData = false;
        gotCapabilities = false;

        // make a link and connect it to the transporter
        link = new GarminLink();
        link.transporter(transporter);

        // connect command layer to the link
        cmnd = new GarminAppl();
        cmnd.link(link);
        cmnd.addControlListener(this);
        link.addEventListener(cmnd);

        // connect data layer to the command
        data = new GarminData();
        data.appl(cmnd);
        data.addEventListener(this);
        cmnd.addDataListener(data);
    }

    @Override
    public void identify() {
        // Sends the product request through the link layer; the answer arrives later through the
        // command layer as productEvent, which chooses the protocol levels.
        link.productRequest();
    }
    
    @Override
    public void cancel() {
        // Cancels at the transporter and clears busy unconditionally, whether or not a transfer
        // was running.
        transporter.cancel();
        busy = false;
    }
    
    @Override
    public boolean isBusy() { return busy; }
    
    @Override
    public void loadAlmanac() {
        // Unlike the other load methods, busy is left unchanged here; results arrive through
        // almanacEvent.
        data.loadAlmanac();
    }
    
    @Override
    public void loadWaypoints() {
        data.loadWaypoints();
        busy = true;
    }
    
    @Override
    public void loadTrackpoints() {
        data.loadTrackpoints();
        busy = true;
    }
    
    @Override
    public void startPvtData() {
        // Busy stays true for the whole live stream; pvtEvent never clears it, only stopPvtData,
        // cancel, abort, power off or a timeout do.
        data.startPvtData();
        busy = true;
    }
    
    @Override
    public void stopPvtData() {
        data.stopPvtData();
        busy = false;
    }
    
    
   @Override
   public void storeWpts(Vector<Waypoint> wpList) {
       // Total is set before the store starts so the data layer's record-count events can be
       // compared against the list size; a later command-layer recordsEvent would replace it.
       total = wpList.size();
       data.storeWaypoints(wpList);
       busy = true;
   }
    
    @Override
    public void abort() {
        // Abort goes through the command layer rather than the transporter, then busy is cleared.
        cmnd.abort();
        busy = false;
    }
    
    @Override
    public void powerOff() {
        cmnd.powerOff();
        busy = false;
    }
    
    @Override
    public void loadDisplay() {
        System.out.println("TODO: Need to start display loading here...");
    }

    @Override
    public void productEvent(GarminAppl.ProductEvent event) {
        // Ignores repeated product replies until a timeout resets gotProductData.
        if (!gotProductData) {
            boolean setTrack = true;

            // The model type and software version are kept in GpsDebug static fields, so the last
            // identified device overwrites any earlier one.
            GpsDebug.gpsType = event.type;
            GpsDebug.gpsSoftware = event.software;


            // Tell anyone who needs to know about us:
            fireGpsProductEvent( new GpsProductEvent(this, event.id) );


            // Maps the product type number to link, command and data levels; setTrack starts true
            // and is cleared for models handled without track support, and after the switch it
            // decides whether track levels are added.
            switch (event.type) {

                // Types 7 and 14 only turn off track support and then fall through to the shared
                // L001, A010, D100 settings used by the models listed after them.
                case 7:     // Etrex summit (handheld serial version)
                case 14:
                            // no track support, otherwise as below
                            setTrack = false;
                            // fall through
                case 13:    // gpsV
                case 18:    // gps220
                case 23:
                case 24:
                case 25:    // gpsmap182
                case 31:    // gpsmap130
                case 35:    // gps135
                case 41:    // gpsmap171
                case 42:    // gpsI
                case 47:    // gpsmap126
                case 55:    // gps215
                case 56:    // gpsmapk47
                case 59:    // gpsmap60cs
                case 61:    // gpsmapk46
                case 62:    // gps92
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D100);
                            break;

                case 15:    
                            // Can't do track for gps15
                            setTrack = false;

                            // Media interface type:
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D151);
                            break;

                case 20:    // GPSMAP 168 (L002 implementation)
                            setTrack = false;

                            link.setLinkLevel(GarminLink.L002);
                            cmnd.setCmndLevel(GarminAppl.A011);
                            data.setDataLevel(GarminData.D100);
                            break;

                case 22:    // expeditions (d152)
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D152);
                            break;

                // mode D101 or D102 depending on software version
                case 29:    // gpsmap48
                            // The data level depends on the reported software value: 350 gives
                            // D101, while 400 or more gives D102.
                            if (event.software < 400)
                                data.setDataLevel(GarminData.D101);
                            else
                                data.setDataLevel(GarminData.D102);

                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);

                            break;

                case 33:    // 12Personal
                case 34:    // 12 XL
                            setTrack = false;

                            link.setLinkLevel(GarminLink.L002);
                            cmnd.setCmndLevel(GarminAppl.A011);
                            data.setDataLevel(GarminData.D150);
                            break;

                case 36:    // zumanavpilot (d152)
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D152);
                            break;

                case 39:    // gpsmap76s (d151)
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D151);
                            break;

                case 44:    // gpsmapK45
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D101);
                            break;

                case 45:    // legend hcx (d152)
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D152);
                            break;

                case 48:    // gpsmap76cx (d154)
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D154);
                            break;

                case 49:    // gpsmap4210
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D102);
                            break;

                case 50:    // vista hcx (d152)
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D152);
                            break;

                case 52:    // GPS16AT
                            setTrack = false;
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D150);
                            break;

                case 53:    // GPS3 Color
                            link.setLinkLevel(GarminLink.L002);
                            cmnd.setCmndLevel(GarminAppl.A011);
                            data.setDataLevel(GarminData.D152);
                            break;

                case 64:    // eTrex Summit (PC version)
                            setTrack = false;
                            link.setLinkLevel(GarminLink.L002);
                            cmnd.setCmndLevel(GarminAppl.A011);
                            data.setDataLevel(GarminData.D150);
                            break;

                case 71:    // gpsmap60cx (d155)
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D155);
                            break;

                case 72:    // gpsmap188
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D104);
                            break;

                case 73:    // gpsmap76-cs
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D103);
                            break;

                case 74:    // gpsmap76 (obsolete monochrome model)
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D100);
                            break;

                case 76:    // gps96XS
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D102);
                            break;

                // Same pattern with a threshold of 301: a software value of 300 selects D100 and
                // 301 selects D103.
                case 77:    // gpsmap112
                            // check software version - 3.01 onwards is mode D103 vice D100
                            if (event.software < 301)
                                data.setDataLevel(GarminData.D100);
                            else
                                data.setDataLevel(GarminData.D103);

                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            break;

                case 87:    // blueChart
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D103);
                            break;

                case 88:    // gpsmap96c
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D102);
                            break;

                case 95:    // geko201
                case 96:
                case 97:
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D103);
                            break;

                case 98:    // GPS 46lb
                            setTrack = false;
                            link.setLinkLevel(GarminLink.L002);
                            cmnd.setCmndLevel(GarminAppl.A011);
                            data.setDataLevel(GarminData.D150);
                            break;

                case 100:   // etrex
                case 105:   // viking
                case 106:   // etrexLegend
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D103);
                            break;

                case 112:   // venture hc
                            link.setLinkLevel(GarminLink.L001);
                            cmnd.setCmndLevel(GarminAppl.A010);
                            data.setDataLevel(GarminData.D152);
                            break;

                // An unlisted type sets no levels at all, so the layers keep whatever they had,
                // and no track level is set.
                default:
                            // unknown model
                            setTrack = false;
                            break;
            }

            // do track if possible
            if (setTrack) {
                // Sets the A300 track protocol and then calls setDataLevel a second time with
                // D300, after the waypoint data level chosen in the switch.
                cmnd.setTrackLevel(GarminAppl.A300);
                data.setDataLevel(GarminData.D300);
            }

            // Latched even for unknown models, so a later product reply cannot reconfigure until a
            // timeout.
            gotProductData = true;
        }
    }

    @Override
    public void capabilitiesEvent(GarminAppl.CapabilitiesEvent event) {
        // Every capability string is tested against every known name with separate ifs, so all
        // matches in the array apply in array order; for example ["L1","A10","D100","A300","D300"]
        // sets L001, A010 and A300 and calls setDataLevel with D100 then D300. Unrecognised
        // strings are skipped, an empty array changes nothing, and the latch is still set either
        // way.
        if (!gotCapabilities) {
            for (int i = 0; i < event.capabilities.length; i++) {
                // Matching uses exact, case-sensitive String.equals, so "l1" or " L1" would not
                // match.
                if (event.capabilities[i].equals("L1"))
                    link.setLinkLevel(GarminLink.L001);
                if (event.capabilities[i].equals("L2"))
                    link.setLinkLevel(GarminLink.L002);

                if (event.capabilities[i].equals("A10"))
                    cmnd.setCmndLevel(GarminAppl.A010);
                if (event.capabilities[i].equals("A11"))
                    cmnd.setCmndLevel(GarminAppl.A011);
                if (event.capabilities[i].equals("A300"))
                    cmnd.setTrackLevel(GarminAppl.A300);
                if (event.capabilities[i].equals("A301"))
                    cmnd.setTrackLevel(GarminAppl.A301);
                if (event.capabilities[i].equals("A302"))
                    cmnd.setTrackLevel(GarminAppl.A302);

                if (event.capabilities[i].equals("D100"))
                    data.setDataLevel(GarminData.D100);
                if (event.capabilities[i].equals("D101"))
                    data.setDataLevel(GarminData.D101);
                if (event.capabilities[i].equals("D102"))
                    data.setDataLevel(GarminData.D102);
                if (event.capabilities[i].equals("D103"))
                    data.setDataLevel(GarminData.D103);
                if (event.capabilities[i].equals("D104"))
                    data.setDataLevel(GarminData.D104);
                if (event.capabilities[i].equals("D105"))
                    data.setDataLevel(GarminData.D105);
                if (event.capabilities[i].equals("D106"))
                    data.setDataLevel(GarminData.D106);
                if (event.capabilities[i].equals("D107"))
                    data.setDataLevel(GarminData.D107);
                if (event.capabilities[i].equals("D108"))
                    data.setDataLevel(GarminData.D108);
                if (event.capabilities[i].equals("D109"))
                    data.setDataLevel(GarminData.D109);
                if (event.capabilities[i].equals("D110"))
                    data.setDataLevel(GarminData.D110);
                if (event.capabilities[i].equals("D150"))
                    data.setDataLevel(GarminData.D150);
                if (event.capabilities[i].equals("D151"))
                    data.setDataLevel(GarminData.D151);
                if (event.capabilities[i].equals("D152"))
                    data.setDataLevel(GarminData.D152);
                if (event.capabilities[i].equals("D154"))
                    data.setDataLevel(GarminData.D154);
                if (event.capabilities[i].equals("D155"))
                    data.setDataLevel(GarminData.D155);
                if (event.capabilities[i].equals("D300"))
                    data.setDataLevel(GarminData.D300);
                if (event.capabilities[i].equals("D301"))
                    data.setDataLevel(GarminData.D301);
                if (event.capabilities[i].equals("D302"))
                    data.setDataLevel(GarminData.D302);
                if (event.capabilities[i].equals("D303"))
                    data.setDataLevel(GarminData.D303);
                if (event.capabilities[i].equals("D304"))
                    data.setDataLevel(GarminData.D304);
                if (event.capabilities[i].equals("D310"))
                    data.setDataLevel(GarminData.D310);
                if (event.capabilities[i].equals("D311"))
                    data.setDataLevel(GarminData.D311);
                if (event.capabilities[i].equals("D312"))
                    data.setDataLevel(GarminData.D312);

                if (event.capabilities[i].equals("D500"))
                    data.setDataLevel(GarminData.D500);
                if (event.capabilities[i].equals("D501"))
                    data.setDataLevel(GarminData.D501);

                if (event.capabilities[i].equals("D550"))
                    data.setDataLevel(GarminData.D550);
                if (event.capabilities[i].equals("D551"))
                    data.setDataLevel(GarminData.D551);

                if (event.capabilities[i].equals("D800"))
                    data.setDataLevel(GarminData.D800);
            }

            // From here on further capability replies are ignored until timeoutEvent clears the
            // flag.
            gotCapabilities = true;
        }
    }

    @Override
    public void timeoutEvent(GarminAppl.Event event) {

        // Clearing both latches lets the next product and capabilities replies set the protocol
        // levels again.
        gotProductData = false;
        gotCapabilities = false;

        // Listeners are told of the timeout before busy is cleared.
        fireGpsTimeoutEvent( new GpsTimeoutEvent(this) );
        busy = false;

    }

    @Override
    public void completeEvent(GarminAppl.Event event) {

        // Completion is reported as a transfer event with zero count and zero total, then busy is
        // cleared.
        fireGpsTransferEvent( new GpsTransferEvent(this, 0, 0) );
        busy = false;

    }

    /**
     * Overload for the command layer's announcement, told apart from the data-layer recordsEvent
     * below by its parameter type.
     */
    @Override
    public void recordsEvent(GarminAppl.RecordsEvent event) {

        // the command layer announces how many records will follow

        fireGpsTransferEvent( new GpsTransferEvent(this, 0, event.records) );
        // Kept so the data-layer recordsEvent can tell when the last announced record has arrived.
        total = event.records;

    }

    @Override
    public void waypointEvent(GarminData.WaypointEvent event) {
        // Each waypoint is forwarded one at a time as it arrives; the GPS-level event wraps the
        // same waypoint object.
        fireGpsWaypointEvent( new GpsWaypointEvent(this, event.waypoint) );
    }
    
    
    @Override
    public void trackpointEvent(GarminData.TrackpointEvent event) {
        // Track name and the start flag are passed through unchanged with each trackpoint so
        // listeners can split tracks.
        fireGpsTrackpointEvent (new GpsTrackpointEvent(this, event.name, event.start, event.trackpoint));
    }
    
    
    
    @Override
    public void almanacEvent(GarminData.AlmanacEvent event) {
    
        // Usually called for each satellite that has position information.
        // A negative week number marks the end of the almanac data.
        
        if (event.almanac.week.intValue() < 0) {
            // The end marker is dropped here and not forwarded to listeners.
            return;
        }
        
        fireGpsAlmanacEvent( new GpsAlmanacEvent(this, event.almanac) );
        
    }

    /**
     * Overload for per-record progress from the data layer; it pairs the running count with the
     * total stored earlier.
     */
    @Override
    public void recordsEvent(GarminData.RecordsEvent event) {
        // progress of the records received by the data layer

        fireGpsTransferEvent( new GpsTransferEvent(this, event.count, total) );

        // stay busy until the last announced record has arrived
    	busy = (event.count != total);
    }
    
    /**
     * Each live position, velocity and time record is forwarded as it comes; busy is untouched
     * here.
     */
    @Override
    public void pvtEvent(GarminData.PvtEvent event) {
    	// We got some live GPS data!
    	fireGpsPvtEvent(new GpsPvtEvent(this, event.pvt));
    }

}
