package ixmenia;

import static org.junit.Assert.*;

import org.junit.Test;

import ixmenia.UI.DetailsScreen;

/** J4 Walk (GO) mode: stories along the route reach the list, the first opens by itself, Stop ends the loop. */
public class WalkTest {
	@Test
	public void walkFetchesStoriesAlongTheRouteAndStops() throws Exception {
		// four seconds at the old well, then at the market square 67 m north (radius 40 m)
		String well = "55.7523 37.615", market = "55.7529 37.615";
		Phone.startAtMainScreen(new String[] { well, well, well, well, market });
		// 5 s a pass, the shortest loop the code allows
		IXMENIA.options.Frequency = 5;
		Phone.key(Phone.LEFT_SOFT);
		assertTrue(GraphicInterface.onGOmode);
		Go go = IXMENIA.GI.goThread;
		// the nearest story comes first (after "No stories yet") and opens by itself after 5 s without keys
		Phone.waitForScreen(DetailsScreen.class);
		assertTrue(Phone.served("PINGALL/GPS/55.7523/37.615", 0));
		assertTrue(Phone.served("GET/w1/3", 0));
		assertEquals("The old well", IXMENIA.stream.getName(1));
		assertEquals(SpotContainer.OLD_READ, IXMENIA.stream.getContainer(1).getState());
		// the next place brings the next story
		Phone.waitFor(() -> IXMENIA.stream.size() == 3 && IXMENIA.stream.getContainer(2).isReadyToShow(), 15000);
		assertTrue(Phone.served("PINGALL/GPS/55.7529/37.615", 0));
		assertEquals("Market day", IXMENIA.stream.getName(2));
		// pressed again: the loop has ended
		IXMENIA.GI.menuPressed(1);
		assertFalse(GraphicInterface.onGOmode);
		assertFalse(go.isAlive());
		assertEquals(GraphicInterface.S_STOP, HTTPLink.HTTPStatus);
	}
}
