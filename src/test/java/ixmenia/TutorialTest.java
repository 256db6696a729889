package ixmenia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J6 Tutorial, and J7's refusal to record without a GPS fix; this phone never gets one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {
	@BeforeClass
	public static void startWithoutFix() throws Exception {
		Phone.startAtMainScreen(null);
	}

	@Test
	public void commentWithoutFixAsksToWait() throws Exception {
		IXMENIA.GI.menuPressed(2);
		Phone.waitForScreen(Alert.class);
		assertEquals(Messages.getMessage("131") + " " + Messages.getMessage("132"), ((Alert) Phone.current()).getString());
		Phone.command("OK");
		Phone.waitForScreen(GraphicInterface.class);
	}

	@Test
	public void tutorialBringsFiveStoriesOneAPress() throws Exception {
		// five quick presses: one runs, four wait in the queue
		for (int i = 0; i < 5; i++)
			IXMENIA.GI.menuPressed(3);
		// after "No stories yet"; the server lists a request just after it has answered
		Phone.waitFor(() -> IXMENIA.stream.size() == 6 && Phone.served("GET/t5/2", 0) && !GraphicInterface.isTutorial, 10000);
		String[] names = { "Welcome", "Stories", "Channels", "Comments", "Tour keys" };
		for (int i = 0; i < 5; i++) {
			assertEquals("Tutorial " + (i + 1) + ": " + names[i], IXMENIA.stream.getName(i + 1));
			assertTrue(Phone.served("GET/t" + (i + 1) + "/2", 0));
		}
		// a sixth press: the server has no more (110), the list stays as it is
		IXMENIA.GI.menuPressed(3);
		IXMENIA.GI.tutorialThread.join(5000);
		Phone.waitFor(() -> Phone.served("PING/1/75.0/75.0", 110), 5000);
		assertEquals(6, IXMENIA.stream.size());
	}
}
