package ixmenia;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J15 Exit and J1 the later start: the stories found come back, under the same user id. */
public class ExitTest {
	@Test
	public void exitStopsWalkAndNextStartShowsTheStories() throws Exception {
		Phone.startAtMainScreen(new String[] { "55.7523 37.615" });
		Phone.waitFor(() -> IXMENIA.CurPos.getStatus() == 1, 5000);
		IXMENIA.GI.menuPressed(1);
		Phone.waitFor(() -> IXMENIA.stream.size() == 2 && IXMENIA.stream.getContainer(1).getDownloadedSlicesNum() == 3, 10000);
		Thread walk = IXMENIA.GI.goThread;
		IXMENIA.GI.menuPressed(5);
		assertFalse(walk.isAlive());
		assertTrue(Phone.served("DONE/1001/", 0));

		// Later start: INIT takes the same id, the main screen comes at once with the story from RMS
		Phone.launch();
		Phone.waitFor(() -> Phone.current() == IXMENIA.GI, 5000);
		assertEquals("1001", IXMENIA.options.UserID);
		assertTrue(IXMENIA.ti.profileCommand_OK);
		SpotContainer story = IXMENIA.stream.getContainer(0);
		assertEquals("The old well", story.getName());
		assertTrue(story.getSlice(0).getText().startsWith("The old well\nFor two hundred"));

		// Exit closed the stores: an open store cannot be deleted
		IXMENIA.GI.menuPressed(5);
		RecordStore.deleteRecordStore("options");
		RecordStore.deleteRecordStore("story");
		RecordStore.deleteRecordStore("history");
	}
}
