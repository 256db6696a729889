package ixmenia;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** J9 profile edit, J10 channels, J12 registration, J13 tour key, J14 help; each test starts and ends on Services. */
public class ServicesTest {
	@BeforeClass
	public static void services() throws Exception {
		Phone.startAtMainScreen(null);
		IXMENIA.GI.menuPressed(4);
		Phone.waitForScreen(Service.class);
	}

	@Test
	public void profileIsSentAndSavedOrKeptOnFailure() throws Exception {
		to("Profile");
		Form f = (Form) Phone.current();
		((ChoiceGroup) f.get(0)).setSelectedIndex(2, true); // Russian, code 1
		((ChoiceGroup) f.get(1)).setSelectedIndex(1, true); // Female, code 2
		((TextField) f.get(2)).setString("1980");
		Phone.command("OK");
		Phone.waitFor(() -> Phone.served("SET/1/0/0/2/1980", 0) && Phone.current() == IXMENIA.serviceScreen, 5000);
		assertEquals("1/2/1980", rms(2) + "/" + rms(6) + "/" + rms(7));
		// without the server: NoInternet, back on the form; Back keeps the saved profile
		serverUp(false);
		try {
			to("Profile");
			((TextField) f.get(2)).setString("1999");
			Phone.command("OK");
			dismiss(Messages.getMessage("NoInternet"));
			assertSame(f, Phone.current());
			to("Back");
			assertEquals("1980", IXMENIA.options.bYear);
			assertEquals("1980", rms(7));
			assertSame(IXMENIA.serviceScreen, Phone.current());
		} finally {
			serverUp(true);
		}
	}

	@Test
	public void channelChangesReachTheServer() throws Exception {
		String user = IXMENIA.options.UserID;
		http("ACCESS/246810", user); // paid channel 4 opened, as by its tour key
		Channels21 ch = openChannels();
		assertEquals(4, ch.length());
		Phone.game(Canvas.FIRE); // channel 1 off
		for (int i = 0; i < 3; i++)
			Phone.game(Canvas.DOWN);
		Phone.command("Comment"); // channel 4 takes the comments
		to("Help");
		assertEquals("Channels", ((StringItem) ((Form) Phone.current()).get(0)).getText());
		to("OK");
		assertSame(ch, Phone.current());
		Phone.command("OK");
		Phone.waitFor(() -> Phone.current() == IXMENIA.serviceScreen, 5000);
		assertTrue(Phone.served("SUBSCRIBE/4/2/3", 0));
		assertTrue(http("CHANNELS/", user).startsWith("0 4 4\n1 1 0 0 0\n"));
		// the list shows it; Exit drops a change
		ch = openChannels();
		assertEquals(0, ch.Number(0));
		Phone.command("Switch");
		Phone.command("Exit");
		Phone.waitForScreen(GraphicInterface.class);
		Phone.waitFor(() -> !running(Channels21.class), 5000); // its key loop has ended
		assertTrue(http("CHANNELS/", user).startsWith("0 4 4\n1 1 0 0 0\n"));
		// without the server: NoInternet, back to Services
		serverUp(false);
		try {
			IXMENIA.GI.menuPressed(4);
			Phone.waitForScreen(Service.class);
			Phone.command("Channels");
			dismiss(Messages.getMessage("NoInternet"));
			assertSame(IXMENIA.serviceScreen, Phone.current());
		} finally {
			serverUp(true);
		}
	}

	@Test
	public void registrationAnswers() throws Exception {
		http("REGISTER/taken@example.org/1", "77"); // another user holds this address
		to("Register");
		Form f = (Form) Phone.current();
		register(f, "nobody.example.org");
		assertEquals(Messages.getMessage("125"), ((StringItem) f.get(3)).getText());
		assertSame(f, Phone.current());
		register(f, "Taken@example.org");
		dismiss(Messages.getMessage("127"));
		serverUp(false);
		register(f, "me@example.org");
		dismiss(Messages.getMessage("128"));
		serverUp(true);
		register(f, "me@example.org");
		dismiss(Messages.getMessage("126"));
		assertTrue(Phone.served("REGISTER/me@example.org/+18001000000", 0));
		assertEquals("me@example.org", rms(8));
		IXMENIA.GI.menuPressed(4);
		Phone.waitForScreen(Service.class);
	}

