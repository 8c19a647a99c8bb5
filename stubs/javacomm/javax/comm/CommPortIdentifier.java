/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves.
 * Only the members the waypoint editor calls are here; the serial work is handed on to
 * jSerialComm. The ports are those jSerialComm finds, plus the device paths named in the system
 * property javax.comm.ports (separated by the path separator), so that a pseudo-terminal made by
 * socat can be chosen.
 */
package javax.comm;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	private final String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	public static Enumeration getPortIdentifiers() {
		Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
		for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
			ports.add(new CommPortIdentifier(port.getSystemPortPath()));
		}
		String named = System.getProperty("javax.comm.ports", "");
		for (String path : named.split(File.pathSeparator)) {
			if (path.length() > 0) {
				ports.add(new CommPortIdentifier(path));
			}
		}
		return ports.elements();
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	/**
	 * Opens the port at 9600 baud, 8 data bits, no parity and one stop bit, the API's default. A
	 * port that cannot be opened, a path that does not exist among them, is a PortInUseException.
	 */
	public SerialPort open(String owner, int timeout) throws PortInUseException {
		com.fazecast.jSerialComm.SerialPort port;
		try {
			port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
		} catch (com.fazecast.jSerialComm.SerialPortInvalidPortException x) {
			throw new PortInUseException(name + " cannot be opened");
		}
		port.setComPortParameters(9600, 8, com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT,
				com.fazecast.jSerialComm.SerialPort.NO_PARITY);
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
		if (!port.openPort(timeout)) {
			throw new PortInUseException(name + " cannot be opened");
		}
		return new SerialPort(port);
	}
}
