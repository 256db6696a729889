package ixmenia.UI;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ixmenia.Messages;

/**
 * Soft key bar with a pop-up menu. Index 0 is the left soft key (the first item added) and index 1
 * the right soft key. Every item added after the first becomes a pop-up entry from index 2 on; the
 * right soft key then reads "menu", opens the pop-up and has no id of its own.
 */
public class Menu extends Component {
	private Font font;
	private Vector labels = new Vector();
	private Vector ids = new Vector();
	private Vector enabled = new Vector();
	private boolean opened = false;
	/**
	 * Index within the pop-up, 0 being the entry at item index 2.
	 */
	private int selectedIndex = 0;

	public Menu(Container parent) {
		super(false, parent);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	public void addItem(String label, int id) {
		// The second item added is the first pop-up entry, so the right soft key slot is filled in
		// before it.
		if (labels.size() == 1) {
			addSlot(Messages.getMessage("menu"), -1);
		}
		addSlot(label, id);
	}

	private void addSlot(String label, int id) {
		labels.addElement(label);
		ids.addElement(new Integer(id));
		enabled.addElement(new Boolean(true));
	}

	public void setItemText(int index, String label) {
		if (index >= 0 && index < labels.size()) {
			labels.setElementAt(label, index);
		}
	}

	public void setEnabled(int index, boolean value) {
		if (index >= 0 && index < enabled.size()) {
			enabled.setElementAt(new Boolean(value), index);
		}
	}

	public boolean isEnabled(int index) {
		if (index >= 0 && index < enabled.size()) {
			return ((Boolean) enabled.elementAt(index)).booleanValue();
		}
		return false;
	}

	/**
	 * Returns -1 where there is no item.
	 */
	public int getItemId(int index) {
		if (index >= 0 && index < ids.size()) {
			return ((Integer) ids.elementAt(index)).intValue();
		}
		return -1;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public boolean isOpened() {
		return opened;
	}

	public boolean isVisible() {
		return labels.size() > 0;
	}

	public boolean canOpenMenu() {
		return getEntriesCount() > 0;
	}

	private int getEntriesCount() {
		return labels.size() > 2 ? labels.size() - 2 : 0;
	}

	/**
	 * Opens the pop-up on its first entry, or closes it.
	 */
	public void toggleMenu() {
		if (opened) {
			opened = false;
		} else if (canOpenMenu()) {
			opened = true;
			selectedIndex = 0;
		}
	}

	public void moveUp() {
		if (getEntriesCount() > 0) {
			selectedIndex = (selectedIndex + getEntriesCount() - 1) % getEntriesCount();
		}
	}

	public void moveDown() {
		if (getEntriesCount() > 0) {
			selectedIndex = (selectedIndex + 1) % getEntriesCount();
		}
	}

	/**
	 * The bar is one font line high with 2 px above and below, whatever height is offered.
	 */
	public void layout(int w, int h) {
		setExtent(w, font.getHeight() + 4);
	}

	private int textColor(int index) {
		return isEnabled(index) ? Colors.MENU_TEXT_COLOR : Colors.MENU_DISABLED_TEXT_COLOR;
	}

	/**
	 * Draws from the current translation, which the container sets to the top of the bar. The open
	 * pop-up is drawn above it, at negative y.
	 */
	public void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		String label;

		g.setFont(font);
		g.setColor(Colors.MENU_BACK_COLOR);
		g.fillRect(0, 0, w, h);
		g.setColor(Colors.MENU_TOP_BORDER_COLOR);
		g.drawLine(0, 0, w, 0);
		g.setColor(Colors.MENU_BOTTOM_BORDER_COLOR);
		g.drawLine(0, h - 1, w, h - 1);

		if (labels.size() > 0 && (label = (String) labels.elementAt(0)) != null) {
			g.setColor(textColor(0));
			g.drawString(label, 3, 2, Graphics.TOP | Graphics.LEFT);
		}
		if (labels.size() > 1 && (label = (String) labels.elementAt(1)) != null) {
			g.setColor(textColor(1));
			g.drawString(label, w - 3, 2, Graphics.TOP | Graphics.RIGHT);
		}

		if (!opened) {
			return;
		}

		// The pop-up sits on the right, above the soft key that opened it.
		int count = getEntriesCount();
		int itemH = font.getHeight() + 4;
		int popupW = 0;
		for (int i = 2; i < labels.size(); i++) {
			label = (String) labels.elementAt(i);
			if (label != null && font.stringWidth(label) > popupW) {
				popupW = font.stringWidth(label);
			}
		}
		popupW = Math.min(popupW + 12, w);
		int x = w - popupW;
		int y = -count * itemH;

		g.setColor(Colors.MENU_BACK_COLOR);
		g.fillRect(x, y, popupW, count * itemH);
		for (int i = 0; i < count; i++) {
			if (i == selectedIndex) {
				g.setColor(Colors.MENU_SEL_BACK_COLOR);
				g.fillRect(x, y + i * itemH, popupW, itemH);
			}
			label = (String) labels.elementAt(i + 2);
			if (label != null) {
				g.setColor(isEnabled(i + 2) ? (i == selectedIndex ? Colors.MENU_FRONT_TEXT_COLOR
						: Colors.MENU_TEXT_COLOR) : Colors.MENU_DISABLED_TEXT_COLOR);
				g.drawString(label, x + 6, y + i * itemH + 2, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setColor(Colors.MENU_FRONT_BACK_COLOR);
		g.drawRect(x, y, popupW - 1, count * itemH);
	}
}
