/*
 * Keeps the list screen's entries and mirrors each story entry into the HistoriesStore record
 * store. Add2 builds a story entry and writes or rewrites that story's history record. When the
 * store then holds more than STORIES_NUM records, it deletes the first record in HistoryComparator
 * order and drops that request's slices from the stories. Restore rebuilds the list at start-up:
 * RestoryStory first recreates aStory from the history records, then one entry is made per record
 * and matched to a story by request. The screen polls isChanged to learn once that entries were
 * added.
 */
package ixmenia;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;

/**
 * Vector of SpotContainer entries for the list screen, oldest at index 0, capped at
 * IXMENIA.STORIES_NUM entries by addContainer and Restore.
 */
public class Spots extends Vector {

	public int current = 0;
	/**
	 * Set by addContainer and cleared by the first isChanged call after it.
	 */
	private boolean changed = false;
	/**
	 * Width handed to SpotContainer.Print by PlayText.
	 */
	private int width;
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	/**
	 * Appends directly rather than through addContainer, so it neither sets changed nor trims the
	 * list.
	 */
	public void AddInfoAlert(String msg) {
		long date = new Date().getTime();
		addElement(new SpotContainer(SpotContainer.TYPE_TEXT, null, date, msg, 0, msg, 1));
	}
	
	/**
	 * Only one oldest element is removed per append, so the cap holds only while the list was at
	 * or under it before; Restore trims with a loop for that reason.
	 */
	private void addContainer(SpotContainer SpCont){
		addElement(SpCont);
		changed = true;
		if (size() > IXMENIA.STORIES_NUM) {
			removeElementAt(0);
		}
	}


	/**
	 * The history record is written before the entry is added, so the story's recordId is set by
	 * the time the entry exists.
	 */
	public void Add2(Story str, String msg, int channelID) {
		long date = new Date().getTime();
		SpotContainer SpCont = new SpotContainer(SpotContainer.TYPE_STORY, str, date, msg,channelID,
				str.GetName(),str.GetLength());
		saveHistory(date, msg, channelID, str);
		addContainer(SpCont);
	}

	/**
	 * The type argument is not used; every entry made here is a text entry of length 1 with the
	 * message as its name.
	 */
	public void Add(int type, String msg) {
		long date = new Date().getTime();
		addContainer(new SpotContainer(SpotContainer.TYPE_TEXT,  null, date, msg, 0, msg, 1));
	}
	public void AddTest(String msg) {
		long date = new Date().getTime();
		addContainer(new SpotContainer(SpotContainer.TYPE_TEXT,  null, date, msg, 0, msg, 1));
	}

	public void Add(String msg) {
		Add(IXMENIA.COLOR_0, msg);
	}

	/**
	 * Builds the record "date|msg|channel|slices|name|state"; for example date 5, msg "abc",
	 * channel 2, 4 slices, name "N" and state 1 give "5|abc|2|4|N|1".
	 */
	private static void saveHistory(long date, String msg, int channelID, Story str) {
		System.out.println("add history");
		byte[] rec = null;
		String strMsg = date + "|" + msg + "|" + channelID + "|" + str.GetLength()
				+ "|" + str.GetName() + "|"+str.getState();
		try {
			rec = strMsg.getBytes("UTF-8");
		} catch (Exception ex) {
			System.out.println("error UTF conversion buffer->string");
		}
		if (rec == null) {
			rec = "ERROR".getBytes();
		}

		RecordEnumeration records = null;
		try {
			System.out.println("curr record id = " + str.recordId);
			// RMS record ids start at 1, so 0 means the story has no record yet; the new id is
			// stored back so later saves overwrite it.
			if (str.recordId == 0) {
				str.recordId = IXMENIA.HistoriesStore.addRecord(rec, 0,
						rec.length);
				System.out.println("HistoriesStore.addRecord ");
			} else {
				IXMENIA.HistoriesStore.setRecord(str.recordId, rec, 0,
						rec.length);
				System.out.println("HistoriesStore.setRecord ");
			}

			HistoryComparator comparator = new HistoryComparator();
			
			// The enumeration is sorted by HistoryComparator; its first id is the record removed
			// when the store exceeds the cap.
			records = IXMENIA.HistoriesStore.enumerateRecords(null,
					comparator, false);

		} catch (Exception ex) {
			System.out.println("HistoriesStore: Spots.AddHistory> error "
					+ ex.getMessage());
		} 
		
		try{
			int recNum = records.nextRecordId();
			records.destroy();
			if (IXMENIA.HistoriesStore.getNumRecords() > IXMENIA.STORIES_NUM) {
			System.out
					.println("HistoriesStore: Spots.AddHistory> to delete first record");
			byte[] buf = IXMENIA.HistoriesStore.getRecord(recNum);
			String L = null;
			try {
				L = new String(buf, "UTF-8");
			} catch (Exception ex) {
				System.out
						.println("HistoriesStore: Spots.AddHistory> conversion error "
								+ ex.getMessage());
			}
			// Skipping the date field leaves the second field, which is the request text and not
			// the display name; Story.Delete compares it with each story's request.
			String TempPart = L.substring(L.indexOf("|") + 1);
			int s = TempPart.indexOf("|");
			String name = TempPart.substring(0, s);
			IXMENIA.HistoriesStore.deleteRecord(recNum);
			for (int i = 0; i < IXMENIA.aStory.length; i++)
				IXMENIA.aStory[i].Delete(name);

			}
		} catch(Exception ex) {
			ex.printStackTrace();
			System.out.println("HistoriesStore: Spots.AddHistory> error "+ ex.getMessage());
			
		}
		System.out.println("AddHistory end");
	}
	
