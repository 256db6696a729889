/*
 * Shows a scrollable channel list on a game canvas and lets the user change which channels are
 * subscribed and which one carries comments. The list comes from `IXMENIA.server.GETCHANNELS`.
 * `run` parses it into `kanal21` items, then renders them into one tall list sprite layered with a
 * highlight cursor sprite. It then polls the keys every 300 ms until `running` becomes false. Soft
 * commands from the command thread call the same `switchSubscription` and `selectComment` methods,
 * and they stop the loop by clearing `running`. The OK command also sets `sendChannels`, so after
 * the loop `putChannels` sends the chosen IDs back.
 */
package ixmenia;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import ixmenia.UI.ProgressAlert;
import ixmenia.UI.UIManager;

public class Channels21 extends GameCanvas implements Runnable, CommandListener
{

	/**
	 * Volatile because the command thread writes it while the `run` thread reads it in the loop
	 * condition.
	 */
	private volatile boolean running = true;
	private Vector items; // items
	/**
	 * Holds 3 until the server header supplies the current comment channel; it always leads the
	 * string sent by `putChannels`.
	 */
	private int commentChannelId = 3;


    private Command exitCommand;   
    private Command commentCommand;   
    private Command helpCommand;
    private Command okCommand;
    private Command switchCommand;
    
    /**
     * Set by `switchSubscription` and `selectComment` so the next loop pass repaints the rebuilt
     * layers, including when those methods run from a soft command rather than a key.
     */
    private boolean repaintPending = false;  
    
    private boolean sendChannels = false;

    /**
     * Number of rows the list sprite has been moved up; a rebuilt sprite starts back at `listTop`,
     * so this many moves are replayed to restore the scroll.
     */
    private int scrollOffset = 0;

    /**
     * Stays null if the resource fails to load, because the constructor swallows the exception.
     */
    public static Image pictogramblock;
    
	// Отрисовка списка
	private Image listImage;
    private Graphics listGraphics;    
    private Sprite listSprite;
    private LayerManager layers;     
    private Sprite cursorSprite; 
    /**
     * Row of the cursor counted from `listTop`; the up and down handlers keep `selectedIndex ==
     * scrollOffset + cursorRow`.
     */
    private int cursorRow = 0;           
    
	private int listTop = 10;   // Позиция верхней границы списка
    /**
     * Set once to `listTop` in `run` and never moved afterwards, so the visible-row limit in the
     * down handler is constant.
     */
    private int cursorY;        // Позиция курсора 
    
    /**
     * Only computed by `buildList` when there are items, so it stays 0 for an empty list.
     */
    private int rowHeight;  // Размеры ячейки     
    private int selectedIndex = 0;
    private Displayable parent = null;

    /**
     * `par` is the screen shown after the no-internet alert is dismissed.
     */
    public Channels21(Displayable par)
    {
        super(false); 
        
        parent = par;
        scrollOffset = 0;
		sendChannels=false;
        repaintPending = false; 
        
        //Создаём команду которую можно будет добавить на экран
        exitCommand = new Command(Messages.getMessage("exit"), Command.SCREEN , 5);
        helpCommand = new Command(Messages.getMessage("Help"), Command.HELP , 6);
        okCommand = new Command(Messages.getMessage("OK"), Command.CANCEL , 1);
        switchCommand = new Command(Messages.getMessage("234"), Command.ITEM, 3);
        commentCommand = new Command(Messages.getMessage("233"), Command.SCREEN , 3);

        
        //Добавляем команду на экран
        addCommand(exitCommand);
        addCommand(commentCommand);
        addCommand(helpCommand);
        addCommand(okCommand);
        addCommand(switchCommand);    
        try {
            pictogramblock = Image.createImage("/channels.png");
        } catch (Exception ex) {}        
         
        items = new Vector();
        layers = new LayerManager();      
        
        System.out.println("one layer - sizeof lm="+layers.getSize()); 
        System.gc();
    }
    
