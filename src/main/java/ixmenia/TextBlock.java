/*
 * Splits text into display lines, first at newlines and then by cutting any line that reaches the
 * available width in the given font. It returns the total line count. Lines from earlier calls
 * stay in the vector.
 */
package ixmenia;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextBlock {
	private Vector lines = new Vector();
	public String Get(int i) {
		return (String) lines.elementAt(i);
	}
	public int Razbor(String blocktext,Font font,int width) {
		char[] workvector = blocktext.toCharArray();
		int j, start;
		start = 0;
		for (j = 0; j < workvector.length; j++) {
			if (workvector[j] == '\n') {
				if (start == j) {
					lines.addElement(" ");
				} else {
					lines.addElement(blocktext.substring(start, j));
				}
				start = j + 1;
			}
		}
		lines.addElement(blocktext.substring(start));
		String line;
		char[] workline;
		start = 0;
		for (j = 0; j < lines.size(); j++) {

			line = (String) lines.elementAt(j);
			workline = line.toCharArray();
			start = 0;
			// Finds the shortest prefix at least the width wide. For example, with 6-pixel
			// characters and width 20, start stops at 4 (24 px) and then steps back to 3 (18 px).
			while (start < workline.length
					&& font.charsWidth(workline, 0, start) < width)
				start++;
			if (font.charsWidth(workline, 0, start) >= width) {
				start = start - 1;
				lines.insertElementAt(line.substring(0, start), j);
				// The remainder replaces the next slot, so the loop checks it again at j+1 and
				// cuts it further if needed.
				lines.setElementAt(line.substring(start), j + 1);
			}
		}
		return lines.size();
	}
}
