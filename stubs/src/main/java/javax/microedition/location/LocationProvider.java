// Stand-in for the phone's JSR-179 location API, javax.microedition.location.LocationProvider: the
// GPS receiver, which this machine does not have. Its fixes come from a setting, read when
// getInstance is called:
//   gps.route     a route file, one "latitude longitude" per line (degrees; blank lines and lines
//                 starting with # are skipped). The receiver reports the next line every interval,
//                 then stays on the last line and keeps reporting it.
//                 Not set: the receiver never has a fix and reports nothing.
//   gps.interval  seconds between reports when the program asks for the default interval (-1);
//                 default 3. May have a fraction (0.5).
// Reports come from a daemon thread, which ends when the listener is removed or replaced.
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class LocationProvider {
	public static final int AVAILABLE = 1;
	public static final int TEMPORARILY_UNAVAILABLE = 2;
	public static final int OUT_OF_SERVICE = 3;

	private final double[][] route;
	private final long defaultInterval;
	private Reporter reporter;

	private LocationProvider(double[][] route, long defaultInterval) {
		this.route = route;
		this.defaultInterval = defaultInterval;
	}

	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		long interval = 3000;
		String s = System.getProperty("gps.interval");
		if (s != null && s.trim().length() > 0) {
			double seconds;
			try {
				seconds = Double.parseDouble(s.trim());
			} catch (NumberFormatException e) {
				seconds = 0;
			}
			if (!(seconds > 0))
				throw new LocationException("gps.interval is not a number of seconds above 0: " + s);
			interval = Math.max(1, Math.round(seconds * 1000));
		}
		String file = System.getProperty("gps.route");
		if (file == null || file.trim().length() == 0)
			return new LocationProvider(new double[0][], interval);
		return new LocationProvider(readRoute(file.trim()), interval);
	}

	private static double[][] readRoute(String file) throws LocationException {
		Vector<double[]> points = new Vector<double[]>();
		int n = 0;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					n++;
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#"))
						continue;
					String[] words = line.split("[\\s,]+");
					if (words.length != 2)
						throw new LocationException(file + ":" + n + ": not \"latitude longitude\": " + line);
					try {
						double[] point = { Double.parseDouble(words[0]), Double.parseDouble(words[1]) };
						new QualifiedCoordinates(point[0], point[1]);
						points.addElement(point);
					} catch (IllegalArgumentException e) {
						throw new LocationException(file + ":" + n + ": " + e.getMessage());
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new LocationException("gps.route " + file + ": " + e);
		}
		if (points.isEmpty())
			throw new LocationException("gps.route " + file + ": no points");
		double[][] route = new double[points.size()][];
		points.copyInto(route);
		return route;
	}

	// interval, timeout and maxAge in seconds, -1 for the provider's defaults; interval 0 asks for
	// state changes only. listener null removes the listener.
	public void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
		if (interval < -1 || timeout < -1 || timeout == 0 || maxAge < -1 || maxAge == 0)
			throw new IllegalArgumentException("interval " + interval + ", timeout " + timeout + ", maxAge " + maxAge);
		if (interval != -1 && (timeout > interval || maxAge > interval))
			throw new IllegalArgumentException("timeout or maxAge above interval " + interval);
		synchronized (this) {
			if (reporter != null) {
				reporter.running = false;
				reporter.interrupt();
				reporter = null;
			}
			if (listener == null || interval == 0 || route.length == 0)
				return;
			reporter = new Reporter(listener, interval == -1 ? defaultInterval : interval * 1000L);
			reporter.start();
		}
	}

	private final class Reporter extends Thread {
		private final LocationListener listener;
		private final long period;
		volatile boolean running = true;

		Reporter(LocationListener listener, long period) {
			super("gps");
			setDaemon(true);
			this.listener = listener;
			this.period = period;
		}

		public void run() {
			int next = 0;
			while (running) {
				double[] point = route[next];
				if (next < route.length - 1)
					next++;
				try {
					listener.locationUpdated(LocationProvider.this, new Location(new QualifiedCoordinates(point[0], point[1])));
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(period);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
