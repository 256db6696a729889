package ixmenia.UI;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;

/**
 * Alert with a running indefinite gauge, shown at once and kept up until close().
 */
public class ProgressAlert implements CommandListener, Runnable {
	private Alert alert;
	private Displayable previous;
	private Display display;
	/**
	 * The displayable current when this was made, which close() replaces if the alert never got
	 * shown.
	 */
	private Displayable before;
	private volatile boolean closed = false;
	private boolean shown = false;

	/**
	 * @param previous shown again by close(); when null, close() leaves the next screen to the
	 *            caller
	 */
	public ProgressAlert(Displayable previous, String title, String text) {
		this.previous = previous;
		display = UIManager.getInstance().getDisplay();
		before = display.getCurrent();
		alert = new Alert(title, text, null, null);
		alert.setTimeout(Alert.FOREVER);
		try {
			alert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
		} catch (IllegalArgumentException e) {
			// MicroEmulator 2.0.4 rejects every gauge here; the alert then shows its text alone.
		}
		// Ignoring the default dismiss command keeps the alert up until close().
		alert.setCommandListener(this);
		// Shown from the event thread, in order with the screen changes already asked for.
		display.callSerially(this);
	}

	/**
	 * The switch back to previous runs on the event thread, and this waits up to a second for it to
	 * be done, so a screen or alert the caller shows next is not replaced by previous afterwards.
	 * Called on the event thread itself, it just times out; the alert, not shown yet, is then
	 * never shown, and whatever the caller shows next stays.
	 */
	public synchronized void close() {
		closed = true;
		display.callSerially(this);
		try {
			wait(1000);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Runs on the event thread: first to show the alert unless already closed, then for close() to
	 * show previous unless something else was shown meanwhile, and last to wake close().
	 */
	public void run() {
		if (!closed) {
			shown = true;
			if (previous != null) {
				display.setCurrent(alert, previous);
			} else {
				display.setCurrent(alert);
			}
			return;
		}
		if (previous != null && display.getCurrent() == (shown ? alert : before)) {
			Displayable next = previous;
			previous = null;
			display.setCurrent(next);
			// Queued behind the switch, so close() returns once previous is current.
			display.callSerially(this);
			return;
		}
		synchronized (this) {
			notifyAll();
		}
	}

	public void commandAction(Command c, Displayable d) {
	}
}
