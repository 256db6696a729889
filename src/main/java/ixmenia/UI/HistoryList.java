package ixmenia.UI;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ixmenia.SpotContainer;

/**
 * List of stories, each entry a date line above a name line. UP and DOWN move the selection and
 * FIRE opens the selected story.
 */
public class HistoryList extends Component {
	private static final int SCROLL_WIDTH = 6;
	private Font dateFont;
	private Font nameFont;
	private Vector names = new Vector();
	private Vector dates = new Vector();
	private Vector spots = new Vector();
	private int selectedIndex = -1;
	private int firstVisibleIndex = 0;
	private int itemHeight;
	/**
	 * Set by FIRE and served by performActions on the UI thread.
	 */
	private boolean openPending = false;

	public HistoryList(Container parent) {
		super(true, parent);
		dateFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		nameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		itemHeight = dateFont.getHeight() + nameFont.getHeight() + 6;
	}

	public void clear() {
		names.removeAllElements();
		dates.removeAllElements();
		spots.removeAllElements();
		selectedIndex = -1;
		firstVisibleIndex = 0;
	}

	public void addItem(String name, String date, SpotContainer spot) {
		names.addElement(name);
		dates.addElement(date);
		spots.addElement(spot);
	}

	public int getItemsCount() {
		return spots.size();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int index) {
		if (index >= 0 && index < spots.size()) {
			selectedIndex = index;
		}
	}

	/**
	 * Number of whole entries that fit, at least one.
	 */
	private int getVisibleCount() {
		return Math.max(1, getHeight() / itemHeight);
	}

	/**
	 * Scrolls as little as needed to show the entry at index, and never past the last entry.
	 */
	public void ensureVisible(int index) {
		if (index < firstVisibleIndex) {
			firstVisibleIndex = index;
		} else if (index >= firstVisibleIndex + getVisibleCount()) {
			firstVisibleIndex = index - getVisibleCount() + 1;
		}
		if (firstVisibleIndex > spots.size() - getVisibleCount()) {
			firstVisibleIndex = spots.size() - getVisibleCount();
		}
		if (firstVisibleIndex < 0) {
			firstVisibleIndex = 0;
		}
	}

	public boolean keyDown(int keys) {
		if (spots.size() == 0) {
			return false;
		}
		if (keys == Canvas.UP) {
			if (selectedIndex > 0) {
				selectedIndex--;
			}
		} else if (keys == Canvas.DOWN) {
			if (selectedIndex < spots.size() - 1) {
				selectedIndex++;
			}
		} else if (keys == Canvas.FIRE) {
			openPending = selectedIndex >= 0;
			return true;
		} else {
			return false;
		}
		ensureVisible(selectedIndex);
		return true;
	}

	/**
	 * Opens the story asked for by FIRE, but only while the list's screen is the top form: a held
	 * FIRE repeats keyDown, and must not open a second screen over the first.
	 */
	public void performActions() {
		if (openPending) {
			openPending = false;
			if (selectedIndex >= 0 && selectedIndex < spots.size()
					&& UIManager.getInstance().getTopForm() == parent) {
				UIManager.getInstance().addForm(new DetailsScreen((SpotContainer) spots.elementAt(selectedIndex), false));
			}
		}
	}

	public void paint(Graphics g) {
		super.paint(g);

		int count = spots.size();
		int visible = getVisibleCount();
		boolean scroll = count > visible;
		int w = scroll ? getWidth() - SCROLL_WIDTH : getWidth();
		String text;

		for (int i = firstVisibleIndex, y = 0; i < count && i < firstVisibleIndex + visible; i++, y += itemHeight) {
			boolean selected = (i == selectedIndex);
			g.setColor(selected ? Colors.HISTORY_LIST_ITEM_SEL_BACK_COLOR : Colors.HISTORY_LIST_ITEM_BACK_COLOR);
			g.fillRect(0, y, w, itemHeight - 1);
			g.setColor(selected ? Colors.HISTORY_LIST_ITEM_SEL_BOTTOM_LINE : Colors.HISTORY_LIST_ITEM_BOTTOM_LINE);
			g.drawLine(0, y + itemHeight - 1, w, y + itemHeight - 1);

			if ((text = (String) dates.elementAt(i)) != null) {
				g.setFont(dateFont);
				g.setColor(Colors.HISTORY_LIST_DATE_COLOR);
				g.drawString(text, 5, y + 2, Graphics.TOP | Graphics.LEFT);
			}
			if ((text = (String) names.elementAt(i)) != null) {
				g.setFont(nameFont);
				g.setColor(Colors.HISTORY_LIST_TEXT_COLOR);
				g.drawString(text, 5, y + 3 + dateFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		}

		if (scroll) {
			// The thumb covers the visible share of the track, placed at the first visible entry.
			int h = getHeight();
			int thumbH = Math.max(4, h * visible / count);
			int thumbY = (h - thumbH) * Math.min(firstVisibleIndex, count - visible) / (count - visible);
			g.setColor(Colors.SCROLL_BACK);
			g.fillRect(w, 0, SCROLL_WIDTH, h);
			g.setColor(Colors.SCROLL_THUMB);
			g.fillRect(w, thumbY, SCROLL_WIDTH, thumbH);
		}
	}
}
