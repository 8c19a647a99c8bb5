/*
 * Builds a Swing panel whose buttons open, save, show a map, edit options and exit, and turns
 * file-chooser choices into Event objects handed to a FilePanelEventListener. On each open or
 * save, the chooser's directory and the position of its chosen filter are stored in WpeOptions.
 * The filter's class then picks the Event type code and, when saving, a missing extension to add.
 * The contentChanged flag is set through pointCount and cleared on save; it drives the exit
 * warning, while fileName feeds the border title. The event methods derive a type code from a
 * file's extension alone.
 */
package norsara.wpe;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

public class FilePanel extends JPanel
{
	/**
	 * Values for the mode field, which starts at WAYPOINT and is changed only through setMode.
	 */
	static final int NONE		= 0;
	static final int WAYPOINT	= 1;
	static final int TRACKPOINT	= 2;
	int				mode	= WAYPOINT;

	/**
	 * Receives every open, save and map request; it is never null-checked, so the constructor
	 * argument must not be null.
	 */
	FilePanelEventListener	listener;
	/**
	 * True while points are held that have not been saved; read by unsaved() and by the exit
	 * handler to decide whether to warn.
	 */
	boolean					contentChanged;
	String					fileName;

	/** Creates a new instance of FilePanel */
	FilePanel(FilePanelEventListener listener)
	{
		// Must run before pointCount, which uses saveButton and mapButton created here.
		initComponents();
		this.listener = listener;

		pointCount(0);
		contentChanged = false;
		fileName = "Untitled";
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()//GEN-BEGIN:initComponents
	{
		// The order of these filters is their index in getChoosableFileFilters, and
		// WpeOptions.saveFilter stores that index, so reordering them changes which filter a
		// stored value selects.
		saveFileChooser = new JFileChooser();
		saveFileChooser.addChoosableFileFilter( GPXFile.getWptFilter() );
		saveFileChooser.addChoosableFileFilter( Ov2File.getFilter() );
		saveFileChooser.addChoosableFileFilter( Ov2GcFile.getFilter() );
		saveFileChooser.addChoosableFileFilter( Pcx5File.getWptFilter() );
		saveFileChooser.addChoosableFileFilter( Pcx5File.getTrkFilter() );
		saveFileChooser.addChoosableFileFilter( EasyGps.getFilter() );
		saveFileChooser.addChoosableFileFilter( VisitFile.getWptFilter() );
		saveFileChooser.addChoosableFileFilter( WGSFile.getFilter() );
		saveFileChooser.addChoosableFileFilter( GarminPOI.getFilter() );
		saveFileChooser.addChoosableFileFilter( MapSendFile.getWptFilter() );

		// The open chooser has its own order, with eleven entries, so its stored index in
		// WpeOptions.openFilter is independent of the save index.
		openFileChooser = new JFileChooser();
		openFileChooser.addChoosableFileFilter( GPXFile.getWptFilter() );
		openFileChooser.addChoosableFileFilter( Pcx5File.getWptFilter() );
		openFileChooser.addChoosableFileFilter( Pcx5File.getTrkFilter() );
		openFileChooser.addChoosableFileFilter( EasyGps.getFilter() );
		openFileChooser.addChoosableFileFilter( Ov2File.getFilter() );
		openFileChooser.addChoosableFileFilter( VisitFile.getWptFilter() );
		openFileChooser.addChoosableFileFilter( WGSFile.getFilter() );
		openFileChooser.addChoosableFileFilter( GarminPOI.getFilter() );
		openFileChooser.addChoosableFileFilter( MapSourceFile.getWptFilter() );
		openFileChooser.addChoosableFileFilter( MapSendFile.getWptFilter() );
		openFileChooser.addChoosableFileFilter( Vito.getTrkFilter() );

		jOptionPane1 = new javax.swing.JOptionPane();
		jPanel1 = new javax.swing.JPanel();
		openButton = new javax.swing.JButton();
		openFileChooser.setCurrentDirectory( WpeOptions.openDir );
		saveButton = new javax.swing.JButton();
		saveFileChooser.setCurrentDirectory( WpeOptions.saveDir );
		jPanel2 = new javax.swing.JPanel();
		optionsButton = new javax.swing.JButton();
		exitButton = new javax.swing.JButton();
		jPanel3 = new javax.swing.JPanel();
		mapButton = new javax.swing.JButton();

		saveFileChooser.setAcceptAllFileFilterUsed( false );
		saveFileChooser.setDialogType( javax.swing.JFileChooser.SAVE_DIALOG );
		saveFileChooser.setFileFilter( saveFileChooser.getFileFilter() );
		saveFileChooser.setFileSelectionMode( javax.swing.JFileChooser.FILES_AND_DIRECTORIES );
		saveFileChooser.addActionListener( new java.awt.event.ActionListener()
		{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				saveFileChooserActionPerformed( evt );
			}
		} );

		openFileChooser.setAcceptAllFileFilterUsed( false );
		openFileChooser.setApproveButtonText( "\u00c5bn" );
		openFileChooser.setFileSelectionMode( javax.swing.JFileChooser.FILES_AND_DIRECTORIES );
		openFileChooser.addActionListener( new java.awt.event.ActionListener()
		{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				openFileChooserActionPerformed( evt );
			}
		} );

