package ixmenia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Interface in text format
 *
 */
public class TextInterface extends Canvas implements CommandListener{
	// Error constants
	public static final int COMM_ERROR = 998;			// Communication error
	public static final int DATA_ERROR = 997;			// Data error
	public static final int PROTOCOL_ERROR = 996;		// Protocol error
	public static final int NOMEMORY_ERROR = 901;		// Not enough memory for record
	public static final int MEMORY_ERROR = 902;			// Memory error
    public static final int VERS_ERROR = 100;            // Error in client versions
    public static final int NEW_USER_ERROR = 101;         //New user error
    
	// Commands
	private Command historyCommand;
    private Command profileCommand;
    private Command commentCommand;
    private Command gpsCommand;
    private Command exitCommand;
    
    private Command optionCommand;
    
    public boolean profileCommand_OK = true;
    public boolean historyCommand_OK = true;
	
	public Thread tCurPos;

	public Graphics gg = null;
	public boolean firsttime = true;
	public int HTTPstatus=0;		// status from HTTPLink

	public String history_rq = null;
	
	public boolean fullReDraw = true;
	public boolean streamReDraw = true;
	public boolean serverReDraw = true;
	public boolean positionReDraw = true;
	public boolean run1time = false;
	
	public TextInterface() {
		
		// The GPS and comment commands are added below only when IXMENIA.IsGpsPresented() is true.
		gpsCommand = new Command(Messages.getMessage("223"), Command.EXIT, 1);
		commentCommand = new Command(Messages.getMessage("comment"), Command.SCREEN, 2);
		profileCommand = new Command(Messages.getMessage("221"), Command.SCREEN, 3);
		historyCommand = new Command(Messages.getMessage("224"), Command.SCREEN, 3);
		optionCommand = new Command(Messages.getMessage("230"), Command.SCREEN, 4);
		exitCommand = new Command(Messages.getMessage("exit"), Command.SCREEN, 5);


		if (IXMENIA.IsGpsPresented())
			addCommand(gpsCommand);
		addCommand(profileCommand);
		if (IXMENIA.IsGpsPresented())
			addCommand(commentCommand);
		// Field initializers run before this body, so historyCommand_OK is still true here and the
		// history command is always added.
		if (historyCommand_OK)
			addCommand(historyCommand);
		addCommand(optionCommand);
		addCommand(exitCommand);
	}
	
	// Non UI features initialization
	public void createAll(){
		IXMENIA.Dummy = new DummyCounter();
		IXMENIA.Dummy.start();
	}
	
	public void commandAction(Command c, Displayable d) {
	
	}

	// Interface draw method
	protected void paint(Graphics g) {
		gg = g;

		// Clean screen before draw (full screen redraw)
		if(fullReDraw) {
			g.setColor(0,0,0);
			// Clears from y = 25 down, so the top 25 pixels keep whatever was drawn there before.
			g.fillRect(0, 25, this.getWidth(), this.getHeight()-25);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			// Uses IXMENIA.Dummy, which createAll assigns, so a full redraw expects createAll to
			// have run.
			IXMENIA.Dummy.TimeGoes();
		}

		// local handling of ixmenia history request
		if(this.history_rq!=null){
			HistoryRequest ssr = new HistoryRequest(history_rq);
			ssr.start();
			// Cleared after starting the thread so that the next repaint does not send the same
			// history request again.
			history_rq = null;
		}

		if(run1time) {
			// One-shot flag: it is reset before the call, so the GPS command action runs for one
			// paint only.
			run1time = false;
			commandAction(gpsCommand,this);
		}
		return;
	}

	// On screen size change (after creation) force full redraw
	protected void sizeChanged(int w, int h) {
		// Only marks the next paint as a full redraw; no repaint is requested here.
		fullReDraw = true;
		return;
	}


	// Key presses handler
	protected void keyPressed(int keyCode) {
		// Get current device Display
		Display d = Display.getDisplay(IXMENIA.instance);
		
	        
		// Check current LCDuiState
		switch(keyCode) {
			// left key
			case(-3): {		// switch to MainLog
				// Forces a full redraw when this canvas is shown again.
				fullReDraw = true;
				d.setCurrent(IXMENIA.mainlog);
			}
				return;
			// right key
			case (-4): {	// switch to WebLog
				fullReDraw = true;
				d.setCurrent(IXMENIA.server.weblog);
			}
				break;
		}
	}
}
