package ixmenia;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Simple player via javax.microedition.media.Player
 *
 */
public class uniPlay extends Canvas implements PlayerListener{
	// States
	public static final int NONE = 0;	// None
	/**
	 * State moves to PLAYING and PAUSED only through playerUpdate events; stop() and end of media
	 * set NONE.
	 */
	public static final int PAUSED = 1;	// Paused
	public static final int PLAYING = 2;// Playing
	
	/**
	 * Listener for player state changes and end of media
	 */
	public interface UniPlayListener {
		public void mediaEnded();
		public void stateChanged();
	}
	
	// Current state
	private int state;
	
	// Recorded data
	private Player player = null;
	private int rmsId;
	private String mimeType;
	
	// UniPlay listeners vector
	private Vector listeners;
	
	/**
	 * Initialization with empty state and no listeners
	 *
	 */
	public uniPlay(){
		
		state = NONE;
		listeners = new Vector();
	}
	
	/**
	 * Add UniPlayListener listener to listeners vector
	 * @param listener to add
	 */	
	public void addListener(UniPlayListener listener) {
		// Null is ignored. Adding the same listener twice makes it notified twice, and
		// removeListener drops only the first match, compared by identity.
		if(listener != null)
			listeners.addElement(listener);
		System.out.println("listeners num = "+listeners.size());
	}
	
	/**
	 * Remove UniPlayListener listener from listeners vector
	 * @param listener to remove
	 */	
	public void removeListener(UniPlayListener listener) {
		if (listener!=null){
			UniPlayListener tmp;
			for(int i=0;i<listeners.size();i++){
				tmp = (UniPlayListener)listeners.elementAt(i);
				if(tmp==listener){
					listeners.removeElementAt(i);
					break;
				}
			}
		}
		System.out.println("listeners num = "+listeners.size());
	}
	
	/**
	 * A method for notifying the state of the player
	 */
	private void notifyStateChanged() {
		for(int i=0;i<listeners.size();i++){
			UniPlayListener cur = (UniPlayListener)listeners.elementAt(i);
			cur.stateChanged();
		}
	}
	
	/**
	 * Uniplay - uniplayer for text and sounds (midi, wav, amr)
	 * @param rmsid record id in the slices store
	 * @param format MIME type
	 * @param slice for text packet 
	 * @return status
	 */
	public int Play(int rmsid, String format, Slice slice){
		// Always returns 0, including for unsupported formats and failed playback.
		System.out.println("uniPlay.Play. rmsid = "+rmsid);
		rmsId = rmsid;
		mimeType = format;
		// Text field
		if(mimeType.equals("text/plain")){
			TextPlayer(slice);
		} else if(mimeType.equals("audio/amr")){
			// Play AMRNB packet
			PlayAudio();
		} else if(mimeType.equals("audio/x-wav")){
			// Play WAV packet
			PlayAudio();
		} else if(mimeType.equals("audio/midi")){
			// Play MIDI packet
			PlayAudio();
		} else {
			// unexpected MIME type
			IXMENIA.mainlog.Add("Slice.Player> unsupported format");
		}
		
		return 0;
	}
	
	/**
	 * Shows the text packet stored in RMS on the slice
	 * @param slice to show the text on
	 */
	private void TextPlayer(Slice slice){
		// The record holds three '|'-terminated meta blocks followed by the payload. For example,
		// "a|b|c|Hello" shows "Hello".
		byte[] data = null;
		try{
			data = IXMENIA.SlicesStore.getRecord(rmsId);
		}catch(Exception ex){
			IXMENIA.mainlog.Add("Slice.TextPlayer> error from rms");
		}
		String str = null;
		try{
			str = new String(data, "UTF-8");
		}catch(Exception ex){
		}
		// Nothing read, nothing to show.
		if(str == null)
			return;
		// skip the three '|'-terminated meta blocks
		str = str.substring(str.indexOf('|')+1);
		str = str.substring(str.indexOf('|')+1);
		slice.AddText(str.substring(str.indexOf('|')+1));
		slice.PrintText();
	}
	
	/**
	 * Implementation of the stop method for Player
	 */
	public void stop(){
		
		if(player != null){
        	try{
        		
        		// State is set to NONE and listeners are notified before stopping, so the STOPPED
        		// event that follows does not turn it into PAUSED. The player field still
        		// references the closed player afterwards.
        		if(state != NONE){
        			state = NONE;
        			notifyStateChanged();

	        		player.stop();
	        		player.close();
                }
        	}catch(Exception ex){
				ex.printStackTrace();
        	}        
        }
        
	}
	
