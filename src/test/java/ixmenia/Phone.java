package ixmenia;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import ixmenia.UI.Container;
import standin.Server;

/**
 * Test harness: the stand-in server on a free loopback port, reached through the proxy setting,
 * the GPS stand-in on a route, and MicroEmulator's headless device (memory record stores) running
 * the MIDlet as a user starts it. One start a JVM (surefire forks one JVM a test class).
 */
class Phone {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static Server server;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the server and the MIDlet; route is a list of "lat lon" lines, or null for no GPS fix. */
	static void start(String[] route) throws Exception {
		server = Server.start(0, new File("../stubs/data"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		System.setProperty("microedition.location.version", "1.0");
		System.setProperty("gps.interval", "1");
		if (route != null) {
			File f = File.createTempFile("route", ".txt");
			f.deleteOnExit();
			FileWriter w = new FileWriter(f);
			for (int i = 0; i < route.length; i++)
				w.write(route[i] + "\n");
			w.close();
			System.setProperty("gps.route", f.getPath());
		}
		loadMessages();
		launch();
	}

	/** The first start up to the main screen: the privacy notice accepted, the profile saved as offered. */
	static void startAtMainScreen(String[] route) throws Exception {
		start(route);
		command("I accept");
		waitForScreen(Form.class);
		command("OK");
		waitForScreen(GraphicInterface.class);
	}

	/**
	 * On the phone, and in MicroEmulator's MIDlet class loader, Messages finds the JAR's messages
	 * through the Runtime class; a plain JVM looks for them in java.base. The harness hands the same
	 * file to Messages' own parser instead.
	 */
	static void loadMessages() throws Exception {
		Field table = Messages.class.getDeclaredField("messages");
		table.setAccessible(true);
		table.set(null, new Hashtable());
		Method load = Messages.class.getDeclaredMethod("loadProperties", new Class[] { InputStream.class });
		load.setAccessible(true);
		load.invoke(null, new Object[] { Phone.class.getResourceAsStream("/ixmenia/messages.properties") });
	}

	/** How long the last launch's call into the MIDlet's start took, in ms (the emulator calls startApp on the caller's thread). */
	static long startTook;

	/** Starts the MIDlet (again, after an exit) and waits until start-up has shown its first screen. */
	static void launch() throws Exception {
		IXMENIA.screen = null;
		long t = System.currentTimeMillis();
		if (MIDletBridge.getMicroEmulator() == null)
			Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "target/descriptor.jad", "ixmenia.IXMENIA" });
		else {
			// After an exit the emulator starts its launcher, whose screen comes up on the event
			// thread; the MIDlet starts once that is done, or the launcher's screen would cover it.
			waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher && display().getCurrent() != null, 10000);
			t = System.currentTimeMillis();
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		startTook = System.currentTimeMillis() - t;
		waitFor(new Condition() {
			public boolean holds() {
				return IXMENIA.screen != null && IXMENIA.screen.stage == 12;
			}
		}, 20000);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return IXMENIA.display.getCurrent();
	}

	static void waitFor(Condition c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(50);
		}
	}

	static void waitForScreen(final Class type) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return type.isInstance(current());
			}
		}, 15000);
	}

	/**
	 * A short press: GameCanvas latches it until the next UI tick reads the key states, so the
	 * screen sees it once (a tick between press and release would see it twice). A key with no game
	 * action (a soft key, a digit) reaches the screen later, through the display's event queue:
	 * waits until the queue has run past it, then until the screen's key loop has read it (a soft
	 * key: handled it), and for the rest of that tick.
	 */
	static void key(int code) throws Exception {
		final Canvas c = (Canvas) current();
		display().keyPressed(code);
		display().keyReleased(code);
		CountDownLatch delivered = new CountDownLatch(1);
		IXMENIA.display.callSerially(delivered::countDown);
		waitFor(() -> delivered.getCount() == 0
				&& (Integer) field(GameCanvas.class, "latchedKeyState", c) == 0
				&& (!(c instanceof Container) || (Integer) field(Container.class, "lastKey", c) == 0), 5000);
		Thread.sleep(100);
	}

	/** Presses the key of a game action (Canvas.UP, DOWN, FIRE...) on the current canvas. */
	static void game(int action) throws Exception {
		key(((Canvas) current()).getKeyCode(action));
	}

	/**
	 * True when the screen takes commands: the program has set its command listener (a screen whose
	 * thread sets it up later drops a command chosen before, as it looks to a person not to answer).
	 */
	static boolean answers(Displayable d) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		return m.invoke(d) != null;
	}

	/** Chooses the command with this label on the current screen, as its soft key does, once it answers. */
	static void command(String label) throws Exception {
		waitFor(() -> answers(current()), 5000);
		Displayable d = current();
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(d);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				display().commandAction(c, d);
				return;
			}
		}
		String l = "";
		for (int i = 0; i < commands.size(); i++)
			l += ((Command) commands.elementAt(i)).getLabel() + ",";
		throw new AssertionError("no command " + label + " on " + d + " " + l + " " + (d instanceof javax.microedition.lcdui.Alert ? ((javax.microedition.lcdui.Alert) d).getString() : ""));
	}

	/** A private field of the program's, as declared in class c. */
	static Object field(Class c, String name, Object o) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** True when the server was asked for a path starting with prefix and answered with code. */
	static boolean served(String prefix, int code) {
		java.util.List r = server.requests();
		for (int i = 0; i < r.size(); i++) {
			String s = (String) r.get(i);
			if (s.startsWith(prefix) && s.endsWith(" " + code))
				return true;
		}
		return false;
	}
}
