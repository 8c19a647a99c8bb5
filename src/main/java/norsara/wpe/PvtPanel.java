/*
 * Shows one GPS position-velocity-time fix as read-only text fields in titled rows, with Start and
 * Stop buttons above them. The owner passes a PvtPanelEventListener to the constructor, and the
 * buttons only forward clicks to its pvtStart and pvtStop. The owner pushes each new fix in
 * through setPvt, which rewrites every field, retitles the border by fix quality and shows the fix
 * time next to the computer's own clock. enableGps switches both buttons together. The two date
 * formatters are static, so every instance shares them.
 */
package norsara.wpe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class PvtPanel extends JPanel {
    /**
     * Callbacks the panel raises from its Start and Stop buttons. Neither takes arguments, so the
     * owner has to keep whatever session state it needs on its own side.
     */
    interface PvtPanelEventListener extends EventListener {
        public void pvtStart();
        public void pvtStop();
    };

    
    private static final long serialVersionUID = 1L;
	/**
	 * Formats both clock fields to millisecond precision. SimpleDateFormat uses the JVM's default
	 * time zone, so the GPS clock and the computer clock are both shown in the same local zone.
	 */
	static SimpleDateFormat dateFormat =
	    new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Pattern "z" gives the short name of the default time zone. It is written once in the
	 * constructor, beside the computer clock, and setPvt never refreshes it.
	 */
	static SimpleDateFormat zoneFormat =
		new SimpleDateFormat ("z");
    /**
     * Set once in the constructor and used by both button handlers, so it must be non-null before
     * either button is clicked.
     */
    PvtPanelEventListener listener;
    
	/**
	 * The listener is stored before initComponents runs. The computer clock and zone fields are
	 * then overwritten with the current time, so they show real values before any fix arrives.
	 */
	public PvtPanel(PvtPanelEventListener pvtPanelEventListener) {
		listener=pvtPanelEventListener;
		initComponents();
	    Date now = new Date ();
	    computerClockField.setText (dateFormat.format (now));
	    zoneField.setText (zoneFormat.format (now));
    }

	/**
	 * Builds a fixed hierarchy. This panel uses BorderLayout, with the button row at NORTH and
	 * pvtPanel at CENTER. pvtPanel keeps JPanel's default FlowLayout, so its seven row panels wrap
	 * to the available width, and four of them have grey backgrounds. Every text field is
	 * non-editable, and its text is only a placeholder until setPvt replaces it with a value's
	 * toString.
	 */
	private void initComponents() {

		pvtPanel = new JPanel();
		datePanel = new JPanel();
		jLabel16 = new JLabel();
		wndField = new JTextField();
		timePanel = new JPanel();
		jLabel7 = new JLabel();
		towField = new JTextField();
		jLabel17 = new JLabel();
		leapField = new JTextField();
		positionPanel = new JPanel();
		jLabel9 = new JLabel();
		latitudeField = new JTextField();
		jLabel10 = new JLabel();
		longitudeField = new JTextField();
		altitudePanel = new JPanel();
		jLabel15 = new JLabel();
		altField = new JTextField();
		jLabel1 = new JLabel();
		mslField = new JTextField();
		jLabel6 = new JLabel();
		errorPanel = new JPanel();
		jLabel2 = new JLabel();
		epeField = new JTextField();
		jLabel3 = new JLabel();
		ephField = new JTextField();
		jLabel4 = new JLabel();
		epvField = new JTextField();
		jLabel5 = new JLabel();
		velocityPanel = new JPanel();
		jLabel11 = new JLabel();
		eastField = new JTextField();
		jLabel12 = new JLabel();
		northField = new JTextField();
		jLabel13 = new JLabel();
		upField = new JTextField();
		jLabel14 = new JLabel();
		clockPanel = new JPanel();
		jLabel8 = new JLabel();
		gpsClockField = new JTextField();
		jLabel18 = new JLabel();
		computerClockField = new JTextField();
		zoneField = new JTextField();
		jPanel1 = new JPanel();
		pvtStartButton = new JButton();
		pvtStopButton = new JButton();

		setLayout( new BorderLayout());

		// The title is a placeholder. setPvt replaces it with the fix quality, and fix codes
		// outside 0 to 5 leave whatever title is already there.
		pvtPanel.setBorder( new javax.swing.border.TitledBorder( null, "unused",
		    javax.swing.border.TitledBorder.LEADING,
		    javax.swing.border.TitledBorder.TOP,
		    null, null ) );

		jLabel16.setText( "Days to last Sunday since 1989-12-31:" );
		datePanel.add( jLabel16 );

		wndField.setEditable( false );
		wndField.setText( "0000" );
		datePanel.add( wndField );

		pvtPanel.add( datePanel );

		timePanel.setBackground( new Color(204, 204, 204) );
		jLabel7.setText( "Seconds since Sunday:" );
		timePanel.add( jLabel7 );

		towField.setEditable( false );
		towField.setText( "000000.0000000000" );
		timePanel.add( towField );

		jLabel17.setBackground( new Color(255, 255, 255) );
		jLabel17.setText( "Leap seconds" );
		timePanel.add( jLabel17 );

		leapField.setEditable( false );
		leapField.setText( "00" );
		timePanel.add( leapField );

		pvtPanel.add( timePanel);

		jLabel9.setText( "Latitude:" );
		positionPanel.add( jLabel9 );

		latitudeField.setEditable( false );
		latitudeField.setText( "N00\u00b000.000'" );
		positionPanel.add( latitudeField );

		jLabel10.setText( "Longitude:" );
		positionPanel.add( jLabel10 );

		longitudeField.setEditable( false );
		longitudeField.setText( "E000\u00b000.000'" );
		positionPanel.add( longitudeField );


		pvtPanel.add( positionPanel );

		altitudePanel.setBackground( new Color(204, 204, 204) );
		jLabel15.setBackground( new Color(255, 255, 255) );
		jLabel15.setText( "Altitude:" );
		altitudePanel.add( jLabel15 );

		altField.setEditable( false );
		altField.setText( "000.00000000" );
		altitudePanel.add( altField );

		jLabel1.setText( "Mean Sea Level:" );
		altitudePanel.add( jLabel1 );

		mslField.setEditable( false );
		mslField.setText( "000.00000000" );
		altitudePanel.add( mslField );

		jLabel6.setBackground( new Color(255, 255, 255) );
		jLabel6.setText( "m above WGS84 ellipsoid" );
		altitudePanel.add( jLabel6 );


		pvtPanel.add( altitudePanel );

		errorPanel.setBackground( new Color(204, 204, 204) );
		jLabel2.setText( "Position error:" );
		errorPanel.add( jLabel2);

		epeField.setEditable( false );
		epeField.setText( "000.00000000" );
		errorPanel.add( epeField);

		jLabel3.setBackground( new Color(255, 255, 255) );
		jLabel3.setText( "Horizontal:" );
		errorPanel.add( jLabel3);

		ephField.setEditable( false );
		ephField.setText( "000.00000000" );
		errorPanel.add( ephField);

		jLabel4.setText( "Vertical:" );
		errorPanel.add( jLabel4);

		epvField.setEditable( false );
		epvField.setText( "000.00000000" );
		errorPanel.add( epvField);

		jLabel5.setText( "m (2 sigma)" );
		errorPanel.add( jLabel5);


		pvtPanel.add( errorPanel);

		velocityPanel.setBackground( new Color(204, 204, 204) );
		jLabel11.setText( "Velocity east:" );
		velocityPanel.add( jLabel11);

		eastField.setEditable( false );
		eastField.setText( "000.00000000" );
		velocityPanel.add( eastField);

		jLabel12.setText( "north:" );
		velocityPanel.add( jLabel12);

		northField.setEditable( false );
		northField.setText( "000.00000000" );
		velocityPanel.add( northField);

		jLabel13.setText( "up:" );
		velocityPanel.add( jLabel13);

		upField.setEditable( false );
		upField.setText( "000.00000000" );
		velocityPanel.add( upField);

		jLabel14.setText( "m/s" );
		velocityPanel.add( jLabel14);


		pvtPanel.add( velocityPanel);

		jLabel8.setText( "GPS clock:" );
		clockPanel.add( jLabel8);

		gpsClockField.setEditable( false );
		gpsClockField.setText( "1989-12-31 00:00:00.000" );
		clockPanel.add( gpsClockField);

		jLabel18.setText( "Computer clock:" );
		clockPanel.add( jLabel18);

		computerClockField.setEditable( false );
		computerClockField.setText( "1989-12-31 00:00:00.000" );
		clockPanel.add( computerClockField);

		zoneField.setEditable( false );
		// Style 1 is Font.BOLD. With its border removed, the zone name reads like a label next to
		// the computer clock.
		zoneField.setFont( new Font("Dialog", 1, 12));
		zoneField.setText( "CEST" );
		zoneField.setBorder( null );
		clockPanel.add( zoneField);


		pvtPanel.add( clockPanel);


		add( pvtPanel, BorderLayout.CENTER);

		pvtStartButton.setText( "Start" );
		pvtStartButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pvtStartButtonActionPerformed(evt);
			}
		});

		jPanel1.add( pvtStartButton);

		pvtStopButton.setText( "Stop" );
		pvtStopButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pvtStopButtonActionPerformed(evt);
			}
		});

		jPanel1.add( pvtStopButton);

		add( jPanel1, BorderLayout.NORTH);

	}

	/**
	 * Passes the click straight to the listener and drops the event. No button state changes here;
	 * the owner calls enableGps for that.
	 */
	private void pvtStopButtonActionPerformed(ActionEvent evt) {
	    listener.pvtStop();
	}

	/**
	 * Same as the Stop handler, but calls pvtStart.
	 */
	private void pvtStartButtonActionPerformed(ActionEvent evt) {
	    listener.pvtStart();
}

    /**
     * Fills the panel from one fix. Like any Swing component update, it belongs on the event
     * dispatch thread. Every field is rewritten on each call; none is kept from the previous fix.
     */
    public void setPvt(Pvt pvt) {
        // The sum is scaled to milliseconds in double and then cast to long, so any part of
        // timeOfWeek below a millisecond is truncated. Example: weekNumberDays 7000, leapSeconds
        // 18 and timeOfWeek 3600.5 give 1000 × (631065600 + 604800000 − 18 + 3600.5) =
        // 1235869182500.
        long GPS_TIME_ZERO = 631065600;
        long SECONDS_PER_DAY  =  86400;
        // GPS time (days + seconds of week, minus leap seconds) converted to Java milliseconds
        long gpsToJavaTimeZone=(long) (1000.0 * (GPS_TIME_ZERO + pvt.weekNumberDays.longValue()*SECONDS_PER_DAY - pvt.leapSeconds.intValue() + pvt.timeOfWeek.doubleValue()));
        // Sampled before any field is written, so the computer clock shows the moment this fix was
        // handled, for comparison with the GPS clock.
        Date d = new Date();
        
        // Each field takes its value's toString, so the placeholder layouts from initComponents,
        // such as the degree form for latitude, are not kept.
        wndField.setText(pvt.weekNumberDays.toString());
        towField.setText(pvt.timeOfWeek.toString());
        leapField.setText(pvt.leapSeconds.toString());
        latitudeField.setText(pvt.latitude.toString());
        longitudeField.setText(pvt.longitude.toString());
        epeField.setText(pvt.estimatedPositionError.toString());
        ephField.setText(pvt.estimatedPositionErrorHorizontal.toString());
        epvField.setText(pvt.estimatedPositionErrorVertical.toString());
        mslField.setText(pvt.heightOfWgs84.toString());
        altField.setText(pvt.altitude.toString());
        eastField.setText(pvt.velocityEast.toString());
        northField.setText(pvt.velocityNorth.toString());
        upField.setText(pvt.velocityUp.toString());

        // The cast relies on initComponents having installed a TitledBorder. The null check only
        // skips retitling if the border has been removed.
        TitledBorder border = (TitledBorder)pvtPanel.getBorder();
        if(border != null) {
            switch(pvt.fix) {
            case 0:
                border.setTitle("Unusable");
                break;
            case 1:
                border.setTitle("Invalid");
                break;
            case 2:
                border.setTitle("2D");
                break;
            case 3:
                border.setTitle("3D");
                break;
            case 4:
                border.setTitle("2D differential");
                break;
            case 5:
                border.setTitle("3D differential");
                break;
            }
        }
        // Both clocks use the same formatter and zone, so any difference between the two fields is
        // the offset between the fix time and the computer clock.
        Date timePoint = new Date(gpsToJavaTimeZone);
        gpsClockField.setText (dateFormat.format(timePoint));
        computerClockField.setText (dateFormat.format(d));
        // TitledBorder.setTitle only stores the text, so the panel is repainted to make the new
        // title appear.
        this.repaint();
    }
    /**
     * Start and Stop are always enabled or disabled together; there is no state in which only one
     * of them can be used.
     */
    public void enableGps(boolean enable) {
        pvtStartButton.setEnabled(enable);
        pvtStopButton.setEnabled(enable);
    }   
    /**
     * All components below are created only in initComponents, which the constructor calls first.
     * The jLabelN fields hold fixed text and are not touched after that.
     */
    private JPanel altitudePanel;
    private JTextField upField;
    private JTextField altField;
    private JButton pvtStartButton;
    private JPanel datePanel;
    private JTextField eastField;
    private JTextField zoneField;
    private JTextField northField;
    private JPanel positionPanel;
    private JTextField epeField;
    private JTextField epvField;
    private JLabel jLabel13;
    private JTextField latitudeField;
    private JTextField ephField;
    private JButton pvtStopButton;
    private JLabel jLabel10;
    private JPanel clockPanel;
    private JLabel jLabel5;
    private JLabel jLabel2;
    private JLabel jLabel1;
    private JLabel jLabel12;
    private JLabel jLabel18;
    private JLabel jLabel15;
    private JLabel jLabel17;
    private JTextField mslField;
    private JLabel jLabel16;
    private JLabel jLabel11;
    private JTextField gpsClockField;
    private JLabel jLabel14;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JLabel jLabel4;
    private JLabel jLabel3;
    private JLabel jLabel6;
    private JTextField towField;
    private JPanel jPanel1;
    private JPanel velocityPanel;
    private JPanel pvtPanel;
    private JLabel jLabel7;
    private JTextField longitudeField;
    private JPanel timePanel;
    private JPanel errorPanel;
    private JTextField wndField;
    private JTextField computerClockField;
    private JTextField leapField;
    
    
    
}
