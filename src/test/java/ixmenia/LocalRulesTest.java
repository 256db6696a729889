/*
 * Checks single rules with the phone stopped at the privacy notice, where the stores are open and
 * the main screen is built. The tests share the IXMENIA statics and the open record stores. Each
 * test that changes messages, settings records or the stream width puts them back in a finally
 * block, so the tests may run in any order. Both history tests start from clearHistory, because
 * each adds records to the same store.
 */
package ixmenia;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import ixmenia.UI.AudioPane;
import ixmenia.UI.Container;
import ixmenia.UI.Menu;

/** Rules under J1-J5, J11, J15: messages, settings records, history and slice records, text rows, menu, play time. */
public class LocalRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start(null); // stays at the privacy notice: stores open, main screen built but not shown
	}

	@Test
	public void messagesFileAndArguments() throws Exception {
		String p = "# hash = comment\n! bang = comment\n   \nplain=Value one\ncolon : two\nspace three\n"
				+ "tab\t=\tfour\na\\=b=five\nlong = first \\\n    second\r\nuni=caf\\u00e9 \\u00C9t\\u00e9\n"
				+ "bad=x\\u00zz\nesc=a\\tb\\nc\nempty\ngreet=Hi {0}, {1}!\ncrlf = one \\\r\n  two\r\nlast=no newline";
		// The messages table is replaced by an empty one, so only keys from p exist, and the
		// finally block loads the real messages again.
		Field t = Messages.class.getDeclaredField("messages");
		t.setAccessible(true);
		t.set(null, new Hashtable());
		Method load = Messages.class.getDeclaredMethod("loadProperties", new Class[] { InputStream.class });
		load.setAccessible(true);
		try {
			load.invoke(null, new Object[] { new ByteArrayInputStream(p.getBytes("ISO-8859-1")) });
			// Comment lines add no key, so their lookups give "ENG", the same as the missing key
			// further down.
			assertEquals("ENG", Messages.getMessage("#"));
			assertEquals("ENG", Messages.getMessage("!"));
			assertEquals("Value one", Messages.getMessage("plain"));
			assertEquals("two", Messages.getMessage("colon"));
			assertEquals("three", Messages.getMessage("space"));
			assertEquals("four", Messages.getMessage("tab"));
			assertEquals("five", Messages.getMessage("a=b"));
			assertEquals("first second", Messages.getMessage("long"));
			assertEquals("one two", Messages.getMessage("crlf"));
			assertEquals("caf\u00e9 \u00c9t\u00e9", Messages.getMessage("uni"));
			assertEquals("ENG", Messages.getMessage("bad"));
			assertEquals("a\tb\nc", Messages.getMessage("esc"));
			assertEquals("", Messages.getMessage("empty"));
			assertEquals("no newline", Messages.getMessage("last"));
			assertEquals("ENG", Messages.getMessage("missing"));
			assertEquals("Hi Bob, Ann!", Messages.getMessage("greet", new Object[] { "Bob", "Ann" }));
			// With one argument for two placeholders, {1} is filled with the missing-key text.
			assertEquals("Hi Bob, ENG!", Messages.getMessage("greet", new Object[] { "Bob" }));
		} finally {
			Phone.loadMessages();
		}
	}

	@Test
	public void settingsFixedRecords() throws Exception {
		RecordStore rs = (RecordStore) Phone.field(Settings.class, "recordStore", IXMENIA.options);
		// first start: 20 placeholders, the defaults saved into their ids, INIT's user id in 1
		String all = "";
		for (int i = 1; i <= rs.getNumRecords(); i++) {
			String r = new String(rs.getRecord(i));
			all += (r.startsWith("Empty") ? "E" : r) + ",";
		}
		// Records still holding the "Empty" placeholder print as E. Record 1 holds the user id
		// 1001, and records 13 and 14 hold FALSE and 14.
		assertEquals("1001,2,0,0,E,3,2009,your email,+18001000000,E,E,FALSE,FALSE,14,8,FALSE,FALSE,E,1.0.0,E,", all);
		// A placeholder's bytes are kept so that a numeric record can be spoiled with them below.
		byte[] empty = rs.getRecord(5);
		try {
			// A new Settings reads record 14 as Frequency and record 13 as RunAtStart, as the
			// asserts below show.
			rs.setRecord(14, "33".getBytes(), 0, 2);
			rs.setRecord(13, "TRUE".getBytes(), 0, 4);
			Settings s = new Settings();
			assertEquals(0, s.init()); // an existing store is read back
			assertEquals("1001", s.UserID);
			assertEquals(2, s.Language);
			assertEquals(3, s.Sex);
			assertEquals("2009", s.bYear);
			assertEquals(33, s.Frequency);
			assertTrue(s.RunAtStart);
			rs.setRecord(6, empty, 0, empty.length);
			// init returns 1 when a record read as a number holds the placeholder.
			assertEquals(1, new Settings().init()); // placeholder in a number
		} finally {
			// The defaults expected above are written back for the other tests.
			rs.setRecord(6, "3".getBytes(), 0, 1);
			rs.setRecord(13, "FALSE".getBytes(), 0, 5);
			rs.setRecord(14, "14".getBytes(), 0, 2);
		}
	}

	/**
	 * Empties the history store, the stream and the 15-slot story array before a test adds its own
	 * records.
	 */
	static void clearHistory() throws Exception {
		RecordEnumeration e = IXMENIA.HistoriesStore.enumerateRecords(null, null, false);
		while (e.hasNextElement())
			IXMENIA.HistoriesStore.deleteRecord(e.nextRecordId());
		IXMENIA.stream.removeAllElements();
		IXMENIA.aStory = new Story[15];
	}

	static void history(String rec) throws Exception {
		IXMENIA.HistoriesStore.addRecord(rec.getBytes(), 0, rec.length());
	}

	@Test
	public void historyAndSliceRecords() throws Exception {
		clearHistory();
		// Fields are date, request, channel, slice count, name and state. The dates 3000, 1000 and
		// 2000 are stored out of order on purpose.
		history("3000|c|3|0|Third|1");
		history("1000|a|2|0|First|3");
		history("2000|b|2|0|Second|2");
		Story s = new Story(0, 0);
		s.SetStory(3, "w9 2  The old well \n");
		s.AddSlice("text/plain", 5, "He|lo".getBytes(), 0);
		s.AddSlice("audio/amr", 3, new byte[] { 1, 2, 3 }, 1);
		String rec = new String(IXMENIA.HistoriesStore.getRecord(s.recordId), "UTF-8");
		assertTrue(rec, rec.matches("\\d{13}\\|w9\\|3\\|2\\|The old well\\|1"));
		// A slice record holds request, index, format and text, and a '|' inside the text stays
		// part of it.
		assertEquals("w9|0|text/plain|He|lo", new String(IXMENIA.SlicesStore.getRecord(s.getSlice(0).getRMSid())));
		// read back as at the next start
		Story b = new Story(0, 0);
		b.Restore(rec.getBytes("UTF-8"));
		assertEquals("w9", b.GetRequest());
		assertEquals("The old well", b.GetName());
		assertEquals(3, b.getChannelID());
		assertEquals(2, b.GetLength());
		assertEquals("audio/amr", b.getSlice(1).getMediaFormat());
		assertEquals(s.getSlice(1).getRMSid(), b.getSlice(1).getRMSid());
		assertEquals("He|lo", b.getSlice(0).getText());
		RecordEnumeration e = IXMENIA.SlicesStore.enumerateRecords(null, null, false);
		Slice x = new Slice();
		// The request matches in any case, and 0 means the slice was found.
		assertEquals(0, x.Restore(e, "W9", 1)); // request in any case
		assertEquals("audio/amr", x.getMediaFormat());
		assertEquals(-1, new Slice().Restore(e, "w9", 2));
		assertEquals(-1, new Slice().Restore(e, "w", 0));
		// the list comes back oldest first, with each record's state
		IXMENIA.stream.removeAllElements();
		// The three records above plus the one written for s come back sorted by date: 1000, 2000,
		// 3000, then the current time.
		IXMENIA.stream.Restore();
		assertEquals(4, IXMENIA.stream.size());
		assertEquals("First", IXMENIA.stream.getName(0));
		assertEquals("Second", IXMENIA.stream.getName(1));
		assertEquals("Third", IXMENIA.stream.getName(2));
		assertEquals("The old well", IXMENIA.stream.getName(3));
		assertEquals(3, IXMENIA.stream.getContainer(0).getState());
		assertEquals(2, IXMENIA.stream.getContainer(3).getSlicesNum());
	}

	@Test
	public void fifteenStoriesKept() throws Exception {
		clearHistory();
		Story first = null;
		// Sixteen stories are stored, but only fifteen records stay. The oldest, "Name 0", is
		// dropped, so the stream starts at "Name 1".
		for (int i = 0; i < 16; i++) {
			Story s = new Story(2, i);
			s.SetStory(2, "r" + i + " " + (i == 0 ? 2 : 1) + " Name " + i + "\n"); // the first one's second slice never came
			s.AddSlice("text/plain", 1, "x".getBytes(), 0);
			if (i == 0)
				IXMENIA.aStory[0] = first = s;
			Thread.sleep(2); // distinct dates
		}
		assertEquals(15, IXMENIA.HistoriesStore.getNumRecords());
		assertEquals(15, IXMENIA.stream.size());
		assertEquals("Name 1", IXMENIA.stream.getName(0));
		assertFalse(first.isReadySlices()); // the oldest record's story, found by request, lost its slices
	}

	@Test
	public void textRows() throws Exception {
		Font f = IXMENIA.stream.getFont();
		// With w = 4 fit, the text "xxxx xxxx xxxx xxxx xxxx" breaks at spaces into "xxxx xxxx",
		// "xxxx xxxx" and "xxxx".
		int w = f.stringWidth("xxxx xxxx xx") + 1; // "xxxx xxxx xxx" overflows: back to the space
		Abzac a = new Abzac(0, new StringBuffer("xxxx xxxx xxxx xxxx xxxx"));
		assertEquals(3, a.Split(f, w));
		assertEquals("xxxx xxxx", a.GetRow(0));
		assertEquals("xxxx xxxx", a.GetRow(1));
		assertEquals("xxxx", a.GetRow(2));
		assertNull(a.GetRow(3));
		// A word with no spaces is cut inside it. Each row stays under w plus one character width,
		// and the rows join back into the word.
		String word = "xxxxxxxxxxxxxxxxxxxxxxxx";
		a = new Abzac(0, new StringBuffer(word));
		int n = a.Split(f, w);
		assertTrue(n > 1);
		String joined = "";
		for (int i = 0; i < n; i++) {
			assertTrue(f.stringWidth(a.GetRow(i)) < w + f.charWidth('x'));
			joined += a.GetRow(i);
		}
		assertEquals(word, joined);
		// a text slice: one paragraph a line, an empty line one row; the picture is rows high
		int old = IXMENIA.stream.getWidth();
		// At width w, "xxxx xxxx xxxx\n\nxx" makes the rows "xxxx xxxx", "xxxx", an empty row and
		// "xx", so the picture is 4 font heights high.
		IXMENIA.stream.setWidth(w);
		try {
			Slice s = new Slice();
			s.AddText("xxxx xxxx xxxx\n\nxx");
			s.PrintText();
			assertEquals(4 * IXMENIA.stream.getFontHeight(), s.t3.getHeight());
		} finally {
			IXMENIA.stream.setWidth(old);
		}
	}

	@Test
	public void mainMenuIndexes() throws Exception {
		Menu m = (Menu) Phone.field(Container.class, "menuBar", IXMENIA.GI);
		int[] ids = new int[8];
		// Item ids are read from index -1 to 6, so both ends probe an index that has no item and
		// must give -1.
		for (int i = 0; i < 8; i++)
			ids[i] = m.getItemId(i - 1);
		// Walk on the left key, the pop-up key, then Comment, Tutorial, Services, Exit
		assertArrayEquals(new int[] { -1, 1, -1, 2, 3, 4, 5, -1 }, ids);
		assertTrue(m.canOpenMenu());
		// Disabling index 3 leaves index 4 enabled, and index 6, having no item, reads as
		// disabled.
		m.setEnabled(3, false);
		assertFalse(m.isEnabled(3));
		assertTrue(m.isEnabled(4));
		assertFalse(m.isEnabled(6));
		m.setEnabled(3, true);
		m.toggleMenu();
		assertTrue(m.isOpened());
		// moveUp from 0 with 4 entries gives (0 + 4 - 1) % 4 = 3. Two moveDowns then go 3, 0, 1.
		m.moveUp(); // wraps to the last of the 4 entries
		assertEquals(3, m.getSelectedIndex());
		m.moveDown();
		m.moveDown();
		assertEquals(1, m.getSelectedIndex());
		m.toggleMenu();
		assertFalse(m.isOpened());
		m.toggleMenu(); // opens on the first entry again
		assertEquals(0, m.getSelectedIndex());
		m.toggleMenu();
		// a bar with a single item (the story screen's Close) has no pop-up
		Menu one = new Menu(null);
		one.addItem("Close", 1);
		assertEquals(1, one.getItemId(0));
		assertEquals(-1, one.getItemId(1));
		assertFalse(one.canOpenMenu());
		one.toggleMenu();
		assertFalse(one.isOpened());
	}

	@Test
	public void playTimeFormat() throws Exception {
		Method m = AudioPane.class.getDeclaredMethod("formatTime", new Class[] { long.class });
		m.setAccessible(true);
		// Times are in microseconds and cut to whole seconds: 5999999 shows 00:05, -1 shows 00:00,
		// and 6005 s shows 100:05, since minutes are not capped at two digits.
		long[] us = { 0, -1, 5999999, 59000000, 61000000, 600000000, 6005000000L };
		String got = "";
		for (int i = 0; i < us.length; i++)
			got += m.invoke(null, new Object[] { Long.valueOf(us[i]) }) + " ";
		assertEquals("00:00 00:00 00:05 00:59 01:01 10:00 100:05 ", got);
	}
}
