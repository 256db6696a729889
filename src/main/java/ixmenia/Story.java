/*
 * Holds one story: its request, name, channel, state and an array of slices filled as data
 * arrives. SetStory parses a header line, replaces the slice array and registers the story with
 * the spot list, which writes its history record. AddSlice then fills slots by index and notifies
 * the listeners. The two Restore methods rebuild a story from the record stores instead, while
 * Delete and Clean release its slices. GetLength, getSlice and AddSlice read the slice array, so
 * SetStory or a Restore must have run first.
 */
package ixmenia;

import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;

public class Story {

	public interface StoryListener {
		
		public void storyChanged();
	}

	private int channelId;
	private String request;
	private String name;
	private Slice[] Slices;
	/**
	 * Set when SetStory runs and saved as the first history field.
	 */
	private long currentTime;
	public boolean played = false;
	private boolean ready = false;
	/**
	 * Starts at 1 and is saved as the last history field; only Restore(byte[]) reads it back.
	 */
	private int state;
	/**
	 * Counts AddSlice calls, so a slot filled twice is counted twice.
	 */
	private int downloadedSlices = 0;
	/**
	 * Stays 0 until Spots.saveHistory adds a history record for this story.
	 */
	public int recordId = 0;

	public long getCurrentTime(){
		return currentTime;
	}
	
	public int getChannelID(){
		return channelId;
	}
	
	private Vector listeners;
	
	/**
	 * The second argument is not used.
	 */
	public Story(int channelId, int i) {
		ready = false;
		downloadedSlices = 0;
		played = false;
		this.channelId = channelId;
		listeners = new Vector();
		state  = 1;
	}
	
	public void addListener(StoryListener listener) {
		listeners.addElement(listener);
	}
	
	/**
	 * Compares by identity and removes only the first matching registration.
	 */
	public void removeListener(StoryListener listener) {
		StoryListener tempListener;
		for (int i = 0; i < listeners.size(); i++) {
			tempListener = (StoryListener)listeners.elementAt(i);
			if (tempListener == listener) {
				listeners.removeElementAt(i);
				return;
			}
		}
	}
	
	public int getState() {
		return state;
	}
	
	public void setState(int state) {
		this.state = state;
	}
	
	/**
	 * Expects "request count name\n...". For example, "abc 3 Title\nrest" gives request "abc", 3
	 * slice slots and name "Title"; a missing space after the count or a missing newline after the
	 * name throws.
	 */
	public void SetStory(int i, String str) {
		
		channelId = i;
		currentTime = new Date().getTime();
		request = str.substring(0, str.indexOf(" "));
		request = request.trim();
		String sTempName = str.substring(str.indexOf(" ") + 1);
		int slnum = Integer.parseInt(sTempName.substring(0, sTempName
				.indexOf(" ")));
		
		System.out.println("Story.SetStory> ChannelID="+channelId);
		
		// An existing array's filled slices are cleaned first; the story then gets a new array of
		// the new count.
		if (Slices == null) {
			Slices = new Slice[slnum];
		} else {
			
			for (int j = 0; j < Slices.length; j++) {
				if (Slices[j] != null)
					Slices[j].Clean();
				
			}
			Slices = new Slice[slnum];
		}
		ready = false;
		downloadedSlices = 0;
		sTempName = sTempName.substring(sTempName.indexOf(" ") + 1);
		name = sTempName.substring(0, sTempName.indexOf("\n"));
		name = name.trim();
		
		// Called only after the request, slice array and name are set, because saveHistory reads
		// GetLength, GetName and getState.
		IXMENIA.stream.Add2(this,this.request,channelId);
		played = false;
	}
	
	public void Clean(int cID) {
		System.out.println("Clean for name "+name);
		channelId = cID;
		// The name is replaced, the slices are cleaned, and the listener list is dropped along
		// with every registered listener.
		name = "cleaned";
		if (Slices != null) {
			for (int j = 0; j < Slices.length; j++) {
				if (Slices[j] != null)
					Slices[j].Clean();
			}
			Slices = null;
		}
		ready = false;
		downloadedSlices = 0;
		played = false;
		state = 1;
		listeners = new Vector();
	}
	
