/*
 * Runs the server registration off the UI thread and then shows the outcome. It re-adds the OK
 * command that Settings removed before starting it. A result of 0 shows an info alert that leads
 * to IXMENIA.GI. A result of 550 gets its own error text, and any other result gets a general one;
 * both error alerts return to the form passed in.
 */
package ixmenia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

class RegisterThread extends Thread
	{
	
	private final Settings settings;
	
	private Command command;
	private Displayable displayable;
	
	public RegisterThread(Settings s, Command c, Displayable d){
		this.settings = s;

		this.command = c;
		this.displayable = d;
	}
	
	public void run(){
		int result = Settings.registerUser(this.settings);

		// give a chance to go back
		Settings.registrationForm(this.settings).addCommand(this.command);

		if (result == 0) {
			Alert a = new Alert(Messages.getMessage("35"), Messages
					.getMessage("126"), null, AlertType.INFO);
			IXMENIA.display.setCurrent(a,IXMENIA.GI);
		} else {
			if (result == 550) {
				Alert a = new Alert(Messages.getMessage("34"), Messages
						.getMessage("127"), null, AlertType.ERROR);

				IXMENIA.display.setCurrent(a, displayable); //some screen
					} else {
				Alert a = new Alert(Messages.getMessage("34"), Messages
						.getMessage("128"), null, AlertType.ERROR);

				IXMENIA.display.setCurrent(a, displayable); //some screen
			}
		}
	}
	}
