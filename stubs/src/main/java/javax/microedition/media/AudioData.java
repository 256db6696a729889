// Stand-in for the phone's media system (see Manager): the length of audio data, which is all a
// player that makes no sound needs of it. AMR-NB in its file format (RFC 4867: "#!AMR\n", then
// 20 ms frames whose first byte gives the frame type and so the size) and WAV (RIFF: byte rate
// from the "fmt " chunk, size of the "data" chunk).
package javax.microedition.media;

final class AudioData {
	static final String AMR = "audio/amr";
	static final String WAV = "audio/x-wav";

	static final byte[] AMR_HEADER = { '#', '!', 'A', 'M', 'R', '\n' };
	static final long AMR_FRAME = 20000;
	// NO_DATA: frame type 15, quality bit set; a frame of one byte.
	static final byte AMR_NO_DATA = 0x7C;

	// Frame bytes (the header byte and the speech bits) by frame type: 0..7 the speech modes
	// (4.75 to 12.2 kbit/s), 8 comfort noise (SID), 15 no data; -1 for types that may not occur.
	private static final int[] AMR_SIZES = { 13, 14, 16, 18, 20, 21, 27, 32, 6, -1, -1, -1, -1, -1, -1, 1 };

	private AudioData() {
	}

	// The content type of data by its first bytes, or null.
	static String typeOf(byte[] data) {
		if (startsWith(data, AMR_HEADER, 0))
			return AMR;
		if (startsWith(data, "RIFF".getBytes(), 0) && startsWith(data, "WAVE".getBytes(), 8))
			return WAV;
		return null;
	}

	// Microseconds.
	static long duration(String type, byte[] data) throws MediaException {
		return type.equals(AMR) ? amrDuration(data) : wavDuration(data);
	}

	static long amrDuration(byte[] data) throws MediaException {
		if (!startsWith(data, AMR_HEADER, 0))
			throw new MediaException("not AMR-NB data (no #!AMR header)");
		int at = AMR_HEADER.length;
		long frames = 0;
		while (at < data.length) {
			int type = (data[at] >> 3) & 0x0F;
			int size = AMR_SIZES[type];
			if (size < 0)
				throw new MediaException("AMR frame type " + type + " at byte " + at);
			// A frame cut short at the end is not played.
			if (at + size > data.length)
				break;
			at += size;
			frames++;
		}
		return frames * AMR_FRAME;
	}

	static long wavDuration(byte[] data) throws MediaException {
		if (!WAV.equals(typeOf(data)))
			throw new MediaException("not WAV data (no RIFF WAVE header)");
		long byteRate = 0;
		int at = 12;
		while (at + 8 <= data.length) {
			String id = new String(data, at, 4);
			long size = le(data, at + 4, 4);
			int body = at + 8;
			if (id.equals("fmt ") && size >= 16 && body + 16 <= data.length) {
				byteRate = le(data, body + 8, 4);
				if (byteRate == 0)
					byteRate = le(data, body + 4, 4) * le(data, body + 12, 2);
			} else if (id.equals("data")) {
				if (byteRate <= 0)
					throw new MediaException("WAV data without a byte rate (fmt chunk)");
				return Math.min(size, data.length - body) * 1000000 / byteRate;
			}
			long next = body + size + (size & 1);
			if (next > data.length)
				break;
			at = (int) next;
		}
		throw new MediaException("WAV without a data chunk");
	}

	// Frame bytes of the AMR frame type.
	static int amrFrameSize(int type) {
		return AMR_SIZES[type];
	}

	private static boolean startsWith(byte[] data, byte[] head, int at) {
		if (data.length < at + head.length)
			return false;
		for (int i = 0; i < head.length; i++)
			if (data[at + i] != head[i])
				return false;
		return true;
	}

	// Little-endian unsigned number of n bytes.
	private static long le(byte[] data, int at, int n) {
		long v = 0;
		for (int i = n - 1; i >= 0; i--)
			v = (v << 8) | (data[at + i] & 0xFF);
		return v;
	}
}
