// Stand-in for the phone's media system: the JSR-135 interface
// javax.microedition.media.control.RecordControl, which MIDP 2.0 (and so MicroEmulator) lacks.
// Recording from a capture player into a stream; only the members the program uses.
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface RecordControl extends Control {
	void setRecordStream(OutputStream stream);

	int setRecordSizeLimit(int size) throws MediaException;

	void startRecord();

	void stopRecord();

	void commit() throws IOException;
}
