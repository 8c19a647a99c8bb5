package norsara.wpe;

import java.util.Enumeration;

import javax.comm.CommPortIdentifier;

/**
 * A class implementing all serial ports as found in the system by using the
 * javax.comm module.
 * 
 */
public class WinPorts extends Ports {
	/**
	 * 
	 * <p>
	 * Exception to use if Win-Port is not installed.
	 * </p>
	 */
	class WinPortNotInstalledException extends Exception {
		WinPortNotInstalledException(String message) {
			super(message);
		}
	}

	/**
	 * Create a port.
	 * 
	 * @throws WinPortNotInstalledException
	 *             if win-ports aren't intalled.
	 */
	public WinPorts() throws WinPortNotInstalledException {
		try {
			// Probes for javax.comm through the system class loader, so its absence ends in
			// WinPortNotInstalledException.
			new PortClassLoader().test("javax.comm.CommPortIdentifier");
		}
		catch (ClassNotFoundException e) {
			System.err.println("Could not load javax.comm.CommPortIdentifier");
			throw new WinPortNotInstalledException("Could not load javax.comm");
		}

		@SuppressWarnings("rawtypes")
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		// At most Ports.MAX ports are kept; further ones are skipped.
		while (portList.hasMoreElements() && ports < Ports.MAX) {
			CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				port[ports++] = new WinPort(portId);
			}
		}
		// Finding no serial port at all is reported the same way as a missing javax.comm.
		if (ports == 0) {
			throw new WinPortNotInstalledException("Could not load javax.comm");
		}
	}

	/**
	 * This class is used to check that javax.comm can be loaded before it is
	 * used.
	 */
	class PortClassLoader extends ClassLoader {
		public void test(String name) throws ClassNotFoundException {
			findSystemClass(name);
		}
	}
}
