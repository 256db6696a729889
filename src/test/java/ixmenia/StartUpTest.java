package ixmenia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** J1 start-up and J2 the first-run profile. */
public class StartUpTest {
	@Test
	public void firstStartGetsUserIdAndSavesProfile() throws Exception {
		Phone.start(new String[] { "55.752 37.615" });
		assertEquals("1001", IXMENIA.options.UserID);
		Phone.command("I accept");
		Phone.waitForScreen(Form.class);
		Phone.command("OK");
		Phone.waitForScreen(GraphicInterface.class);
		assertTrue(Phone.served("SET/2/0/0/3/2009", 0));
	}
}
