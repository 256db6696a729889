// Stand-in for the phone's media system (see Manager): the microphone, capture://audio, which this
// machine does not have. Its RecordControl records silence: on commit it writes a valid AMR-NB
// stream (the "#!AMR\n" header, then one NO_DATA frame per 20 ms recorded) to the record stream.
// Recording runs while startRecord is in force and the player is started, up to the size limit;
// getDuration is the length of the recording.
package javax.microedition.media;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;

final class CapturePlayer extends SilentPlayer implements RecordControl {
	// PlayerListener events of JSR-135 that MIDP 2.0's PlayerListener lacks.
	static final String RECORD_STARTED = "recordStarted";
	static final String RECORD_STOPPED = "recordStopped";
	static final String RECORD_ERROR = "recordError";

	private static final int FRAME_BYTES = AudioData.amrFrameSize(AudioData.AMR_NO_DATA >> 3 & 0x0F);

	private OutputStream stream;
	private boolean take;
	private boolean recordOn;
	private int limit = Integer.MAX_VALUE;
	// Microseconds recorded in this take, and when the running stretch began (System.nanoTime()),
	// -1 while not recording.
	private long recorded = TIME_UNKNOWN;
	private long since = -1;

	CapturePlayer() {
		super(AudioData.AMR, true);
	}

	Control[] doRealize() {
		return new Control[] { this };
	}

	// The recording's length, whole frames.
	long duration() {
		if (recorded == TIME_UNKNOWN)
			return TIME_UNKNOWN;
		return recordedNow() / AudioData.AMR_FRAME * AudioData.AMR_FRAME;
	}

	public synchronized void setRecordStream(OutputStream stream) {
		checkOpen();
		if (stream == null)
			throw new IllegalArgumentException("record stream null");
		if (take)
			throw new IllegalStateException("recording not committed");
		this.stream = stream;
		recorded = 0;
	}

	// size in bytes of the recorded stream; returns the limit set.
	public synchronized int setRecordSizeLimit(int size) throws MediaException {
		checkOpen();
		if (size <= 0)
			throw new IllegalArgumentException("record size limit " + size);
		int now = take ? bytes(recordedNow()) : 0;
		limit = Math.max(size, now);
		wake();
		return limit;
	}

	public synchronized void startRecord() {
		checkOpen();
		if (stream == null)
			throw new IllegalStateException("no record stream");
		take = true;
		recordOn = true;
		startedOrStopped();
	}

	public synchronized void stopRecord() {
		checkOpen();
		recordOn = false;
		startedOrStopped();
	}

	// Ends the recording and writes it; after that a new record stream is needed. Nothing to write
	// (a commit already done, as by the size limit) is no error.
	public synchronized void commit() throws IOException {
		checkOpen();
		if (stream == null)
			return;
		recordOn = false;
		startedOrStopped();
		OutputStream out = stream;
		stream = null;
		take = false;
		out.write(AudioData.AMR_HEADER);
		long frames = recorded / AudioData.AMR_FRAME;
		byte[] frame = new byte[FRAME_BYTES];
		frame[0] = AudioData.AMR_NO_DATA;
		for (long i = 0; i < frames; i++)
			out.write(frame);
		out.flush();
	}

	// Records while recordOn and started; see that the stretch has begun or ended.
	void startedOrStopped() {
		boolean on = recordOn && stream != null && state == STARTED;
		if (on && since < 0) {
			since = System.nanoTime();
			post(RECORD_STARTED, Long.valueOf(now()));
		} else if (!on && since >= 0) {
			recorded = recordedNow();
			since = -1;
			post(RECORD_STOPPED, Long.valueOf(now()));
		}
	}

	private long recordedNow() {
		long time = recorded;
		if (since >= 0)
			time += (System.nanoTime() - since) / 1000;
		long frames = (limit - AudioData.AMR_HEADER.length) / FRAME_BYTES;
		return Math.min(time, Math.max(0, frames) * AudioData.AMR_FRAME);
	}

	private static int bytes(long time) {
		long size = AudioData.AMR_HEADER.length + time / AudioData.AMR_FRAME * FRAME_BYTES;
		return (int) Math.min(size, Integer.MAX_VALUE);
	}

	// When the size limit will be reached.
	long msToTick() {
		if (since < 0 || limit == Integer.MAX_VALUE)
			return -1;
		long frames = Math.max(0, (limit - AudioData.AMR_HEADER.length) / FRAME_BYTES);
		long left = frames * AudioData.AMR_FRAME - recordedNow();
		return left <= 0 ? 0 : (left + 999) / 1000;
	}

	// The size limit is reached: the recording is committed.
	void tick() {
		try {
			commit();
		} catch (IOException e) {
			post(RECORD_ERROR, e.toString());
		}
	}
}