    /**
     * Blocks behind a progress alert while sending a slash-separated ID list. Example: comment
     * channel 3 with subscribed channels 3, 7 and 9 gives "3/7/9", because the comment channel is
     * written first and skipped in the loop.
     */
    private void putChannels()
    {
    	ProgressAlert alert = new ProgressAlert(this, Messages.getMessage("1"), Messages.getMessage("PuttingList"));

    	String channels = String.valueOf(commentChannelId);
    	
    	for(int i=0; i<items.size(); i++)
    	{
    		kanal21 k = (kanal21)items.elementAt(i);
    		if(k.isSubscribed()){
    			int id = k.GetID();
    			if(id!=commentChannelId)channels=channels+"/"+id;
    		}
    	}
    	IXMENIA.server.PUTCHANNELS(channels);
    	alert.close();
    }
    
    //Сюда приходят все команды с экрана 
    public void commandAction(Command c, Displayable d) { 
        //Проверяем каждую команду. Важно: здесь идёт сравнение по ссылке на обьект, а не по значению параметров
        if (c == exitCommand) { 
            //Вызываем процедуру выхода с холста
        	running = false;
            //Возвращаемся на предидущую форму
        	UIManager.getInstance().activate(IXMENIA.GI);
        	return;
        }
        
        else if(c==helpCommand){
        	Help hp=new Help("SUBSCRIPTION", d);
        	IXMENIA.display.setCurrent(hp);
        	return;
        }
        
        else if(c==okCommand){
        	// Sending happens on the run thread after the loop exits, not here. Exit leaves
        	// sendChannels false, so nothing is sent. sendChannels is set first, so the loop never
        	// ends without seeing it.
        	sendChannels=true; running = false;
        	return;
        }   
        
        if (c == commentCommand) { 
        	selectComment();
        }       
        
        if (c == switchCommand) { 
        	switchSubscription();
        }             
    }

