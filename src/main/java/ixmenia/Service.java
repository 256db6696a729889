/*
 * Builds the services screen, which shows the app version, an optional logo and a text item
 * listing position, position state and loudness. Each menu command opens another screen. Init()
 * fills that text from IXMENIA.CurPos and the options. It can be called again later to refresh the
 * text, but it does nothing while infoItem is null. The register command is added only if the user
 * is not registered when the form is built.
 */
package ixmenia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import ixmenia.UI.UIManager;

/**
 * Creates Service Form
 */

public class Service extends Form implements CommandListener{
    public String email;
    public String telnum;

    /**
     * GUI of the Screen
     */
    private Command backCommand = new Command (Messages.getMessage("back"), Command.EXIT,1);
    private Command profileCommand= new Command (Messages.getMessage("225"), Command.SCREEN, 5);
    private Command channelsCommand= new Command (Messages.getMessage("226"), Command.SCREEN, 6);

    private Command devCommand= new Command (Messages.getMessage("227"), Command.SCREEN, 5);
    private Command registerCommand= new Command (Messages.getMessage("231"), Command.SCREEN, 2);
    private Command tourCommand= new Command (Messages.getMessage("251"), Command.SCREEN, 7);
    private Command helpCommand= new Command (Messages.getMessage("Help"), Command.SCREEN, 8);
    /**
     * Text item rewritten by Init(); the constructor creates it before the first Init() call.
     */
    private StringItem infoItem; 

    public Service(){
        super(Messages.getMessage("Services"));

        StringBuffer s = new StringBuffer();
        // The version comes from the MIDlet-Version attribute of the application descriptor or
        // manifest.
        s.append(Messages.getMessage("Info")).append(IXMENIA.instance.getAppProperty("MIDlet-Version")).append("\n\n");

        StringItem welcome = new StringItem(null,s.toString(),StringItem.PLAIN);
        welcome.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL));
        this.append(welcome);
        // A missing or unreadable logo image is skipped, and the form is built without it.
        try {
            this.append(new ImageItem (null, Image.createImage("/ixmenia-logo.png"), 
                    ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, "LOGO"));
        } catch (Exception e2){
            //the logo is optional
        }
        // infoItem must be appended before Init(), which skips the refresh while it is null.
        this.infoItem = new StringItem(null,"");
        this.append(this.infoItem);
        Init();
        addCommand(backCommand);
        addCommand(profileCommand);
        addCommand(channelsCommand);
        addCommand(devCommand);
        // Registration is checked once, when the form is built.
        if (!IXMENIA.options.Registered() ){
            addCommand (registerCommand);
        }	
        addCommand(tourCommand);
        addCommand(helpCommand);
        setCommandListener(this);
    }

    /**
     * Show current position, state and loudness
     */
    public void Init(){
        // Guards against a call made before the constructor has created infoItem.
        if (this.infoItem != null){
            StringBuffer s = new StringBuffer();
            s.append("Longitude: " + IXMENIA.CurPos.getLongitude()+"\n"+"Latitude: "+ IXMENIA.CurPos.getLatitude()+"\n");
            s.append("State: " + IXMENIA.CurPos.getStatus()+"\n");
            s.append("Loudness: " + IXMENIA.options.getLoudness()+"\n");
            this.infoItem.setText(s.toString());
        }
    }

    /**
     * Every branch returns after handling its command, and an unknown command does nothing.
     */
    public void commandAction(Command c, Displayable s){
    	if (c==this.backCommand) {
            UIManager.getInstance().activate(IXMENIA.GI);
            return;
        } 

        if (c==this.profileCommand) {
            // The profile screen opens only when IXMENIA.ti.profileCommand_OK is set; otherwise a
            // warning alert shows and then returns to this form.
            if (IXMENIA.ti.profileCommand_OK){
                IXMENIA.options.Show(true);
                return;
            } else {
                Alert alert = new Alert(Messages.getMessage ("Warning"), Messages.getMessage("NotAvailable"), null, AlertType.WARNING);
                IXMENIA.display.setCurrent(alert,this);
                return;	
            }
    	}

        if (c==this.devCommand) {
            IXMENIA.options.DevShow();
            return;	
        }

        if (c==this.channelsCommand) {
            // Channels21 runs on its own thread and is shown at once, so its screen appears while
            // its run() is still working.
            Channels21 ui = new Channels21(this);
            Thread thread = new Thread(ui);
            thread.start();
            IXMENIA.display.setCurrent(ui);
            return;	
        }

        if (c==this.registerCommand) {
            IXMENIA.options.RegShow();
            return;	
        }

        if (c==this.tourCommand) {
            IXMENIA.options.TourKey();
            return;	
        }		
        if (c==this.helpCommand) {
        	// Help receives the GENERAL topic and the displayable that issued the command.
        	Help ui = new Help("GENERAL",s);
        	IXMENIA.display.setCurrent(ui);
        	return;	
        }			
    }
}
