// Stand-in for the phone's JSR-179 location API, javax.microedition.location.LocationException:
// thrown by LocationProvider.getInstance when no provider can be had (here: a bad GPS setting).
package javax.microedition.location;

public class LocationException extends Exception {
	public LocationException() {
	}

	public LocationException(String message) {
		super(message);
	}
}
