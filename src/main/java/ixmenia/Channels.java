/*
 * Shows the channel list on a game canvas and lets the user subscribe to channels and pick the
 * channel that comments go to. Init reads the list from the "channels" record store. When that
 * store is empty, Init fetches the list from the server, or uses built-in entries, and saves it.
 * run then builds the sprites and polls the keys every 300 ms until exit. The layer manager holds
 * the fading header topmost, then the channel rows, with the cursor at the bottom showing through
 * the rows' transparent pixels. Each redraw replaces the last two layers in that order.
 */
package ixmenia;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import ixmenia.UI.UIManager;

public class Channels extends GameCanvas implements Runnable, CommandListener
{
	private RecordStore store;
	private boolean running = true;
	private Vector channelList; // element class kanal
	/**
	 * ID of the channel that comments go to. It is read from record 1 and written there first by
	 * saveChannels, and a channel with this ID cannot have its subscription switched.
	 */
	public int Comments2Channel=3;
	private Command exitCommand;
	private Command commentCommand;
	private Command helpCommand;
	private Command okCommand;
	private Command subscribeCommand;
	private Command reloadCommand;
	public static final int PC_FREE=0;
	public static final int PC_AFTER=3;

	/**
	 * Loaded in the constructor; a failed load is ignored and leaves it null.
	 */
	public static Image pictogramblock;
	private Image channelImage;
	private Graphics channelGraphics;
	private Sprite cursorSprite;
	private Sprite channelSprite;
	private Sprite backgroundSprite;

	private LayerManager layers;
	/**
	 * Screen y of the header. The list begins below it at listTop = topY + headerHeight, which is
	 * 30 with the values set here.
	 */
	private int topY = 10;
	private int listTop;
 
	/**
	 * Set by rebuildImages to two font lines plus 10 pixels.
	 */
	private int rowHeight;
	private int headerHeight;
	/**
	 * Row of the cursor among the visible rows, while selected is the index in channelList;
	 * selected - cursorRow is the number of rows scrolled above the view.
	 */
	private int cursorRow = 0;


	private int selected = 0;

	public Channels() 
	{
		super(false);
		exitCommand = new Command(Messages.getMessage("exit"), Command.SCREEN, 5);
		helpCommand = new Command("Help",Command.HELP,6);
		okCommand = new Command("OK",Command.CANCEL,1);
		subscribeCommand = new Command(Messages.getMessage("234"),Command.ITEM,3);
		commentCommand = new Command(Messages.getMessage("233"),Command.SCREEN,3);
		reloadCommand = new Command(Messages.getMessage("235"),Command.SCREEN,2);
		addCommand(exitCommand);
		addCommand(commentCommand);
		addCommand(reloadCommand);
		addCommand(helpCommand);
		addCommand(okCommand);
		addCommand(subscribeCommand);
		try 
		{
			pictogramblock = Image.createImage("/channels.png");
		}
		catch (Exception e) {};

		channelList=new Vector();
		layers = new LayerManager();

		headerHeight=20;

		Image topImage = Image.createImage(getWidth(), headerHeight);
		Graphics g = topImage.getGraphics();
		g.setColor(IXMENIA.Color);
		g.drawLine(0, 0, getWidth(), 0);
		g.drawLine(0, 1, getWidth(), 1);

		// The pixels are read back from topImage so that rows 0 and 1 keep the two drawn lines.
		int[] rawBuffer = new int[topImage.getWidth() * headerHeight];
		topImage.getRGB(rawBuffer, 0, topImage.getWidth(), 0, 0, topImage.getWidth(), headerHeight);

		// fading header below the two top lines
		for(int y = 2; y < headerHeight; y++) 
		{
			int start = y * topImage.getWidth();

			for(int x = 0; x < topImage.getWidth(); x++) 
			{
				// Alpha falls by 10 per row over the fixed light color: row 2 gets 235 and row 19
				// gets 65, so the value never goes below zero.
				int gradient = 255 - y * 10;
				rawBuffer[start + x] = 0x00fff0f0 + (gradient << 24);
			}
		}

		// processAlpha is true so the gradient's alpha survives.
		Image newBg = Image.createRGBImage(rawBuffer, topImage.getWidth(), topImage.getHeight(), true);

		backgroundSprite = new Sprite(newBg);
		backgroundSprite.setPosition(0, topY);
		layers.append(backgroundSprite);

		System.out.println("one layer - sizeof lm="+layers.getSize());

		System.gc();
	}
	
