package ixmenia;

import javax.microedition.lcdui.Gauge;

/**
 * Animation of a moving progressbar
 */
public class RecorderProgressBar extends Gauge implements Runnable{
    private Recorder1 recorder;
    private volatile int max;
    
    /** Creates a new instance of RecorderProgressBar */
	public RecorderProgressBar(Recorder1 recorder,int duration) {
		// A non-interactive gauge running from 0 to duration, advanced one step per second by
		// run().
		super(null, false, duration, 0);
		this.max = duration;
		this.recorder = recorder;
	}
	/**
	 * Thread animation Progres bar
	 */		
	public void run(){
		try{
			int counter = 0;
			while (counter < this.max){
				setValue(counter++);
				try {
	    						Thread.sleep(1000);
	    					}
	    					catch (InterruptedException ex) {
	                    				break;
	    					}
				}
			// Reaching the end, or being interrupted, fires Stop as if the user chose it. This is
			// skipped once stop() has set max to 0.
			if (this.max >0) recorder.commandAction(recorder.Stop, recorder); 
		} catch (Exception e){
				IXMENIA.mainlog.Add("exception in progressbar="+e.getMessage());
		}
	}
	
	/**
	 * Stop this gauge and remove the animation
	 */			
	public void stop(){
		this.max = 0;
		}
}
