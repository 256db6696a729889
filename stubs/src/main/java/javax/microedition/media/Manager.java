// Stand-in for the phone's media system (JSR-135 as in MIDP 2.0), javax.microedition.media.Manager.
// This machine has no speaker and no microphone, and MicroEmulator's Manager, which this one
// shadows on the class path, plays no AMR, cannot capture and needs a sound device. The players
// made here make no sound; they do keep time as a phone's would: AMR-NB and WAV data play for as
// long as the data lasts (ClipPlayer), and capture://audio records silence as AMR (CapturePlayer).
// Players are registered with MicroEmulator, as its own are, so that they close with the MIDlet.
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {
	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final String CAPTURE = "capture://audio";

	// protocol null: all the types played (from an InputStream); "capture": those recorded.
	public static String[] getSupportedContentTypes(String protocol) {
		if (protocol == null)
			return new String[] { AudioData.AMR, AudioData.WAV };
		if (protocol.equals("capture"))
			return new String[] { AudioData.AMR };
		return new String[0];
	}

	public static String[] getSupportedProtocols(String contentType) {
		if (contentType == null || contentType.equals(AudioData.AMR))
			return new String[] { "capture" };
		return new String[0];
	}

	// capture://audio, with no parameter but encoding=amr.
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator == null)
			throw new IllegalArgumentException("locator null");
		if (!locator.equals(CAPTURE) && !locator.startsWith(CAPTURE + "?"))
			throw new MediaException("cannot play " + locator);
		if (locator.length() > CAPTURE.length()) {
			String[] params = locator.substring(CAPTURE.length() + 1).split("&");
			for (int i = 0; i < params.length; i++) {
				String p = params[i].toLowerCase();
				if (!p.equals("encoding=amr") && !p.equals("encoding=audio/amr"))
					throw new MediaException("cannot capture with " + params[i] + ": " + locator);
			}
		}
		return register(new CapturePlayer());
	}

	// type audio/amr or audio/x-wav; null: told by the data.
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null)
			throw new IllegalArgumentException("stream null");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = stream.read(buffer)) != -1)
			out.write(buffer, 0, n);
		byte[] data = out.toByteArray();
		String t;
		if (type == null) {
			t = AudioData.typeOf(data);
			if (t == null)
				throw new MediaException("data of unknown type");
		} else {
			t = type.toLowerCase();
			if (t.indexOf(';') >= 0)
				t = t.substring(0, t.indexOf(';'));
			t = t.trim();
			if (!t.equals(AudioData.AMR) && !t.equals(AudioData.WAV))
				throw new MediaException("cannot play " + type);
		}
		return register(new ClipPlayer(t, data));
	}

	// A tone makes no sound here; its arguments are checked as a phone does.
	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		if (note < 0 || note > 127)
			throw new IllegalArgumentException("note " + note);
		if (duration <= 0)
			throw new IllegalArgumentException("duration " + duration);
	}

	private static Player register(Player player) {
		synchronized (MIDletBridge.class) {
			MIDletBridge.addMediaPlayer(player);
		}
		return player;
	}
}