    /**
     * Runs on its own thread: it loads and parses the list, builds the layers, polls keys, and
     * after exit optionally uploads the selection.
     */
    public void run()
    {
        Graphics g = getGraphics();
        String s;
        
        setFullScreenMode(false);
        
    	running = true;
    	
		ProgressAlert alert = new ProgressAlert(this, Messages.getMessage("1"), Messages.getMessage("GettingList"));
		
		if((s=IXMENIA.server.GETCHANNELS())!=null){
			// The first line carries the comment channel as its third space-separated token.
			// Example: "A B 5\n" becomes "B 5\n", then "5\n", then "5", so `commentChannelId` is
			// 5.
			int pos = s.indexOf("\n")+1;
			String l=s.substring(0, pos);
			pos = l.indexOf(" ")+1; l=l.substring(pos);
			pos = l.indexOf(" ")+1; l=l.substring(pos);
			pos = l.indexOf("\n"); l=l.substring(0, pos);
			commentChannelId=Integer.parseInt(l); // Current comment stream
			pos = s.indexOf("\n")+1; 
			s=s.substring(pos);
			
			// Each item takes three consecutive lines, concatenated with their line breaks and
			// handed to the `kanal21` constructor.
			items.removeAllElements();
			boolean typ=true;
			while(typ)
			{
		
			pos = s.indexOf("\n")+1;
			String name=s.substring(0, pos);
			s=s.substring(pos);
			
			pos = s.indexOf("\n")+1;
			String data=s.substring(0, pos);
			s=s.substring(pos);
			
			pos = s.indexOf("\n");
			// When no newline follows the third line, the rest of the text is the last item and
			// parsing stops; a newline at position 0 also ends it.
			if(pos<=0){
				name=name+data+s; // all the rest
				typ=false;
			}
			else
			{			
			name=name+data+s.substring(0, pos);
			s=s.substring(pos+1);
			}
			items.addElement(new kanal21(name));
			}
		}
    	
		alert.close();
		
		// With no data, the alert is shown and `running` is cleared, but the layers are still
		// built, so the loop below is simply skipped.
		if(s==null)
		{
			Alert aboard = new Alert(Messages.getMessage("1"));
	        aboard.setString(Messages.getMessage("NoInternet"));
	        aboard.setTimeout(Alert.FOREVER);
	        IXMENIA.display.setCurrent(aboard, parent);
	        running = false;
		}
		
		selectedIndex=0;
		cursorRow=0;		
		
		buildList();
		
		if(listSprite!=null)layers.append(listSprite);
        	         
        // The image is almost twice the screen height with the highlight drawn only in its bottom
        // row. Example: height 200 and `rowHeight` 40 give a 360-pixel image with the bar at
        // 160–199. The sprite is placed at 10−160=−150, which puts the bar at screen y 10–49.
        int cursorSpriteHeight = getHeight()*2-rowHeight; 
        Image cursorImage = Image.createImage(this.getWidth(), cursorSpriteHeight);
        Graphics gCursor = cursorImage.getGraphics();

        gCursor.setColor(0x90FF90); //Берем цвет
        gCursor.fillRoundRect(0, getHeight()-rowHeight, this.getWidth()-1, rowHeight-1, 10, 10);
            
        cursorSprite = new Sprite(cursorImage);
        cursorY = listTop;              
        cursorSprite.setPosition(0, cursorY-(getHeight()-rowHeight));
		
        // `LayerManager` paints index 0 on top, so the list sits above the cursor; the cursor
        // shows through where `buildList` made the white background transparent.
        layers.append(cursorSprite);

        System.out.println("OK sizeof lm="+layers.getSize()); 
         
        layers.setViewWindow(0, 0, getWidth(), getHeight());
        layers.paint(g, 0, 0);  
		
		this.setCommandListener(this);
					
        //Основной цикл: работает, пока running равно true
        while (running)
        {
            // Читаем состояния клавиш    
            int keyStates = getKeyStates();
            
            // Only one key is handled per pass, in the order right, up, down, fire; right selects
            // the comment channel.
            if ((keyStates & RIGHT_PRESSED) != 0)  
            {
            	selectComment();
            	layers.paint(g,0,0);
            }

            else if ((keyStates & UP_PRESSED) != 0)  
            {
                if (selectedIndex > 0)  
                {
                    // If the cursor is below the top row, it moves up; otherwise the list sprite
                    // scrolls down one row and the cursor stays at the top.
                    if (cursorRow > 0)
                    {
                        cursorRow--;
                        selectedIndex--;
                        cursorSprite.move(0, -rowHeight);
                    } 
                    else 
                    {
                        selectedIndex--;
                        listSprite.move(0, rowHeight);
                        scrollOffset--;
                    }
                }
                
                flushGraphics();
                
                layers.paint(g,0,0); 
            }
            else if ((keyStates & DOWN_PRESSED) != 0)  
            {
                if (selectedIndex < items.size()-1)  
                {
                    // Limit is the number of whole rows between `cursorY` and the screen bottom,
                    // minus one. Example: (200−10)/40−1 = 3, so rows 0–3. Past that the list
                    // scrolls up instead.
                    if (cursorRow < (getHeight()-cursorY)/rowHeight-1)
                    {
                        cursorRow++;
                        selectedIndex++;
                        cursorSprite.move(0, rowHeight);
                    } 
                    else 
                    {
                        selectedIndex++;
                        listSprite.move(0, -rowHeight);
                        scrollOffset++;
                    }
                }
                
                flushGraphics();
                
                layers.paint(g,0,0); 
            }  
            
            else if ((keyStates & FIRE_PRESSED) != 0)  
            {
                switchSubscription();
                layers.paint(g,0,0);
            }            
            
            //Если произошла смена экрана выводим его
            if(repaintPending){
                layers.paint(g,0,0); 
                repaintPending = false;
            }
            //Пауза 300 миллисекунд
            flushGraphics();
            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        
        // Reached only after OK; exit leaves `sendChannels` false and goes straight back.
        if(sendChannels)
        {
        	putChannels();
        	IXMENIA.display.setCurrent(IXMENIA.serviceScreen);
        }
    }

    /**
     * Toggles the selected item, then rebuilds the list image so its icons reflect the change.
     */
    private void switchSubscription()
    {
        if (selectedIndex >= 0 && selectedIndex < items.size())  
        {
        	kanal21 n = (kanal21)items.elementAt(selectedIndex);
        	// Items where `toPay()` is true and the current comment channel are left unchanged.
        	if(!n.toPay() && commentChannelId!=n.GetID())n.SwitchSubs();
            
        	buildList();
            // The manager holds only the list and cursor sprites, so the two removals drop both;
            // they are re-added in the same order to keep the cursor beneath the list.
            layers.remove(layers.getLayerAt(layers.getSize()-1));
            layers.remove(layers.getLayerAt(layers.getSize()-1));
            
            layers.append(listSprite);
            layers.append(cursorSprite);
            
            // Replays the scroll onto the new sprite, which `buildList` placed back at `listTop`.
            for(int i=0 ; i<scrollOffset ; i++)
            	listSprite.move(0, -rowHeight);
            
            repaintPending = true;
        }             
    }
    
    private void selectComment()
    {
        if (selectedIndex >= 0 && selectedIndex < items.size())  
        {
            kanal21 n = (kanal21)items.elementAt(selectedIndex);
            // Only a subscribed, commentable item can become the comment channel; the ID returned
            // by `SetComments2Channel` replaces `commentChannelId`, and the list is rebuilt the
            // same way as in `switchSubscription`.
            if (n.isCommentable() && n.isSubscribed()) 
            {
            	commentChannelId=n.SetComments2Channel();
            	buildList();
    	        layers.remove(layers.getLayerAt(layers.getSize()-1));
    	        layers.remove(layers.getLayerAt(layers.getSize()-1));
    	        
    	        layers.append(listSprite);
    	        layers.append(cursorSprite);
    	        
                for(int i=0 ; i<scrollOffset ; i++)
                	listSprite.move(0, -rowHeight);
                
    	        repaintPending = true;
            }
        }             
    }    
    
    /**
     * Renders every item into one image whose height is the item count times `rowHeight`; the
     * image becomes a new sprite at `listTop` and replaces the previous one.
     */
    private void buildList()
    {
    	int listHeight;

        if (items.size() > 0)
        {
	    	Font noteFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	        // Two text lines plus 10 pixels of padding. Icons are drawn at x 5 and 25; the name
	        // and second text line are drawn at x 50.
	        rowHeight = 10 + noteFont.getHeight()*2;
	
	        listHeight = items.size()*rowHeight;
	        listImage = Image.createImage(this.getWidth(), listHeight);
	        listGraphics = listImage.getGraphics();
	
	        for (int i =0;i<items.size();i++)
	        {
	            kanal21 n = (kanal21)items.elementAt(i);
	            listGraphics.drawImage(n.GetSubscription(),5, rowHeight*i+5, Graphics.TOP | Graphics.LEFT);
	            listGraphics.drawImage(n.GetComment(commentChannelId),25, rowHeight*i+5, Graphics.TOP | Graphics.LEFT);
	            
	            listGraphics.drawString(n.getName(), 50, rowHeight*i+4, Graphics.TOP | Graphics.LEFT);
	            listGraphics.drawString(n.getC(), 50, rowHeight*i+noteFont.getHeight()+8, Graphics.TOP | Graphics.LEFT);
	        }
	
	        // A freshly created mutable image is white, read back as -1 (opaque 0xFFFFFFFF);
	        // rewriting it to 0x00FFFFFF with alpha processing makes the background fully
	        // transparent.
	        int[] rgbData = new int[listImage.getHeight()*listImage.getWidth()];
	        listImage.getRGB(rgbData, 0, listImage.getWidth(), 0, 0, listImage.getWidth(), listImage.getHeight());
	        
	        for(int i = 0; i<listImage.getWidth()*listImage.getHeight(); i++)
	        	if(rgbData[i] == -1)rgbData[i]= 0xFFFFFF;
	        
	        listImage = Image.createRGBImage(rgbData, listImage.getWidth(), listImage.getHeight(), true);
	        
	        listSprite = new Sprite(listImage);
	        listSprite.setPosition(0, listTop);	
	        System.gc();
        }
        else
        {
        	// With no items, a screen-sized white sprite is used, so the layer code still has a
        	// list sprite to append and remove.
        	listImage = Image.createImage(this.getWidth(), this.getHeight());
	        listGraphics = listImage.getGraphics();
	        
	        listGraphics.setColor(0xFFFFFF);
	        listGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
	        
	        listSprite = new Sprite(listImage);
	        listSprite.setPosition(0, listTop);	
        }
    }
    
    public int length()
    {
    	return items.size();
    }
    
    /**
     * Returns the channel ID only for subscribed items and 0 otherwise; `i` must be a valid index
     * into `items`.
     */
    public int Number(int i)
    {
    	kanal21 n = (kanal21)items.elementAt(i);
    	if(n.isSubscribed())	return n.GetID();
    	else return 0;
    }   

}
