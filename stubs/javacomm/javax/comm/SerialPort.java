/*
 * Stand-in for the Java Communications API (javax.comm): an open serial port, handing the work on
 * to jSerialComm. Reads block; once the port is closed, its streams throw IllegalStateException,
 * as the API does.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import com.fazecast.jSerialComm.SerialPortDataListener;

public class SerialPort {
	private final com.fazecast.jSerialComm.SerialPort port;
	private volatile boolean closed = false;
	private SerialPortEventListener listener;
	private volatile boolean notifyOnBreak = false;

	private final InputStream input = new InputStream() {
		public int read() throws IOException {
			checkOpen();
			try {
				return port.getInputStream().read();
			} catch (IOException x) {
				checkOpen();
				throw x;
			}
		}
	};

	private final OutputStream output = new OutputStream() {
		public void write(int b) throws IOException {
			checkOpen();
			port.getOutputStream().write(b);
		}
	};

	SerialPort(com.fazecast.jSerialComm.SerialPort port) {
		this.port = port;
	}

	private void checkOpen() {
		if (closed) {
			throw new IllegalStateException("Port closed");
		}
	}

	public InputStream getInputStream() throws IOException {
		checkOpen();
		return input;
	}

	public OutputStream getOutputStream() throws IOException {
		checkOpen();
		return output;
	}

	public void addEventListener(SerialPortEventListener l) throws TooManyListenersException {
		if (listener != null) {
			throw new TooManyListenersException();
		}
		listener = l;
		port.addDataListener(new SerialPortDataListener() {
			public int getListeningEvents() {
				return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE
						| com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_BREAK_INTERRUPT;
			}

			public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
				// Data-available events reach the listener without any notifyOnDataAvailable call,
				// which javax.comm needs before it sends them; only break events must be enabled
				// here.
				if ((event.getEventType() & com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE) != 0) {
					listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
				}
				if ((event.getEventType() & com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_BREAK_INTERRUPT) != 0
						&& notifyOnBreak) {
					listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.BI));
				}
			}
		});
	}

	public void notifyOnBreakInterrupt(boolean enable) {
		notifyOnBreak = enable;
	}

	public void close() {
		closed = true;
		port.removeDataListener();
		port.closePort();
	}
}
