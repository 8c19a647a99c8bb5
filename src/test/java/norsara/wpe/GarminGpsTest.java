package norsara.wpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import wpestub.GarminDevice;

/**
 * The GPS jobs over the serial line: GarminGps and GarminSerial as GpsPanel joins them, over a
 * port whose far end is the GPS stand-in.
 */
class GarminGpsTest {
	/** A port over a socket; it can spoil one byte of the first frame in either direction. */
	static class SocketPort extends Port {
		final Socket socket;
		final InputStream in;
		final OutputStream out;
		volatile boolean closed;
		int spoilWrite = -1, spoilRead = -1, written, read;

		SocketPort(Socket socket) throws IOException {
			this.socket = socket;
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}

		public void open() { }
		public void close() { closed = true; try { socket.close(); } catch (IOException x) { } }
		public String getName() { return "socket"; }

		public void write(byte b) throws PortIsClosedException {
			try {
				out.write(written++ == spoilWrite ? b ^ 0x40 : b);
			} catch (IOException x) {
				throw new PortIsClosedException();
			}
		}

		public byte read() throws PortIsClosedException {
			try {
				int b = in.read();
				if (b < 0 || closed)
					throw new PortIsClosedException();
				return (byte) (read++ == spoilRead ? b ^ 0x40 : b);
			} catch (IOException x) {
				throw new PortIsClosedException();
			}
		}
	}

	GarminDevice device;
	SocketPort port;
	GarminGps gps;
	GpsRecorder events = new GpsRecorder();
	ServerSocket server;

