package ixmenia;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Rules under J4, J6, J10, J12: HTTPLink's reply codes and GET layout, kanal21 and Channels21's list. */
public class ServerRulesTest {
	/** Test helper: answers every request with body (chunked, so without Content-Length, when length < 0), after delay ms. */
	static class Fixed implements HttpHandler {
		volatile byte[] body;
		volatile boolean chunked;
		volatile long delay;
		final List paths = new Vector();

		public void handle(HttpExchange ex) throws java.io.IOException {
			paths.add(ex.getRequestURI().getPath());
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(200, chunked ? 0 : body.length);
			OutputStream o = ex.getResponseBody();
			o.write(body);
			o.close();
		}
	}

	/** Test helper: answers body after delay ms, as a slow server. */
	static Fixed slow(String body, long delay) {
		Fixed f = new Fixed();
		f.body = body.getBytes();
		f.delay = delay;
		return f;
	}

	/** Test helper: what through runs. */
	interface Step {
		void run() throws Exception;
	}

	/** Test helper: runs r with the proxy pointed at a server answering fixed (or at a closed port when fixed is null). */
	static void through(Fixed fixed, Step r) throws Exception {
		HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		if (fixed != null)
			h.createContext("/", fixed);
		h.start();
		int port = h.getAddress().getPort();
		if (fixed == null)
			h.stop(0);
		System.setProperty("http.proxyPort", String.valueOf(port));
		try {
			r.run();
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(Phone.server.port()));
			h.stop(0);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		Phone.startAtMainScreen(null);
	}

	static Story story(String request, int slices) {
		Story s = new Story(1, 0);
		s.SetStory(1, request + " " + slices + " " + request + "\n"); // as a PING reply sets it
		return s;
	}

	@Test
	public void serverCodesPassThrough() throws Exception {
		HTTPLink l = IXMENIA.server;
		assertEquals(100, l.PINGALL("10.0", "10.0")); // nothing near
		assertEquals(0, l.PINGALL("75.0", "75.0"));
		assertEquals(5, l.HistoriesCount);
		assertTrue(l.HistoriesResponce.startsWith("1 t1 2 Tutorial 1: Welcome\n1 t"));
		Story s = story("x", 0);
		assertEquals(110, l.PING(s, 1, "75.0", "75.0")); // all offered by PINGALL already
		assertEquals(100, l.PING(s, 1, "10.0", "10.0"));
		String me = IXMENIA.options.UserID;
		IXMENIA.options.UserID = "77"; // another phone takes the address first
		try {
			assertEquals(0, l.REGISTER("a@b.example", "1"));
		} finally {
			IXMENIA.options.UserID = me;
		}
		assertEquals(550, l.REGISTER("a@b.example", "2"));
		// GET's layout "0 req n mime size bytes" into the story's slices
		s = story("w1", 2);
		assertEquals(0, l.GET(s));
		assertEquals("text/plain", s.getSlice(0).getMediaFormat());
		assertEquals("The old well\nFor two hundred years the whole street drew its water here.", s.getSlice(0).getText());
		assertEquals("text/plain", s.getSlice(1).getMediaFormat());
	}

	@Test
	public void badRepliesGive997And998() throws Exception {
		final HTTPLink l = IXMENIA.server;
		final Fixed f = new Fixed();
		final int[] rc = new int[9];
		final Story one = story("r", 1);
		through(f, new Step() {
			public void run() throws Exception {
				f.body = "OK\n".getBytes();
				rc[0] = l.PINGALL("1", "1");
				rc[1] = l.PING(story("x", 0), 1, "1", "1");
				rc[2] = l.REGISTER("a@b.example", "1");
				rc[3] = l.GET(one);
				f.body = "0 0\n".getBytes(); // count out of 1..100
				rc[4] = l.PINGALL("1", "1");
				f.body = "0 r 1 text/plain 4 abc".getBytes(); // size beyond the buffer
				rc[5] = l.GET(one);
				f.body = "0 r 1 text/plain 3 abc".getBytes();
				rc[6] = l.GET(one);
				f.chunked = true; // no Content-Length
				rc[7] = l.PINGALL("1", "1");
			}
		});
		through(null, new Step() {
			public void run() throws Exception {
				rc[8] = l.PINGALL("1", "1"); // no connection
			}
		});
		assertArrayEquals(new int[] { 997, 997, 997, 997, 997, 997, 0, 998, 998 }, rc);
		assertEquals("abc", one.getSlice(0).getText());
	}

	@Test
	public void aCodeAloneIsTheCode() throws Exception {
		final HTTPLink l = IXMENIA.server;
		final Fixed f = new Fixed();
		final int[] rc = new int[2];
		through(f, new Step() {
			public void run() throws Exception {
				f.body = "110\n".getBytes(); // no more stories, with a newline
				rc[0] = l.PING(story("x", 0), 1, "1", "1");
				f.body = "300".getBytes(); // INIT: protocol version refused
				rc[1] = l.INIT();
			}
		});
		assertArrayEquals(new int[] { 110, 300 }, rc);
		assertEquals(0, l.INIT()); // the stand-in server again
	}

	@Test
	public void channelFlagsAndList() throws Exception {
		kanal21 k = new kanal21("7 1 1 0 1\nSport news\nScores and more");
		assertEquals(7, k.GetID());
		assertEquals("Sport news", k.getName());
		assertEquals("Scores and more", k.getC());
		assertEquals(7, k.SetComments2Channel());
		k.SwitchSubs();
		assertFalse(k.isSubscribed());
		assertEquals(-1, k.SetComments2Channel()); // not subscribed: no comments
		k = new kanal21("4 0 1 0 0\nPaid\nTour");
		assertTrue(k.toPay());
		k.SwitchSubs(); // not subscribable: no change
		assertFalse(k.isSubscribed());
		assertEquals(-1, new kanal21("3 1 0 0 1\nNews\nNo comments").SetComments2Channel());

		// the list as Services -> Channels loads it: header "0 <count> <comment>", three lines each
		final Fixed f = new Fixed();
		f.body = ("0 3 12\n12 1 1 0 1\nTwelve\nComments here\n5 1 1 0 1\nFive\nFifth channel\n"
				+ "9 0 1 0 0\nNine\nPaid tour").getBytes();
		IXMENIA.GI.menuPressed(4);
		Phone.waitForScreen(Service.class);
		through(f, new Step() {
			public void run() throws Exception {
				Phone.command("Channels");
				Phone.waitForScreen(Channels21.class);
				final Channels21 c = (Channels21) Phone.current();
				Phone.waitFor(new Phone.Condition() {
					public boolean holds() {
						return c.length() == 3 && Phone.current() == c;
					}
				}, 5000);
				assertEquals(12, c.Number(0));
				assertEquals(5, c.Number(1));
				assertEquals(0, c.Number(2)); // paid, not subscribed
				Phone.command("Switch"); // the comment channel cannot be switched off
				assertEquals(12, c.Number(0));
				f.body = "0\n".getBytes();
				Phone.command("OK");
				Phone.waitFor(new Phone.Condition() {
					public boolean holds() {
						return f.paths.size() == 2;
					}
				}, 5000);
				// the comment channel first and not again among the subscribed
				assertEquals("/app/SUBSCRIBE/12/5", f.paths.get(1));
			}
		});
	}
}
