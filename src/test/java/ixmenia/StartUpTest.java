package ixmenia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import ixmenia.UI.UIManager;

/** J1 start-up (first start, and a start with no server reachable) and J2 the first-run profile. */
public class StartUpTest {
	@Test
	public void firstStartSavesProfileAndStartWithoutServerStillShowsMainScreen() throws Exception {
		Phone.start(null);
		assertEquals("1001", IXMENIA.options.UserID);
		// the splash was drawn into the buffer its screen shows: the splash colour, not blank
		int[] corner = new int[1];
		((Image) Phone.field(GameCanvas.class, "offscreenBuffer", IXMENIA.screen)).getRGB(corner, 0, 1, 0, 0, 1, 1);
		assertEquals(IXMENIA.Color, corner[0] & 0xFFFFFF);
		Phone.command("I accept");
		Phone.waitForScreen(Form.class);
		((TextField) ((Form) Phone.current()).get(2)).setString("1980");
		Phone.command("OK");
		Phone.waitForScreen(GraphicInterface.class);
		assertSame(IXMENIA.GI, UIManager.getInstance().getTopForm());
		assertTrue(Phone.served("SET/2/0/0/3/1980", 0));
		RecordStore rs = RecordStore.openRecordStore("options", false);
		assertEquals("1001", new String(rs.getRecord(1)));
		assertEquals("1980", new String(rs.getRecord(7)));

		// Exit, then start with a slow server: the start returns at once, and start-up goes on by
		// itself on the splash screen
		IXMENIA.GI.menuPressed(5);
		// three requests of 800 ms: the directory twice (not understood), then INIT
		ServerRulesTest.through(ServerRulesTest.slow("0 1001 N ", 800), Phone::launch);
		assertTrue("start took " + Phone.startTook, Phone.startTook < 2000);
		Phone.waitFor(() -> Phone.current() == IXMENIA.GI, 5000);

		// Exit, then start with the server gone: INIT fails, the main screen comes up, and the
		// profile, which needs the server, is not offered. (The alert 123 it also shows can be
		// covered in MicroEmulator, which shows an alert at once but queues the screen shown before.)
		IXMENIA.GI.menuPressed(5);
		Phone.server.stop();
		Phone.launch();
		assertSame(IXMENIA.GI, UIManager.getInstance().getTopForm());
		assertEquals("1980", IXMENIA.options.bYear);
		IXMENIA.GI.menuPressed(4);
		Phone.waitForScreen(Service.class);
		Phone.command("Profile");
		Phone.waitForScreen(Alert.class);
		assertEquals(Messages.getMessage("NotAvailable"), ((Alert) Phone.current()).getString());
	}
}
