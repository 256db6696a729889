// Stand-in for the phone's JSR-179 location API, javax.microedition.location.QualifiedCoordinates:
// the latitude and longitude of a fix, in degrees (WGS84).
package javax.microedition.location;

public class QualifiedCoordinates {
	private final double latitude;
	private final double longitude;

	public QualifiedCoordinates(double latitude, double longitude) {
		if (!(latitude >= -90 && latitude <= 90))
			throw new IllegalArgumentException("latitude out of range: " + latitude);
		if (!(longitude >= -180 && longitude < 180))
			throw new IllegalArgumentException("longitude out of range: " + longitude);
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
