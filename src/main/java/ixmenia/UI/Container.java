/*
 * A full-screen GameCanvas that shows a vertical stack of components with a menu bar at the
 * bottom. startPainting lays out the menu and starts UIThread. While this canvas is the displayed
 * one, the thread polls about every 100 ms: it reads the game key states and the code saved by
 * keyPressed, turns them into menu actions or calls to formKeyDown and formKeyUp, then runs
 * performActions and repaints. The platform key callbacks and the thread share lastKey,
 * releasedKey and heldKey. stopPainting calls onClose, and the loop ends after its current pass.
 */
package ixmenia.UI;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class Container extends GameCanvas {
    protected Vector components;
    protected Menu menuBar;
    private UIThread uiThread;
    private int lastKey;
    private int releasedKey;
    private Component focusedComponent;
    /**
     * This flag is written by whoever calls start or stop, and read by UIThread on every pass.
     */
    private volatile boolean running = false;
    /**
     * Holds the last key sent to formKeyDown, or 0 when no key is held. UIThread uses it to send
     * the matching key-up.
     */
    private int heldKey = 0;
    private long lastInputTime = 0;

    public Container() {
	super(true);
	
	focusedComponent = null;
	menuBar = new Menu(this);
	components = new Vector();
	this.setFullScreenMode(true);
    }

    public void startPainting() {
	containerResize();
	running = true;
	uiThread = new UIThread(this);
	uiThread.start();
    }

    public void stopPainting() {
	onClose();
	running = false;
    }

    public void addComponent(Component comp) {
	components.addElement(comp);

	// Only the first focusable component gets focus, and nothing shown here moves focus
	// afterwards.
	if (focusedComponent == null && comp.isFocusable()) {
	    focusedComponent = comp;
	}
    }

    public void menuPressed(int menuId) {
    }

    public void keyDown(int keys) {
    }

    public void keyUp(int keys) {
    }

    /**
     * The focused component sees the key before the container's own keyDown hook does.
     */
    public void formKeyDown(int keys) {
	heldKey = keys;
	if (focusedComponent != null) {
	    focusedComponent.keyDown(keys);
	}
	keyDown(keys);
    }

    public void formKeyUp(int keys) {
	heldKey = 0;
	if (focusedComponent != null) {
	    focusedComponent.keyUp(keys);
	}
	keyUp(keys);
    }

    /**
     * Returns milliseconds since the last input. lastInputTime stays 0 until UIThread starts, so
     * before that the value is the full current clock reading.
     */
    public long getIdleTime() {
	return (System.currentTimeMillis() - lastInputTime);
    }

    public void resetIdleTime() {
	lastInputTime = System.currentTimeMillis();
    }

    /**
     * Components are placed at x 0 in the order they were added, each one below the total height
     * of those before it. For example, heights of 40 and 200 put a third component at y 240.
     */
    public void containerPaint(Graphics g) {
	int width = getWidth();
	int height = getHeight();
	
	g.setColor(0xffffff);
	g.fillRect(0, 0, width, height);

	Component comp;
	int yPos = 0;
	
	for (int i = 0; i < components.size(); i++) {
	    comp = (Component) components.elementAt(i);
	    comp.move(0, yPos);
	    comp.paint(g);
	    yPos += comp.getHeight();
	}

	//paint the menu
	g.translate(-g.getTranslateX(), -g.getTranslateY() + height - menuBar.getHeight());
	menuBar.paint(g);

	// flushGraphics copies the GameCanvas off-screen buffer to the display, and nothing appears
	// until it runs.
	flushGraphics();
    }

    protected void containerResize() {
	menuBar.layout(getWidth(), 0);
    }

    /**
     * Called on the platform's event thread; it only records the code, and UIThread acts on it in
     * its next pass.
     */
    protected void keyPressed(int keyCode) {
	lastKey = keyCode;

	lastInputTime = System.currentTimeMillis();
	System.out.println("last = " + lastKey);
    }

    /**
     * releasedKey is read only for KEY_NUM4, KEY_NUM5 and KEY_NUM6, because the other keys
     * UIThread handles are released when their getKeyStates bit clears.
     */
    protected void keyReleased(int keyCode) {
	releasedKey = keyCode;
    }

    protected void performActions() {
    }

    public void onCreate() {
    }

    protected void onClose() {
    }

    public void onActivated(boolean value) {
    }

    static class UIThread extends Thread {
	private final Container container;

	UIThread(Container container) {
	    this.container = container;
	}

	public synchronized void run() {
	    int keys;
	    Display disp = UIManager.getInstance().getDisplay();
	    container.lastInputTime = System.currentTimeMillis();
	    while (container.running) {
		keys = 0;

		// When another screen is current, the loop skips polling and painting and only sleeps.
		if (disp.getCurrent() == container) {
		    container.setFullScreenMode(true);
		    keys = container.getKeyStates();
		    if (keys != 0) {
			container.lastInputTime = System.currentTimeMillis();
		    }
		    // Sends a key-up for the held key. A direction or fire key counts as released when its
		    // state bit clears, and a number key counts as released once keyReleased has recorded
		    // that code.
		    if (container.heldKey != 0) {
			switch (container.heldKey) {
			    case Canvas.UP: {
				if ((keys & GameCanvas.UP_PRESSED) == 0) {
				    container.formKeyUp(Canvas.UP);
				}
				break;
			    }

			    case Canvas.DOWN: {
				if ((keys & GameCanvas.DOWN_PRESSED) == 0) {
				    container.formKeyUp(Canvas.DOWN);
				}
				break;
			    }

			    case Canvas.LEFT: {
				if ((keys & GameCanvas.LEFT_PRESSED) == 0) {
				    container.formKeyUp(Canvas.LEFT);
				}
				break;
			    }

			    case Canvas.RIGHT: {
				if ((keys & GameCanvas.RIGHT_PRESSED) == 0) {
				    container.formKeyUp(Canvas.RIGHT);
				}
				break;
			    }

			    case Canvas.FIRE: {
				if ((keys & GameCanvas.FIRE_PRESSED) == 0) {
				    container.formKeyUp(Canvas.FIRE);
				}
				break;
			    }

			    case KEY_NUM4: {
				if (container.releasedKey == KEY_NUM4) {
				    container.formKeyUp(KEY_NUM4);
				    container.releasedKey = 0;
				}
				break;
			    }

			    case KEY_NUM5: {
				if (container.releasedKey == KEY_NUM5) {
				    container.formKeyUp(KEY_NUM5);
				    container.releasedKey = 0;
				}
				break;
			    }
			    case KEY_NUM6: {
				if (container.releasedKey == KEY_NUM6) {
				    container.formKeyUp(KEY_NUM6);
				    container.releasedKey = 0;
				}
				break;
			    }

			    // Any other held key is dropped without a formKeyUp call.
			    default: {
				container.releasedKey = 0;
				container.heldKey = 0;
			    }
			}
		    }

		    // Only one key action runs per pass, in this order: up, down, fire, left or right,
		    // then the saved keyPressed code. A key held down gets formKeyDown again on every
		    // pass, so it repeats about ten times a second.
		    if ((keys & GameCanvas.UP_PRESSED) != 0) {
			if (container.menuBar.isOpened()) {
			    container.menuBar.moveUp();
			} else {
			    container.formKeyDown(Canvas.UP);
			}
		    } else if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
			if (container.menuBar.isOpened()) {
			    container.menuBar.moveDown();
			} else {
			    container.formKeyDown(Canvas.DOWN);
			}
		    } else if ((keys & GameCanvas.FIRE_PRESSED) != 0) {
			if (container.menuBar.isOpened()) {
			    //menu items follow the two soft key items
			    int menuId = container.menuBar.getItemId(container.menuBar.getSelectedIndex() + 2);
			    // The item runs only if it has an id and is enabled, and the menu then closes.
			    if (menuId != -1 && container.menuBar.isEnabled(container.menuBar.getSelectedIndex() + 2)) {
				container.menuPressed(menuId);
				container.menuBar.toggleMenu();
			    }
			} else {
			    container.formKeyDown(Canvas.FIRE);
			}
		    } else if (keys != 0) {
			if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
			    container.formKeyDown(Canvas.LEFT);
			} else if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
			    container.formKeyDown(Canvas.RIGHT);
			}
		    } else if (container.lastKey != 0) {
			//left soft key
			if (container.lastKey == -6) {
			    // A left soft key press closes an open menu and then, if the bar is visible, runs
			    // soft item 0.
			    if (container.menuBar.isOpened()) {
				container.menuBar.toggleMenu();
			    }

			    if (container.menuBar.isVisible()) {
				int menuId = container.menuBar.getItemId(0);
				if (menuId != -1) {
				    container.menuPressed(menuId);
				}
			    }
			//right soft key
			} else if (container.lastKey == -7) {
			    // A right soft key press closes an open menu, or else opens one if it can, or else
			    // runs soft item 1.
			    if (container.menuBar.isOpened()) {
				container.menuBar.toggleMenu();
			    } else if (container.menuBar.canOpenMenu()) {
				container.menuBar.toggleMenu();
			    } else if (container.menuBar.isVisible()) {
				int menuId = container.menuBar.getItemId(1);
				if (menuId != -1) {
				    container.menuPressed(menuId);
				}
			    }
			} else if (!container.menuBar.isOpened()) {
			    container.formKeyDown(container.lastKey);
			}
			// Clearing lastKey makes each recorded press act only once.
			container.lastKey = 0;
		    }

		    // The subclass's periodic work runs on every pass, before the screen is repainted.
		    container.performActions();

		    container.containerPaint(container.getGraphics());
		}
		try {
		    // This 100 ms sleep sets the polling rate, key repeat rate and frame rate at about ten
		    // per second.
		    Thread.sleep(100);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
	    }
	}
    }
}
