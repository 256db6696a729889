package ixmenia;

/**
 * Counts seconds up to MAXi. TimeGoes is true until 60 s after Restart. The loop never exits.
 */
public class DummyCounter extends Thread {
	public static final int MAXi=60;
	private volatile int elapsed;

    public synchronized void Suspend()
    {
    	elapsed=MAXi;
    }
    
    public synchronized void Restart()
    {
    	elapsed=0;
    }    
    
    public boolean TimeGoes()
    {
    	if(elapsed<MAXi)return true;
    	return false;
    }
	
    public void run()
    {
    	elapsed=0;
    	
    	do
    	{
    	try {
    		Thread.sleep(1000);
		} catch (InterruptedException e) {
			elapsed=MAXi;
		}
		
		// Under the lock Suspend and Restart take, so neither is lost between the check and the
		// increment.
		synchronized (this) {
			if(elapsed<MAXi)elapsed++;
		}
    	}
    	while(elapsed>-1);
    }
    
}
