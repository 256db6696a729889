// Stand-in for the phone's JSR-179 location API, javax.microedition.location.LocationListener:
// what a program registers with LocationProvider.setLocationListener to be told of new fixes.
package javax.microedition.location;

public interface LocationListener {
	void locationUpdated(LocationProvider provider, Location location);

	void providerStateChanged(LocationProvider provider, int newState);
}
