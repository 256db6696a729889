package ixmenia;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J8 Services screen, then J7 Voice comment (which leaves the walk running), with a GPS fix. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommentTest {
	@BeforeClass
	public static void startWithFix() throws Exception {
		Phone.startAtMainScreen(new String[] { "55.76 37.62" });
		Phone.waitFor(() -> IXMENIA.CurPos.getStatus() == Position.GPS_FOUND, 5000);
	}

	@Test
	public void servicesShowVersionAndPosition() throws Exception {
		IXMENIA.GI.menuPressed(4);
		Phone.waitForScreen(Service.class);
		Form f = (Form) Phone.current();
		assertEquals(Messages.getMessage("Info") + "1.0.0\n\n", ((StringItem) f.get(0)).getText());
		assertEquals("Longitude: 37.62\nLatitude: 55.76\nState: 1\nLoudness: " + IXMENIA.options.getLoudness() + "\n",
				((StringItem) f.get(f.size() - 1)).getText());
		Phone.command(Messages.getMessage("back"));
		Phone.waitForScreen(GraphicInterface.class);
	}

	@Test
	public void voiceCommentRecordUploadAndBack() throws Exception {
		// while walking: Comment stops the walk, Back resumes it
		IXMENIA.GI.menuPressed(1);
		IXMENIA.GI.menuPressed(2);
		Phone.waitForScreen(Recorder1.class);
		assertFalse(GraphicInterface.onGOmode);
		press(Messages.getMessage("309"));
		Thread.sleep(1000);
		Phone.command(Messages.getMessage("stop"));
		// the form tells the whole seconds recorded
		final Recorder1 rec = (Recorder1) Phone.current();
		String told = rec.getTicker().getString();
		// a slow server turns the upload down: the form answers at once meanwhile, then offers the
		// upload again
		ServerRulesTest.through(ServerRulesTest.slow("1\n", 3000), () -> {
			long t = System.currentTimeMillis();
			press(Messages.getMessage("311"));
			assertTrue(System.currentTimeMillis() - t < 2000);
			Phone.waitFor(() -> Messages.getMessage("314").equals(((StringItem) Phone.field(Recorder1.class, "statusItem", rec)).getText()), 10000);
		});
		Phone.command("OK"); // the upload alert, up until dismissed in the emulator
		Phone.waitForScreen(Recorder1.class);
		press(Messages.getMessage("311"));
		// (the server lists a request just after it has answered)
		Phone.waitFor(() -> Phone.served("REC/0/0/55.76/37.62", 0), 5000);
		// the server keeps the AMR file: header, then one 1-byte (silent) frame per 20 ms
		File[] up = Phone.server.uploads().listFiles();
		assertEquals(1, up.length);
		assertTrue(up[0].getName().endsWith(".amr"));
		long ms = (up[0].length() - "#!AMR\n".length()) * 20;
		assertTrue("recorded " + ms, ms >= 1000 && ms < 2000);
		assertEquals(Messages.getMessage("319") + " " + ms / 1000 + " " + Messages.getMessage("320"), told);
		// unregistered: the register prompt
		Phone.waitFor(() -> Phone.current() instanceof Alert
				&& Messages.getMessage("315").equals(((Alert) Phone.current()).getString()), 5000);
		Phone.command("OK");
		Phone.waitForScreen(Recorder1.class);
		Phone.command(Messages.getMessage("back"));
		Phone.waitForScreen(GraphicInterface.class);
		assertTrue(GraphicInterface.onGOmode);
		assertEquals(Messages.getMessage("316"), IXMENIA.stream.getName(IXMENIA.stream.size() - 1));
	}

	/**
	 * Chooses the command of the form's button showing text as the emulator does for a focused
	 * item: the item's command wrapped by (package-private) Command.getItemCommand, to the display.
	 */
	private static void press(String text) throws Exception {
		Form form = (Form) Phone.current();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			if (item instanceof StringItem && text.equals(((StringItem) item).getText())) {
				Field commands = Item.class.getDeclaredField("commands");
				commands.setAccessible(true);
				Method wrap = Command.class.getDeclaredMethod("getItemCommand", Item.class);
				wrap.setAccessible(true);
				Object c = wrap.invoke(((Vector) commands.get(item)).elementAt(0), item);
				Phone.display().commandAction((Command) c, form);
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}
}
