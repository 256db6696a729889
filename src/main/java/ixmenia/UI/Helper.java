package ixmenia.UI;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Helper {

	/**
	 * Returns null if the image cannot be loaded or scaled.
	 */
	public static Image createImage(String name, int w, int h) {
		Image img = null;

		try {
			Image temp = Image.createImage(name);

			int w1 = temp.getWidth();
			int h1 = temp.getHeight();

			int[] buffer1 = new int[w1 * h1];
			temp.getRGB(buffer1, 0, w1, 0, 0, w1, h1);

			int[] buffer2 = new int[w * h];

			int h1w1, wy;

			for (int y = 0; y < h; y++) {
				wy = y * w;
				// Nearest-neighbour scaling: the source row is y*h1/h and the column is x*w1/w.
				// Stretching 10 px to 240 px maps destination x 120 to source x 5.
				h1w1 = (y * h1 / h) * w1;
				for (int x = 0; x < w; x++) {
					buffer2[wy + x] = buffer1[h1w1 + (x * w1 / w)];
				}
			}

			img = Image.createRGBImage(buffer2, w, h, true);

		} catch (Exception ex) {
		}

		return img;
	}

	public static void drawDotsText(Graphics g, String text, int x, int y, int maxW) {
		// Null text draws nothing.
		if (text == null) {
			return;
		}

		Font f = g.getFont();
		int strWidth = f.stringWidth(text);
		if (strWidth <= maxW) {
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
	}
}
