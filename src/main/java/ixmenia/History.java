/*
 * Command listener whose constructor and commandAction are both empty, so commands sent to it do
 * nothing.
 */
package ixmenia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class History implements CommandListener {
	
	public History(){	
		}

	public void commandAction(Command c, Displayable d) {		
	}
}
