package ixmenia.UI;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ixmenia.GraphicInterface;
import ixmenia.HTTPLink;
import ixmenia.IXMENIA;
import ixmenia.Messages;
import ixmenia.Position;

/**
 * Title line above a status line showing the GPS state of IXMENIA.CurPos on the left and the
 * server state HTTPLink.HTTPStatus on the right.
 */
public class MainScreenTopPane extends Component {
	/**
	 * Server states 0..7 (GraphicInterface.S_SLEEP .. S_WRONG_DATA); 0 is the state before any
	 * request.
	 */
	private static final String[] SERVER_TEXTS = { "", "sleep", "requesting", "ready", "receiving", "stop",
			"play", "wrong data" };
	private Font titleFont;
	private Font font;
	private boolean walking = false;

	public MainScreenTopPane(Container parent) {
		super(false, parent);
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public void setIsManWalking(boolean walking) {
		this.walking = walking;
	}

	/**
	 * Takes the full width and a fixed height: both lines, 2 px above each and a 1 px rule.
	 */
	public void layout(int w, int h) {
		setExtent(w, titleFont.getHeight() + font.getHeight() + 5);
	}

	private static String getGpsText() {
		int status = (IXMENIA.CurPos != null) ? IXMENIA.CurPos.getStatus() : 0;
		switch (status) {
			case Position.GPS_FOUND:
				return "GPS ok";
			case Position.GPS_LOST:
				return "GPS lost";
			default:
				// No GPS yet, or still searching.
				return "GPS...";
		}
	}

	private static String getServerText() {
		int status = HTTPLink.HTTPStatus;
		if (status >= 0 && status < SERVER_TEXTS.length) {
			return SERVER_TEXTS[status];
		}
		switch (status) {
			case GraphicInterface.S_NO_SPOTS_HERE:
				return "no spots";
			case GraphicInterface.S_NO_MORE_STORIES:
				return "no more stories";
			case GraphicInterface.S_NO_CONTENT_IN_STORY:
				return "no content";
			case GraphicInterface.S_LNG_OUT_OF_RANGE:
				return Messages.getMessage("21");
			case GraphicInterface.S_ALT_OUT_OF_RANGE:
				return Messages.getMessage("22");
			default:
				return Messages.getMessage("31");
		}
	}

	public void paint(Graphics g) {
		super.paint(g);

		int w = getWidth();
		int y = 2;
		g.setFont(titleFont);
		g.setColor(IXMENIA.Color);
		g.drawString(Messages.getMessage(walking ? "223" : "1"), 5, y, Graphics.TOP | Graphics.LEFT);

		y += titleFont.getHeight() + 1;
		g.setFont(font);
		g.setColor(Colors.HISTORY_LIST_DATE_COLOR);
		g.drawString(getGpsText(), 5, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(getServerText(), w - 5, y, Graphics.TOP | Graphics.RIGHT);

		g.setColor(Colors.HISTORY_LIST_ITEM_BOTTOM_LINE);
		g.drawLine(0, getHeight() - 1, w, getHeight() - 1);
	}
}
