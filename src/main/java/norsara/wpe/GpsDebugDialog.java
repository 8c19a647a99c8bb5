/*
 * Shows a non-modal GPS debug window: a read-only log filled through print and println, a radio
 * group that writes GpsDebug's level, and two fields showing GpsDebug.gpsType and gpsSoftware.
 * Showing the dialog registers it with GpsDebug.setOutput and copies the current level and values
 * into the controls. Closing it, by button or by the window frame, goes through closeDialog, which
 * passes null to setOutput before hiding and disposing. Each radio handler writes a fixed level
 * straight to GpsDebug, so the dialog keeps no level of its own.
 */
package norsara.wpe;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class GpsDebugDialog
    extends JDialog {
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JTextArea jTextArea1;
    private JButton jButton1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JLabel jLabel1;
    private JRadioButton jRadioButton1;
    private JRadioButton jRadioButton2;
    private JRadioButton jRadioButton3;
    private JRadioButton jRadioButton4;
    private JRadioButton jRadioButton5;
    private ButtonGroup buttonGroup1;
    private JPanel jPanel4;
    private JLabel jLabel2;
    private JTextField jTextField1;
    private JLabel jLabel3;
    private JTextField jTextField2;

    public GpsDebugDialog(Frame parent) {
	    // false makes the dialog non-modal, so the parent frame stays usable while the log fills.
	    super(parent, false);
	    initComponents();
    }
    private void initComponents() {
	    buttonGroup1 = new ButtonGroup();
	    jScrollPane1 = new JScrollPane();
	    jTextArea1 = new JTextArea();
	    jPanel1 = new JPanel();
	    jButton1 = new JButton();
	    jPanel2 = new JPanel();
	    jPanel3 = new JPanel();
	    jLabel1 = new JLabel();
	    jRadioButton1 = new JRadioButton();
	    jRadioButton2 = new JRadioButton();
	    jRadioButton3 = new JRadioButton();
	    jRadioButton4 = new JRadioButton();
	    jRadioButton5 = new JRadioButton();
	    jPanel4 = new JPanel();
	    jLabel2 = new JLabel();
	    jTextField1 = new JTextField();
	    jLabel3 = new JLabel();
	    jTextField2 = new JTextField();
	    setTitle("GPS Debug");
	    // The frame's close box takes the same path as the Close button, so GpsDebug's output is
	    // cleared either way.
	    addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent evt) {
		    closeDialog(evt);
		}
	    });

	    jScrollPane1.setPreferredSize(new Dimension(400, 400));
	    jTextArea1.setEditable(false);
	    jScrollPane1.setViewportView(jTextArea1);
	    getContentPane().add(jScrollPane1, BorderLayout.CENTER);
	    jButton1.setText("Close");
	    jButton1.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    jButton1ActionPerformed(evt);
		}
	    });

	    jPanel1.add(jButton1);
	    getContentPane().add(jPanel1, BorderLayout.SOUTH);
	    jPanel2.setLayout(new BorderLayout());
	    jLabel1.setText("Debug level:");
	    jPanel3.add(jLabel1);
	    buttonGroup1.add(jRadioButton1);
	    // None starts selected; setVisible(true) then moves the selection to match GpsDebug's
	    // actual level.
	    jRadioButton1.setSelected(true);
	    jRadioButton1.setText("None");
	    jRadioButton1.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    jRadioButton1ActionPerformed(evt);
		}
	    });

	    jPanel3.add(jRadioButton1);
	    buttonGroup1.add(jRadioButton2);
	    jRadioButton2.setText("Cmnd");
	    jRadioButton2.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    jRadioButton2ActionPerformed(evt);
		}
	    });

	    jPanel3.add(jRadioButton2);
	    buttonGroup1.add(jRadioButton3);
	    jRadioButton3.setText("Link");
	    jRadioButton3.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    jRadioButton3ActionPerformed(evt);
		}
	    });

	    jPanel3.add(jRadioButton3);
	    buttonGroup1.add(jRadioButton4);
	    jRadioButton4.setText("Port");
	    jRadioButton4.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    jRadioButton4ActionPerformed(evt);
		}
	    });

	    jPanel3.add(jRadioButton4);
	    buttonGroup1.add(jRadioButton5);
	    jRadioButton5.setText("Data");
	    jRadioButton5.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    jRadioButton5ActionPerformed(evt);
		}
	    });

	    jPanel3.add(jRadioButton5);
	    jPanel2.add(jPanel3, BorderLayout.CENTER);
	    jLabel2.setText("Type:");
	    jPanel4.add(jLabel2);
	    // Both fields are read-only and show 0 until setVisible fills them from GpsDebug.
	    jTextField1.setEditable(false);
	    jTextField1.setText("0");
	    jPanel4.add(jTextField1);
	    jLabel3.setText("Software:");
	    jPanel4.add(jLabel3);
	    jTextField2.setEditable(false);
	    jTextField2.setText("0");
	    jPanel4.add(jTextField2);
	    jPanel2.add(jPanel4, BorderLayout.NORTH);
	    getContentPane().add(jPanel2, BorderLayout.NORTH);
	    pack();
    }
    /**
     * Button-to-level mapping: None 0, Cmnd 2, Link 3, Port 4, Data 5; no button sets level 1.
     */
    private void jRadioButton5ActionPerformed(ActionEvent evt) {
	GpsDebug.setLevel(5);
    }

    private void jRadioButton4ActionPerformed(ActionEvent evt) {
	GpsDebug.setLevel(4);
    }

    private void jRadioButton3ActionPerformed(ActionEvent evt) {
	GpsDebug.setLevel(3);
    }

    private void jRadioButton2ActionPerformed(ActionEvent evt) {
	GpsDebug.setLevel(2);
    }

    private void jRadioButton1ActionPerformed(ActionEvent evt) {
	GpsDebug.setLevel(0);
    }

    private void jButton1ActionPerformed(ActionEvent evt) {
	// closeDialog ignores its argument; the event only satisfies the signature it shares with the
	// window listener.
	closeDialog(new WindowEvent(this, 0));
    }
    /**
     * Output is unregistered first, so GpsDebug no longer holds this dialog once it is gone;
     * setVisible(false) here still re-syncs the controls but skips setOutput.
     */
    private void closeDialog(WindowEvent evt) {
	GpsDebug.setOutput(null);
	setVisible(false);
	dispose();
    }
    /**
     * Syncs the controls with the current GpsDebug state and, when shown, registers this dialog as
     * the output before delegating to JDialog.
     */
    public void setVisible(boolean b) {

	if (b)
	    GpsDebug.setOutput(this);
	// A level with no case, such as 1, leaves the current radio selection unchanged.
	switch (GpsDebug.getLevel()) {
	case 0:
	    jRadioButton1.setSelected(true);
	    break;
	case 2:
	    jRadioButton2.setSelected(true);
	    break;
	case 3:
	    jRadioButton3.setSelected(true);
	    break;
	case 4:
	    jRadioButton4.setSelected(true);
	    break;
	case 5:
	    jRadioButton5.setSelected(true);
	    break;
	}
	// The fields refresh only on show and hide, so a change to gpsType or gpsSoftware while the
	// dialog is open appears on the next call.
	jTextField1.setText(Integer.toString(GpsDebug.gpsType));
	jTextField2.setText(Integer.toString(GpsDebug.gpsSoftware));
	// Registration and syncing come before the superclass call, so the dialog is wired up by the
	// time it becomes visible.
	super.setVisible(b);
    }
    /**
     * Runs the dialog alone with a fresh, never-shown JFrame as parent.
     */
    public static void main(String[] args) {
	new GpsDebugDialog(new JFrame()).setVisible(true);
    }

	
    /**
     * setEditable(false) blocks typing, not these appends; print adds no newline, println adds
     * one.
     */
    public void print(String s) {
	jTextArea1.append(s);
    }
    public void println(String s) {
	print(s + '\n');
    }
}
