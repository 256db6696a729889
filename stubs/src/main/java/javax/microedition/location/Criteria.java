// Stand-in for the phone's JSR-179 location API, javax.microedition.location.Criteria: the
// requirements a program asks of a location provider. The route receiver (LocationProvider) meets
// any of them, so they are only kept.
package javax.microedition.location;

public class Criteria {
	public static final int NO_REQUIREMENT = 0;

	private int horizontalAccuracy = NO_REQUIREMENT;
	private int verticalAccuracy = NO_REQUIREMENT;
	private boolean costAllowed = true;

	public Criteria() {
	}

	// In metres; NO_REQUIREMENT for none.
	public void setHorizontalAccuracy(int accuracy) {
		horizontalAccuracy = accuracy;
	}

	public void setVerticalAccuracy(int accuracy) {
		verticalAccuracy = accuracy;
	}

	public void setCostAllowed(boolean costAllowed) {
		this.costAllowed = costAllowed;
	}
}
