/*
 * Runs the splash-screen startup once, as numbered stages that draw into the canvas's off-screen
 * buffer and are flushed one at a time. run grabs the buffer and loops the public stage counter
 * from 0 to 11, and runStage acts on the current value. Stages 0 to 9 set the shared colours,
 * detect location support, create the HTTP link, settings and stores, call the server's INIT, and
 * then either open settings or start the main interface. Stages 10 and 11 match no case and only
 * repeat the flush. The fields ret and failed carry results from earlier stages to later ones, so
 * stages must run in ascending order.
 */
package ixmenia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import ixmenia.UI.UIManager;

/**
 * Splash canvas that runs startup as twelve numbered stages, each painted into the off-screen
 * buffer by runStage.
 */
public class InitInterface extends GameCanvas implements Runnable {

    public InitInterface(Displayable LastView) {
	super(false);
    }

    public void run() {
	/*
	 * инициализация системы эта функция запускается лишь однажды
	 * при инициализации этого класса - только в самом начале
	 */
	// Full screen first: a canvas may make a new off-screen buffer when its size changes, and the
	// stages draw into the buffer taken after that.
	setFullScreenMode(true);
	graphics = this.getGraphics();

	try {
	    splash = Image.createImage("/splash.png");
	} catch (Exception e) {
	}

	// Each stage is flushed on its own, so its text and progress bar are shown before the next
	// stage's slow work starts.
	for (stage = 0; stage < 12; stage++) {
	    runStage();
	    flushGraphics();
	}
    } // run

