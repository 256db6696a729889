/*
 * Runs the application as a MIDlet that keeps a stack of Container forms and shows the top one.
 * Adding deactivates the old top, then pushes, starts painting, displays, creates and activates
 * the new form. Removing deactivates, stops and pops the top, then reactivates the form below or
 * exits when none remain.
 */
package ixmenia.UI;

import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Stack based forms manager MIDlet.
 */
public class UIManager extends MIDlet
{
	private Stack forms = new Stack();
	private static UIManager instance;

	public static UIManager getInstance()
	{
		return instance;
	}

	public UIManager()
	{
		// getInstance returns null until this constructor has run.
		instance = this;
	}

	public void addForm(Container form)
	{
		if (forms.size() > 0)
		{
			Container currForm = (Container) forms.peek();
			currForm.onActivated(false);
		}
		forms.addElement(form);
		form.startPainting();
		getDisplay().setCurrent(form);
		form.onCreate();
		form.onActivated(true);
	}

	/**
	 * Leaves the stack unchanged, so the shown form may differ from getTopForm.
	 */
	public void activate(Container form)
	{
		getDisplay().setCurrent(form);
		form.onActivated(true);
	}

	public void removeCurrForm()
	{
		if (forms.size() > 0)
		{
			Container currForm = (Container) forms.peek();
			currForm.onActivated(false);
			currForm.stopPainting();
			forms.pop();
		}

		if (forms.size() > 0)
		{
			Container currForm = (Container) forms.peek();
			getDisplay().setCurrent(currForm);
			currForm.onActivated(true);
		}
		else
		{
			// Also reached when called on an already empty stack.
			exitMIDlet();
		}
	}

	public Container getTopForm()
	{
		if (forms.size() > 0)
		{
			return (Container) forms.peek();
		}
		else
			return null;
	}

	public void exitMIDlet()
	{
		getDisplay().setCurrent(null);
		destroyApp(true);
		notifyDestroyed();
	}

	public Display getDisplay()
	{
		return Display.getDisplay(this);
	}

	/////////////////
	// MIDlet methods
	/////////////////

	public void startApp()
	{

	}

	public void pauseApp()
	{

	}

	public void destroyApp(boolean unconditional)
	{

	}
}
