// Stand-in for the phone's media system (see Manager): a player of audio data (AMR-NB, WAV) that
// makes no sound. It keeps time as if playing: its duration is that of the data, and at its end it
// stops and tells END_OF_MEDIA (or, looping, starts over). Its VolumeControl keeps the level.
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

final class ClipPlayer extends SilentPlayer {
	private final byte[] data;
	private final String type;
	private long duration = TIME_UNKNOWN;
	private int loopCount = 1;
	// Plays still to come after this one; -1 for ever.
	private int loopsLeft = 1;

	ClipPlayer(String type, byte[] data) {
		super(type, false);
		this.type = type;
		this.data = data;
	}

	Control[] doRealize() throws MediaException {
		duration = AudioData.duration(type, data);
		return new Control[] { new Volume() };
	}

	long duration() {
		return duration;
	}

	void loopCount(int count) {
		loopCount = count;
		loopsLeft = count;
	}

	long msToTick() {
		if (state != STARTED || duration == TIME_UNKNOWN)
			return -1;
		long left = duration - now();
		return left <= 0 ? 0 : (left + 999) / 1000;
	}

	// The end of the media.
	void tick() {
		if (loopsLeft != 1) {
			if (loopsLeft > 1)
				loopsLeft--;
			post(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
			rewind();
			return;
		}
		loopsLeft = loopCount;
		halt(PlayerListener.END_OF_MEDIA);
	}

	private final class Volume implements VolumeControl {
		private volatile int level = 100;
		private volatile boolean muted;

		public int setLevel(int level) {
			level = Math.max(0, Math.min(100, level));
			synchronized (ClipPlayer.this) {
				if (level != this.level) {
					this.level = level;
					if (state != CLOSED)
						post(PlayerListener.VOLUME_CHANGED, this);
				}
			}
			return level;
		}

		public int getLevel() {
			return level;
		}

		public void setMute(boolean mute) {
			synchronized (ClipPlayer.this) {
				if (mute != muted) {
					muted = mute;
					if (state != CLOSED)
						post(PlayerListener.VOLUME_CHANGED, this);
				}
			}
		}

		public boolean isMuted() {
			return muted;
		}
	}
}
