/*
 * Game canvas with key events left on, and a run method that does nothing.
 */
package ixmenia;

import javax.microedition.lcdui.game.GameCanvas;

public class InitScreen extends GameCanvas implements Runnable {

    public InitScreen() {
	super(false);
    }

    public void run() {

    }
}
