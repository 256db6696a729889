package ixmenia.UI;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Read-only scrolling view that draws bold title lines above plain text lines and scrolls one line
 * per key press. Line breaks are computed on the first paint after setText.
 */
public class ScrollStaticText extends Component {

	private Font plainFont, boldFont;
	private char[] textChars;
	private Vector textLineOffsets;
	private char[] titleChars;
	private Vector titleLineOffsets;
	private int scrollOffset;
	private int contentHeight = 0;

	public ScrollStaticText(Container parent) {
		
		super(true, parent);
		
		plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		textLineOffsets = new Vector();
		titleLineOffsets = new Vector();
	}

	public void setText(String title, String text) {

		titleLineOffsets.removeAllElements();
		if (title != null) {
			titleChars = title.toCharArray();
		} else {
			titleChars = null;
		}
		
		textLineOffsets.removeAllElements();
		if (text != null) {
			textChars = text.toCharArray();
		} else {
			textChars = null;
		}
		// Zero makes the next paint redo the line layout and reset the scroll to the top.
		contentHeight = 0;
		
		System.out.println(title);
	}

	public void layout(int width, int height) {

		setExtent(width, height);
	}

	/**
	 * Called by the system to have the component paint itself into the specified
	 * Graphics context.
	 */
	public void paint(Graphics g) {

		try {
		
			super.paint(g);
			
			// Layout runs here rather than in setText because line widths depend on getWidth(),
			// which is only known after layout().
			if (contentHeight == 0) {
				scrollOffset = 0;
				
				// Show top item on first paint.
				
				contentHeight = 1; // Marks the layout as done until the next setText.
				
				// Lay out title and text lines.
				
				titleLineOffsets.removeAllElements();
				textLineOffsets.removeAllElements();
				
				layoutLines(titleLineOffsets, titleChars, boldFont);
				layoutLines(textLineOffsets, textChars, plainFont);
				
				// For example, 2 title lines at bold height 12 plus 10 text lines at plain height
				// 11 give 24 + 110 = 134.
				contentHeight = plainFont.getHeight() * textLineOffsets.size() + boldFont.getHeight() * titleLineOffsets.size();
				
				System.out.println("contentHeight = " + contentHeight);
			}
	
			g.setColor(0);
	
			int y = 0;
	
			// Set when a broken line offset stops all further drawing.
			boolean stopDrawing = false;
	
			// Draw title lines of text.
			for (int i = scrollOffset; i < titleLineOffsets.size(); ++i) {
				g.setFont(boldFont);
	
				// Each stored offset is the start of a line, and a line ends where the next one
				// starts or at the end of the array.
				int lineOffset = ((Integer) titleLineOffsets.elementAt(i)).intValue();
				int lineEndOffset = 0;
				if (i < titleLineOffsets.size() - 1) {
					lineEndOffset = ((Integer) titleLineOffsets.elementAt(i + 1)).intValue();
				} else {
					// Last line, use end of text.
					lineEndOffset = titleChars.length;
				}
	
				int lineLength = lineEndOffset - lineOffset;
	
				if (lineLength < 0) {
					stopDrawing = true;
					break;
				}
	
				char chars[] = new char[lineLength];
				System.arraycopy(titleChars, lineOffset, chars, 0, chars.length);
	
				// Line breaks kept inside a line's range would not draw cleanly, so they are drawn
				// as spaces.
				for (int j = 0; j < chars.length; ++j) {
					if (chars[j] == '\r' || chars[j] == '\n') {
						chars[j] = ' ';
					}
				}
	
				g.drawChars(chars, 0, chars.length, 15, y, Graphics.TOP | Graphics.LEFT);
	
				y += boldFont.getHeight();
				// Draws a rule under the last title line to separate the title from the body.
				if (i == titleLineOffsets.size() - 1) {
					g.drawLine(0, y, getWidth(), y);
				}
			}
	
			// Draw text lines.
			for (int i = scrollOffset - titleLineOffsets.size(); !stopDrawing && i < textLineOffsets.size(); ++i) {
				if (i < 0) {
					continue;
				}
	
				g.setFont(plainFont);
	
				int lineOffset = ((Integer) textLineOffsets.elementAt(i)).intValue();
				int lineEndOffset = 0;
				if (i < textLineOffsets.size() - 1) {
					lineEndOffset = ((Integer) textLineOffsets.elementAt(i + 1)).intValue();
				} else {
					// Last line, use end of text.
					try {
						lineEndOffset = textChars.length;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	
				int lineLength = lineEndOffset - lineOffset;
	
				if (lineLength < 0) {
					break;
				}
	
				char chars[] = new char[lineLength];
				System.arraycopy(textChars, lineOffset, chars, 0, chars.length);
	
				for (int j = 0; j < chars.length; ++j) {
					if (chars[j] == '\r' || chars[j] == '\n') {
						chars[j] = ' ';
					}
				}
	
				g.drawChars(chars, 0, chars.length, 15, y, Graphics.TOP | Graphics.LEFT);
	
				y += plainFont.getHeight();
			}

			int sbWidth = 10, sbHeight = 0, sbOfsTop = 0;
	
			int startSelfX = getWidth() - sbWidth, startSelfY = 0;
			int endSelfX = getWidth(), endSelfY = startSelfY + getHeight() - 1;
	
			// Need scrollbar?
			if (contentHeight > getHeight()) {
	
				// The thumb height is the view height squared over the content height. For
				// example, 100 * 100 / 250 = 40.
				sbHeight = getHeight() * getHeight() / (plainFont.getHeight() * textLineOffsets.size() + boldFont
						.getHeight()
						* titleLineOffsets.size());
	
				sbOfsTop = plainFont.getHeight() * scrollOffset * sbHeight / getHeight();
	
				// At the bottom of the scroll, the thumb is pinned to the track end so integer
				// rounding leaves no gap.
				if (!canScroll(true)) { // No more scroll?
					sbOfsTop = getHeight() - sbHeight;
				}
	
				g.setColor(Colors.SCROLL_BACK);
				g
						.fillRect(startSelfX, startSelfY,
								endSelfX - startSelfX, endSelfY - startSelfY);
				g.setColor(Colors.SCROLL_THUMB);
				g
						.fillRect(startSelfX, startSelfY + sbOfsTop, endSelfX - startSelfX,
								sbHeight);
				g.setColor(0);
				g.drawRect(startSelfX, startSelfY + sbOfsTop, endSelfX - startSelfX - 1,
						sbHeight);
				g.drawRect(startSelfX, startSelfY, endSelfX - startSelfX - 1,
						endSelfY - startSelfY);
	
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If scrolling down (<code>down==true</code>) check the current top line + the height of
	 * all the lines to be drawn does not scroll past the total height.
	 * <p>Return true if we can scroll else false.
	 */
	private boolean canScroll(boolean down) {

		if (down) {
			int height = 0;
			// Sums the heights of the lines from the top through the current top line.
			for (int i = 0; i < scrollOffset + 1; ++i) {
				if (i < titleLineOffsets.size()) {
					height += boldFont.getHeight();
				} else if ((i - titleLineOffsets.size()) < textLineOffsets.size()) {
					height += plainFont.getHeight();
				}
			}
			
			if (height + getHeight() < contentHeight) {
				return true;
			} else {
				return false;
			}
		} else {
			if (scrollOffset > 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	public boolean keyDown(int keyCode) {

		// Up and down are reported as handled even when no scroll happens.
		if (keyCode == Canvas.DOWN) {
			if (canScroll(true)) {
				++scrollOffset;
			}
			return true;
		} else if (keyCode == Canvas.UP) {
			if (canScroll(false)) {
				--scrollOffset;
			}
			return true;
		}
		
		return false;
	}

	/**
	 * Records the start offset of each wrapped line, leaving 10 pixels on the left and 20 on the
	 * right. This rewrites '\r' as '\n' inside contentChars.
	 */
	private void layoutLines(Vector lineOffsets, char[] contentChars, Font textFont) {

		lineOffsets.removeAllElements();
		// A null title or text has no lines.
		if (contentChars == null) {
			return;
		}

		int leftPadding = 10;
		int rightPadding = 20;
		int maxWidth = getWidth() - leftPadding - rightPadding;

		int contentLength = contentChars.length;
		int firstOffset = 0;
		int lastSpaceOffset = -1;

		int i = 0;
		int currentLineWidth = 0;
		Vector charWidths = new Vector();

		// Turn carriage returns into new lines.
		for (int j = 0; j < contentLength; ++j) {
			if (contentChars[j] == '\r') {
				contentChars[j] = '\n';
			}
		}

		for (i = 0; i < contentLength; ++i) {
			if (contentChars[i] == ' ') {
				lastSpaceOffset = i;
			}

			charWidths.addElement(new Integer(textFont.charWidth(contentChars[i])));

			if (contentChars[i] != '\r' && contentChars[i] != '\n') {
				currentLineWidth += ((Integer) (charWidths.elementAt(i))).intValue();

				if (currentLineWidth > maxWidth) {
					// Breaks after the last space and carries the widths of the characters after
					// it into the new line.
					if (lastSpaceOffset != -1 && lastSpaceOffset < i) {
						// Backup to last space offset, as long as a word is not already across line.
						lineOffsets.addElement(new Integer(firstOffset));
						firstOffset = lastSpaceOffset + 1;
						currentLineWidth = 0;
						for (int j = lastSpaceOffset + 1; j <= i; ++j) {
							currentLineWidth += ((Integer) (charWidths.elementAt(j))).intValue();
						}
					} else if (lastSpaceOffset == i) {
						// Last char is space, so don't actually add it.
						lineOffsets.addElement(new Integer(firstOffset));
						firstOffset = i + 1;
						currentLineWidth = 0;
					} else {
						// No spaces on line at all.
						lineOffsets.addElement(new Integer(firstOffset));
						// When a line has no space, it breaks before the current character, which
						// then starts the next line.
						firstOffset = i;
						currentLineWidth = ((Integer) charWidths.elementAt(i)).intValue();
					}
				}
			} else {
				// New line.
				lineOffsets.addElement(new Integer(firstOffset));
				firstOffset = i + 1;

				// If last char is new line add its offset as well.
				if (i == contentLength - 1) {
					lineOffsets.addElement(new Integer(i));
				} else if (contentChars[i + 1] == '\n') {
					// Skip blank line.
					++firstOffset;
				}
				
				currentLineWidth = 0;
			}

			// A space before the start of the current line is no place to break it.
			if (lastSpaceOffset < firstOffset) {
				lastSpaceOffset = -1;
			}
		}

		// Are there any dangling chars, if so they should go in a new line as we hit the end.
		if (i - firstOffset > 0) {
			lineOffsets.addElement(new Integer(firstOffset));
		}
	}

}
