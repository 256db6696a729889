/*
 * Runs the profile upload and local save off the UI thread through Settings.storeSettings. In
 * startup mode it then rebuilds and starts the main graphic interface, whatever the result.
 * Otherwise it shows an error alert over the given screen if the result is not 0.
 */
package ixmenia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

import ixmenia.UI.UIManager;

class StoreThread extends Thread
	{
	private final Settings settings;
	private boolean startup = false;
	private Displayable displayable;
	
	public StoreThread(Settings s, boolean startup, Displayable displayable){
		this.settings = s;
		this.startup = startup;
		this.displayable = displayable;
	}
	
	public void run(){
		int result = Settings.storeSettings(this.settings, startup);
		
		if (startup){
            // The old interface reference is cleared before System.gc, so its objects can be
            // collected before the new one is created.
            IXMENIA.GI = null;
            System.gc();
            IXMENIA.GI = new ixmenia.GraphicInterface();
            IXMENIA.GI.createAll();
            IXMENIA.GI.startUp();
            UIManager.getInstance().activate(IXMENIA.GI);

			return;
		}
		
		if (result != 0){
        	Alert a = new Alert(Messages.getMessage("1"), Messages.getMessage("NoInternet"), null, AlertType.ERROR);
        	IXMENIA.display.setCurrent(a, displayable);
		}
	}
	}
