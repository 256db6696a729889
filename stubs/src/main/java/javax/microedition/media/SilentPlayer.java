// Stand-in for the phone's media system (see Manager): what its players have in common. The Player
// state machine (UNREALIZED, REALIZED, PREFETCHED, STARTED, CLOSED), a media clock that runs while
// started, and the PlayerListener events, which a daemon thread of the player delivers in order,
// off the caller's thread. No sound is made.
package javax.microedition.media;

import java.util.Vector;

import org.microemu.MIDletBridge;

abstract class SilentPlayer implements Player {
	private final String contentType;
	private final boolean live;
	int state = UNREALIZED;
	private Control[] controls = new Control[0];
	private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
	private final Vector<Object[]> events = new Vector<Object[]>();
	private Thread dispatcher;

	// The media time (microseconds) at the last start, stop or setMediaTime, and when the player
	// was last started (System.nanoTime()).
	long mediaTime;
	private long startedAt;

	// live: a capture, whose media time has no end and cannot be set.
	SilentPlayer(String contentType, boolean live) {
		this.contentType = contentType;
		this.live = live;
	}

	// Work of realize (read the data) and the controls the player then has.
	abstract Control[] doRealize() throws MediaException;

	// Microseconds, or TIME_UNKNOWN.
	abstract long duration();

	// Called, holding the lock, after the player has started or stopped.
	void startedOrStopped() {
	}

	// Milliseconds until tick() is due, or -1 for none. Called holding the lock.
	long msToTick() {
		return -1;
	}

	void tick() {
	}

	public synchronized void realize() throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			controls = doRealize();
			state = REALIZED;
		}
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state == REALIZED)
			state = PREFETCHED;
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state == STARTED)
			return;
		long end = duration();
		if (!live && end != TIME_UNKNOWN && mediaTime >= end)
			mediaTime = 0;
		state = STARTED;
		startedAt = System.nanoTime();
		post(PlayerListener.STARTED, Long.valueOf(mediaTime));
		startedOrStopped();
	}

	public synchronized void stop() throws MediaException {
		checkOpen();
		halt(PlayerListener.STOPPED);
	}

	// From STARTED to PREFETCHED at the current media time, telling listeners event.
	void halt(String event) {
		if (state != STARTED)
			return;
		mediaTime = now();
		state = PREFETCHED;
		post(event, Long.valueOf(mediaTime));
		startedOrStopped();
	}

	public synchronized void deallocate() {
		checkOpen();
		halt(PlayerListener.STOPPED);
		if (state == PREFETCHED)
			state = REALIZED;
	}

	public synchronized void close() {
		if (state == CLOSED)
			return;
		if (state == STARTED) {
			mediaTime = now();
			state = PREFETCHED;
			startedOrStopped();
		}
		state = CLOSED;
		post(PlayerListener.CLOSED, null);
		synchronized (MIDletBridge.class) {
			MIDletBridge.removeMediaPlayer(this);
		}
	}

	public synchronized long setMediaTime(long time) throws MediaException {
		checkOpen();
		if (state == UNREALIZED)
			throw new IllegalStateException("player not realized");
		if (live)
			throw new MediaException("the media time of a capture cannot be set");
		long end = duration();
		if (time < 0)
			time = 0;
		if (end != TIME_UNKNOWN && time > end)
			time = end;
		mediaTime = time;
		startedAt = System.nanoTime();
		if (state == STARTED)
			wake();
		return time;
	}

	public synchronized long getMediaTime() {
		checkOpen();
		catchUp();
		return now();
	}

	// The media time now, holding the lock.
	long now() {
		if (state != STARTED)
			return mediaTime;
		long time = mediaTime + (System.nanoTime() - startedAt) / 1000;
		long end = duration();
		if (!live && end != TIME_UNKNOWN && time > end)
			time = end;
		return time;
	}

	public synchronized int getState() {
		catchUp();
		return state;
	}

	public synchronized long getDuration() {
		checkOpen();
		return duration();
	}

	public synchronized String getContentType() {
		checkRealized();
		return contentType;
	}

	public synchronized void setLoopCount(int count) {
		checkOpen();
		if (state == STARTED)
			throw new IllegalStateException("player started");
		if (count == 0)
			throw new IllegalArgumentException("loop count 0");
		loopCount(count);
	}

	void loopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		synchronized (this) {
			checkOpen();
		}
		if (listener != null && !listeners.contains(listener))
			listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		synchronized (this) {
			checkOpen();
		}
		listeners.removeElement(listener);
	}

	public synchronized Control[] getControls() {
		checkRealized();
		Control[] copy = new Control[controls.length];
		System.arraycopy(controls, 0, copy, 0, copy.length);
		return copy;
	}

	// type: a control's interface name; without a package, javax.microedition.media.control.
	public synchronized Control getControl(String type) {
		if (type == null)
			throw new IllegalArgumentException("control type null");
		checkRealized();
		if (type.indexOf('.') < 0)
			type = "javax.microedition.media.control." + type;
		Class<?> c;
		try {
			c = Class.forName(type);
		} catch (ClassNotFoundException e) {
			return null;
		}
		for (int i = 0; i < controls.length; i++)
			if (c.isInstance(controls[i]))
				return controls[i];
		return null;
	}

	void checkOpen() {
		if (state == CLOSED)
			throw new IllegalStateException("player closed");
	}

	private void checkRealized() {
		checkOpen();
		if (state == UNREALIZED)
			throw new IllegalStateException("player not realized");
	}

	// Runs a tick that is already due, so that what a caller reads is up to date.
	private void catchUp() {
		if (state != CLOSED && msToTick() == 0)
			tick();
	}

	// Queues event for the listeners, holding the lock.
	void post(String event, Object data) {
		events.addElement(new Object[] { event, data });
		wake();
	}

	// Wakes the dispatcher (to deliver events or because a tick's time changed), holding the lock.
	void wake() {
		if (dispatcher == null) {
			dispatcher = new Thread("player") {
				public void run() {
					dispatch();
				}
			};
			dispatcher.setDaemon(true);
			dispatcher.start();
		}
		notifyAll();
	}

	// The dispatcher: delivers events and runs ticks when due; ends when there is neither.
	private void dispatch() {
		for (;;) {
			Object[] event;
			synchronized (this) {
				while (events.isEmpty()) {
					long ms = state == CLOSED ? -1 : msToTick();
					if (ms < 0) {
						dispatcher = null;
						return;
					}
					if (ms == 0) {
						tick();
						continue;
					}
					try {
						wait(ms);
					} catch (InterruptedException e) {
						dispatcher = null;
						return;
					}
				}
				event = events.elementAt(0);
				events.removeElementAt(0);
			}
			PlayerListener[] to = listeners.toArray(new PlayerListener[0]);
			for (int i = 0; i < to.length; i++) {
				try {
					to[i].playerUpdate(this, (String) event[0], event[1]);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Back to the start of the media, going on playing if started (a loop). Holding the lock.
	void rewind() {
		mediaTime = 0;
		startedAt = System.nanoTime();
	}
}
