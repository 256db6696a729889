package ixmenia;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import ixmenia.UI.DetailsScreen;
import ixmenia.UI.ScrollStaticText;

/** J5 story details: opened by itself during Walk, its text shown, its audio slices played in turn, closed by itself. */
public class DetailsTest {
	@Test
	public void newStoryOpensPlaysItsSlicesInTurnAndCloses() throws Exception {
		// At the last story of the walk: a text, 5 s of AMR, 2.5 s of WAV
		Phone.startAtMainScreen(new String[] { "55.7535 37.617" });
		Phone.waitFor(() -> IXMENIA.CurPos.getStatus() == 1, 5000);
		IXMENIA.GI.menuPressed(1);

		// After 5 s idle the new story opens and plays its first audio slice
		Phone.waitForScreen(DetailsScreen.class);
		DetailsScreen d = (DetailsScreen) Phone.current();
		long opened = System.currentTimeMillis();
		assertEquals(3, IXMENIA.stream.getContainer(1).getState());
		String text = new String((char[]) Phone.field(ScrollStaticText.class, "textChars", Phone.field(DetailsScreen.class, "textPane", d)));
		assertTrue(text.startsWith("Journey's end\nThe walk ends at the old gate."));
		uniPlay player = (uniPlay) Phone.field(DetailsScreen.class, "player", d);
		Phone.waitFor(() -> player.getState() == uniPlay.PLAYING, 1000);
		assertEquals(0, Phone.field(DetailsScreen.class, "currAudioIndex", d));
		assertEquals(5000000, player.getDuration(), 100000);

		// The second slice starts when the first ends
		Phone.waitFor(() -> (Integer) Phone.field(DetailsScreen.class, "currAudioIndex", d) == 1, 7000);
		assertTrue(System.currentTimeMillis() - opened > 4500);
		Phone.waitFor(() -> player.getState() == uniPlay.PLAYING, 1000);
		assertEquals(2500000, player.getDuration(), 100000);

		// 5 s after the end the screen closes by itself
		Phone.waitForScreen(GraphicInterface.class);
		assertTrue(System.currentTimeMillis() - opened > 11000);

		// a story with a longer text, and an audio slice that came without bytes: fire on it in the
		// list shows the text wrapped between words, plays nothing, and the screen still answers
		IXMENIA.GI.menuPressed(1);
		Story empty = new Story(2, 0);
		empty.SetStory(2, "e1 2 Silent\n");
		String words = "Stories come to you by themselves as you walk along the old streets of the town.";
		empty.AddSlice("text/plain", words.length(), words.getBytes(), 0);
		empty.AddSlice("audio/amr", 0, new byte[0], 1);
		Phone.waitFor(() -> ((ixmenia.UI.HistoryList) Phone.field(GraphicInterface.class, "historyList", IXMENIA.GI)).getItemsCount() == IXMENIA.stream.size(), 2000);
		Phone.game(Canvas.FIRE);
		Phone.waitForScreen(DetailsScreen.class);
		Object pane = Phone.field(DetailsScreen.class, "textPane", Phone.current());
		Vector lines = (Vector) Phone.field(ScrollStaticText.class, "textLineOffsets", pane);
		Phone.waitFor(() -> lines.size() > 2, 1000);
		for (int i = 1; i < lines.size(); i++) // each line after the first starts after a space
			assertEquals(words, ' ', words.charAt((Integer) lines.elementAt(i) - 1));
		Phone.game(Canvas.FIRE);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForScreen(GraphicInterface.class);
	}
}