	@BeforeEach
	void setUp() throws Exception {
		TestHome.init();
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		port = new SocketPort(new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()));
		Socket far = server.accept();
		device = new GarminDevice("stubs/gps/gps.txt", far.getInputStream(), far.getOutputStream(), true);
		device.delay = 0;
		Thread t = new Thread(() -> { try { device.run(); } catch (IOException x) { } });
		t.setDaemon(true);
		t.start();
	}

	void connect() throws Exception {
		port.open();
		gps = new GarminGps(port);
		gps.addGpsEventListener(events);
		gps.identify();
		Gps.GpsProductEvent product = events.next(Gps.GpsProductEvent.class, 5000);
		assertNotNull(product, "the GPS answers the product request");
		assertEquals("WPE GPS stand-in", product.product);
		Thread.sleep(300); // the protocol array follows the product data
	}

	@AfterEach
	void tearDown() throws IOException {
		if (gps != null)
			gps.cancel();
		port.close();
		server.close();
	}

	Vector<Waypoint> waypoints() {
		Vector<Waypoint> list = new Vector<Waypoint>();
		// An altitude of 2.25 is the float 0x40100000, so its record holds a DLE to be stuffed.
		list.add(new Waypoint(new WptName("HOME"), new Latitude(55.5f), new Longitude(12.25f), 2.25f,
				SymbolField.find("Geocache"), "Hjemme"));
		list.add(new Waypoint(new WptName("PARK"), new Latitude(-33.75f), new Longitude(-70.5f), 500f,
				SymbolField.find("Parkering"), "P-plads"));
		list.add(new Waypoint(new WptName("TOP"), new Latitude(60f), new Longitude(10f), 0f,
				SymbolField.find("Finale"), ""));
		return list;
	}

	/** Stores the waypoints in the GPS and waits until the store ends. */
	void store() throws InterruptedException {
		gps.storeWpts(waypoints());
		for (long end = System.currentTimeMillis() + 5000; gps.isBusy() && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		assertTrue(!gps.isBusy(), "the store ends");
		Thread.sleep(300); // the link takes one packet at a time: the Xfer_Cmplt awaits its ACK
	}

	@Test
	void identifySetsTheProtocolLevels() throws Exception {
		connect();
		assertTrue(gps.data.wpt instanceof GarminData.D108);
		assertTrue(gps.data.trk instanceof GarminData.D301);
		assertTrue(gps.cmnd.trk instanceof GarminAppl.A301);
	}

	@Test
	void storeThenLoadWaypoints() throws Exception {
		connect();
		store();
		events.events.clear();
		gps.loadWaypoints();
		List<Gps.GpsWaypointEvent> loaded = events.untilComplete(Gps.GpsWaypointEvent.class, 5000);
		assertEquals(3, loaded.size());
		for (int i = 0; i < 3; i++) {
			Waypoint sent = waypoints().get(i), got = loaded.get(i).waypoint;
			assertEquals(sent.name, got.name);
			assertEquals(sent.latitude.degrees(), got.latitude.degrees(), 1e-5);
			assertEquals(sent.longitude.degrees(), got.longitude.degrees(), 1e-5);
			assertEquals(sent.altitude, got.altitude);
			assertEquals(sent.symbol.toString(), got.symbol.toString());
			assertEquals(sent.description, got.description);
		}
	}

	@Test
	void loadTracksWithTheirSegments() throws Exception {
		connect();
		gps.loadTrackpoints();
		List<Gps.GpsTrackpointEvent> points = events.untilComplete(Gps.GpsTrackpointEvent.class, 5000);
		StringBuilder seen = new StringBuilder();
		for (Gps.GpsTrackpointEvent p : points)
			seen.append(p.name).append(p.start ? "+" : "").append(' ');
		assertEquals("Havnetur+ Havnetur Havnetur Skovtur+ Skovtur Skovtur+ Skovtur ", seen.toString());
		assertEquals(55.6761f, points.get(0).trackpoint.latitude.degrees(), 1e-4);
		assertEquals(java.time.Instant.parse("2026-06-01T08:00:00Z").toEpochMilli(), points.get(0).trackpoint.date.getTime());
	}

	@Test
	void abortStopsATransfer() throws Exception {
		connect();
		device.delay = 300;
		gps.loadTrackpoints();
		assertNotNull(events.next(Gps.GpsTrackpointEvent.class, 3000));
		Thread.sleep(100); // that record is handled (busy set) before the abort, the next comes 300 ms later
		gps.abort();
		assertNull(events.next(Gps.GpsTrackpointEvent.class, 1500), "no points after the abort");
		assertTrue(!gps.isBusy());
	}

	@Test
	void almanacIsNumberedFromOneAfterAWaypointTransfer() throws Exception {
		connect();
		store();
		gps.loadWaypoints();
		events.untilComplete(Gps.GpsWaypointEvent.class, 5000);
		gps.loadAlmanac();
		List<Gps.GpsAlmanacEvent> satellites = events.untilComplete(Gps.GpsAlmanacEvent.class, 5000);
		assertEquals(3, satellites.size());
		assertEquals("PRN-01", satellites.get(0).almanac.sattelite);
		assertEquals("PRN-03", satellites.get(2).almanac.sattelite);
		assertEquals(2345, satellites.get(0).almanac.week.intValue());
	}

	@Test
	void pvtFollowsStartAndStop() throws Exception {
		connect();
		gps.startPvtData();
		Gps.GpsPvtEvent first = events.next(Gps.GpsPvtEvent.class, 3000);
		assertNotNull(first);
		assertNotNull(events.next(Gps.GpsPvtEvent.class, 2500), "a record each second");
		Pvt pvt = first.pvt;
		assertEquals(55.6761f, pvt.latitude.degrees(), 1e-4);
		assertEquals(12.5683f, pvt.longitude.degrees(), 1e-4);
		// The GPS clock, worked out as the PVT tab does, is the computer's clock.
		double gpsTime = 631065600 + pvt.weekNumberDays * 86400 - pvt.leapSeconds + pvt.timeOfWeek;
		assertEquals(System.currentTimeMillis() / 1000.0, gpsTime, 5);
		gps.stopPvtData();
		Thread.sleep(300);
		events.events.clear();
		assertNull(events.next(Gps.GpsPvtEvent.class, 2000), "no records after stop");
	}

	@Test
	void powerOffSilencesTheGps() throws Exception {
		connect();
		gps.powerOff();
		Thread.sleep(500);
		gps.identify();
		assertNotNull(events.next(Gps.GpsTimeoutEvent.class, 6000), "no answer from a GPS that is off");
	}

	@Test
	void olderDevicesGetTheirCommandsAndWaypointSymbols() {
		gps = new GarminGps(port);
		gps.productEvent(gps.cmnd.new ProductEvent(gps, 98, 100, "GPS 46")); // link protocol L002
		assertTrue(gps.cmnd.cmnd instanceof GarminAppl.A011);

		// D102 holds the symbol in two bytes; D107 in one, with the display byte after it.
		GarminData data = new GarminData();
		data.setDataLevel(GarminData.D102);
		assertEquals("Geocache", data.wpt.waypoint(data.wpt.packet(waypoints().get(0))).symbol.toString());
		data.setDataLevel(GarminData.D107);
		GarminPacket record = data.wpt.packet(waypoints().get(1));
		record.byteSet(59, (byte) 1);
		assertEquals("Parkering", data.wpt.waypoint(record).symbol.toString());
	}

	@Test
	void aFrameRefusedFourTimesTimesOutOnce() throws Exception {
		// The far end answers the first four frames it is sent with a NAK, and later ones not at all.
		LinkedBlockingQueue<Byte> answers = new LinkedBlockingQueue<Byte>();
		Port refusing = new Port() {
			boolean dle;
			int frames;
			public void open() { }
			public void close() { }
			public String getName() { return "refusing"; }
			public void write(byte b) {
				if (dle && b == 3 && frames++ < 4)
					for (byte n : new byte[] { 16, 21, 2, 0, 0, (byte) 0xE9, 16, 3 })
						answers.add(n);
				dle = !dle && b == 16;
			}
			public byte read() throws PortIsClosedException {
				try {
					return answers.take();
				} catch (InterruptedException x) {
					throw new PortIsClosedException();
				}
			}
		};
		GarminSerial serial = new GarminSerial(refusing);
		List<Physical.PhysicalEvent> timeouts = new Vector<Physical.PhysicalEvent>();
		serial.addEventListener(new Physical.PhysicalEventListener() {
			public void receive(Physical.PhysicalEvent event) { }
			public void ready(Physical.PhysicalEvent event) { }
			public void timeout(Physical.PhysicalEvent event) { timeouts.add(event); }
		});
		serial.transmit((byte) 254, new byte[0]);
		Thread.sleep(1000);
		assertEquals(1, timeouts.size(), "given up after three resends");
		serial.transmit((byte) 254, new byte[0]);
		Thread.sleep(2500); // past the first frame's three seconds, before the second one's
		serial.cancel();
		assertEquals(1, timeouts.size(), "the first frame's timer does not end the second frame");
	}

	@Test
	void badFramesAreRefusedAndSentAgain() throws Exception {
		// The product request (6 bytes) leaves with a spoilt checksum, and the product data (after
		// the 8-byte ACK) arrives with a spoilt data byte: each receiver answers with a NAK, and
		// each sender resends.
		port.spoilWrite = 3;
		port.spoilRead = 12;
		connect();
		assertTrue(port.written > 2 * 6, "the product request went out twice");
	}
}
