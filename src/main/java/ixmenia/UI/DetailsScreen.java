/*
 * Shows one story: a top pane, a scrolling text pane holding all of its text slices joined
 * together, and an audio pane for its audio slices, played one after another through a single
 * uniPlay player. Story events (storyChanged) refresh the text and pick up audio as it downloads,
 * and player events (mediaEnded, stateChanged) move to the next audio slice or update the play
 * button. currAudioIndex counts audio slices only, not positions in the slice list. Left, right
 * and fire (or 4, 6 and 5) highlight an icon on key-down and act on key-up. One left press
 * restarts the current slice after 700 ms, and a second left press within that time steps back
 * instead. performActions drives the media-time display, the 700 ms timer and an automatic close.
 */
package ixmenia.UI;

import javax.microedition.lcdui.Canvas;

import ixmenia.Messages;
import ixmenia.Slice;
import ixmenia.SpotContainer;
import ixmenia.Story.StoryListener;
import ixmenia.IXMENIA;
import ixmenia.uniPlay;
import ixmenia.uniPlay.UniPlayListener;

public class DetailsScreen extends Container implements StoryListener, UniPlayListener {

    private MainScreenTopPane topPane;
    private ScrollStaticText textPane;
    private AudioPane audioPane;
    private SpotContainer spot;
    private boolean closeAfterPlay;
    private uniPlay player = null;
    private int currAudioIndex = 0;
    private long lastPerformTime = 0;

