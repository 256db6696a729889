/*
 * Keeps a persistent log as records in the store named "IXMENIA_LOG_STORE_NAME" and shows them on
 * a scrolling canvas. writeLog opens the store, adds one record and closes it on each call, so it
 * can be used without a LogForm. The constructor loads every record into entries, makes the form
 * the current screen and starts a thread. That thread reads the key state every 300 ms, moves
 * scrollTop, and paints and flushes until Close sets running to false. Clear deletes the store and
 * reloads, and reopening with create set to true gives an empty list. loadEntries and paint are
 * synchronized, so a reload cannot change entries halfway through a paint.
 */
package ixmenia;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import ixmenia.UI.UIManager;

/**
 * Форма для просмотра хранилища IXMENIA_LOG_STORE_NAME.
 */
public class LogForm extends GameCanvas implements Runnable, CommandListener {
    private Vector entries = new Vector();
    private boolean running = true;
    private Command clearCommand = new Command("Clear", Command.SCREEN, 1);
    private Command closeCommand = new Command("Close", Command.EXIT, 1);
    private int scrollTop = 0;
    private int visibleRows = 0;

    /**
     * Записывает строку в record store.
     */
    public static void writeLog(String line) {
	RecordStore rs = null;
	try {
	    rs = RecordStore.openRecordStore("IXMENIA_LOG_STORE_NAME", true);
	    // Uses the platform default encoding; loadEntries decodes with the same default.
	    byte[] data = line.getBytes();
	    rs.addRecord(data, 0, data.length);
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (rs != null) {
		try {
		    rs.closeRecordStore();
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
	    }
	}
    }

    /**
     * Очищает record store IXMENIA_LOG_STORE_NAME
     */
    public static void clearLogStore() {
	try {
	    // The delete fails if the store does not exist or is still open. In that case the error is
	    // only printed and the records remain.
	    RecordStore.deleteRecordStore("IXMENIA_LOG_STORE_NAME");
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public LogForm() {
	super(false);
	loadEntries();
	addCommand(clearCommand);
	addCommand(closeCommand);
	setCommandListener(this);
	// Building the form is enough to show it and start its drawing thread.
	IXMENIA.display.setCurrent(this);
	// Запускаем поток отрисовки
	Thread t = new Thread(this);
	t.start();
    }

    public void commandAction(Command c, Displayable d) {
	if (c == closeCommand) {
	    // The thread leaves its loop at its next check, which comes at most one 300 ms sleep
	    // later.
	    running = false;
	    UIManager.getInstance().activate(IXMENIA.GI);
	} else if (c == clearCommand) {
	    clearLogStore();
	    loadEntries(); // обновляем список после очистки
	}
    }

    /**
     * Загружает все записи из хранилища в Vector.
     */
    private synchronized void loadEntries() {
	entries.removeAllElements();
	RecordStore rs = null;
	try {
	    rs = RecordStore.openRecordStore("IXMENIA_LOG_STORE_NAME", true);
	    // With no filter and no comparator, the order of records is not defined, so entries may
	    // not be in the order they were written.
	    RecordEnumeration re = rs.enumerateRecords(null, null, false);
	    while (re.hasNextElement()) {
		byte[] rec = re.nextRecord();
		String record = new String(rec);
		entries.addElement(record);
	    }
	    re.destroy();
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (rs != null) {
		try {
		    rs.closeRecordStore();
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
	    }
	}
    }
 
    public synchronized void paint(Graphics g) {
	g.setColor(0xFFFFFF);
	g.fillRect(0, 0, getWidth(), getHeight());
	g.setColor(0x000000);
	int y = 0;
	Font font = g.getFont();
	// Worked out again on every paint; a height of 300 with a font height of 15 gives 20 rows.
	visibleRows = getHeight() / font.getHeight();
	for (int i = scrollTop; i < scrollTop + visibleRows && i < entries.size(); i++) {
	    g.drawString((String) entries.elementAt(i), 0, y, Graphics.TOP | Graphics.LEFT);
	    y += font.getHeight();
	}
    }

    /**
     * Цикл отрисовки и обработки скролла.
     */
    public void run() {
	Graphics g = getGraphics();
	while (running) {
	    int keyStates = getKeyStates();
	    // If both keys are held, Down wins. Each tick moves at most one row, so scrolling goes at
	    // about three rows per second.
	    if ((keyStates & DOWN_PRESSED) != 0) {
		// Down stops at the last entry.
		if (scrollTop < entries.size() - 1)
		    scrollTop++;
	    } else if ((keyStates & UP_PRESSED) != 0) {
		if (scrollTop > 0)
		    scrollTop--;
	    }
	    // Paints straight into the off-screen buffer and then flushes it, instead of waiting for a
	    // system repaint.
	    paint(g);
	    flushGraphics();
	    try {
		Thread.sleep(300);
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }
	}
    }
}
