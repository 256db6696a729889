/*
 * Wraps one entry for display, either a Story or a plain text taken from the request argument, and
 * Print renders it to an Image. The constructor fixes the kind. A story request with a story
 * becomes TYPE_STORY, and one without a story becomes TYPE_HISTORY. Any other type becomes
 * TYPE_TEXT, with the text held as a single Abzac in pool. Name, state, slice count and slices
 * come from the story when there is one, with empty defaults otherwise.
 */
package ixmenia;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpotContainer {
	public static final int TYPE_ALERT   = 1;
	public static final int TYPE_TEXT    = 2;
	public static final int TYPE_IMAGE   = 3;
	public static final int TYPE_VIDEO   = 4;
	public static final int TYPE_STORY   = 5;
	public static final int TYPE_HISTORY = 6; // like STORY but without a story

	public static final int NEW_UNREAD = 1;
	public static final int OLD_UNREAD = 2;
	public static final int OLD_READ = 3;
	private int type = 0;
	private Story story = null;
	private long time = 0;
	private String request = null;
	private String name = null;
	private String text = null;
	/**
	 * Holds the single text paragraph for TYPE_TEXT; stays empty for story and history entries.
	 */
	private Vector pool = new Vector();

	/**
	 * Wall-clock time when this container was built, unlike time, which comes from the caller and
	 * feeds getDate.
	 */
	private long	creationTime;

	public SpotContainer(int _type, Story _s, long _time, String _request, int contentType, String _name, int stateFlag)
	{
		story = _s;
		time = _time;
		name = _name;
		creationTime = System.currentTimeMillis();
		if (_type==TYPE_STORY)
			if (story == null) {
				type = TYPE_HISTORY;
			} else {
				type = TYPE_STORY;
			}
		else {
			type = TYPE_TEXT;
			text = _request;
			if (text!=null) pool.addElement(new Abzac(0, new StringBuffer(text)));
			else pool.addElement(new Abzac(0, new StringBuffer()));
		}
		// Kept for every type, but getRequest returns it only for TYPE_STORY.
		request = _request;
	}
	public long getCreationTime() {
		return creationTime;
	}
	public String getName()
	{
		if (story != null) return story.GetName();
		return name;
	}
	public int getState() {
		if (story != null) return story.getState();
		return 0;
	}
	/**
	 * Without a story this does nothing; the story is written back through the stream only when
	 * its recordId is non-zero.
	 */
	public void setState(int _state) {
		if (story != null) {
			story.setState(_state);
			// update state in rms
			if (story.recordId != 0) IXMENIA.stream.updateStory(story);
		}
	}
	/**
	 * Text entries are always ready because the constructor puts one paragraph in pool. Story
	 * entries depend on their slices, and history entries are never ready.
	 */
	public boolean isReadyToShow() {
		if (pool.size()>0 && type != TYPE_STORY) return true;
		if (story != null)
			return story.isReadySlices();
		return false;
	}
	public int getDownloadedSlicesNum()
	{
		if (story != null) return story.getDownloadedSlicesNum();
		return 0;
	}
	/**
	 * Builds "month, day hour:mm", with the month name looked up in Messages under "5" plus the
	 * two-digit month: March gives "503" and October "510". Minutes are zero-padded (7 becomes
	 * ":07"), but the hour is not.
	 */
	public String getDate()
	{
		Date d = new Date(time);
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		int n = c.get(Calendar.MONTH)+1;
		String st;
		if (n<10) {
			st = "50"+n;
		} else st = "5"+n;
		st = Messages.getMessage(st)+", "+c.get(Calendar.DAY_OF_MONTH)+" "+c.get(Calendar.HOUR_OF_DAY);
		n = c.get(Calendar.MINUTE);
		if (n<=9)
			st+=":0"+n;
		else st+=":"+n;
		return st;
	}
	public String getRequest()
	{
		if (type == TYPE_STORY) return request;
		return null;
	}
	public int getType()
	{
		return type;
	}
	/**
	 * Returns a new image width pixels wide for this entry's type, or null for a type with no
	 * case.
	 */
	public Image Print(int width)
	{
		Image img;
		switch (type) {
			case TYPE_TEXT:
				IXMENIA.mainlog.Add("TYPE_TEXT");
				Abzac abzac = null;
				int h = 0;
				if (pool.elementAt(0) == null) {
					img = Image.createImage(width, 5+IXMENIA.stream.getFontHeight());
				} else {
					abzac = (Abzac)pool.elementAt(0);
					// Height is a 5 px margin plus one font height per row that Split reports.
					img = Image.createImage(width, 5+abzac.Split(IXMENIA.stream.getFont(), width)*IXMENIA.stream.getFontHeight());
				}
				try {
					Graphics g = img.getGraphics();
					g.setColor(IXMENIA.Color);
					g.setFont(IXMENIA.stream.getFont());
					System.out.println("Spot.Print. #16");
					if (pool.elementAt(0) == null) {
						System.out.println("Spot.Print. #17");
						g.drawString("Not loaded",0,5,0);
						h += IXMENIA.stream.getFontHeight();
					} else {
						System.out.println("Spot.Print. #18");
						int y=0;
						String str = abzac.GetRow(0);
						while (str != null) {
							System.out.println("s = " + str);
							g.drawString(str, 5, y, Graphics.LEFT|Graphics.TOP);
							y += IXMENIA.stream.getFontHeight();
							// h counts the rows drawn; GetRow returns null after the last row.
							str = abzac.GetRow(++h);
						}
					}
				} catch(Exception ex)
				{
					System.out.println("Spot.Print2 "+ex.getMessage());
					ex.printStackTrace();
				}
				break;
			case TYPE_STORY:
				IXMENIA.mainlog.Add("TYPE_STORY");
				System.out.println("Spot.Print - STORY");
				// The first pass only measures, starting with a 5 px top margin. Example: slices
				// of 40 and 24 px plus one not loaded, with a 12 px font, give 5+40+24+12 = 81.
				int imgh = 5;
				// The story's slices, in order. Each loaded slice must already have t3 rendered by
				// PrintText. A missing slice, or one without t3, takes one font-height row.
				for(int i=0;i<getSlicesNum();i++)
				{
					if(getSlice(i)==null||getSlice(i).t3==null)
					{
						System.out.println("Spot.Print. pool null element "+i);
						imgh+=IXMENIA.stream.getFontHeight();
					}
					else
					{
						System.out.println("Spot.Print. pool non null element "+i);
						imgh+=getSlice(i).t3.getHeight();
						System.out.println("Spot.Print. #5");
					}
				}
				img = Image.createImage(width,imgh);
				try {
					Graphics g = img.getGraphics();
					// The second pass walks the slices in the same order and from the same 5 px
					// offset, so each slice lands inside the measured height.
					int y = 5;
					System.out.println("Spot.Print. #6");
					for(int i=0;i<getSlicesNum();i++)
					{
						if(getSlice(i)==null||getSlice(i).t3==null)
						{
							System.out.println("Spot.Print. #7");
							g.setColor(IXMENIA.Color);
							g.setFont(IXMENIA.stream.getFont());
							g.drawString("Not loaded yet",0,y,0);
							y+=IXMENIA.stream.getFontHeight();
						}
						else
						{
							System.out.println("Spot.Print. #8");
							Slice s = getSlice(i);
							// Copies the whole slice image unchanged at x=0.
							g.drawRegion(s.t3,0,0,s.t3.getWidth(),s.t3.getHeight(),0,0,y,Graphics.LEFT|Graphics.TOP);
							y+=s.t3.getHeight();
						}
					}
					
				} catch (Exception e) {
					System.out.println("Spot.Print2 "+e.getMessage());
					e.printStackTrace();
				}
				break;
			case TYPE_HISTORY:
				IXMENIA.mainlog.Add("TYPE_HISTORY");
				String text = "History not available";
				Font f = IXMENIA.stream.getFont();
				// Fixed 30 px tall panel with a single message.
				img = Image.createImage(width, 30); 
				Graphics g = img.getGraphics();
				g.setColor(IXMENIA.Color);
				g.drawRoundRect(0, -5, width, img.getHeight()+5, 5, 5);
				g.setColor(0x000000);
				g.fillRoundRect(2, -3, width-2, img.getHeight()+3, 4, 4);
				g.setColor(0xf0f0a0);
				g.setFont(f);
				g.drawString(text, 4, 4, 0);
				break;
			default:
				img = null;
		}
		return img;
	}
	/**
	 * Cleans the story, passing 0; without a story nothing happens.
	 */
	public void Clean()
	{
		if(story!=null)story.Clean(0);
	}
	public int getSlicesNum() {
		if(story!=null) return story.GetLength();
		return 0;
	}
	/**
	 * Returns null without a story or when sliceNum is outside 0 to GetLength()-1.
	 */
	public Slice getSlice(int sliceNum)
	{
		if(story != null&&sliceNum>=0&&sliceNum<story.GetLength()) return story.getSlice(sliceNum);
		return null;
	}
	public void addStoryListener(Story.StoryListener sl) {
		if (story!=null) story.addListener(sl);
	}
	public void removeStoryListener(Story.StoryListener sl) {
		if (story!=null) story.removeListener(sl);
	}
}