	@Test
	public void tourKeyIsCheckedByTheServer() throws Exception {
		String[] keys = { "12345", "999999", "246810" };
		String[] texts = { "256", "256", null };
		for (int i = 0; i < keys.length; i++) {
			to("Tour");
			((TextField) ((Form) Phone.current()).get(0)).setString(keys[i]);
			Phone.command("OK");
			dismiss(texts[i] != null ? Messages.getMessage(texts[i])
					: Messages.getMessage("258") + " Merchants' quarter tour, open to you from now on");
			assertSame(IXMENIA.serviceScreen, Phone.current());
		}
		assertFalse(Phone.served("ACCESS/12345", 1));
		assertTrue(Phone.served("ACCESS/999999", 1));
		// a slow server: OK answers at once, and the answer comes when the server's does
		ServerRulesTest.Fixed slow = ServerRulesTest.slow("0 Slow tour", 3000);
		ServerRulesTest.through(slow, () -> {
			to("Tour");
			((TextField) ((Form) Phone.current()).get(0)).setString("123456");
			long t = System.currentTimeMillis();
			Phone.command("OK");
			assertTrue(System.currentTimeMillis() - t < 2000);
			Phone.waitFor(() -> slow.paths.size() == 1, 5000);
			dismiss(Messages.getMessage("258") + " Slow tour");
		});
		assertSame(IXMENIA.serviceScreen, Phone.current());
	}

	@Test
	public void helpShowsTheSectionOfEachScreen() throws Exception {
		String[][] screens = { { null, "About the guide" }, { "Profile", "Your profile" }, { "Dev", "Settings" },
				{ "Register", "Registration" }, { "Tour", "Tour key" } };
		for (int i = 0; i < screens.length; i++) {
			if (screens[i][0] != null)
				to(screens[i][0]);
			Displayable d = Phone.current();
			to("Help");
			assertEquals(screens[i][1], ((StringItem) ((Form) Phone.current()).get(0)).getText());
			to("OK");
			assertSame(d, Phone.current());
			if (screens[i][0] != null)
				to("Back");
			assertSame(IXMENIA.serviceScreen, Phone.current());
		}
	}

	/** True while some thread runs the run() of class c. */
	private static boolean running(Class c) {
		for (StackTraceElement[] trace : Thread.getAllStackTraces().values())
			for (StackTraceElement e : trace)
				if (e.getClassName().equals(c.getName()) && e.getMethodName().equals("run"))
					return true;
		return false;
	}

	/** Points the proxy at the stand-in server, or at a closed port. */
	private static void serverUp(boolean up) {
		System.setProperty("http.proxyPort", up ? String.valueOf(Phone.server.port()) : "1");
	}

	/** A request to the server as the user with this id, through the proxy; returns the reply. */
	private static String http(String path, String user) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://guide.example/app/" + path).openConnection();
		c.setRequestProperty("USER-ID", user);
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	/** A record of the MIDlet's "options" store (the same open store; not closed here). */
	private static String rms(int id) throws Exception {
		return new String(RecordStore.openRecordStore("options", false).getRecord(id), "UTF-8");
	}

	/** Waits for an alert with this text and dismisses it. */
	private static void dismiss(final String text) throws Exception {
		Phone.waitFor(() -> Phone.current() instanceof Alert && text.equals(((Alert) Phone.current()).getString()), 5000);
		to("OK");
	}

	/** Chooses a command that changes the screen and waits for the change. */
	private static void to(String label) throws Exception {
		final Displayable d = Phone.current();
		Phone.command(label);
		Phone.waitFor(() -> Phone.current() != d, 5000);
	}

	private static void register(Form f, String email) throws Exception {
		((TextField) f.get(1)).setString(email);
		Phone.command("OK");
	}

	/** Opens Channels and waits until its list is loaded and its key loop runs. */
	private static Channels21 openChannels() throws Exception {
		Phone.command("Channels");
		Phone.waitFor(() -> Phone.current() instanceof Channels21 && Phone.answers(Phone.current()), 5000);
		return (Channels21) Phone.current();
	}
}