	public void Play() {
		System.out.println("who called me?");
			new Exception().printStackTrace();
	}
	/**
	 * The slot is created on first use, and each listener is called on this thread, in the order
	 * it was added.
	 */
	public int AddSlice(String mime_type, int len, byte data[], int index) 	{
	
		if (Slices[index] == null)
			Slices[index] = new Slice();
		Slices[index].Add3(mime_type, len, data, request,index);
		ready = true;
		downloadedSlices++;
		for (int i = 0; i < listeners.size(); i++) {
			StoryListener listener = (StoryListener)listeners.elementAt(i); 
			listener.storyChanged();
		}
		return index;
	}
	
	/**
	 * A single SlicesStore enumeration is shared by every slot in turn, and ready is set only when
	 * at least one slice was restored.
	 */
	public void Restore(String requ, int chid, int slnum, long curTime,String sname ) {
		currentTime = curTime;
		request = requ;
		channelId = chid;
		name = sname;
		
		RecordEnumeration sliceRecords = null;
		try {
			sliceRecords = IXMENIA.SlicesStore.enumerateRecords(null, null,
					false);
		} catch (Exception ex) {
			IXMENIA.mainlog.Add("Error when restore from store: " + ex.getMessage());
			return;
		}
		if (sliceRecords == null)
			return;
		Slices = new Slice[slnum];
		
		System.out.println("Stroy.Restore() slicecount="+slnum);
		
		for (int i = 0; i < slnum; i++) {
			Slices[i] = new Slice();
			Slices[i].Restore(sliceRecords, request, i);
			                              
		}
		sliceRecords.destroy();
		if (slnum > 0)
			ready = true;
		downloadedSlices = slnum;
	}
	
	/**
	 * Parses all six history fields, including state. Unlike the other Restore, it sets ready even
	 * when the slice count is 0.
	 */
	public void Restore(byte buf[]) {
		
		String delims = "|", sTempName;
		int s;
		String Line = null;
		try {
			Line = new String(buf, "UTF-8");
		} catch (Exception ex) {
			System.out.println("error UTF conversion buffer->string");
			return;
		}
		
		s = Line.indexOf(delims);
		sTempName = Line.substring(0, s);
		Line = Line.substring(s + 1);
		currentTime = Long.parseLong(sTempName);
		s = Line.indexOf(delims);
		request = Line.substring(0, s);

		Line = Line.substring(s + 1);

		s = Line.indexOf(delims);
		sTempName  = Line.substring(0, s);
		channelId = Integer.parseInt(sTempName);
		
		Line = Line.substring(s + 1);
		s = Line.indexOf(delims);
		sTempName = Line.substring(0, s);
		int slnum = Integer.parseInt(sTempName);
		Line = Line.substring(s + 1);
		
		s = Line.indexOf(delims);
		name = Line.substring(0, s);
		sTempName = Line.substring(s + 1);
		state = Integer.parseInt(sTempName);

		RecordEnumeration sliceRecords = null;
		try {
			sliceRecords = IXMENIA.SlicesStore.enumerateRecords(null, null,
					false);
		} catch (Exception ex) {
			IXMENIA.mainlog.Add("Error when restore from store: " + ex.getMessage());
			return;
		}
		if (sliceRecords == null)
			return;
		Slices = new Slice[slnum];
		System.out.println("Stroy.Restore() slicecount="+slnum);
		for (int i = 0; i < slnum; i++) {
			Slices[i] = new Slice();
			Slices[i].Restore(sliceRecords, request, i);
		}
		sliceRecords.destroy();
		ready = true;
		downloadedSlices = slnum;
		System.gc();
	}

	/**
	 * Matches the request ignoring case, cleans and clears every slot, and reports whether this
	 * story was the one removed.
	 */
	public boolean Delete(String s) {
		System.out.println("Delete story");
		if (s.equalsIgnoreCase(request)) {
			for (int i = 0; i < Slices.length; i++) {
				// A slot the download has not filled yet has nothing to clean.
				if (Slices[i] != null)
					Slices[i].Clean();
				Slices[i]=null;
			}
			Slices = null;
			ready = false;
			downloadedSlices = 0;
			System.gc();
			return true;
		} else {
			return false;
		}
	}

	
	public String GetRequest() {
		return request;
	}

	public String GetName() {
		return name;
	}

	/**
	 * This is the expected slice count from the header, not the number downloaded so far.
	 */
	public int GetLength() {
		
		return Slices.length;
	}

	public Slice getSlice(int slice) {
		
		return Slices[slice];
	}

	public boolean isReadySlices() {
		return ready;
	}
	
	public int getDownloadedSlicesNum() {
		return downloadedSlices;
	}
}
