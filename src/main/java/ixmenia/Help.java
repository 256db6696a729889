/*
 * Shows a help Form. The first constructor loads help2_ru-RU.txt for the ru-RU locale, or
 * help2_eng.txt otherwise, and cuts out the section that follows the marker "{helpPoint}". The
 * second constructor shows a title and text passed in by the caller. Either way, the OK command
 * returns to the Displayable given at construction.
 */
package ixmenia;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class Help extends Form implements CommandListener {
    private StringItem textItem;
    private StringItem titleItem;
    private Command okCommand;
    private Displayable previous;
    
    public Help(String helpPoint, Displayable previous) {
        super(Messages.getMessage("Help"));
        this.previous = previous;
        InputStream is; 
        String t = null;
        try {
			String f = "/help2_eng.txt";
			if("ru-RU".equals(System.getProperty("microedition.locale")))
			    f = "/help2_" + System.getProperty("microedition.locale")+".txt";
			    
			is = getClass().getResourceAsStream(f);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            t = new String(buffer, "UTF-8");
            is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    catch (Exception e) {
				e.printStackTrace();
	    }
        // The section starts at its marker. The title begins three characters after its '}' and
        // ends one character before the first newline. The body runs up to three characters before
        // the next '{', so a following section marker must exist.
        t = t.substring(t.indexOf("{"+helpPoint+"}"));
        t = t.substring(t.indexOf("}") + 3);
        int i = t.indexOf("\n");
        titleItem = new StringItem(null, t.substring(0,i-1));
        t = t.substring(i+1);
        t = t.substring(0,t.indexOf("{") -3);
        textItem = new StringItem(null, t);
        titleItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        textItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        titleItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
        textItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE);
        okCommand = new Command(Messages.getMessage("OK"), Command.EXIT, 1);
        append(titleItem);
        append(textItem);
        addCommand(okCommand);
        setCommandListener(this);
    }
    
    public Help(String title, String text, Displayable previous) {
        super(Messages.getMessage("Help"));
        this.previous = previous;
        textItem = new StringItem(null, text);
        titleItem = new StringItem(null, title);
        titleItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        textItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        titleItem.setLayout(Item.LAYOUT_CENTER);
        okCommand = new Command(Messages.getMessage("OK"), Command.EXIT, 1);
        append(titleItem);
        append(textItem);
        addCommand(okCommand);
        setCommandListener(this);
    }
    
    /**
     * Every command, not only OK, returns to the previous screen.
     */
    public void commandAction(Command c, Displayable s) {
        IXMENIA.display.setCurrent(previous);
    }
}