		// setTitle later casts this border to TitledBorder, so the border must stay a titled one.
		this.setBorder( javax.swing.BorderFactory.createTitledBorder( "File" ) );
		this.setLayout( new java.awt.BorderLayout() );

		openButton.setText( "\u00c5bn..." );
		openButton.setActionCommand( "" );
		// Restores the last filter used, by position; an out-of-range stored value is clamped by
		// getFilter.
		openFileChooser.setFileFilter( getFilter( WpeOptions.openFilter, openFileChooser ) );
		openButton.addActionListener( new java.awt.event.ActionListener()
		{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				openButtonActionPerformed( evt );
			}
		} );

		jPanel1.add( openButton );

		saveButton.setText( "Gem som..." );
		// Stays disabled until pointCount receives a nonzero count.
		saveButton.setEnabled( false );
		saveFileChooser.setFileFilter( getFilter( WpeOptions.saveFilter, saveFileChooser ) );
		saveButton.addActionListener( new java.awt.event.ActionListener()
		{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				saveButtonActionPerformed( evt );
			}
		} );

		jPanel1.add( saveButton );

		this.add( jPanel1, java.awt.BorderLayout.WEST );

		optionsButton.setText( "Egenskaber..." );
		optionsButton.addActionListener( new java.awt.event.ActionListener()
		{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				optionsButtonActionPerformed( evt );
			}
		} );

		jPanel2.add( optionsButton );

		exitButton.setText( "Afslut" );
		exitButton.addActionListener( new java.awt.event.ActionListener()
		{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				exitButtonActionPerformed( evt );
			}
		} );

		jPanel2.add( exitButton );

		this.add( jPanel2, java.awt.BorderLayout.EAST );

		mapButton.setText( "Google Maps" );
		mapButton.setEnabled( false );
		mapButton.addActionListener( new java.awt.event.ActionListener()
		{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				mapButtonActionPerformed( evt );
			}
		} );

		jPanel3.add( mapButton );

		this.add( jPanel3, java.awt.BorderLayout.CENTER );

	}//GEN-END:initComponents

	private void saveFileChooserActionPerformed( ActionEvent evt )//GEN-FIRST:event_saveFileChooserActionPerformed
	{//GEN-HEADEREND:event_saveFileChooserActionPerformed
	}//GEN-LAST:event_saveFileChooserActionPerformed

	private void openFileChooserActionPerformed( ActionEvent evt )//GEN-FIRST:event_openFileChooserActionPerformed
	{//GEN-HEADEREND:event_openFileChooserActionPerformed
	}//GEN-LAST:event_openFileChooserActionPerformed

	private void mapButtonActionPerformed( ActionEvent evt )//GEN-FIRST:event_mapButtonActionPerformed
	{//GEN-HEADEREND:event_mapButtonActionPerformed
		// The listener decides what map to show; the button is enabled only while pointCount last
		// saw points.
		listener.showMap();
	}//GEN-LAST:event_mapButtonActionPerformed

	private void optionsButtonActionPerformed( ActionEvent evt )//GEN-FIRST:event_optionsButtonActionPerformed
	{//GEN-HEADEREND:event_optionsButtonActionPerformed
		// Read before the dialog opens so it can be compared with the value after setVisible
		// returns.
		int nameLength = WpeOptions.nameLength;
		WpeOptionDialog dialog = new WpeOptionDialog( WpeFrame.topLevelFrame, true );
		dialog.setVisible( true );
		// In the applet no WpeFrame hands a new name length on to the table.
		if( WpeFrame.topLevelFrame == null && WpeOptions.nameLength != nameLength )
			((WpPanel)((Wpe)listener).getWpPanel()).setNameLength();
	}//GEN-LAST:event_optionsButtonActionPerformed

	private void saveButtonActionPerformed( ActionEvent evt )//GEN-FIRST:event_saveButtonActionPerformed
	{//GEN-HEADEREND:event_saveButtonActionPerformed
		File f;
		// Any result other than APPROVE_OPTION, such as cancel, falls to the empty default and
		// changes nothing.
		switch( saveFileChooser.showSaveDialog( FilePanel.this ) )
		{
			case JFileChooser.APPROVE_OPTION:
				f = saveFileChooser.getSelectedFile();
				// The directory and filter position are saved to the options before the file is
				// written, so they persist even if the listener's save fails.
				WpeOptions.saveDir = saveFileChooser.getCurrentDirectory();
				WpeOptions.saveFilter = getChosenFilter( saveFileChooser );
				WpeOptions.setProperties( false );

				// Each check adds the format's extension only when the lower-cased name lacks it,
				// so "route" becomes "route.wpt" while "ROUTE.WPT" is kept; the possibly extended
				// f is what the listener and fileName receive.
				if( saveFileChooser.getFileFilter() instanceof Pcx5File.WptFilter )
				{
					if( !f.getName().toLowerCase().endsWith( ".wpt" ) )
						f = new File( f.getPath() + ".wpt" );
					listener.saveFile( new Event( FilePanel.this, Event.WPT_FILE, f ) );
				}

				if( saveFileChooser.getFileFilter() instanceof Pcx5File.TrkFilter )
				{
					if( !f.getName().toLowerCase().endsWith( ".trk" ) )
						f = new File( f.getPath() + ".trk" );
					listener.saveFile( new Event( FilePanel.this, Event.TRK_FILE, f ) );
				}

				if( saveFileChooser.getFileFilter() instanceof EasyGps.Filter )
				{
					if( !f.getName().toLowerCase().endsWith( ".loc" ) )
						f = new File( f.getPath() + ".loc" );
					listener.saveFile( new Event( FilePanel.this, Event.LOC_FILE, f ) );
				}

				if( saveFileChooser.getFileFilter() instanceof Ov2File.Filter )
				{
					if( !f.getName().toLowerCase().endsWith( ".ov2" ) )
						f = new File( f.getPath() + ".ov2" );
					listener.saveFile( new Event( FilePanel.this, Event.OV2_FILE, f ) );
				}

				// Writes the same ".ov2" extension as the check above but sends OVX_FILE, so the
				// listener tells the two formats apart by type code, not by name.
				if( saveFileChooser.getFileFilter() instanceof Ov2GcFile.Filter )
				{
					if( !f.getName().toLowerCase().endsWith( ".ov2" ) )
						f = new File( f.getPath() + ".ov2" );
					listener.saveFile( new Event( FilePanel.this, Event.OVX_FILE, f ) );
				}

				if( saveFileChooser.getFileFilter() instanceof GPXFile.WptFilter )
				{
					if( !f.getName().toLowerCase().endsWith( ".gpx" ) )
						f = new File( f.getPath() + ".gpx" );
					listener.saveFile( new Event( FilePanel.this, Event.GPX_FILE, f ) );
				}

				if( saveFileChooser.getFileFilter() instanceof VisitFile.WptFilter )
				{
					if( !f.getName().toLowerCase().endsWith( ".vip" ) )
						f = new File( f.getPath() + ".vip" );
					listener.saveFile( new Event( FilePanel.this, Event.VIP_FILE, f ) );
				}

				if( saveFileChooser.getFileFilter() instanceof GarminPOI.Filter )
				{
					if( !f.getName().toLowerCase().endsWith( ".csv" ) )
						f = new File( f.getPath() + ".csv" );
					listener.saveFile( new Event( FilePanel.this, Event.POI_FILE, f ) );
				}

				if( saveFileChooser.getFileFilter() instanceof WGSFile.Filter )
				{
					if( !f.getName().toLowerCase().endsWith( ".wgs" ) )
						f = new File( f.getPath() + ".wgs" );
					listener.saveFile( new Event( FilePanel.this, Event.WGS_FILE, f ) );
				}

				// Uses ".wpt" like the first check but sends MPS_FILE; the type code, not the
				// extension, separates the two formats.
				if( saveFileChooser.getFileFilter() instanceof MapSendFile.WptFilter )
				{
					if( !f.getName().toLowerCase().endsWith( ".wpt" ) )
						f = new File( f.getPath() + ".wpt" );
					listener.saveFile( new Event( FilePanel.this, Event.MPS_FILE, f ) );
				}

				// Clearing the flag here makes a later exit skip the unsaved-points warning.
				contentChanged = false;
				fileName = f.getAbsolutePath();
				setTitle();
			break;

			default:
		}
	}//GEN-LAST:event_saveButtonActionPerformed

	private void exitButtonActionPerformed( ActionEvent evt )//GEN-FIRST:event_exitButtonActionPerformed
	{//GEN-HEADEREND:event_exitButtonActionPerformed
		// The warning is shown only with unsaved points and the option still on; otherwise control
		// goes straight to System.exit.
		if( contentChanged && WpeOptions.warnAtExit )
		{
			Object[] possibilities =
			{
				"Afslut uden at gemme",
				"Vis ikke dette igen (nogensinde)",
				"Tilbage"
			};

			String s = "Der er ikke-gemte waypoints!";
			// Closing the dialog returns -1 (CLOSED_OPTION), which goes back like "Tilbage".
			int value = JOptionPane.showOptionDialog( this, s,
				"Ikke-gemte waypoints", JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE, null,
				possibilities, possibilities[ 0 ] );
			// Prints the chosen index to standard output.
			System.out.println( "Exit value " + value );

			// 0 = exit
			switch( value )
			{
				// Index 0 leaves the switch and reaches System.exit below.
				case 0:
				break;
				// Index 1 turns the warning off permanently by storing the option, then also
				// exits.
				case 1:
					WpeOptions.warnAtExit = false;
					WpeOptions.setProperties( false );
				break;
				case 2:
				case JOptionPane.CLOSED_OPTION:
					return;
			}
		}
		// Ends the whole JVM with status 0; nothing after this runs.
		System.exit( 0 );
	}//GEN-LAST:event_exitButtonActionPerformed

	private void openButtonActionPerformed( ActionEvent evt )//GEN-FIRST:event_openButtonActionPerformed
	{//GEN-HEADEREND:event_openButtonActionPerformed
		File f;
		switch( openFileChooser.showOpenDialog( FilePanel.this ) )
		{
			case JFileChooser.APPROVE_OPTION:
				// Captured before the listener runs because loading may change the flag.
				boolean saveChanged = contentChanged;
				f = openFileChooser.getSelectedFile();
				WpeOptions.openDir = openFileChooser.getCurrentDirectory();
				WpeOptions.openFilter = getChosenFilter( openFileChooser );
				WpeOptions.setProperties( false );

				// Unlike saving, no extension is added; the selected file is passed on as chosen.
				if( openFileChooser.getFileFilter() instanceof Pcx5File.WptFilter )
					listener.openFile( new Event( FilePanel.this, Event.WPT_FILE, f ) );

				if( openFileChooser.getFileFilter() instanceof Pcx5File.TrkFilter )
					listener.openFile( new Event( FilePanel.this, Event.TRK_FILE, f ) );

				if( openFileChooser.getFileFilter() instanceof EasyGps.Filter )
					listener.openFile( new Event( FilePanel.this, Event.LOC_FILE, f ) );

				if( openFileChooser.getFileFilter() instanceof Ov2File.Filter )
					listener.openFile( new Event( FilePanel.this, Event.OV2_FILE, f ) );

				if( openFileChooser.getFileFilter() instanceof MapSourceFile.WptFilter )
					listener.openFile( new Event( FilePanel.this, Event.TXT_FILE, f ) );

				if( openFileChooser.getFileFilter() instanceof GPXFile.WptFilter )
					listener.openFile( new Event( FilePanel.this, Event.GPX_FILE, f ) );

				if( openFileChooser.getFileFilter() instanceof VisitFile.WptFilter )
					listener.openFile( new Event( FilePanel.this, Event.VIP_FILE, f ) );

				if( openFileChooser.getFileFilter() instanceof GarminPOI.Filter )
					listener.openFile( new Event( FilePanel.this, Event.POI_FILE, f ) );

				if( openFileChooser.getFileFilter() instanceof WGSFile.Filter )
					listener.openFile( new Event( FilePanel.this, Event.WGS_FILE, f ) );

				if( openFileChooser.getFileFilter() instanceof MapSendFile.WptFilter )
					listener.openFile( new Event( FilePanel.this, Event.MPS_FILE, f ) );

				if( openFileChooser.getFileFilter() instanceof Vito.TrkFilter )
					listener.openFile( new Event( FilePanel.this, Event.VTO_FILE, f ) );

				fileName = f.getAbsolutePath();
				setTitle();
				// Restoring the value from before the load undoes any change made during openFile,
				// such as through pointCount, so opening a file alone does not mark the points as
				// unsaved.
				contentChanged = saveChanged;
			break;

			default:
		}
	}//GEN-LAST:event_openButtonActionPerformed

	/**
	 * Finds the position of the current filter by identity in the choosable list; if none matches,
	 * the result equals the list length, e.g. 10 for the save chooser, which getFilter clamps back
	 * to 9.
	 */
	private int getChosenFilter( JFileChooser jfc )
	{
		FileFilter[] filter = jfc.getChoosableFileFilters();
		int rc = 0;
		while( rc < filter.length && filter[ rc ] != jfc.getFileFilter() )
			rc++;
		return rc;
	}

	/**
	 * A stored index past the end falls back to the last filter; with the ten save filters, 11
	 * becomes 9. The index is never negative when it comes from getChosenFilter, but an empty
	 * filter list would make filter.length - 1 equal -1.
	 */
	private FileFilter getFilter( int rc, JFileChooser jfc )
	{
		FileFilter[] filter = jfc.getChoosableFileFilters();
		if( rc >= filter.length )
			rc = filter.length - 1;
		return filter[ rc ];
	}

	/**
	 * A count of 0 disables save and map and clears the unsaved flag; any other count, including a
	 * negative one, enables both and marks the content as changed.
	 */
	public void pointCount( int count )
	{
		saveButton.setEnabled( count != 0 );
		mapButton.setEnabled( count != 0 );
		contentChanged = count != 0;
	}

	/**
	 * Replaces the border's initial "File" title with a prefix plus the absolute path; the repaint
	 * is needed because changing a border's title does not repaint the panel.
	 */
	private void setTitle()
	{
		String s = "Fil - " + fileName;
		TitledBorder b = (TitledBorder)this.getBorder();
		b.setTitle( s );
		repaint( this.getVisibleRect() );
	}

	/**
	 * Lets callers outside the panel check for unsaved points, using the same flag the exit button
	 * checks.
	 */
	public boolean unsaved()
	{
		return contentChanged;
	}

	public void setMode( int mode )
	{
		this.mode = mode;
	}

	public Event event( FilePanelEventListener l, String name )
	{
		return event( l, new File( name ) );
	}

	/**
	 * Lower-cases the name, so "Trip.GPX" yields GPX_FILE; 0 means no match, since no Event
	 * constant is 0. The extensions are distinct, so at most one check fires; a name such as
	 * "a.wpt" or "a.txt" yields null. Unlike the chooser handlers, the event source here is the
	 * listener l rather than this panel.
	 */
	public Event event( FilePanelEventListener l, File f )
	{
		int type = 0;
		String s = f.getName().toLowerCase();
		if( s.endsWith( ".trk" ) )
			type = Event.TRK_FILE;
		if( s.endsWith( ".loc" ) )
			type = Event.LOC_FILE;
		if( s.endsWith( ".ov2" ) )
			type = Event.OV2_FILE;
		if( s.endsWith( ".gpx" ) )
			type = Event.GPX_FILE;
		if( s.endsWith( ".vip" ) )
			type = Event.VIP_FILE;
		if( s.endsWith( ".csv" ) )
			type = Event.POI_FILE;
		if( s.endsWith( ".wgs" ) )
			type = Event.WGS_FILE;

		if( type != 0 )
			return new Event( l, type, f );
		return null;
	}
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JFileChooser  saveFileChooser;
	/**
	 * Holds the ten save filters in the order added in initComponents.
	 */
	private javax.swing.JFileChooser  openFileChooser;
	private javax.swing.JOptionPane   jOptionPane1;
	private javax.swing.JPanel        jPanel1;
	private javax.swing.JButton       openButton;
	private javax.swing.JButton       saveButton;
	private javax.swing.JPanel        jPanel2;
	private javax.swing.JButton       optionsButton;
	private javax.swing.JButton       exitButton;
	private javax.swing.JPanel        jPanel3;
	private javax.swing.JButton       mapButton;
	// End of variables declaration//GEN-END:variables

	class WaypointEvent extends EventObject
	{
		/**
		 * The waypoint handed to addFileWaypoint, kept with the event's source.
		 */
		Waypoint waypoint;

		WaypointEvent( Object source, Waypoint w )
		{
			super( source );
			waypoint = w;
		}
	}

	interface FilePanelEventListener extends EventListener
	{
		/**
		 * FilePanel itself calls only saveFile, openFile and showMap; each file call carries an
		 * Event naming the format and the File.
		 */
		void addFileWaypoint( WaypointEvent w );

		void saveFile( Event e );

		void openFile( Event e );

		void showMap();
	}

	class Event extends java.util.EventObject
	{
		/**
		 * One of the constants below. Waypoint formats use 1 to 10, while the two track formats
		 * use 0x15 (21) and 0x16 (22), both above TRK_CLASS (20).
		 */
		int		fileType;
		public static final int		WPT_FILE	= 1;
		public static final int		LOC_FILE	= 2;
		public static final int		OV2_FILE	= 3;
		public static final int		TXT_FILE	= 4;
		public static final int		MPS_FILE	= 5;
		public static final int		OVX_FILE	= 6;
		public static final int		GPX_FILE	= 7;
		public static final int		VIP_FILE	= 8;
		public static final int		POI_FILE	= 9;
		public static final int		WGS_FILE	= 10;
		public static final int		TRK_CLASS	= 20;
		public static final int		TRK_FILE	= 0x0015;
		public static final int		VTO_FILE	= 0x0016;
		/**
		 * For saves, this already includes any extension the save handler appended.
		 */
		File	file;

		Event( Object o, int fileType, File f )
		{
			super( o );
			this.fileType	= fileType;
			this.file		= f;
		}

	}
}