	/**
	 * Rewrites the story's existing record in the same six-field format from its current fields,
	 * so recordId must already have been set by saveHistory or RestoryStory.
	 */
	public void updateStory(Story str) {
		byte[] rec = null;
		String strMsg = str.getCurrentTime() + "|" + str.GetRequest() + "|" + str.getChannelID() + "|" + str.GetLength()
				+ "|" + str.GetName() + "|" + str.getState();
		try {
			rec = strMsg.getBytes("UTF-8");
		} catch (Exception ex) {
			System.out.println("error UTF conversion buffer->string");
		}
		if (rec == null) {
			rec = "ERROR".getBytes();
		}
		
		try {
			IXMENIA.HistoriesStore.setRecord(str.recordId, rec, 0,
					rec.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true at most once per run of additions, because reading the flag also clears it.
	 */
	public boolean isChanged() {
		if (!changed)
			return false;
		changed = false;
		return true;
	}

	/**
	 * Returns null for an index outside the list instead of throwing.
	 */
	public SpotContainer getContainer(int i) {
		SpotContainer spotContainer = null;
		if ((i >= 0) && (i < size()))
			spotContainer = ((SpotContainer) elementAt(i));
		return spotContainer;
	}

	public String getName(int i) {
		return ((SpotContainer) elementAt(i)).getName();
	}

	public String getDate(int i) {
		return ((SpotContainer) elementAt(i)).getDate();
	}

	public void setWidth(int w) {
		width = w;
	}

	public int getWidth() {
		return width;
	}

	public Font getFont() {
		return font;
	}

	public int getFontHeight() {
		return font.getHeight();
	}
	
	/**
	 * With no history records it adds the text of message "232" as the only entry; otherwise ids
	 * are collected in HistoryComparator order before RestoryStory rebuilds aStory.
	 */
	public void Restore () {
		String LongText = "Spots.Restore()";
		int numfrecords;
		try {
			numfrecords = IXMENIA.HistoriesStore.getNumRecords();
		} catch (Exception ex) {
			System.out.println(ex.toString());
			return;
		}
			
		if (numfrecords == 0) {
			Add(Messages.getMessage("232"));return;
		}
		int[] ids = new int[numfrecords];
		HistoryComparator comparator = new HistoryComparator();

		RecordEnumeration records = null;
		
		try {
			records = IXMENIA.HistoriesStore.enumerateRecords(null, comparator,
					false);
			int i = 0;
			// The do-while reads an id before testing hasNextElement, which is safe here because
			// the record count was checked to be non-zero.
			do {
				ids[i++] = records.nextRecordId();
			} while (records.hasNextElement());
			records.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		RestoryStory();
		try {
			for (int i = 0; i < numfrecords; i++) {
				byte[] buf = IXMENIA.HistoriesStore.getRecord(ids[i]);
				String L = null;
				try {
					L = new String(buf, "UTF-8");
				} catch (Exception ex) {
					System.out.println("error UTF conversion buffer->string");break;
				}
				String TempPart;
				int s = L.indexOf("|");long date = Long.parseLong(L.substring(0, s));
				TempPart = L.substring(s + 1);
				s = TempPart.indexOf("|");String msg = TempPart.substring(0, s);
				TempPart = TempPart.substring(s + 1);
				s = TempPart.indexOf("|");String sChannelID = TempPart.substring(0,
						s);
				
				TempPart = TempPart.substring(s + 1);
				s = TempPart.indexOf("|");
				int slength = Integer.parseInt(TempPart.substring(0, s));
				// This is everything after the slice count, so the name together with the trailing
				// state field. It appears only in trace output; the entry's name comes from the
				// matched story.
				String name = TempPart.substring(s + 1);
				Story str = null;
				System.out.println( LongText +" search RQ="+msg);
				// The request is compared ignoring case, and if several stories match, the last
				// one in the array wins.
				for (int j = 0; j < IXMENIA.aStory.length; j++) {
					if (IXMENIA.aStory[j] != null) {
						System.out.println(LongText +" check Story RQ="+IXMENIA.aStory[j].GetRequest());
						if (msg.equalsIgnoreCase(IXMENIA.aStory[j].GetRequest())) {
							IXMENIA.mainlog.Add("restored from history");
							System.out.println(LongText +" restored: "+ name + " RQ="+msg);
							str = IXMENIA.aStory[j];
						}
					}
				}
				String sname = str.GetName();
				int ChannelID = Integer.parseInt(sChannelID);
				SpotContainer SpCont = new SpotContainer(SpotContainer.TYPE_STORY,str, date, msg, ChannelID, sname, slength);
				addContainer(SpCont);
				// Example: with 15 stories and 15 records, the index steps 1 to 14 and then wraps
				// from 15 back to 0.
				IXMENIA.CurrentStory++;
				if (IXMENIA.CurrentStory == IXMENIA.aStory.length)
					IXMENIA.CurrentStory = 0;
			}
		} catch (Exception ex) {
			System.out.println(ex.toString());
			IXMENIA.mainlog.Add("error in restore cycle = "+ex.toString());
		}
		// Final trim, in case the store held more records than the cap.
		while (size() > IXMENIA.STORIES_NUM)
			removeElementAt(0);
		System.gc();
	}
	/**
	 * Rebuilds aStory in reverse comparator order. With ids sorted as [a, b, c], aStory[0] is
	 * built from c, aStory[1] from b and aStory[2] from a.
	 */
	public void RestoryStory(){
		int numfr;
		try {
			IXMENIA.SlicesStore.getNumRecords();
			numfr = IXMENIA.HistoriesStore.getNumRecords();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
			
		if (numfr == 0) {
			return;
		}
		int[] ids = new int[numfr];
		HistoryComparator comparator = new HistoryComparator();

		RecordEnumeration records = null;
		
		try {
			records = IXMENIA.HistoriesStore.enumerateRecords(null, comparator,
					false);
			int i = 0;
			do {
				ids[i++] = records.nextRecordId();
			} while (records.hasNextElement());
			records.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// The shared slice restore buffer is cleared both before and after the loop.
			Slice.restoreBuf = null;
			for (int i = 0; i < numfr; i++) {
				byte[] buf = IXMENIA.HistoriesStore.getRecord(ids[numfr - i-1]);
				String L = null;
				try {
					L = new String(buf, "UTF-8");
				} catch (Exception ex) {
					System.out.println("error UTF conversion buffer->string");
					break;
				}
				
				// A fresh story is built with channel 0, which Restore(byte[]) then replaces with
				// the saved channel.
				IXMENIA.aStory[i] = new Story(0, i);
				IXMENIA.aStory[i].Restore(buf);
				// Keeping the record id lets later saves and updates overwrite this record instead
				// of adding a new one.
				IXMENIA.aStory[i].recordId = ids[numfr - i-1];
			 
			}
		
			Slice.restoreBuf = null;
			System.gc();
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}

	
	/**
	 * Renders entry i at the width last passed to setWidth.
	 */
	public Image PlayText(int i) {
		IXMENIA.mainlog.Add("Spots.Playtext i=" +i);
		return ((SpotContainer) elementAt(i)).Print(width);
	}
}
