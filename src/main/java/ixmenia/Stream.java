/*
 * Keeps a scrolling buffer of at most 25 items. Text is split at newlines into Abzac items of a
 * given color, images are added whole, and each addition drops the oldest items and raises ReDraw
 * for the painter.
 */
package ixmenia;

import java.util.Vector;

import javax.microedition.lcdui.Image;

class Stream extends Vector {

	public boolean ReDraw = false;
	/**
	 * Counts every item ever added; trimming does not lower it.
	 */
	private int count = 0;

	public Stream() {
	}

	public void Add(String Text) {
		Add(IXMENIA.COLOR_0, Text);
	}

	public void Add(int color, String Text) {
		char[] workvector = Text.toCharArray();
		int start = 0;
		for (int j = 0; j < workvector.length; j++) {
			if (workvector[j] == '\n') {
				// An empty line becomes a single space, so it still takes up a row.
				if (start == j) {
					addElement(new Abzac(color, new StringBuffer(" ")));
				} else {
					addElement(new Abzac(color, new StringBuffer(Text
							.substring(start, j))));
				}
				count++;
				start = j + 1;
			}
		}
		addElement(new Abzac(color, new StringBuffer(Text.substring(start))));
		count++;
		trim();
	}

	public void Add(Image Img) {
		addElement(Img);
		count++;
		trim();
	}

	private void trim() {
		while (size() > 25)
			removeElementAt(0);
		ReDraw = true;
	}

	public void NextAbzac() {

	}

	public void PrevAbzac() {

	}

	public void ScrollUp() {

	}

	public void ScrollDown() {

	}

}
