/*
 * Tracks the device position through a location provider. The constructor can attach a listener
 * bound to this object, init registers that listener, and locationUpdated then writes coordinates
 * and status back into the shared Position. The text copies of latitude and longitude are guarded
 * by the Position lock, which the getters also take. init needs the instance to have been built
 * with useGPS true, because internal is null otherwise.
 */
package ixmenia;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public class Position {
	public static final int GPS_FOUND = 1;
	public static final int GPS_LOST = 2;

	// Represent the current GPS status
	private int status;

	public double lat;
	public double lon;
	private StringBuffer latitudeText = new StringBuffer("0.0");
	private StringBuffer longitudeText = new StringBuffer("0.0");

	/* java position agent */
	private PositionInternal internal = null;

	public int getStatus() {
		return status;
	}

	public void setStatus(int st) {
		status = st;
	}

	/**
	 * Passes on the listener's result: 0 when registered, 201 when no provider is found, 202 when
	 * registration throws.
	 */
	public int init() {
		return internal.init();
	}

	/**
	 * If building the listener throws, the exception is printed and internal stays null.
	 */
	public Position(boolean useGPS) {
		status = 0;
		lat = 0.01;
		lon = 0.01;
		try {
			if (useGPS)
				internal = new PositionInternal(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public synchronized String getLongitude() {
		return longitudeText.toString();
	}

	public synchronized String getLatitude() {
		return latitudeText.toString();
	}

	static final class PositionInternal implements LocationListener {
		public LocationProvider loc;
		public Criteria cr;
		private final Position position;

		public PositionInternal(Position position) {
			this.position = position;

			cr = new Criteria();
			if (cr == null) {
				return;
			}
			try {
				cr.setHorizontalAccuracy(350);
				cr.setVerticalAccuracy(350);
				cr.setCostAllowed(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns 201 when the provider lookup throws or returns null, 202 when
		 * setLocationListener throws, and 0 otherwise. The -1 arguments ask the provider for its
		 * default interval, timeout and maximum age.
		 */
		public final int init() {
			try {
				loc = LocationProvider.getInstance(cr);
			} catch (Exception e) {
				e.printStackTrace();
				position.status = 0;
				return 201;
			}

			if (loc == null) {
				return 201;
			}

			try {
				loc.setLocationListener(this, -1, -1, -1);
			} catch (Exception e) {
				e.printStackTrace();
				position.status = 0;
				IXMENIA.writeLog("GPS Security error: " + e.getMessage());
				return 202;
			}
			return 0;
		}

		public final void providerStateChanged(LocationProvider provider, int newState) {
			if (newState == LocationProvider.AVAILABLE) {
				IXMENIA.writeLog("GPS available");
			} else {
				IXMENIA.writeLog("GPS unavailable");
			}

		}

		public final void locationUpdated(LocationProvider provider, Location location) {

			QualifiedCoordinates coord = null;

			if ((coord = location.getQualifiedCoordinates()) == null) {
				return;
			}

			// The buffers are reused, so they are cleared before the new value is appended, under
			// the lock the getters take.
			synchronized (position) {
				position.lat = coord.getLatitude();
				position.latitudeText.setLength(0);
				position.latitudeText.append(position.lat);
				position.lon = coord.getLongitude();
				position.longitudeText.setLength(0);
				position.longitudeText.append(position.lon);
			}

			// The status depends only on latitude, so a fix with latitude exactly 0 sets GPS_LOST.
			if (position.lat != 0) {
				if (position.status != Position.GPS_FOUND)
					position.status = Position.GPS_FOUND;
			} else {
				if (position.status != Position.GPS_LOST)
					position.status = Position.GPS_LOST;
			}

		}

	}

}
