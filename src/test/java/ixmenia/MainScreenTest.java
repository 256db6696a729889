package ixmenia;

import static org.junit.Assert.*;


import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import ixmenia.UI.Container;
import ixmenia.UI.DetailsScreen;
import ixmenia.UI.Menu;

/** J3 the main screen: soft-key menu, Walk greying entries, the story list and opening a story. */
public class MainScreenTest {
	@Test
	public void softKeysMenuAndListWork() throws Exception {
		Phone.startAtMainScreen(new String[] { "10.0 10.0" });
		GraphicInterface gi = IXMENIA.GI;
		Menu menu = (Menu) Phone.field(Container.class, "menuBar", gi);

		// Right soft key, down to Tutorial, fire: the tutorial asks the server for a story
		Phone.key(Phone.RIGHT_SOFT);
		assertTrue(menu.isOpened());
		Phone.game(Canvas.DOWN);
		Phone.game(Canvas.FIRE);
		assertFalse(menu.isOpened());
		Phone.waitFor(() -> IXMENIA.stream.size() == 2 && IXMENIA.stream.getContainer(1).getDownloadedSlicesNum() == 2, 5000);
		assertTrue(Phone.served("PING/1/75.0/75.0", 0));
		gi.menuPressed(3);
		Phone.waitFor(() -> IXMENIA.stream.size() == 3 && IXMENIA.stream.getContainer(2).getDownloadedSlicesNum() == 2, 5000);

		// Walk (left soft key) greys Tutorial and Services; choosing them does nothing
		Phone.waitFor(() -> IXMENIA.CurPos.getStatus() == 1, 5000);
		Phone.key(Phone.LEFT_SOFT);
		assertTrue(GraphicInterface.onGOmode);
		assertFalse(menu.isEnabled(3));
		assertFalse(menu.isEnabled(4));
		Phone.key(Phone.RIGHT_SOFT);
		Phone.game(Canvas.DOWN);
		Phone.game(Canvas.FIRE);
		Phone.game(Canvas.DOWN);
		Phone.game(Canvas.FIRE);
		assertTrue(menu.isOpened());
		assertNull(gi.tutorialThread);
		assertSame(gi, Phone.current());
		Phone.key(Phone.RIGHT_SOFT);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor(() -> menu.isEnabled(3) && !GraphicInterface.onGOmode, 3000);

		// List: the last story is selected; up, up, down and fire open the first story; Close returns
		Phone.game(Canvas.UP);
		Phone.game(Canvas.UP);
		Phone.game(Canvas.DOWN);
		Phone.game(Canvas.FIRE);
		Phone.waitFor(() -> Phone.current() instanceof DetailsScreen, 1000); // before any opening by itself
		assertEquals(3, IXMENIA.stream.getContainer(1).getState());
		assertEquals(2, IXMENIA.stream.getContainer(2).getState());
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor(() -> Phone.current() == gi, 5000);
	}
}