    public DetailsScreen(SpotContainer spot, boolean closeAfterPlay) {
	super();
	try {

	    // These fields are declared further down, and the assignments here run after their
	    // initializers.
	    reachedEnd = false;
	    pendingAction = NO_ACTION;

	    this.spot = spot;
	    this.closeAfterPlay = closeAfterPlay;

	    // Marks this story as read, and moves every ready story created before now from NEW_UNREAD
	    // to OLD_UNREAD.
	    spot.setState(SpotContainer.OLD_READ);
	    lastKeyTime = System.currentTimeMillis();

	    long time = System.currentTimeMillis();
	    SpotContainer s;
	    for (int i = 0; i < IXMENIA.stream.size(); i++) {
		s = IXMENIA.stream.getContainer(i);
		if (s.isReadyToShow()) {
		    if (s.getCreationTime() < time && s.getState() == SpotContainer.NEW_UNREAD) {
			s.setState(SpotContainer.OLD_UNREAD);
		    }
		}
	    }

	    //menu
	    menuBar.addItem(Messages.getMessage("Close"), 1);

	    //panes
	    textPane = new ScrollStaticText(this);
	    // AudioPane is created unfocusable, so the keys reach it only through this screen's
	    // keyDown and keyUp.
	    audioPane = new AudioPane(this);
	    topPane = IXMENIA.GI.getTopPane();

	    // The order added is the order drawn from top to bottom: top pane, then text, then audio.
	    addComponent(topPane);
	    addComponent(textPane);
	    addComponent(audioPane);
	    // A slice that arrives while the story downloads calls storyChanged, which needs the panes.
	    spot.addStoryListener(this);
	    // If no audio slice exists yet, playCurrentAudio does nothing and player stays null, and
	    // the first later storyChanged retries playback.
	    updateText();
	    playCurrentAudio();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * When a slice arrives, the text is rebuilt. Playback starts if no player exists yet, or moves
     * to the next audio slice if the player is idle and a next slice now exists.
     */
    public void storyChanged() {
	System.out.println("storyChanged");
	updateText();

	if (player == null) {
	    System.out.println("play audio in storyChanged");
	    playCurrentAudio();
	} else if (player.getState() == uniPlay.NONE && hasNextAudio()) {
	    System.out.println("play next audio in storyChanged");
	    currAudioIndex++;
	    playCurrentAudio();
	}
    }

    /**
     * A duration of -1 hides the progress row. If this was the last audio slice and the story has
     * finished downloading, the index returns to 0. With closeAfterPlay, reachedEnd is also set
     * and the 5 s idle countdown restarts from this moment. If slices are still downloading, the
     * index stays put so that storyChanged can advance once the next one arrives.
     */
    public void mediaEnded() {
	System.out.println("mediaEnded");
	audioPane.setDuration(-1);
	if (hasNextAudio()) {
	    System.out.println("play audio in mediaEnded");
	    currAudioIndex++;
	    playCurrentAudio();
	} else if (spot.getDownloadedSlicesNum() >= spot.getSlicesNum()) {
	    if (closeAfterPlay) {
		reachedEnd = true;
		lastKeyTime = System.currentTimeMillis();
	    }
	    currAudioIndex = 0;
	}
    }

    /**
     * The player exists here, because this screen is registered as its listener only when
     * playCurrentAudio creates it.
     */
    public void stateChanged() {
	audioPane.setIsPlaying(player.getState() == uniPlay.PLAYING);
    }

    /**
     * Updated on each key-down and at the end of playback, this is the starting point of the 5 s
     * idle check in performActions.
     */
    private long lastKeyTime;
    /**
     * Together with actionStartTime, this forms the 700 ms window that tells a single left press
     * from a double one.
     */
    private int pendingAction;
    private final static int NO_ACTION = 0;
    private final static int CHANGE_TO_CURR = 1;
    private long actionStartTime;
    private boolean reachedEnd;

    /**
     * Every call restarts the 700 ms window, even when clearing to NO_ACTION.
     */
    private void setPendingAction(int pa) {
	pendingAction = pa;
	actionStartTime = System.currentTimeMillis();
    }

    /**
     * Text slices are joined in slice order with no separator. Slices not yet downloaded are null
     * and are skipped, so the text grows as the download continues.
     */
    private void updateText() {
	StringBuffer sb = new StringBuffer();
	///parse
	String content;
	Slice slice;
	System.out.println("num = " + spot.getSlicesNum());
	for (int i = 0; i < spot.getSlicesNum(); i++) {
	    slice = spot.getSlice(i);
	    if (slice != null && slice.getMediaFormat() != null && slice.getMediaFormat().equals(Slice.TEXT_MIME)) {
		content = slice.getText();

		if (content != null) {
		    sb.append(content);
		}
	    }
	}
	textPane.setText(spot.getName(), sb.toString());
    }

    /**
     * The text pane gets whatever height the other panes leave. For example, a 320 px screen with
     * a 40 px top pane, a 46 px audio pane and a 20 px menu leaves 214 px.
     */
    protected void containerResize() {
	super.containerResize();

	int width = getWidth();
	int height = getHeight();

	topPane.layout(width, height);
	audioPane.layout(width, height);
	int textHeight = height - (topPane.getHeight() + audioPane.getHeight() + menuBar.getHeight());
	textPane.layout(width, textHeight);
    }

    public void menuPressed(int menuId) {
	switch (menuId) {

	    // Id 1 is the Close item added in the constructor.
	    case 1: {
		UIManager.getInstance().removeCurrForm();
		break;
	    }
	}
    }

    /**
     * Arrow and number keys only highlight an icon here, and their actions happen in keyUp. The
     * star key calls changeVolume(false) and the pound key calls changeVolume(true).
     */
    public void keyDown(int keys) {
	lastKeyTime = System.currentTimeMillis();
	if (keys == Canvas.RIGHT || keys == KEY_NUM6) {
	    audioPane.setOverState(AudioPane.RIGHT_OVER);
	} else if (keys == Canvas.LEFT || keys == KEY_NUM4) {
	    audioPane.setOverState(AudioPane.LEFT_OVER);
	} else if (keys == Canvas.FIRE || keys == KEY_NUM5) {
	    audioPane.setOverState(AudioPane.CENTRAL_OVER);
	} else if (keys == KEY_STAR) {
	    if (player != null) {
		player.changeVolume(false);
	    }
	} else if (keys == Canvas.KEY_POUND) {
	    if (player != null) {
		player.changeVolume(true);
	    }
	}
    }

    /**
     * Right moves to the next audio slice if one exists. Fire passes to player.start() when the
     * player is playing or paused, and otherwise starts the current slice. Left either arms the
     * 700 ms wait or, if the wait is already armed, steps back one slice and stops at index 0.
     */
    public void keyUp(int keys) {
	if (keys == Canvas.RIGHT || keys == KEY_NUM6) {
	    if (hasNextAudio()) {
		currAudioIndex++;
		playCurrentAudio();
	    }
	} else if (keys == Canvas.FIRE || keys == KEY_NUM5) {
	    if (player != null && (player.getState() == uniPlay.PLAYING || player.getState() == uniPlay.PAUSED)) {
		player.start();
	    } else {
		playCurrentAudio();
	    }
	} else if (keys == Canvas.LEFT || keys == KEY_NUM4) {
	    if (pendingAction == CHANGE_TO_CURR) {
		System.out.println("play prev");
		setPendingAction(NO_ACTION);
		if (currAudioIndex > 0) {
		    currAudioIndex--;
		    playCurrentAudio();
		}
	    } else {
		System.out.println("waiting play curr");
		setPendingAction(CHANGE_TO_CURR);
	    }
	}
	// Any key-up clears the icon highlight.
	audioPane.setOverState(0);
    }

    /**
     * UIThread calls this on each pass. While audio plays, the pane's position is refreshed from
     * the player.
     */
    protected void performActions() {
	if (player != null && player.getState() == uniPlay.PLAYING) {
	    audioPane.setCurrMediaTime(player.getMediaTime());
	}

	// The first call only records the time, so the idle and 700 ms checks start from the second
	// pass.
	if (lastPerformTime != 0) {
	    long currTime = System.currentTimeMillis();
	    //five seconds without keys?
	    if (currTime - lastKeyTime > 5000 && spot.getDownloadedSlicesNum() >= spot.getSlicesNum() && closeAfterPlay) {
		//close if no audio target
		Slice slice;
		boolean hasTargets = false;
		for (int i = 0; i < spot.getSlicesNum(); i++) {
		    slice = spot.getSlice(i);
		    if (slice != null && slice.isAudioSlice()) {
			//we have a target!
			hasTargets = true;
			break;
		    }
		}
		
		// The screen closes when the story has no audio slice at all or playback has reached its
		// end, and it asks for the history view to open first.
		if (!hasTargets || reachedEnd) {
		    IXMENIA.GI.openHistoryOnActivate();
		    UIManager.getInstance().removeCurrForm();
		    return;
		}
	    }

	    // When 700 ms pass after a single left press, the current audio slice restarts from the
	    // beginning. When nothing is pending, this branch only resets the timer.
	    if (currTime - actionStartTime > 700) {
		switch (pendingAction) {
		    case CHANGE_TO_CURR: {
			System.out.println("play curr");
			if (player != null && (player.getState() == uniPlay.PLAYING || player.getState() == uniPlay.PAUSED)) {
			    // Finds the audio slice numbered currAudioIndex by counting audio slices only.
			    int audioSliceIndex = 0;
			    Slice slice;
			    for (int i = 0; i < spot.getSlicesNum(); i++) {
				slice = spot.getSlice(i);
				if (slice != null && slice.isAudioSlice()) {
				    if (audioSliceIndex == currAudioIndex) {
					player.stop();
					reachedEnd = false;
					player.Play(slice.getRMSid(), slice.getMediaFormat(), slice);
					audioPane.setDuration(player.getDuration());
					break;
				    }
				    audioSliceIndex++;
				}
			    }
			}
			break;
		    }
		}
		setPendingAction(NO_ACTION);
	    }
	}
	lastPerformTime = System.currentTimeMillis();
    }

    protected void onClose() {
	super.onClose();

	if (player != null) {
	    player.stop();
	    player.removeListener(this);
	}

	spot.removeStoryListener(this);
    }

    /**
     * Returns true when an audio slice exists after the current one. For example, with slices
     * (text, audio, null, audio) and index 0, the audio slice at position 3 counts as the next
     * one.
     */
    private boolean hasNextAudio() {
	int audioSliceIndex = 0;
	Slice slice;
	for (int i = 0; i < spot.getSlicesNum(); i++) {
	    slice = spot.getSlice(i);
	    if (slice != null && slice.isAudioSlice()) {
		if (audioSliceIndex == currAudioIndex + 1) {
		    return true;
		}
		audioSliceIndex++;
	    }
	}
	return false;
    }

    /**
     * Finds the audio slice numbered currAudioIndex, creates the player and registers this screen
     * as its listener on first use, and stops it if it is active. If no such slice exists yet, the
     * only effect is that the pane shows "not playing".
     */
    private void playCurrentAudio() {
	System.out.println("currAudioSlice = " + currAudioIndex);
	int audioSliceIndex = 0;
	Slice slice;
	audioPane.setIsPlaying(false);
	for (int i = 0; i < spot.getSlicesNum(); i++) {
	    slice = spot.getSlice(i);
	    if (slice != null && slice.isAudioSlice()) {
		if (audioSliceIndex == currAudioIndex) {
		    if (player == null) {
			player = new uniPlay();
			player.addListener(this);
		    } else if (player.getState() == uniPlay.PLAYING || player.getState() == uniPlay.PAUSED) {
			player.stop();
		    }

		    // NONE starts this slice from the beginning. PAUSED and PLAYING resume the existing
		    // player.
		    switch (player.getState()) {
			case uniPlay.NONE: {
			    reachedEnd = false;
			    player.Play(slice.getRMSid(), slice.getMediaFormat(), slice);
			    audioPane.setDuration(player.getDuration());
			    break;
			}

			case uniPlay.PAUSED:
			case uniPlay.PLAYING: {
			    player.start();
			    break;
			}
		    }
		    return;
		}
		audioSliceIndex++;
	    }
	}
    }
}