	/**
	 * Loads Comments2Channel and the channel list from the record store. When the store holds no
	 * records, or could not be opened, anz stays 0 and the list comes from loadChannels instead
	 * and is written back.
	 */
	public void Init()
	{
		int anz=0;
		try
		{
			store=RecordStore.openRecordStore("channels", true);
			anz = store.getNumRecords();
		}
		catch (Exception e){}

		if (anz == 0)
		{
			try
			{
				// Closed before saveChannels, because deleteRecordStore fails on a store that is
				// still open.
				store.closeRecordStore();
			}
			catch (RecordStoreNotOpenException e)
			{
				e.printStackTrace();
			}
			catch (RecordStoreException e)
			{
				e.printStackTrace();
			}
			loadChannels();
			saveChannels();
			return;
		}
		else
		{
			byte [] buf = null;
			try
			{
				if ((buf = store.getRecord(1)) != null)
				{
					Comments2Channel = Integer.parseInt(new String(buf));
				}
				// The IDs run from 1 to anz because saveChannels always recreates the store, so
				// record i holds channel i-2. A bad record ends loading through the catch.
				for (int i=2; i<=anz; i++)
				{
					if ((buf = store.getRecord(i)) == null) break;
					String s = new String(buf, "UTF-8");
					channelList.addElement(new kanal(s));
				}
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				System.out.println(e.getMessage());
				return;
			}
		}
	}
	
	public void commandAction(Command com, Displayable dis)
	{
		if (com == exitCommand)
		{
			running = false;
			UIManager.getInstance().activate(IXMENIA.GI);
			return;
		}
		if (com == helpCommand)
		{
			Help h=new Help("SUBSCRIPTION", dis);
			IXMENIA.display.setCurrent(h);
			return;
		}
		if (com == reloadCommand)
		{
			loadChannels();
			// The new list is drawn again and starts at its first row, with the cursor on it.
			selected = 0;
			cursorRow = 0;
			cursorSprite.setPosition(0, listTop - (getHeight() - rowHeight));
			rebuildImages();
			// The channel rows and the cursor are the last two layers. Both are removed and
			// re-added so the new rows go back above the cursor and the header stays topmost.
			layers.remove(layers.getLayerAt(layers.getSize()-1));
			layers.remove(layers.getLayerAt(layers.getSize()-1));
			layers.append(channelSprite);
			layers.append(cursorSprite);
			return;
		}
		if (com == okCommand)
		{
			// Saved before leaving so the subscriptions and comment channel survive a restart.
			saveChannels();
			IXMENIA.display.setCurrent(IXMENIA.serviceScreen);
			return;
		}
		if (com == commentCommand)
		{
			toggleComments();
		}
		if (com == subscribeCommand)
		{
			toggleSubscription();
		}
	}
	
	/**
	 * Shows an endless progress alert over this canvas and fetches the channel text from the
	 * server to rebuild channelList. A new channel with the same ID as an old one keeps the old
	 * one's subscription.
	 */
	private void loadChannels()
	{
		Gauge g = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		Alert a=new Alert("Moment...","",null,AlertType.CONFIRMATION);
		a.setIndicator(g);
		a.setTimeout(Alert.FOREVER);
		IXMENIA.display.setCurrent(a,this);
		String s = "";
		if ((s = IXMENIA.server.CHANNELS()) != null)
		{
			// removing première ligne (пока не существенную)
			boolean [] b=null;
			int [] subsc=null;
			if (channelList.size()>0)
			{
				b = new boolean [channelList.size()];
				subsc = new int [channelList.size()];
				for (int i=0; i<channelList.size(); i++)
				{
					kanal k=(kanal)channelList.elementAt(i);
					b[i]=k.isSubscribed();
					subsc[i]=k.GetID();
				}
			}
			// The server's first line is dropped.
			s = s.substring(s.indexOf("\n")+1);
			channelList.removeAllElements();
			boolean fl=true;
			// Each channel takes three server lines, and a "1" line is put after the first. For
			// example, "5 1 0 0\nNews\nText" becomes "5 1 0 0\n1\nNews\nText" for kanal. The loop
			// ends at the first third line with no newline after it at an index above 0, and that
			// line takes the rest of the text.
			while (fl)
			{
				String st1 = s.substring(0,s.indexOf("\n")+1); // без коммента
				s = s.substring(s.indexOf("\n")+1);
				String st2 = s.substring(0,s.indexOf("\n")+1); // коммент
				s = s.substring(s.indexOf("\n")+1);
				String st3;
				if (s.indexOf("\n")>0)
				{
					st3 = s.substring(0,s.indexOf("\n"));
					s = s.substring(s.indexOf("\n")+1);
				}
				else
				{
					st3 = s;
					fl=false;
				}
				channelList.addElement(new kanal(st1+"1\n"+st2+st3)); // с комментом
				if (b!=null)
				{
					// воспользуемся историей -- если канал мы уже смотрели, восстанавливаем его подписку
					kanal k=(kanal)channelList.elementAt(channelList.size()-1);
					// Each new channel is checked against every saved ID; when IDs repeat, the
					// last match wins.
					for (int i=0; i<b.length; i++)
					{
						if (subsc[i]==k.GetID()) k.setSubscription(b[i]);
					}
				}
			}
		}
		else
		{
			// Without a server reply, four built-in channels in the same four-line form replace
			// the list.
			channelList.removeAllElements();
			channelList.addElement(new kanal("1 1 0 0\n1\nService channel\n© Ixmenia"));
			channelList.addElement(new kanal("3 1 1 0\n1\nCity Guide\n© Ixmenia and other"));
			channelList.addElement(new kanal("4 1 1 0\n0\nWeather forecast\n© Foreca.com"));
			channelList.addElement(new kanal("21 0 1 0\n0\nГид по москве\n© И.П. Иванов"));
		}
		// The timeout is in milliseconds, so the alert closes almost at once and the display
		// returns to this canvas.
		a.setTimeout(20);
	}
	
