/*
 * Stand-in for a Garmin GPS device (a device is not rebuilt; this small program plays one).
 *
 * On the serial line it speaks on its standard input and output, which socat attaches to a
 * pseudo-terminal: DLE framing with DLE stuffing and a checksum, an ACK for each packet taken, a
 * NAK for a bad frame, and a resend of its own packets on a NAK or when no ACK comes in time.
 * With "--usb PORT" it listens on that loopback TCP port for the stand-in USB library instead and
 * carries the same packets without framing or ACKs (id and length as two 16-bit little-endian
 * numbers, then the data).
 *
 * It answers the product request with its product data and protocol array (L001, A010, A100 with
 * D108, A301 with D310 and D301, A500 with D501, A800 with D800), keeps the waypoint records it
 * is sent and sends them back when asked, and sends a track log, an almanac and, between start and
 * stop, a position record each second, all computed from the data file named on its command line.
 * It obeys abort and power off.
 *
 * Usage: java stubs/gps/wpestub/GarminDevice.java DATAFILE [--usb PORT]
 */
package wpestub;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class GarminDevice {
	static final int DLE = 0x10, ETX = 0x03, ACK = 6, NAK = 21;
	static final int PRODUCT_RQST = 254, PRODUCT_DATA = 255, PROTOCOL_ARRAY = 253;
	static final int COMMAND = 10, XFER_CMPLT = 12, RECORDS = 27, ALMANAC = 31, TRK_DATA = 34,
			WPT_DATA = 35, PVT_DATA = 51, TRK_HDR = 99;
	static final int ABORT = 0, TRANSFER_ALM = 1, TRANSFER_TRK = 6, TRANSFER_WPT = 7, TURN_OFF = 8,
			START_PVT = 49, STOP_PVT = 50;
	static final long GARMIN_EPOCH = 631065600L; // 1989-12-31 00:00 UTC in Unix seconds
	static final int LEAP_SECONDS = 18;

	/** One track of the data file: a name and its points, each segment's first point flagged. */
	static class Track {
		String name;
		List<double[]> points = new ArrayList<double[]>(); // lat, lon, unix time, altitude, new segment
	}

	final boolean serial;
	final InputStream in;
	final OutputStream out;
	int productId = 59, software = 400;
	String description = "WPE GPS stand-in";
	double[] position = { 55.6761, 12.5683, 14.0 };
	public long delay = 0;
	final List<Track> tracks = new ArrayList<Track>();
	final List<double[]> satellites = new ArrayList<double[]>();
	final List<byte[]> waypoints = new ArrayList<byte[]>();
	List<byte[]> incoming;

	volatile boolean off = false, abort = false, pvt = false;
	private final Object ackLock = new Object(), jobLock = new Object();
	private int answer = -1;

	/** A device on a stream pair; serial selects the framed link with ACKs. */
	public GarminDevice(String dataFile, InputStream in, OutputStream out, boolean serial) throws IOException {
		this.in = in;
		this.out = out;
		this.serial = serial;
		read(dataFile);
	}

	/** Reads the data file: product, position, delay, tracks with points and segments, satellites. */
	void read(String file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8));
		Track track = null;
		boolean segment = true;
		for (String line; (line = reader.readLine()) != null;) {
			String[] f = line.trim().split("\\s+", 2);
			if (f[0].isEmpty() || f[0].startsWith("#"))
				continue;
			String[] v = f.length > 1 ? f[1].split("\\s+") : new String[0];
			switch (f[0]) {
			case "product":
				productId = Integer.parseInt(v[0]);
				software = Integer.parseInt(v[1]);
				description = f[1].split("\\s+", 3)[2];
				break;
			case "position":
				position = new double[] { Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]) };
				break;
			case "delay":
				delay = Long.parseLong(v[0]);
				break;
			case "track":
				track = new Track();
				track.name = f[1];
				tracks.add(track);
				segment = true;
				break;
			case "segment":
				segment = true;
				break;
			case "point":
				track.points.add(new double[] { Double.parseDouble(v[0]), Double.parseDouble(v[1]),
						Instant.parse(v[2]).getEpochSecond(), Double.parseDouble(v[3]), segment ? 1 : 0 });
				segment = false;
				break;
			case "satellite":
				double[] s = new double[v.length];
				for (int i = 0; i < v.length; i++)
					s[i] = Double.parseDouble(v[i]);
				satellites.add(s);
				break;
			default:
				throw new IOException("Unknown line in " + file + ": " + line);
			}
		}
		reader.close();
	}

	/** Reads packets until the line closes, answering each. */
	public void run() throws IOException {
		DataInputStream data = new DataInputStream(in);
		while (true) {
			int id;
			byte[] packet;
			if (serial) {
				byte[][] frame = readFrame(data);
				if (frame == null)
					return;
				if (off)
					continue;
				if (frame[0] == null) {
					sendFrame(NAK, new byte[2]);
					continue;
				}
				id = frame[0][0] & 0xff;
				packet = frame[1];
				if (id == ACK || id == NAK) {
					synchronized (ackLock) {
						answer = id;
						ackLock.notifyAll();
					}
					continue;
				}
				sendFrame(ACK, new byte[] { (byte) id, 0 });
			} else {
				byte[] head = new byte[4];
				try {
					data.readFully(head);
				} catch (IOException x) {
					return;
				}
				id = (head[0] & 0xff) | (head[1] & 0xff) << 8;
				packet = new byte[(head[2] & 0xff) | (head[3] & 0xff) << 8];
				data.readFully(packet);
			}
			handle(id, packet);
			if (off && !serial)
				return;
		}
	}

	/** Reads one frame: {id, data}, {null, null} for a bad frame, or null at the end of input. */
	byte[][] readFrame(DataInputStream data) throws IOException {
		int b;
		// Hunt for a DLE that follows DLE ETX; a stuffed DLE DLE pair cancels out.
		boolean seenDLE = false, seenETX = true;
		while (true) {
			b = data.read();
			if (b < 0)
				return null;
			if (b == DLE && seenETX)
				break;
			if (b == DLE) {
				seenDLE = !seenDLE;
				seenETX = false;
			} else {
				seenETX = b == ETX && seenDLE;
				seenDLE = false;
			}
		}
		try {
			int sum = 0;
			int id = unstuff(data);
			int length = unstuff(data);
			sum += id + length;
			byte[] packet = new byte[length];
			for (int i = 0; i < length; i++) {
				packet[i] = (byte) unstuff(data);
				sum += packet[i] & 0xff;
			}
			sum += unstuff(data);
			if (data.read() != DLE | data.read() != ETX || (sum & 0xff) != 0)
				return new byte[2][];
			return new byte[][] { { (byte) id }, packet };
		} catch (IllegalStateException x) {
			return new byte[2][];
		}
	}

	private int unstuff(DataInputStream data) throws IOException {
		int b = data.readUnsignedByte();
		if (b == DLE && data.readUnsignedByte() != DLE)
			throw new IllegalStateException("bad stuffing");
		return b;
	}

	synchronized void sendFrame(int id, byte[] data) throws IOException {
		java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
		int sum = id + data.length;
		frame.write(DLE);
		stuff(frame, id);
		stuff(frame, data.length);
		for (byte b : data) {
			stuff(frame, b & 0xff);
			sum += b & 0xff;
		}
		stuff(frame, (-sum) & 0xff);
		frame.write(DLE);
		frame.write(ETX);
		out.write(frame.toByteArray());
		out.flush();
	}

	private static void stuff(java.io.ByteArrayOutputStream frame, int b) {
		frame.write(b);
		if (b == DLE)
			frame.write(DLE);
	}

	/** Sends a packet; on the serial line waits for its ACK, resending on a NAK or a timeout. */
	boolean send(int id, byte[] data) throws IOException {
		if (!serial) {
			synchronized (this) {
				out.write(new byte[] { (byte) id, (byte) (id >> 8), (byte) data.length, (byte) (data.length >> 8) });
				out.write(data);
				out.flush();
			}
			return true;
		}
		for (int attempt = 0; attempt < 4 && !off; attempt++) {
			synchronized (ackLock) {
				answer = -1;
				sendFrame(id, data);
				long end = System.currentTimeMillis() + 2000;
				while (answer == -1 && System.currentTimeMillis() < end) {
					try {
						ackLock.wait(Math.max(1, end - System.currentTimeMillis()));
					} catch (InterruptedException x) {
						return false;
					}
				}
				if (answer == ACK)
					return true;
			}
			System.err.println("GPS stand-in: no ACK for packet " + id + ", resending");
		}
		return false;
	}

	void handle(int id, byte[] data) throws IOException {
		ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		switch (id) {
		case PRODUCT_RQST:
			start(() -> {
				byte[] text = description.getBytes(StandardCharsets.ISO_8859_1);
				send(PRODUCT_DATA, buffer(5 + text.length).putShort((short) productId).putShort((short) software)
						.put(text).put((byte) 0).array());
				String[] protocols = { "L1", "A10", "A100", "D108", "A301", "D310", "D301", "A500", "D501", "A800", "D800" };
				ByteBuffer array = buffer(3 * protocols.length);
				for (String p : protocols)
					array.put((byte) p.charAt(0)).putShort(Short.parseShort(p.substring(1)));
				send(PROTOCOL_ARRAY, array.array());
			});
			break;
		case RECORDS:
			incoming = new ArrayList<byte[]>();
			break;
		case WPT_DATA:
			if (incoming != null)
				incoming.add(data);
			break;
		case XFER_CMPLT:
			if (incoming != null) {
				synchronized (waypoints) {
					waypoints.clear();
					waypoints.addAll(incoming);
				}
				System.err.println("GPS stand-in: keeps " + incoming.size() + " waypoints");
				incoming = null;
			}
			break;
		case COMMAND:
			command(in.getShort(0) & 0xffff);
			break;
		}
	}

	void command(int command) throws IOException {
		switch (command) {
		case ABORT:
			abort = true;
			break;
		case TURN_OFF:
			System.err.println("GPS stand-in: power off");
			abort = true;
			pvt = false;
			off = true;
			break;
		case STOP_PVT:
			pvt = false;
			break;
		case START_PVT:
			pvt = true;
			start(() -> {
				while (pvt && !off) {
					send(PVT_DATA, pvtRecord(System.currentTimeMillis() / 1000.0));
					try {
						Thread.sleep(1000);
					} catch (InterruptedException x) {
						return;
					}
				}
			});
			break;
		case TRANSFER_WPT:
			List<byte[]> records = new ArrayList<byte[]>();
			synchronized (waypoints) {
				for (byte[] w : waypoints)
					records.add(record(WPT_DATA, w));
			}
			transfer(command, records);
			break;
		case TRANSFER_TRK:
			List<byte[]> trk = new ArrayList<byte[]>();
			for (Track t : tracks) {
				byte[] name = t.name.getBytes(StandardCharsets.ISO_8859_1);
				trk.add(record(TRK_HDR, buffer(3 + name.length).put((byte) 1).put((byte) 0xff).put(name).put((byte) 0).array()));
				for (double[] p : t.points)
					trk.add(record(TRK_DATA, buffer(21).putInt(semicircles(p[0])).putInt(semicircles(p[1]))
							.putInt((int) ((long) p[2] - GARMIN_EPOCH)).putFloat((float) p[3]).putFloat(1e25f)
							.put((byte) p[4]).array()));
			}
			transfer(command, trk);
			break;
		case TRANSFER_ALM:
			List<byte[]> alm = new ArrayList<byte[]>();
			for (double[] s : satellites) {
				ByteBuffer b = buffer(43).putShort((short) s[0]);
				for (int i = 1; i <= 10; i++)
					b.putFloat((float) s[i]);
				alm.add(record(ALMANAC, b.put((byte) s[11]).array()));
			}
			transfer(command, alm);
			break;
		}
	}

	/** A record to transfer: its packet id, then its data. */
	static byte[] record(int pid, byte[] data) {
		return buffer(1 + data.length).put((byte) pid).put(data).array();
	}

	/** Sends Records, the records (paced by the delay) and Xfer_Cmplt, unless aborted. */
	void transfer(int command, List<byte[]> records) {
		abort = false;
		start(() -> {
			send(RECORDS, buffer(2).putShort((short) records.size()).array());
			for (byte[] r : records) {
				if (delay > 0)
					try {
						Thread.sleep(delay);
					} catch (InterruptedException x) {
						return;
					}
				if (abort || off) {
					System.err.println("GPS stand-in: transfer aborted");
					return;
				}
				send(r[0] & 0xff, java.util.Arrays.copyOfRange(r, 1, r.length));
			}
			send(XFER_CMPLT, buffer(2).putShort((short) command).array());
		});
	}

	/** D800 record for the position of the data file at the given Unix time. */
	byte[] pvtRecord(double now) {
		double gps = now - GARMIN_EPOCH + LEAP_SECONDS;
		double tow = gps % (7 * 86400);
		long days = Math.round((gps - tow) / 86400);
		return buffer(64).putFloat((float) position[2]).putFloat(3f).putFloat(2f).putFloat(2.5f)
				.putShort((short) 3).putDouble(tow).putDouble(Math.toRadians(position[0]))
				.putDouble(Math.toRadians(position[1])).putFloat(0f).putFloat(0f).putFloat(0f)
				.putFloat(40f).putShort((short) LEAP_SECONDS).putInt((int) days).array();
	}

	static int semicircles(double degrees) {
		return (int) Math.round(degrees * (1L << 31) / 180.0);
	}

	static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	interface Job {
		void run() throws IOException;
	}

	/** Runs a sending job on its own thread, so that the line is still read meanwhile. */
	void start(Job job) {
		Thread t = new Thread(() -> {
			try {
				synchronized (jobLock) {
					job.run();
				}
			} catch (IOException x) {
				System.err.println("GPS stand-in: " + x);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws IOException {
		if (args.length == 3 && args[1].equals("--usb")) {
			ServerSocket server = new ServerSocket(Integer.parseInt(args[2]), 1, InetAddress.getLoopbackAddress());
			System.err.println("GPS stand-in: USB on port " + server.getLocalPort());
			while (true) {
				Socket socket = server.accept();
				GarminDevice device = new GarminDevice(args[0], socket.getInputStream(), socket.getOutputStream(), false);
				device.run();
				socket.close();
				if (device.off) {
					// A GPS that is off is gone from the USB bus.
					server.close();
					return;
				}
			}
		}
		new GarminDevice(args[0], new FileInputStream(FileDescriptor.in), new FileOutputStream(FileDescriptor.out), true).run();
	}
}
