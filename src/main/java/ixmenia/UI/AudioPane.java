/*
 * Draws a player control strip: a row of three icons (previous, play or pause, next) and, under
 * it, a progress bar with the total time on its left and the remaining time on its right. Each
 * icon has a highlighted variant, picked by the value passed to setOverState. The owning screen
 * pushes playback state through the setters, and paint reads it. layout must run before paint,
 * because it builds the scaled background and sets the bar geometry that paint uses.
 */
package ixmenia.UI;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AudioPane extends Component {
	/**
	 * 0 highlights no icon, and LEFT_OVER, CENTRAL_OVER and RIGHT_OVER pick which icon shows its
	 * highlighted image.
	 */
	private int overState = 0;
	public static final int LEFT_OVER = 1;
	public static final int CENTRAL_OVER = 2;
	public static final int RIGHT_OVER = 3;	
	private Image iconLeft;
	private Image iconLeftOver;
	private Image iconPlay;
	private Image iconPlayOver;
	private Image iconPause;
	private Image iconPauseOver;
	private Image iconRight;
	private Image iconRightOver;
	private Image background;
	private Font font;
	private boolean playing;
	/**
	 * -1 means no track is loaded, and paint draws the progress row only while this is above zero.
	 */
	private long duration = -1;
	private long currentMediaTime = 0;
	private int barX;
	private int barWidth;
	private int barHeight;

	public AudioPane(Container parent) {
		super(false, parent);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		try {
			iconLeft = Image.createImage("/res/player_icon_left.png");
			iconRight = Image.createImage("/res/player_icon_right.png");
			iconPlay = Image.createImage("/res/player_icon_play.png");
			iconPause = Image.createImage("/res/player_icon_pause.png");
			iconLeftOver = Image.createImage("/res/player_icon_left_over.png");
			iconRightOver = Image.createImage("/res/player_icon_right_over.png");
			iconPlayOver = Image.createImage("/res/player_icon_play_over.png");
			iconPauseOver = Image.createImage("/res/player_icon_pause_over.png");
		} catch (Exception e) {
		}

		playing = false;
	}

	public void setOverState(int overState) {
		this.overState = overState;
	}

	public void setIsPlaying(boolean playing) {
		this.playing = playing;
	}

	/**
	 * Resetting the current time to 0 makes a newly set track start with an empty bar and the full
	 * time remaining.
	 */
	public void setDuration(long duration) {
		this.duration = duration;
		this.currentMediaTime = 0;
	}

	public void setCurrMediaTime(long currentMediaTime) {
		this.currentMediaTime = currentMediaTime;
	}

	/**
	 * The height comes from the icon and font heights rather than from h, and h is ignored. For
	 * example, 20 px icons and a 14 px font give 20 + 14 + 12 = 46, and the background image is
	 * stretched to w by 46 with Helper's nearest-neighbour scaling.
	 */
	public void layout(int w, int h) {
		int iconHeight = iconLeft.getHeight();
		int height = iconHeight + font.getHeight() + 12;
		background = Helper.createImage("/res/player_bg.png", w, height);

		setExtent(w, height);

		// The bar takes the middle half of the width. Since 2 * w / 4 is evaluated left to right,
		// w = 240 gives barX 60 and barWidth 120, and w = 241 gives barX 60 and barWidth 121.
		barX = w / 4;
		barWidth = w - 2 * w / 4;
		barHeight = 5;
	}

	/**
	 * Turns a time in microseconds into "mm:ss", and returns "00:00" for zero or negative times.
	 * For example, 125,000,000 gives 125 s, which is 2 min 5 s, shown as "02:05". Minutes are
	 * padded only up to two digits, so 100 minutes shows as "100:00".
	 */
	private static String formatTime(long time) {
		if (time > 0) {
			StringBuffer sb = new StringBuffer();
			//The time is in microseconds - we need to get seconds
			int sec = (int) (time / 1000000);
			int min = 0;
			// The repeated subtraction leaves sec in 0..59, so the seconds string has at most two
			// digits by the time its length is checked.
			while (sec >= 60) {
				min++;
				sec -= 60;
			}
			sb.append(Integer.toString(sec));
			//seconds
			if (sb.length() < 2) {
				sb.insert(0, "0");
			} else if (sb.length() > 2) {
				sb.setLength(2);
			}

			String minStr = Integer.toString(min);
			if (minStr.length() < 2) {
				sb.insert(0, "0" + minStr + ":");
			} else
				sb.insert(0, minStr + ":");
			return sb.toString();
		}
		return "00:00";
	}

	/**
	 * The super call moves the Graphics origin to this component's position, so every coordinate
	 * below is relative to the pane's top-left corner.
	 */
	public void paint(Graphics g) {
		super.paint(g);

		//background
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

		//icons left, play, right
		Image curr;
		// The three icons are centred on the assumption that each is as wide as iconLeft, and the
		// 3 px gaps are added afterwards. For example, a width of 240 with 32 px icons starts
		// drawing at x = 72.
		int x = (getWidth() - 3 * iconLeft.getWidth()) / 2;
		int y = 6;
		//left
		curr = (overState == LEFT_OVER) ? iconLeftOver : iconLeft;
		g.drawImage(curr, x, y, Graphics.TOP | Graphics.LEFT);
		x += iconLeft.getWidth() + 3;
		//play or pause
		if (playing) {
			curr = (overState == CENTRAL_OVER) ? iconPauseOver : iconPause;
		} else {
			curr = (overState == CENTRAL_OVER) ? iconPlayOver : iconPlay;
		}

		g.drawImage(curr, x, y, Graphics.TOP | Graphics.LEFT);
		// The step uses the width of the icon actually drawn, play or pause, before the next icon
		// is placed.
		x += curr.getWidth() + 3;
		curr = (overState == RIGHT_OVER) ? iconRightOver : iconRight;
		g.drawImage(curr, x, y, Graphics.TOP | Graphics.LEFT);

		//draw progress
		y += iconPlay.getHeight();
		if (duration > 0) {
			// The product is formed in long before the cast, so it cannot overflow int first. For
			// example, barWidth 120 at 30 s of a 120 s track gives 30 px, and the result is then
			// clamped to 0..barWidth.
			int progress = (int) (barWidth * currentMediaTime / duration);
			if (progress < 0) {
				progress = 0;
			}

			if (progress > barWidth) {
				progress = barWidth;
			}

			//progress
			g.setColor(0xaaaaaa);
			// dy centres the bar on the text line. For example, a 14 px font and a 5 px bar give
			// dy = 4, so the bar's top is at y + 3.
			int dy = (font.getHeight() - barHeight) / 2;
			g.fillRect(barX, y + dy - 1, progress, barHeight);

			g.setColor(Colors.MENU_FRONT_BACK_COLOR);
			g.drawRect(barX, y + dy - 1, barWidth, barHeight);
			g.setFont(font);

			//duration text left of the bar
			String durationText = formatTime(duration);
			int strW = font.stringWidth(durationText);
			// The total duration is right-aligned so that it ends 3 px to the left of the bar.
			g.drawString(durationText, barX - 3 - strW, y, Graphics.TOP | Graphics.LEFT);

			//Draw remaining media time
			long currTime = duration - currentMediaTime;
			if (currTime < 0) {
				currTime = 0;
			}
			String currMediaTimeText = formatTime(currTime);
			g.drawString("-" + currMediaTimeText, barX + barWidth + 3, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
