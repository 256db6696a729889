package ixmenia;

import static org.junit.Assert.*;

import org.junit.Test;

/** J15 Exit: the menu's Exit ends the MIDlet; its stories come back at the next start. */
public class ExitTest {
	@Test
	public void exitClosesAndStoriesComeBack() throws Exception {
		Phone.start(null);
		Phone.command("I accept");
		Phone.waitForScreen(javax.microedition.lcdui.Form.class);
		Phone.command("OK");
		Phone.waitForScreen(GraphicInterface.class);
		IXMENIA.GI.menuPressed(3);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return IXMENIA.stream.size() == 2 && IXMENIA.stream.getContainer(1).isReadyToShow();
			}
		}, 10000);
		String name = IXMENIA.stream.getName(1);
		IXMENIA.GI.menuPressed(5);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return IXMENIA.stream.size() == 0;
			}
		}, 10000);
		Phone.launch();
		Phone.waitForScreen(GraphicInterface.class);
		assertEquals(name, IXMENIA.stream.getName(0));
	}
}