	/**
	 * Toggles the player between playing and paused
	 */
	public void start(){
		// Toggles playback only; the new state arrives through playerUpdate. In NONE this does
		// nothing.
		if(state == PLAYING){
			try{
				
        		player.stop();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}else if(state == PAUSED){
			try{
				player.start();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Plays sounds (midi, wav, amr)
	 */
	public void PlayAudio(){
		
		byte[] data = null;
		int i = 0;
        try{
        	data = IXMENIA.SlicesStore.getRecord(rmsId);
        }catch(Exception ex){
        	ex.printStackTrace();
			IXMENIA.mainlog.Add("uniPlay.PlayAudio> Error when get data from RMS");
        	return;
        }
        
    	// searching end of meta info
    	// find for end of first block
    	while((i<data.length)&&(data[i]!='|')) i++;
    	// Steps past each separator. For "a|b|c|XYZ" (9 bytes), i stops at 5, the third '|'.
    	i++;
    	// find for end of second block
    	while((i<data.length)&&(data[i]!='|')) i++;
    	i++;
    	// find for end of third block
    	while((i<data.length)&&(data[i]!='|')) i++;
    	
    	// i - position of the last separator, sound data follows it
    	int length = data.length - i;
        
        try{
        	// Continuing that example, length is 9 - 5 = 4, but ByteArrayInputStream caps the
        	// count at the buffer end, so only 3 bytes, "XYZ", are read from offset 6.
        	ByteArrayInputStream is = new ByteArrayInputStream( data, i+1, length );
        	// With no bytes after the last separator there is nothing to play: no player is
        	// created, player keeps its previous value, and nothing starts.
        	if(is.available()>0)
        		player = Manager.createPlayer(is, mimeType);
        	else
        		return;
		}catch(Exception ex){
			ex.printStackTrace();
			IXMENIA.mainlog.Add("uniPlay.PlayAudio> Error when create player: "+ex.getMessage());
			return;
		}
		
		// Registered before start so the STARTED event reaches playerUpdate and sets PLAYING.
		player.addPlayerListener(this);
		
		try{
			player.prefetch();
        	// A prefetched player is already realized, so this call returns without changing its
        	// state.
        	player.realize();
		}catch(MediaException ex){
			ex.printStackTrace();
			IXMENIA.mainlog.Add("uniPlay.PlayAudio> Player init error: "+ex.getMessage());
			player.close();
			return; 
		}
		
		
		VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
		if (volume != null) {
			// Loudness 0 to 10 maps onto the VolumeControl range 0 to 100; for example, 7 becomes
			// 70.
			volume.setLevel(IXMENIA.options.getLoudness()*10);
		}
		 
        	
        try {
			// playing
        	player.start();

        	System.out.println("duration = "+player.getDuration());
            
		} catch (MediaException ex) {
	        ex.printStackTrace();
		}
        
	}

	/**
	 * Returns -1 when there is no player or the query fails; the player itself may also report -1
	 * for an unknown duration.
	 */
	public long getDuration(){
		long len = -1;
		if(player!=null){
			try{
				len = player.getDuration();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return len;
	}
	
	/**
	 * Returns -1 when there is no player or the query fails.
	 */
	public long getMediaTime(){
		long len = -1;
		if(player!=null){
			try{
				len = player.getMediaTime();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return len;
	}
	
	public void playerUpdate(Player player, String event, Object eventData) {
		if (event.equals(PlayerListener.STARTED)) {
        	System.out.println("STARTED event");
        	state = PLAYING;
        	notifyStateChanged();
        }
        
        if (event.equals(PlayerListener.STOPPED)) {
            System.out.println("STOPPED event");
            // Only a playing player becomes PAUSED, so a STOPPED event after stop() leaves NONE in
            // place.
            if(state == PLAYING){
            	state = PAUSED;
            	notifyStateChanged();
            }
        }
        
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
        	System.out.println("END_OF_MEDIA event");
        	// stateChanged listeners are notified before mediaEnded, and the player is closed in
        	// between.
        	state = NONE; 
        	notifyStateChanged();
        	player.close();
        	
        	// notify interested modules that Audio-media ended
        	for(int i=0;i<listeners.size();i++){
        		UniPlayListener cur = (UniPlayListener)listeners.elementAt(i);
        		cur.mediaEnded();
        	}
        }
	}
	
	/**
	 * Graphics for External canvas
	 * @param g graphics
	 */
	public void paint(Graphics g) {
	}
	
	/**
	 * Volume control keys: # increases and * decreases loudness
	 */
	protected void keyPressed(int keyCode) {
		IXMENIA.mainlog.Add("Volume control key code: "+keyCode);
		
		if (player == null)
			return;
		VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
		
		// Loudness is clamped to 0 to 10 before it is applied. The stored loudness changes even
		// when the player has no VolumeControl.
		switch (keyCode){
		case KEY_POUND:
			if (IXMENIA.options.getLoudness()<10) {
				IXMENIA.options.setLoudness(IXMENIA.options.getLoudness() + 1);
			}
			if (volume != null) {
				volume.setLevel(IXMENIA.options.getLoudness()*10);
			}
			break;
		case KEY_STAR:
			if (IXMENIA.options.getLoudness()>0) {
				IXMENIA.options.setLoudness(IXMENIA.options.getLoudness() - 1);
			}
			if (volume != null) {
				volume.setLevel(IXMENIA.options.getLoudness()*10);
			}
			break;
		}
	}
	
	
	/**
	 * Increase or decrease the volume
	 * @param state - increase or decrease
	 */
	public void changeVolume(boolean state){
		System.out.println("changeVolume. increase = "+state);
		   	
		if(player!=null)
        try{
	    	VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
				
			// Unlike keyPressed, the stored loudness changes only when a VolumeControl exists.
			if (volume != null){
				if(state){
					if (IXMENIA.options.getLoudness()<10)
						IXMENIA.options.setLoudness(IXMENIA.options.getLoudness()+1);
				}else{
					if (IXMENIA.options.getLoudness()>0)
						IXMENIA.options.setLoudness(IXMENIA.options.getLoudness()-1);
				}
				
				volume.setLevel(IXMENIA.options.getLoudness()*10);
			}
			
        }catch(Exception ex){
        	ex.printStackTrace();
        }
	}
	
	/**
	 * Get state
	 * @return state should be one of these states NONE, PAUSED, PLAYING
	 */
	public int getState(){
		return state;
	}
}
