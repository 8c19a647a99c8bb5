package norsara.wpe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Collects the events of a Gps, so that a test can wait for them. */
class GpsRecorder implements Gps.GpsEventListener {
	final LinkedBlockingQueue<Gps.GpsEvent> events = new LinkedBlockingQueue<Gps.GpsEvent>();

	public void gpsTimeoutEvent(Gps.GpsTimeoutEvent e) { events.add(e); }
	public void gpsProductEvent(Gps.GpsProductEvent e) { events.add(e); }
	public void gpsTransferEvent(Gps.GpsTransferEvent e) { events.add(e); }
	public void gpsWaypointEvent(Gps.GpsWaypointEvent e) { events.add(e); }
	public void gpsTrackpointEvent(Gps.GpsTrackpointEvent e) { events.add(e); }
	public void gpsAlmanacEvent(Gps.GpsAlmanacEvent e) { events.add(e); }
	public void gpsPvtEvent(Gps.GpsPvtEvent e) { events.add(e); }

	/** The next event of the type within the time, or null; other events are passed over. */
	<T extends Gps.GpsEvent> T next(Class<T> type, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (long left; (left = end - System.currentTimeMillis()) > 0;) {
			Gps.GpsEvent e = events.poll(left, TimeUnit.MILLISECONDS);
			if (type.isInstance(e))
				return type.cast(e);
		}
		return null;
	}

	/**
	 * The events of the type that come until the transfer completes: a transfer event 0 of 0 after
	 * the number of records was announced.
	 */
	<T extends Gps.GpsEvent> List<T> untilComplete(Class<T> type, long millis) throws InterruptedException {
		List<T> found = new ArrayList<T>();
		boolean announced = false;
		long end = System.currentTimeMillis() + millis;
		for (long left; (left = end - System.currentTimeMillis()) > 0;) {
			Gps.GpsEvent e = events.poll(left, TimeUnit.MILLISECONDS);
			if (type.isInstance(e))
				found.add(type.cast(e));
			if (e instanceof Gps.GpsTransferEvent && ((Gps.GpsTransferEvent) e).records == 0 && announced)
				return found;
			announced |= e instanceof Gps.GpsTransferEvent && ((Gps.GpsTransferEvent) e).records > 0;
		}
		throw new AssertionError("The transfer did not complete; got " + found.size());
	}
}