    public void runStage() {
	switch (stage) {
	case 0:
	    // begin
	    locationLibVersion = null;

	    // insert for multiple colors
	    graphics.setColor(0xff, 0xC8, 0x64);
	    // The colour is set on the Graphics and read back with getColor, which packs it as
	    // 0xRRGGBB. Here that gives 0xFFC864, and Color below becomes 0xF03B25.
	    IXMENIA.ColorBlend1 = graphics.getColor();
	    IXMENIA.ColorBlend2 = 0xFF965A;
	    graphics.setColor(0xF0, 0x3B, 0x25);
	    IXMENIA.Color = graphics.getColor();

	    graphics.setFont(IXMENIA.smallFont);

	    graphics.setColor(IXMENIA.Color);
	    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

	    // splash
	    graphics.drawImage(splash, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

	    infoText(Messages.getMessage("2"));
	    infoText(Messages.getMessage("3"));

	    break;
	case 1:
	    infoText(Messages.getMessage("102"));
	    drawProgress(0);
	    break;
	case 2:
	    graphics.setColor(255, 50, 50);
	    // COLOR_2 reads back as 0xFF3232 and COLOR_0 as 0xFFFFFF, while COLOR_1 copies the
	    // background colour set in stage 0.
	    IXMENIA.COLOR_2 = graphics.getColor();
	    graphics.setColor(255, 255, 255);
	    IXMENIA.COLOR_1 = IXMENIA.Color;
	    graphics.setColor(255, 255, 255);
	    IXMENIA.COLOR_0 = graphics.getColor();
	    drawProgress(5);
	    infoText(Messages.getMessage("103"));
	    infoText(Messages.getMessage("107"));
	    break;
	case 3:
	    // GPS is assumed present at first, and each branch that cannot use location clears the
	    // flag again.
	    IXMENIA.setIsGpsPresented(true);
	    IXMENIA.writeLog("init");
	    // This property is defined only where the JSR-179 location API is available, so null means
	    // no location support.
	    locationLibVersion = System.getProperty("microedition.location.version");
	    if (locationLibVersion == null) {
		IXMENIA.writeLog("locationLib == null");
		IXMENIA.CurPos = new Position(false);
		IXMENIA.setIsGpsPresented(false);
		infoText(Messages.getMessage("104"));
		break;
	    }
	    if (locationLibVersion.equals("1.0")) {
		IXMENIA.writeLog("locationLib=1.0");
		IXMENIA.CurPos = new Position(true);
		infoText(Messages.getMessage("106"));
		// A non-zero result from init counts as failure: CurPos stays in place but GPS is marked
		// absent.
		if (IXMENIA.CurPos.init() != 0) {
		    IXMENIA.writeLog("Could not init");
		    IXMENIA.setIsGpsPresented(false);
		    infoText(Messages.getMessage("105"));
		}
	    } else {
		IXMENIA.CurPos = new Position(false);
		IXMENIA.writeLog("locationLib not 1.0");
		IXMENIA.setIsGpsPresented(false);
		infoText(Messages.getMessage("106"));
	    }
	    break;
	case 4:
	    // server init
	    IXMENIA.writeLog("http init");
	    IXMENIA.server = new HTTPLink();
	    graphics.setColor(IXMENIA.Color);
	    // Repaints the background and splash, which wipes the earlier status line and progress bar
	    // before the bar is drawn again at 25%.
	    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
	    graphics.drawImage(splash, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
	    drawProgress(25);
	    infoText(Messages.getMessage("108"));
	    break;
	case 5:
	    // settings restore
	    IXMENIA.writeLog("settings init");
	    IXMENIA.options = new Settings();
	    ret = IXMENIA.options.init();
	    // failed is first reset here. Only stages 5 and 8 set it to true, and stage 9 reads it.
	    failed = false;
	    // A return value outside these three cases shows no text, draws no progress and leaves
	    // failed false.
	    switch (ret) {
	    case 0:
		infoText(Messages.getMessage("112"));
		drawProgress(35);
		break;
	    case IXMENIA.NOMEMORY_ERROR:
		infoText(Messages.getMessage("110"));
		drawProgress(35);
		failed = true;
		break;
	    case IXMENIA.MEMORY_ERROR:
		infoText(Messages.getMessage("111"));
		drawProgress(35);
		failed = true;
		break;
	    }
	    break;
	case 6:
	    // stories restore
	    IXMENIA.writeLog("stories init");
	    IXMENIA.aStory = new Story[IXMENIA.STORIES_NUM]; // init
	    try {
		IXMENIA.SlicesStore.open(AppStorage.APP_STORY_NAME); // story save
		IXMENIA.HistoriesStore.open(AppStorage.HISTORY_STORE); // history save
		IXMENIA.stream.Restore(); // stream restore
		infoText(Messages.getMessage("115"));
		drawProgress(55);
	    } catch (Exception e) {
		IXMENIA.mainlog.Add(e.getMessage());
		infoText(Messages.getMessage("113"));
		IXMENIA.ti.historyCommand_OK = false;
	    }
	    IXMENIA.mainlog.Add("UserID=\n" + IXMENIA.options.UserID);
	    break;
	case 7:
	    // do rpc
	    try {
		// An exception is turned into COMM_ERROR, so stage 8 handles it like any other error code.
		ret = IXMENIA.server.INIT();
	    } catch (Exception e) {
		e.printStackTrace();
		System.out.println("Exception in INIT " + e.getMessage());
		ret = IXMENIA.COMM_ERROR;
	    }
	    infoText(Messages.getMessage("116"));
	    drawProgress(90);
	    break;
	case 8:
	    // check ret from INIT();
	    switch (ret) {
	    case IXMENIA.NEW_USER:
		infoText(Messages.getMessage("117"));
		break;
	    case IXMENIA.PROTOCOL_ERROR:
		infoText(Messages.getMessage("121"));
		failed = true;
		IXMENIA.stream.Add(2, Messages.getMessage("121"));
		break;
	    case IXMENIA.COMM_ERROR:
		failed = true;
		infoText(Messages.getMessage("122"));
		IXMENIA.GI.setAlertText(Messages.getMessage("123"));
		break;
	    case 999:
		failed = true;
		infoText(Messages.getMessage("119"));
		break;
	    case 0:
		infoText(Messages.getMessage("118"));
		break;
	    // Any code not listed counts as failure and also fills the bar to 100%.
	    default:
		infoText(Messages.getMessage("121"));
		drawProgress(100);
		failed = true;
	    }// end of switch
	    break;
	case 9:
	    // end
	    if (failed)
		IXMENIA.ti.profileCommand_OK = false;

	    System.gc();
	    if ((IXMENIA.CurPos != null) && (IXMENIA.IsGpsPresented() == true)) {
		IXMENIA.CurPos.setStatus(2);
	    }
	    // Only a new user whose startup did not fail is sent to the settings screen. Everyone else
	    // goes to the main interface.
	    if (ret == IXMENIA.NEW_USER && !failed) {
		IXMENIA.options.Show(false);
	    } else {
		if (!failed) {
		    // update model
		    IXMENIA.ti.run1time = IXMENIA.options.RunAtStart;
		}
		// The stream always gets at least one entry before the main interface starts.
		if (IXMENIA.stream.size() == 0)
		    IXMENIA.stream.Add("Ixmenia started");

		// START IXMENIA
		IXMENIA.GI.startUp();
		UIManager.getInstance().activate(IXMENIA.GI);
	    }
	    break;
	}
    }

    /**
     * Draws a white bar 10 px high along the bottom edge. Its width is percent*width/100,
     * multiplied before dividing so no precision is lost; 35% of 240 px gives 84 px. Nothing
     * erases the bar here, so only the stage 4 repaint clears it.
     */
    private void drawProgress(int percent) {
	int WIDTH = this.getWidth();
	int HEIGHT = 10;
	int x_s, y_s, w, h;

	graphics.setColor(0xff, 0xff, 0xff);

	x_s = 0;
	y_s = this.getHeight() - HEIGHT;
	w = percent * WIDTH / 100;
	h = HEIGHT;

	graphics.fillRect(x_s, y_s, w, h);
    }

    /**
     * No key has any effect: code 100 returns at once, and every other code falls through to the
     * end.
     */
    protected void keyPressed(int code) {
	switch (code) {
	case 100:
	    return;
	}
    }

    public void commandAction(Command c, Displayable d) {
    }

    // text string into write into infoTextField
    public int infoText(String text) {
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	// The status row sits one font height plus 15 px above the bottom edge, which keeps it above
	// the 10 px progress bar.
	int y = this.getHeight() - font.getHeight() - 15;
	this.graphics.setFont(font);
	// For null, nothing is drawn and the method returns the bottom of the status row; with a
	// height of 320 and a font height of 14 that is 305. For other text it returns 0.
	if (text == null)
	    return (y + font.getHeight());
	this.graphics.setColor(IXMENIA.Color);
	// Fills the row with the background colour first, so each message replaces the previous one
	// instead of overlapping it.
	this.graphics.fillRect(0, y, this.getWidth(), font.getHeight());
	this.graphics.setColor(0xff, 0xff, 0xff);
	this.graphics.drawString(text, 5, y, Graphics.TOP | Graphics.LEFT);
	return 0;
    }

    private String locationLibVersion;
    private Graphics graphics;
    /**
     * Serves as the loop counter in run and as the selector in runStage.
     */
    public int stage = 0;
    private Image splash = null;
    /**
     * Holds the result of Settings.init in stage 5, which stage 7 then overwrites with the server
     * INIT result for stages 8 and 9.
     */
    private int ret;
    private boolean failed;
}
