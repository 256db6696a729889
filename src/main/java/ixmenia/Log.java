/*
 * Keeps a text log in memory that Add appends to, and shows it on a black canvas where two keys
 * scroll line by line. The static record store named "log" is opened once and shared by every
 * instance; this class does not write to it. Calling init restarts the text with a time-stamped
 * header and adds the Exit command. Any command, or either of two keys, returns to the main
 * interface.
 */
package ixmenia;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import ixmenia.UI.UIManager;

public class Log extends Canvas implements CommandListener {
    public Log() {
	if (Log.logStore == null) {
	    try {
		Log.logStore = RecordStore.openRecordStore("log", true);
	    } catch (Exception e) {
	    }

	}
    }

    public void init() {
	Date now = new Date();
	// Replaces the whole log, so anything added before init is dropped.
	log = "Log started " + now.toString() + "\n";
	exitCommand = new Command(Messages.getMessage("exit"), Command.EXIT, 1);
	this.addCommand(exitCommand);
    }

    public void Add(String text) {
	log += "\n" + text;
    }

    public void close() {
    }

    public void paint(Graphics g) {
	TextBlock tb = new TextBlock();
	int width = this.getWidth();
	int height = this.getHeight();
	int baseHeight;
	int yOffset;
	Font font = g.getFont();

	// Wraps the full log again on every paint, to the width minus 10 px. lineCount is kept for the
	// scroll limit in keyPressed.
	lineCount = tb.Razbor(log, g.getFont(), width - 10);

	g.setColor(0, 0, 0);
	g.fillRect(0, 0, width, height);

	g.setColor(0, 0xff, 100);

	yOffset = 3;
	baseHeight = height - yOffset - 10;
	// Starting at firstLine, lines are drawn 3 px apart until the next line would start below
	// height minus 13.
	for (int i = firstLine; (i < lineCount) & (yOffset < baseHeight); i++) {
	    g.drawString(tb.Get(i), 5, yOffset, 0);
	    yOffset = yOffset + font.getHeight() + 3;
	}

	this.setCommandListener(this);
    }

    protected void keyPressed(int keyCode) {
	switch (keyCode) {
	case -7:
	    UIManager.getInstance().activate(IXMENIA.GI);
	    break;
	case -6:
	    UIManager.getInstance().activate(IXMENIA.GI);
	    return;
	case -1:
	    // Codes -1 and -2 move firstLine by one within 0 to lineCount, and codes -6 and -7 return
	    // to the main interface.
	    if (firstLine > 0)
		firstLine--;
	    this.repaint();
	    this.showNotify();
	    return;
	case -2:
	    if (firstLine < lineCount)
		firstLine++;
	    this.repaint();
	    this.showNotify();
	    return;
	}
    }

    public void commandAction(Command c, Displayable d) {
	UIManager.getInstance().activate(IXMENIA.GI);
    }

    private String log;
    private int firstLine = 0;
    private int lineCount;
    private Command exitCommand;

    private static RecordStore logStore = null;

}
