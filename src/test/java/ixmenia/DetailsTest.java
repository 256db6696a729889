package ixmenia;

import static org.junit.Assert.*;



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
	}
}
