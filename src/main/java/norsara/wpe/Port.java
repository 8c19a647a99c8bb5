/*
 * Abstract byte-at-a-time port that is opened, then read and written, then closed; open reports a
 * busy port with PortIsInUseException.
 */
package norsara.wpe;

public abstract class Port {
	public abstract void open() throws PortIsInUseException;
	public abstract void close();
	public abstract String getName();
	public abstract void write(byte b) throws PortIsClosedException;
	public abstract byte read() throws PortIsClosedException;
	
	class PortIsInUseException extends Exception {
		PortIsInUseException(String s,Throwable t) { super(s,t); }
	}
	class PortIsClosedException extends Exception {
	}
}