	private void saveChannels()
	{
		try
		{
			// The store is deleted and recreated so record IDs start again at 1, as Init expects.
			// A missing store only prints its exception.
			RecordStore.deleteRecordStore("channels");
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		try
		{
			store=RecordStore.openRecordStore("channels", true);
		}
		catch (Exception e) {};
		try
		{
			String s=String.valueOf(Comments2Channel);
			// The value is all ASCII digits or a minus sign, so the string length equals its byte
			// count.
			store.addRecord(s.getBytes(), 0, s.length());
			for (int i=0; i<channelList.size(); i++)
			{
				kanal k = (kanal) channelList.elementAt(i);
				byte [] b = k.PackForRMS().getBytes("UTF-8");
				store.addRecord(b, 0, b.length);
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e2) {};
		};
	}
	
	public void run()
	{
		Graphics g = getGraphics();
		setFullScreenMode(false);
		running = true;
    	
		rebuildImages();
    
		layers.append(channelSprite);
    
		// The cursor image is height*2 - rowHeight tall, with the highlight drawn rowHeight tall
		// at its bottom. With a height of 320, rowHeight 40 and listTop 30, the sprite sits at y =
		// 30 - 280 = -250, which puts the highlight on the first list row.
		Image bottomImage = Image.createImage(getWidth(), getHeight() * 2 - rowHeight);
		Graphics topG = bottomImage.getGraphics();
		topG.setColor(IXMENIA.Color);
		topG.fillRoundRect(0, getHeight() - rowHeight, getWidth() - 1, rowHeight - 1, 10, 10);
    
		topG.setColor(IXMENIA.ColorBlend2);
		topG.fillRoundRect(2, getHeight() - rowHeight + 2, getWidth() - 5, rowHeight - 5, 9, 9);
    
		cursorSprite = new Sprite(bottomImage);
		listTop = topY + headerHeight;
		cursorSprite.setPosition(0, listTop - (getHeight() - rowHeight));
    
		layers.append(cursorSprite);
    
		System.out.println("OK sizeof lm="+layers.getSize());
		
		
		layers.setViewWindow(0, 0, getWidth(), getHeight());
		layers.paint(g, 0, 0);
		setCommandListener(this);
    
		while(running) 
		{
			int keys;
			keys = getKeyStates();

			// Left sends a payment text message that carries the user ID; any failure is only
			// printed.
			if((keys & GameCanvas.LEFT_PRESSED) != 0) 
			{
				try 
				{
					// payment request by SMS
					String Receiver = "sms://+15550100000";
					MessageConnection con = (MessageConnection)
							Connector.open(Receiver);
					TextMessage msg = (TextMessage)con.newMessage(MessageConnection.TEXT_MESSAGE);
					msg.setPayloadText("Ixmenia $10 Payment UserID "+IXMENIA.options.UserID);
					con.send(msg);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}			}
			else
			if ((keys & GameCanvas.RIGHT_PRESSED) != 0)
			{
				toggleComments();
				layers.paint(g, 0, 0);
			}
			else
			if((keys & GameCanvas.UP_PRESSED) != 0) 
			{
				// The cursor moves up until it reaches the top visible row; after that the rows
				// scroll down by one under it.
				if(selected > 0) 
				{
					if(cursorRow > 0) 
					{
						cursorRow--;
						selected--;
						cursorSprite.move(0, -rowHeight);
					}
					else 
					{
						selected--;
						channelSprite.move(0, rowHeight);
					}
				}

				flushGraphics();
				layers.paint(g, 0, 0);
			}
			else if((keys & GameCanvas.DOWN_PRESSED) != 0) 
			{
				if(selected < channelList.size() - 1) 
				{
					// The visible row count is (height - listTop) / rowHeight. For example, (320 -
					// 30) / 40 = 7, so cursorRow stops at 6 and the rows then scroll up.
					if(cursorRow < (getHeight() - listTop) / rowHeight - 1) 
					{
						cursorRow++;
						selected++;
						cursorSprite.move(0, rowHeight);
					}
					else 
					{
						selected++;
						channelSprite.move(0, -rowHeight);
					}
        
				}    
				flushGraphics();
				layers.paint(g, 0, 0);
			}
			else if ((keys & GameCanvas.FIRE_PRESSED) != 0)
			{
				toggleSubscription();
				layers.paint(g, 0, 0);
			}

			flushGraphics();

			try 
			{
				// A held key therefore moves one step per 300 ms poll.
				Thread.sleep(300);
			} catch (InterruptedException e) 
			{
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Switches the selected channel's subscription, except on a paid channel or the comment
	 * channel, and redraws the rows in either case.
	 */
	private void toggleSubscription()
	{
		kanal k=(kanal)channelList.elementAt(selected);
		if (k.toPay() || Comments2Channel==k.GetID()) // лучше не менять подписку на идущий с оплатой канал
		{
			//  вообще - стоило бы выдать сообщение, что на таком-то должна быть подписка
		}
		else
		{
			k.SwitchSubs();
		}
		rebuildImages();	
		layers.remove(layers.getLayerAt(layers.getSize()-1));
		layers.remove(layers.getLayerAt(layers.getSize()-1));
		layers.append(channelSprite);
		layers.append(cursorSprite);
	}
	
	/**
	 * Only a commentable channel that is subscribed can become the comment channel. The value
	 * kanal returns becomes Comments2Channel before the redraw.
	 */
	private void toggleComments()
	{
		kanal k=(kanal)channelList.elementAt(selected);
		if (k.isCommentable() && k.isSubscribed())
		{
			Comments2Channel=k.SetComments2Channel();
			rebuildImages();
			layers.remove(layers.getLayerAt(layers.getSize()-1));
			layers.remove(layers.getLayerAt(layers.getSize()-1));
			layers.append(channelSprite);
			layers.append(cursorSprite);
		}
	}
	
	private void rebuildImages() 
	{
		Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

		// Two text lines fit per row: the name at the top and getC below it.
		rowHeight = f.getHeight()*2+10;
		
		// All rows are drawn on one tall image. Scrolling moves this sprite rather than drawing
		// the image again.
		channelImage = Image.createImage(getWidth(), channelList.size()*rowHeight);
		channelGraphics = channelImage.getGraphics();

		int i;
		kanal k;
		for (i=0; i < channelList.size(); i++)
		{
			k = (kanal)channelList.elementAt(i);
			channelGraphics.drawImage(k.GetSubscription(), 5, i*rowHeight+5, 0);
			channelGraphics.drawImage(k.GetComment(Comments2Channel), 25, i*rowHeight+5, 0);
			channelGraphics.drawString(k.getName(), 50, i*rowHeight+4, 0);
			channelGraphics.drawString(k.getC(), 50, i*rowHeight+f.getHeight()+8, 0);
		}

		int[] rawBuffer = new int[channelImage.getHeight() * channelImage.getWidth()];
		channelImage.getRGB(rawBuffer, 0, channelImage.getWidth(), 0, 0, channelImage.getWidth(), channelImage.getHeight());

		// make opaque white pixels transparent
		for(i = 0; i < channelImage.getWidth() * channelImage.getHeight(); i++) 
		{
			if(rawBuffer[i] == 0xffffffff) 
			{
				rawBuffer[i] = 0xffffff;
			}
		}

		channelImage = Image.createRGBImage(rawBuffer, channelImage.getWidth(), channelImage.getHeight(), true);

		channelSprite = new Sprite(channelImage);
		// The rows scrolled above the cursor's top row stay above it.
		channelSprite.setPosition(0, topY + headerHeight - (selected - cursorRow) * rowHeight);

		System.gc();
	}

	public int length()
	{
		return channelList.size();
	}

	/**
	 * Returns the ID of channel n when it is subscribed, otherwise 0.
	 */
	public int Number(int n)
	{
		kanal k=(kanal)channelList.elementAt(n);
		if (k.isSubscribed())
			return k.GetID();
		else
			return 0;
	}
}
