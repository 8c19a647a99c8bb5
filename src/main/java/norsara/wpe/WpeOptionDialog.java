/*
 * Shows a Swing dialog that edits the static settings held in WpeOptions and installs or removes
 * serial and Garmin USB driver files. Each call to setVisible copies the current WpeOptions values
 * into the controls. OK writes them back, calls WpeOptions.setProperties(false), closes the dialog
 * and tells a WpeFrame parent that the name length may have changed. The two driver buttons pick
 * install or uninstall from WpeOptions flags. Install downloads files into Windows or Java runtime
 * folders, and uninstall renames them aside for deletion. Either path that completes ends the JVM
 * with System.exit(0), so the user must restart.
 */
package norsara.wpe;

import java.awt.FlowLayout;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class WpeOptionDialog extends JDialog {
	/**
	 * Its label switches between Install and Uninstall in setVisible, but a click decides what to
	 * do from WpeOptions.serialPortDriverInstalled, not from the label.
	 */
	private javax.swing.JButton installSerialButton;
	private javax.swing.JButton installUsbButton;

	/**
	 * The modal flag goes straight to JDialog; when it is true, a call to setVisible(true) blocks
	 * the caller until the dialog is hidden. initComponents must run here before any setVisible
	 * call, because the overriding setVisible writes into the controls it creates.
	 */
	public WpeOptionDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
	}

	/**
	 * Builds three regions of the content pane: the driver panel at NORTH, the waypoint,
	 * geocaching and GPX settings at CENTER, and the save-location row with OK and cancel at
	 * SOUTH. pack at the end sizes the dialog to these controls.
	 */
	private void initComponents() {
		buttonGroup1 = new javax.swing.ButtonGroup();
		buttonGroup2 = new javax.swing.ButtonGroup();
		buttonGroup3 = new javax.swing.ButtonGroup();
		serialInstall = new javax.swing.JOptionPane();
		usbInstall = new javax.swing.JOptionPane();
		jOptionPane1 = new javax.swing.JOptionPane();
		jPanel17 = new javax.swing.JPanel();
		jPanel16 = new javax.swing.JPanel();
		jCheckBox2 = new javax.swing.JCheckBox();
		jPanel19 = new javax.swing.JPanel();
		jPanel20 = new javax.swing.JPanel();
		jLabel6 = new javax.swing.JLabel();

		jPanel21 = new javax.swing.JPanel();
		jLabel7 = new javax.swing.JLabel();
		
		jPanel18 = new javax.swing.JPanel();
		jPanel2 = new javax.swing.JPanel();
		jPanel3 = new javax.swing.JPanel();
		jPanel6 = new javax.swing.JPanel();
		jLabel5 = new javax.swing.JLabel();
		jPanel11 = new javax.swing.JPanel();
		jPanel5 = new javax.swing.JPanel();
		name6RadioButton = new javax.swing.JRadioButton();
		name10RadioButton = new javax.swing.JRadioButton();
		name16RadioButton = new javax.swing.JRadioButton();
		jPanel4 = new javax.swing.JPanel();
		jPanel10 = new javax.swing.JPanel();
		gcCheckBox = new javax.swing.JCheckBox();
		theCheckBox = new javax.swing.JCheckBox();
		jPanel9 = new javax.swing.JPanel();
		jPanel12 = new javax.swing.JPanel();
		jLabel2 = new javax.swing.JLabel();
		jTextField2 = new javax.swing.JTextField();
		jPanel13 = new javax.swing.JPanel();
		jLabel4 = new javax.swing.JLabel();
		jPasswordField1 = new javax.swing.JPasswordField();
		jPanel8 = new javax.swing.JPanel();
		jLabel1 = new javax.swing.JLabel();
		jTextField1 = new javax.swing.JTextField();
		jLabel3 = new javax.swing.JLabel();
		jPanel15 = new javax.swing.JPanel();
		jPanel14 = new javax.swing.JPanel();
		jCheckBox1 = new javax.swing.JCheckBox();
		jPanel1 = new javax.swing.JPanel();
        jPanel22 = new javax.swing.JPanel();
        jLabel8 = new javax.swing.JLabel();
        jTextField3 = new javax.swing.JTextField();
        jButton1 = new javax.swing.JButton();
		jSeparator1 = new javax.swing.JSeparator();
		jPanel7 = new javax.swing.JPanel();
		okButton = new javax.swing.JButton();
		jButton2 = new javax.swing.JButton();
		
		setTitle("Options");
		// Closing the window goes through closeDialog, the same as the cancel button, so nothing
		// is written to WpeOptions.
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				closeDialog(evt);
			}
		});

		jPanel17.setBorder(javax.swing.BorderFactory.createTitledBorder("Drivere"));
		jPanel16.setLayout(new java.awt.BorderLayout());

		// Initial states set in this method are only placeholders, because setVisible overwrites
		// each of them from WpeOptions before the dialog appears.
		jCheckBox2.setSelected(true);
		jCheckBox2.setText("Advar ved start");
		jCheckBox2.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jCheckBox2.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jPanel16.add(jCheckBox2, java.awt.BorderLayout.CENTER);

		jPanel17.add(jPanel16);

		jPanel19.setLayout(new java.awt.BorderLayout());
		
		jPanel20.setLayout(new FlowLayout(FlowLayout.RIGHT));

		jLabel6.setText("Serial: ");
		jPanel20.add(jLabel6);

		installSerialButton = new javax.swing.JButton();
		installSerialButton.setText("Install...");
		installSerialButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				installSerialButtonActionPerformed(evt);
			}
		});
		jPanel20.add(installSerialButton);
		
		// jPanel19 stacks the serial row at NORTH over the USB row at SOUTH, and both rows are
		// right-aligned by their FlowLayout.
		jPanel19.add(jPanel20, java.awt.BorderLayout.NORTH);
		
		jPanel21.setLayout(new FlowLayout(FlowLayout.RIGHT));

		jLabel7.setText("Garmin USB:");
		jPanel21.add(jLabel7);

		installUsbButton = new javax.swing.JButton();
		installUsbButton.setText("Install...");
		installUsbButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				installusbButtonActionPerformed(evt);
			}
		});
		jPanel21.add(installUsbButton);

		jPanel19.add(jPanel21, java.awt.BorderLayout.SOUTH);		
		
		jPanel17.add(jPanel19);

		getContentPane().add(jPanel17, java.awt.BorderLayout.NORTH);

		jPanel18.setLayout(new java.awt.BorderLayout());

		jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder("Waypoint"));
		jPanel3.setLayout(new java.awt.BorderLayout());

		jLabel5.setText("Navnelængde");
		jPanel6.add(jLabel5);

		jPanel3.add(jPanel6, java.awt.BorderLayout.WEST);

		jPanel5.setLayout(new java.awt.BorderLayout());

		// buttonGroup1 makes the three name-length buttons mutually exclusive, so
		// okButtonActionPerformed finds one selected and maps it to 6, 10 or 16.
		buttonGroup1.add(name6RadioButton);
		name6RadioButton.setText("6");
		jPanel5.add(name6RadioButton, java.awt.BorderLayout.NORTH);

		buttonGroup1.add(name10RadioButton);
		name10RadioButton.setSelected(true);
		name10RadioButton.setText("10");
		jPanel5.add(name10RadioButton, java.awt.BorderLayout.CENTER);

		buttonGroup1.add( name16RadioButton);
		name16RadioButton.setText("16");
		jPanel5.add(name16RadioButton, java.awt.BorderLayout.SOUTH);

		jPanel11.add(jPanel5);

		jPanel3.add(jPanel11, java.awt.BorderLayout.CENTER);

		jPanel2.add(jPanel3);

		jPanel4.setBorder(javax.swing.BorderFactory.createTitledBorder("Geocaching"));
		jPanel4.setLayout(new java.awt.BorderLayout());

		jPanel10.setLayout(new java.awt.BorderLayout());

		// gcCheckBox starts selected, so theCheckBox starts disabled; gcCheckBoxActionPerformed
		// and setVisible keep theCheckBox enabled only while gcCheckBox is cleared.
		gcCheckBox.setSelected(true);
		gcCheckBox.setText("Brug GC-number som navn");
		gcCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				gcCheckBoxActionPerformed(evt);
			}
		});
		jPanel10.add(gcCheckBox, java.awt.BorderLayout.NORTH);

		theCheckBox.setSelected(true);
		theCheckBox.setText("Fjern evt. \"The\"");
		theCheckBox.setEnabled(false);
		jPanel10.add(theCheckBox, java.awt.BorderLayout.CENTER);

		jPanel4.add(jPanel10, java.awt.BorderLayout.NORTH);

		jPanel9.setLayout(new java.awt.BorderLayout());

		jLabel2.setText("Brugernavn");
		jPanel12.add(jLabel2);

		// The username and password texts set here are replaced by WpeOptions.gcUsername and
		// gcPassword in setVisible.
		jTextField2.setText("*");
		jTextField2.setPreferredSize(new java.awt.Dimension(80, 20));
		jPanel12.add(jTextField2);

		jPanel9.add(jPanel12, java.awt.BorderLayout.NORTH);

		jLabel4.setText("Password: ");
		jPanel13.add(jLabel4);

		jPasswordField1.setText("password");
		jPasswordField1.setPreferredSize(new java.awt.Dimension(80, 20));
		jPanel13.add(jPasswordField1);

		jPanel9.add(jPanel13, java.awt.BorderLayout.SOUTH);

		jPanel4.add(jPanel9, java.awt.BorderLayout.CENTER);

		jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		jLabel1.setText("Ventetid:");
		jLabel1.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
		jPanel8.add(jLabel1);

		// Three columns wide with right-aligned text; okButtonActionPerformed parses its content
		// as a whole number into WpeOptions.courtesyTimer.
		jTextField1.setColumns(3);
		jTextField1.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
		jTextField1.setText("100");
		jPanel8.add(jTextField1);

		jLabel3.setText("seconds");
		jPanel8.add(jLabel3);

		jPanel4.add(jPanel8, java.awt.BorderLayout.SOUTH);

		jPanel2.add(jPanel4);

		jPanel18.add(jPanel2, java.awt.BorderLayout.NORTH);

		jPanel15.setLayout(new java.awt.BorderLayout());
		
		jPanel14.setBorder(javax.swing.BorderFactory.createTitledBorder("GPX fil"));

		jCheckBox1.setText("Brug MapSource track-stil (et segment pr. track)");
		jPanel14.add(jCheckBox1);

		jCheckBox1.getAccessibleContext().setAccessibleName("");
		jPanel15.add(jPanel14, java.awt.BorderLayout.CENTER);

		jPanel18.add(jPanel15, java.awt.BorderLayout.CENTER);

		getContentPane().add(jPanel18, java.awt.BorderLayout.CENTER);
		
		jPanel1.setLayout(new java.awt.BorderLayout());
		
		jLabel8.setText("Ændringer gemmes i: ");
		jPanel22.add(jLabel8);
		
		// Read-only, it only displays a path. For example, with user.home set to /home/a and
		// file.separator set to "/", it shows /home/a/.norsara.wpe.
		jTextField3.setEditable(false);
		jTextField3.setText(System.getProperty("user.home")+System.getProperty("file.separator")+".norsara.wpe");
		jPanel22.add(jTextField3);
		
		// jButton1ActionPerformed calls WpeOptions.setProperties(true) without reading any
		// control, so edits not yet confirmed with OK are not part of what it stores.
		jButton1.setText("Gem  symboler");
		jButton1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});
		jPanel22.add(jButton1);
		
		jPanel1.add(jPanel22, java.awt.BorderLayout.CENTER);
		
		jPanel1.add(jSeparator1, java.awt.BorderLayout.NORTH);
		
		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});
		jPanel7.add(okButton);

		jButton2.setText("Fortryd");
		jButton2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton2ActionPerformed(evt);
			}
		});
		jPanel7.add(jButton2);

		jPanel1.add(jPanel7, java.awt.BorderLayout.SOUTH);

		getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

		pack();
	}

	/**
	 * The choice comes from WpeOptions.garminUSBdriverInstalled, which this class reads but never
	 * assigns.
	 */
	private void installusbButtonActionPerformed(java.awt.event.ActionEvent evt) {
		if (WpeOptions.garminUSBdriverInstalled) {
			uninstallGarminUsbDriver();
		} else {
			installGarminUsbDriver();
		}
	}

	private void installSerialButtonActionPerformed(java.awt.event.ActionEvent evt) {
		if (WpeOptions.serialPortDriverInstalled) {
			uninstallCommPortDriver();
		} else {
			installCommPortDriver();
		}
	}

	/**
	 * Asks first, and only the first option (index 0, Install) goes on. Continue returns 1 and
	 * closing the box returns -1, and both leave everything untouched. On an IOException the error
	 * is shown and the method returns without exiting.
	 */
	private void installGarminUsbDriver() {
		Object[] options = { "Install", "Continue" };
		int value;
		String message;

		message = new String("The Garmin USB driver was not found!\n\n"
				+ "Get it from www.wpe-drivers.example/wpe, click \"Continue\" below to use WPE without USB interface\n"
				+ "or \"Install\" to install it from www.wpe-drivers.example\n\n"
				+ "The driver consist of one file installed in your Windows environment:\n        "
				+ System.getenv("SystemRoot") + "\\System32\\GarminUSBforJava.dll\n" + "\n");
		value = JOptionPane.showOptionDialog(this, message, "Garmin USB communication driver", JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE, null, options, options[0]);
		if (value == 0) {
			try {
				byte[] buffer = new byte[1024];
				String slash = new String(System.getProperty("file.separator"));

				URL url = new URL("https://www.wpe-drivers.example/wpe/GarminUSBforJava.dll");
				URLConnection connection = url.openConnection();
				InputStream input = connection.getInputStream();
				File file = new File(System.getenv("SystemRoot") + slash + "System32" + slash + "GarminUSBforJava.dll");
				// Removes a leftover ".removeme" copy from an earlier uninstall. The target itself
				// is not deleted: createNewFile does nothing when it already exists, and
				// FileOutputStream truncates it before writing.
				deleteTmpDriver(file);
				file.createNewFile();
				OutputStream output = new FileOutputStream(file);
				int length;
				// read returns how many bytes it filled, and only that many are written. For
				// example, a 2500-byte download is copied as 1024, 1024 and 452 bytes, and then
				// read returns -1.
				while ((length = input.read(buffer)) != -1)
					output.write(buffer, 0, length);
				output.flush();
				output.close();
				input.close();
			} catch (IOException x) {
				ErrorPane xp = new ErrorPane();
				xp.show(x);
				return;
			}
		} else {
			return;
		}
		// Reached only after the whole download succeeded; the user is asked to restart and the
		// JVM ends here.
		JOptionPane.showMessageDialog(this, "Du bliver desværre nødt til at genstarte programmet");
		System.exit(0);
	}

	/**
	 * Same confirmation pattern as the installer, with option 0 as Uninstall. Because System.exit
	 * follows, the deleteOnExit registered by renameAndDelete runs during this exit.
	 */
	private void uninstallGarminUsbDriver() {
		Object[] options = { "Uninstall", "Continue" };
		int value;
		String message;

		message = new String("The Garmin USB driver will be uninstalled!\n\n"
				+ "The driver consist of one file installed in your Windows environment:\n        "
				+ System.getenv("SystemRoot") + "\\System32\\GarminUSBforJava.dll\n" + "\n");
		value = JOptionPane.showOptionDialog(this, message, "Garmin USB communication driver", JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE, null, options, options[0]);
		if (value == 0) {
			String slash = new String(System.getProperty("file.separator"));

			File file = new File(System.getenv("SystemRoot") + slash + "System32" + slash + "GarminUSBforJava.dll");
			renameAndDelete(file);
		} else {
			return;
		}
		JOptionPane.showMessageDialog(this, "Du bliver desværre nødt til at genstarte programmet");
		System.exit(0);
	}

	// First entry of the java.ext.dirs path list
	private String getExtDir() {
		// Java 9 and later have no java.ext.dirs; the folder it named is then taken.
		String ext = System.getProperty("java.ext.dirs",
				System.getProperty("java.home") + File.separator + "lib" + File.separator + "ext");
		// Only ';' is treated as a separator. For example,
		// "C:\jre\lib\ext;C:\Windows\Sun\Java\lib\ext" yields "C:\jre\lib\ext", while a value
		// without ';' is returned whole.
		int semicolon = ext.indexOf(';');
		if (semicolon != -1)
			ext = ext.substring(0, semicolon);
		return ext;
	}

	/**
	 * Downloads three files in a fixed order into java.home/bin, java.home/lib and the extension
	 * folder. ext is computed once so the message and the target path agree. If a later download
	 * fails, the files already written stay in place and the method returns without exiting.
	 */
	private void installCommPortDriver() {
		Object[] options = { "Install", "Continue" };
		int value;
		String message;
		String ext = getExtDir();

		message = new String("The comm port driver was not found!\n\n"
				+ "Get it from java.sun.com/products/javacomm, click \"Continue\" below to use the editor without GPS interface\n"
				+ "or \"Install\" to install it from www.wpe-drivers.example\n\n"
				+ "The driver consist of three files installed in your Java runtime environment:\n        "
				+ System.getProperty("java.home") + "\\bin\\win32com.dll\n" + "        "
				+ System.getProperty("java.home") + "\\lib\\javax.comm.properties\n" + "        " + ext + "\\comm.jar\n"
				+ "\n");
		value = JOptionPane.showOptionDialog(this, message, "Serial communication port driver",
				JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
		if (value == 0) {
			try {
				byte[] buffer = new byte[1024];
				String slash = new String(System.getProperty("file.separator"));

				URL url = new URL("https://www.wpe-drivers.example/wpe/comm/win32com.dll");
				URLConnection connection = url.openConnection();
				InputStream input = connection.getInputStream();
				File file = new File(System.getProperty("java.home") + slash + "bin" + slash + "win32com.dll");
				deleteTmpDriver(file);
				file.createNewFile();
				OutputStream output = new FileOutputStream(file);
				int length;
				while ((length = input.read(buffer)) != -1)
					output.write(buffer, 0, length);
				output.flush();
				output.close();
				input.close();

				// The buffer, length, connection and stream variables are reused for the second
				// and third files; each stream pair is closed before the next URL is opened.
				url = new URL("https://www.wpe-drivers.example/wpe/comm/javax.comm.properties");
				connection = url.openConnection();
				input = connection.getInputStream();
				file = new File(System.getProperty("java.home") + slash + "lib" + slash + "javax.comm.properties");
				deleteTmpDriver(file);
				file.createNewFile();
				output = new FileOutputStream(file);
				while ((length = input.read(buffer)) != -1)
					output.write(buffer, 0, length);
				output.flush();
				output.close();
				input.close();

				url = new URL("https://www.wpe-drivers.example/wpe/comm/comm.jar");
				connection = url.openConnection();
				input = connection.getInputStream();
				file = new File(ext + slash + "comm.jar");
				deleteTmpDriver(file);
				file.createNewFile();
				output = new FileOutputStream(file);
				while ((length = input.read(buffer)) != -1)
					output.write(buffer, 0, length);
				output.flush();
				output.close();
				input.close();

			} catch (IOException x) {
				ErrorPane xp = new ErrorPane();
				xp.show(x);
				return;
			}
		} else {
			return;
		}
		JOptionPane.showMessageDialog(this, "Du bliver desværre nødt til at genstarte programmet");
		System.exit(0);
	}

	/**
	 * win32com.dll and comm.jar go through renameAndDelete, while javax.comm.properties is deleted
	 * at once. getExtDir is called twice and gives the same folder both times, since it only reads
	 * system properties.
	 */
	private void uninstallCommPortDriver() {
		Object[] options = { "Uninstall", "Continue" };
		int value;
		String message;

		message = new String("The comm port driver will be uninstalled!\n\n"
				+ "The driver consist of three files installed in your Java runtime environment:\n        "
				+ System.getProperty("java.home") + "\\bin\\win32com.dll\n" + "        "
				+ System.getProperty("java.home") + "\\lib\\javax.comm.properties\n" + "        " + getExtDir()
				+ "\\comm.jar\n" + "\n");
		value = JOptionPane.showOptionDialog(this, message, "Serial communication port driver",
				JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
		if (value == 0) {
			String slash = new String(System.getProperty("file.separator"));

			File file = new File(System.getProperty("java.home") + slash + "bin" + slash + "win32com.dll");
			renameAndDelete(file);
			file = new File(System.getProperty("java.home") + slash + "lib" + slash + "javax.comm.properties");
			file.delete();
			file = new File(getExtDir() + slash + "comm.jar");
			renameAndDelete(file);
		} else {
			return;
		}
		JOptionPane.showMessageDialog(this, "Du bliver desværre nødt til at genstarte programmet");
		System.exit(0);
	}

	// Moves the file aside under a ".removeme" name and deletes it when the JVM exits
	private void renameAndDelete(File file) {
		// The aside name is the absolute path plus ".removeme", e.g. C:\jre\bin\win32com.dll
		// becomes C:\jre\bin\win32com.dll.removeme. An existing file of that name is removed first
		// so the rename has no existing target.
		File tmpfile = new File(file.getAbsoluteFile() + ".removeme");
		if (tmpfile.exists())
			tmpfile.delete();
		file.renameTo(tmpfile);
		tmpfile.deleteOnExit();
	}

	/**
	 * Clears only the ".removeme" sibling left by renameAndDelete; the file passed in is left
	 * alone.
	 */
	private void deleteTmpDriver(File file) {
		File tmpfile = new File(file.getAbsoluteFile() + ".removeme");
		if (tmpfile.exists())
			tmpfile.delete();
	}

	/**
	 * theCheckBox can only be changed while GC numbers are not used as names.
	 */
	private void gcCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
		theCheckBox.setEnabled(!gcCheckBox.isSelected());
	}

	/**
	 * Discards edits; the next setVisible reloads every control from WpeOptions.
	 */
	private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
		closeDialog(new WindowEvent(this, 0));
	}

	private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// The wait is read first, so that a wait that is not a number changes no option.
		int courtesyTimer;
		try {
			courtesyTimer = Integer.parseInt(jTextField1.getText());
		} catch (NumberFormatException x) {
			new ErrorPane().show(x);
			return;
		}
		if (name6RadioButton.isSelected())
			WpeOptions.nameLength = 6;
		if (name10RadioButton.isSelected())
			WpeOptions.nameLength = 10;
		if (name16RadioButton.isSelected())
			WpeOptions.nameLength = 16;

		WpeOptions.useGcNumberAsName = gcCheckBox.isSelected();
		WpeOptions.stripInitialThe = theCheckBox.isSelected();

		WpeOptions.gcUsername = jTextField2.getText();
		// getPassword returns a char array, which is turned into a String here so it can be stored
		// in WpeOptions.gcPassword.
		WpeOptions.gcPassword = new String(jPasswordField1.getPassword());
		WpeOptions.courtesyTimer = courtesyTimer;
		
		WpeOptions.useMapSourceTrackStyle = jCheckBox1.isSelected();

		WpeOptions.warnAtStartup = jCheckBox2.isSelected();

		// Runs after every field above has been assigned, so it sees the new values, and before
		// the dialog closes and the parent is notified.
		WpeOptions.setProperties(false);

		closeDialog(new WindowEvent(this, 0));

		// In the applet the dialog has no WpeFrame above it.
		if (getParent() instanceof WpeFrame)
			((WpeFrame) getParent()).nameLengthChanged();
	}

	/**
	 * The event is not read. Hiding goes through the overriding setVisible, which reloads the
	 * controls from WpeOptions, and dispose then releases the window's native resources.
	 */
	private void closeDialog(java.awt.event.WindowEvent evt) {
		setVisible(false);
		dispose();
	}

	/**
	 * Stores WpeOptions as it currently stands, with true passed where OK passes false.
	 */
	private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
		WpeOptions.setProperties(true);
	}

	/**
	 * Launches the dialog alone with a hidden JFrame as owner. Since that owner is not a WpeFrame,
	 * OK skips nameLengthChanged.
	 */
	public static void main(String args[]) {
		new WpeOptionDialog(new JFrame(), true).setVisible(true);
	}

	private javax.swing.ButtonGroup buttonGroup1;
	private javax.swing.ButtonGroup buttonGroup2;
	private javax.swing.ButtonGroup buttonGroup3;
	private javax.swing.JCheckBox gcCheckBox;
	private javax.swing.JButton jButton1;
	private javax.swing.JButton jButton2;
	private javax.swing.JCheckBox jCheckBox1;
	private javax.swing.JCheckBox jCheckBox2;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel6;
	private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JOptionPane jOptionPane1;
	private javax.swing.JPanel jPanel1, jPanel21, jPanel22;
	private javax.swing.JPanel jPanel10, jPanel16;
	private javax.swing.JPanel jPanel11, jPanel18;
	private javax.swing.JPanel jPanel12, jPanel19, jPanel2;
	private javax.swing.JPanel jPanel13, jPanel20, jPanel3;
	private javax.swing.JPanel jPanel14, jPanel4, jPanel15, jPanel5;
	private javax.swing.JPanel jPanel17, jPanel6, jPanel7, jPanel8, jPanel9;
	private javax.swing.JPasswordField jPasswordField1;
	private javax.swing.JSeparator jSeparator1;
	private javax.swing.JTextField jTextField1, jTextField2, jTextField3;
	private javax.swing.JRadioButton name10RadioButton, name6RadioButton, name16RadioButton;
	private javax.swing.JButton okButton;
	private javax.swing.JCheckBox theCheckBox;
	private javax.swing.JOptionPane usbInstall;
	private javax.swing.JOptionPane serialInstall;

	/**
	 * Runs on every show and hide and refreshes the controls from WpeOptions each time. A
	 * nameLength other than 6, 10 or 16, such as 8, matches no case and leaves the earlier radio
	 * selection as it was. theCheckBox's enabled state is derived after gcCheckBox is set.
	 * super.setVisible comes last so the dialog never shows stale values; for a modal dialog it
	 * blocks until the dialog is hidden.
	 */
	public void setVisible(boolean b) {
		switch (WpeOptions.nameLength) {
		case 10:
			name10RadioButton.setSelected(true);
			break;
		case 6:
			name6RadioButton.setSelected(true);
			break;
		case 16:
			name16RadioButton.setSelected(true);
			break;
		}
		gcCheckBox.setSelected(WpeOptions.useGcNumberAsName);
		theCheckBox.setSelected(WpeOptions.stripInitialThe);
		theCheckBox.setEnabled(!gcCheckBox.isSelected());

		jTextField2.setText(WpeOptions.gcUsername);
		jPasswordField1.setText(WpeOptions.gcPassword);
		jTextField1.setText(Integer.toString(WpeOptions.courtesyTimer));

		jCheckBox1.setSelected(WpeOptions.useMapSourceTrackStyle);
		jCheckBox2.setSelected(WpeOptions.warnAtStartup);
		// The labels only mirror the flags; the click handlers re-read the same flags.
		if (WpeOptions.garminUSBdriverInstalled) {
			installUsbButton.setText("Uninstall...");
		} else {
			installUsbButton.setText("Install...");
		}
		if (WpeOptions.serialPortDriverInstalled) {
			installSerialButton.setText("Uninstall...");
		} else {
			installSerialButton.setText("Install...");
		}
		super.setVisible(b);
	}
}
