/*
 * Gauge with no label that cannot be edited. When run on a thread, it steps its value from 0 up to
 * seconds-1, one step per second. An interrupt ends it early.
 */
package ixmenia;

import javax.microedition.lcdui.Gauge;

public class ListnerProgressBar extends Gauge implements Runnable {
    private int seconds;

    public ListnerProgressBar(int seconds) {
	super(null, false, seconds, 0);
	this.seconds = seconds;
    }

    public void run() {
	try {
	    for (int i = 0; i < seconds; ++i) {
		setValue(i);
		try {
		    Thread.sleep(1000);
		} catch (InterruptedException e) {
		    return;
		}
	    }

	} catch (Exception e) {
	    IXMENIA.mainlog.Add("exception in L-progressbar=" + e.getMessage());
	}
    }
}
