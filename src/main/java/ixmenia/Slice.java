/*
 * Stores one story slice as a record whose bytes are a header storyid|num|MediaFormat| followed by
 * raw media data, and reads it back. Add3 writes a new record and Restore finds an existing one by
 * story id and number. Both set rmsid and MediaFormat, which getText, Clean, run and isText then
 * depend on. AddText splits a text slice into paragraphs, and PrintText renders them into the t3
 * image.
 */
package ixmenia;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;

/**
 * One story slice stored as a single record in IXMENIA.SlicesStore. run() hands that record to
 * IXMENIA.upl for playback.
 */
public class Slice extends Thread {
	public static final String TEXT_MIME="text/plain";
	public static final String AUDIO_AMR="audio/amr";
	public static final String AUDIO_XWAV="audio/x-wav";
	public static final String AUDIO_MIDI="audio/midi";
	public static final String AUDIO_MP3="audio/mp3";
	/**
	 * Null until Add3 or a successful Restore sets it.
	 */
	private String MediaFormat = null;
	/**
	 * Record id in IXMENIA.SlicesStore that getText, Clean and run act on; after a Restore with no
	 * match it holds the last record visited.
	 */
	private int rmsid;
	public Image t3;
	private Vector texts;
	private String text; // cached text, read from rms only once
	/**
	 * Scratch buffer shared by every Slice for Restore; it only grows, each time to 1.5 times the
	 * first record that did not fit.
	 */
	public static byte[] restoreBuf = null;
	public Slice()
	{
		System.out.println("slice created");
		text = null;
	}
	/**
	 * Requires MediaFormat to be set first, since equals is called on it.
	 */
	public boolean isText()
	{
		if (MediaFormat.equals(TEXT_MIME))
		{
			return true;
		}
		return false;
	}
	public String getMediaFormat()
	{
		return MediaFormat;
	}
	/**
	 * Each header character is cast to one byte, so only its low eight bits are kept; data must
	 * hold at least Length bytes. Example: story "s1", num 2 and text/plain give the 16-byte
	 * header "s1|2|text/plain|" in front of the data.
	 */
	public int Add3(String MediaFormat,int Length,byte[] data,String storyid,int num) // rms method
	{
		StringBuffer sb = new StringBuffer(0);
		sb.append(storyid);
		sb.append('|');
		sb.append(num);
		sb.append('|');
		sb.append(MediaFormat);
		sb.append('|');
		String stringsave = sb.toString();
		byte[] saveRecord = new byte[Length+stringsave.length()];
		int x = 0;
		for(int i=0;i<stringsave.length();i++)
		{
			saveRecord[x++]=(byte)stringsave.charAt(i);
		}
		for(int i=0;i<Length;i++)
		{
			saveRecord[x++]=data[i];
		}
		// Length now counts header plus data, the size passed to addRecord.
		Length+=stringsave.length();
		this.MediaFormat = MediaFormat;
		try {
			// The id is read before addRecord so it names the record about to be added; on any
			// store exception 902 is returned instead of an id.
			rmsid=IXMENIA.SlicesStore.getNextRecordID();
			IXMENIA.SlicesStore.addRecord(saveRecord,0,Length);
			System.out.println("adding to slices");
		} catch (Exception e) {
			IXMENIA.mainlog.Add("Slice.Add> problem in RecordStore: "+e.getMessage());
			return 902;
		}
		return rmsid;
	}
	/**
	 * Returns the index of the first '|' in [from, to), or -1 when there is none.
	 */
	private static int indexOfSeparator(byte[] buf, int from, int to)
	{
		for (int i = from; i < to; i++)
			if (buf[i] == '|') return i;
		return -1; 
	}
	/**
	 * Scans the enumeration from its start and stops at the first record whose story id matches
	 * case-insensitively and whose number field equals num as decimal text; each of the three
	 * header fields must be non-empty. Returns 0 and sets MediaFormat on a match, -1 otherwise.
	 */
	public int Restore(RecordEnumeration rmsenum,String storyid,int num) {
		System.out.println("Slice.Restore() slice number="+num);
		String strnum = ""+num;
		int found = -1;
		int s,p,q;
		rmsenum.reset();
		for(int i=0;i<rmsenum.numRecords();i++)
		{
			try {
				int len;
				rmsid = rmsenum.nextRecordId();
				len = IXMENIA.SlicesStore.getRecordSize(rmsid);
				if(restoreBuf==null||restoreBuf.length<len)
				{
					// Example: a 100-byte record with no buffer yet allocates 150 bytes, so
					// slightly larger later records reuse the same buffer.
					len = len*3/2;
					restoreBuf = new byte[len];
				}
				// record layout: storyid|num|MediaFormat|data
				if(((len = IXMENIA.SlicesStore.getRecord(rmsid, restoreBuf,0))>0)&&((p=indexOfSeparator(restoreBuf,0,len))>0))
				{
					String uid = new String(restoreBuf,0,p);
					System.out.println("unique id = "+uid);
					if(uid.equalsIgnoreCase(storyid)&&((s=indexOfSeparator(restoreBuf,p+1,len))>(p+1)))
					{
						String sliceNum = new String(restoreBuf,p+1,s-p-1);
						System.out.println("sliceNum = "+sliceNum);
						if(sliceNum.equalsIgnoreCase(strnum)&&((q=indexOfSeparator(restoreBuf, s+1, len))>(s+1)))
						{
							MediaFormat = new String(restoreBuf,s+1,q-s-1);
							System.out.println("MediaFormat = "+MediaFormat);
							found = 0;
							break;
						}
					}
				}
				System.out.println("currRestoring rmsnum = "+rmsid+" len = "+restoreBuf.length);
			} catch (Exception e) {
				System.out.println("Slice.Restore reading ERROR="+e.getMessage());
				e.printStackTrace();
				// A record that fails to read is skipped and the scan goes on.
				continue;
			}
		}
		System.out.println("found rmsnum = "+rmsid);
		return found;
	}
	public void Clean()
	{
		try {
			// Removes the record at rmsid; failures are only printed.
			IXMENIA.SlicesStore.deleteRecord(rmsid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Locks IXMENIA.upl so slices that lock it play one at a time.
	 */
	public void run()
	{
		synchronized (IXMENIA.upl) {
			IXMENIA.upl.Play(rmsid,MediaFormat,this);
		}
	}
	public int getRMSid()
	{
		return rmsid;
	}
	/**
	 * Splits text at each newline into Abzac paragraphs. An empty line becomes a single space so
	 * it still takes a row, and the text after the last newline is always added. Example: "a\n\nb"
	 * gives "a", " ", "b", while "a\n" gives "a" and an empty paragraph.
	 */
	public void AddText(String text)
	{
		texts = new Vector();
		char[] tbuf = text.toCharArray();
		int from = 0;
		for (int i=0; i<tbuf.length; i++) {
			if (tbuf[i]=='\n') {
				if (from==i) {
					texts.addElement(new Abzac(0, new StringBuffer(" ")));
				} else
					texts.addElement(new Abzac(0, new StringBuffer(text.substring(from, i))));
				from=i+1;
			}
		}
		texts.addElement(new Abzac(0, new StringBuffer(text.substring(from))));
	}
	/**
	 * Requires AddText first. Sums the row counts returned by each paragraph's Split for the
	 * stream width and multiplies by the font height (3 rows at 12 px give 36 px). It then draws
	 * every row into a new t3 image.
	 */
	public void PrintText()
	{
		int		width = IXMENIA.stream.getWidth();
		Font	font = IXMENIA.stream.getFont();
		int		fh = IXMENIA.stream.getFontHeight();
		Abzac	abzac;

		System.out.println("Slice.PrintText Start calculating image height for "+texts.size()+" abzac entries");
		int height = 0;
		for (int i=0; i<texts.size(); i++) {
			abzac = (Abzac)texts.elementAt(i);
			height += abzac.Split(font, width);
			System.out.println("Slice.PrintText rows in this Slice="+height);
		}

		height *= fh;
		System.out.println("Slice.PrintText image height="+height);
		t3 = Image.createImage(width, height);
		Graphics g = t3.getGraphics();
		g.setFont(font);
		g.setColor(IXMENIA.Color);
		// The frame starts above the image top, so only its lower corners are rounded; the black
		// fill is inset 2 px to leave a coloured border.
		g.fillRoundRect(0, -10, width, height+10, 10, 10);
		g.setColor(0x000000);
		g.fillRoundRect(2, -8, width-4, height+10-4, 9, 9);
		g.setColor(0xffffff);
		// Rows are drawn white at x=5, each one font height below the previous.
		for (int i=0, y=0; i<texts.size(); i++) {
			abzac = (Abzac)texts.elementAt(i);
			String str;
			for (int j=0; (str=abzac.GetRow(j))!=null; j++) {
				System.out.println("Slice.PrintText at line="+y+" string="+str);
				if (y==84) System.out.println("84");
				g.drawString(str, 5, y, Graphics.LEFT|Graphics.TOP);
				y += fh;
			}
		}
	}
	/**
	 * Skips three '|' to drop the header, and decodes once, then caches. Returns null when the
	 * record cannot be read.
	 */
	public String getText()
	{
		System.out.println("getText");
		if (text==null) {
			byte[] buf = null;
			String s = null;
			try { buf = IXMENIA.SlicesStore.getRecord(rmsid); } catch (Exception e) { IXMENIA.mainlog.Add("Slice.TextPlayer> error from rms"); }
			try { s = new String(buf, "UTF-8"); }
			catch (Exception e) { }
			// Nothing read: no text, and the next call reads again.
			if (s == null) return null;
			// Each step drops everything up to and including the next '|', removing storyid, num
			// and MediaFormat in turn.
			String s2 = s.substring(s.indexOf('|')+1);
			String s3 = s2.substring(s2.indexOf('|')+1);
			text = s3.substring(s3.indexOf('|')+1);
		}
		return text;
	}
	/**
	 * False when MediaFormat is null or is not one of the four audio types.
	 */
	public boolean isAudioSlice()
	{
		if (MediaFormat!=null)
			if ((MediaFormat.equals(AUDIO_AMR))||(MediaFormat.equals(AUDIO_XWAV))||(MediaFormat.equals(AUDIO_MIDI))||(MediaFormat.equals(AUDIO_MP3)))
				return true;
		return false;
	}
}
