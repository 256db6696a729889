/*
 * Builds a toolbar image one default-font line high and width pixels wide. In state 0 it is a grey
 * strip with the left label 4 px from the left edge and the right label 4 px from the right edge.
 * Any other state gives a blank image of the same size. Each call creates a new image, so later
 * label or state changes show up on the next call.
 */
package ixmenia;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu {
    public Menu(int width, String leftlabel, String rightlabel) {
	this.width = width;
	items[0] = new StringBuffer(leftlabel);
	items[1] = new StringBuffer(rightlabel);
    }

    public void setState(int state) {
	this.state = state;
    }

    public void AddItem(int index, String label, boolean enabled) {
    }

    // builds the toolbar image with the left and right labels
    public Image getMenu() {
	int height = Font.getDefaultFont().getHeight();
	Graphics g;
	switch (state) {
	case 0:
	    image = Image.createImage(width, height);
	    g = image.getGraphics();

	    g.setColor(0xA0A0A0);
	    g.fillRect(0, 0, width, height);
	    g.setColor(0xffffff);

	    // draw left string
	    g.drawString(items[0].toString(), 4, 0, Graphics.TOP | Graphics.LEFT);

	    // draw right string
	    g.drawString(items[1].toString(), width - 4, 0, Graphics.TOP | Graphics.RIGHT);
	    break;
	default:
	    // A new mutable image starts with every pixel white, so this state returns a plain white
	    // strip.
	    image = Image.createImage(width, height);
	    break;
	}
	return image;
    }

    private int state;
    private int width;
    private Image image;
    /**
     * Has ten slots, but only slots 0 and 1 are filled and drawn.
     */
    private StringBuffer[] items = new StringBuffer[10];
}
