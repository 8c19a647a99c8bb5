/*
 * Stand-in for the Java Communications API (javax.comm): thrown when a port cannot be opened.
 */
package javax.comm;

public class PortInUseException extends Exception {
	public PortInUseException(String message) {
		super(message);
	}
}
