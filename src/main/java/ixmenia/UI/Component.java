/*
 * Base class for the components that a Container stacks vertically. layout sets the size and move
 * sets the position. paint moves the Graphics origin to that position so that subclasses draw in
 * local coordinates, and the key hooks return false by default.
 */
package ixmenia.UI;

import javax.microedition.lcdui.Graphics;

public class Component {
	private int width, height, xPos, yPos;
	private boolean focusable;
	protected Container parent;

	public Component(boolean focusable, Container parent) {
		this.focusable = focusable;
		this.parent = parent;
	}

	public final void setExtent(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public boolean isFocusable() {
		return focusable;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final int getXPos() {
		return xPos;
	}

	public final int getYPos() {
		return yPos;
	}

	public final void move(int x, int y) {
		xPos = x;
		yPos = y;
	}

	public void layout(int w, int h) {
		setExtent(w, h);
	}

	public void paint(Graphics g) {
		// Subtracting the current translation first makes the result absolute, so the origin ends
		// exactly at (xPos, yPos) no matter what was drawn before.
		g.translate(-g.getTranslateX() + xPos, -g.getTranslateY() + yPos);
	}

	public boolean keyDown(int keys) {
		return false;
	}

	public boolean keyUp(int keys) {
		return false;
	}
}
