/*
 * Runs the periodic server exchange: each cycle compares the current position with the last one,
 * sets the position status and repaints. When the position has changed and is known, it calls
 * `PINGALL`. Each line of the returned histories is loaded into a slot of the `IXMENIA.aStory`
 * ring and fetched with `GET`, with `HTTPLink.HTTPStatus` stepped through requesting, receiving,
 * play or wrong data, and sleep. The loop runs until `active` is cleared by an interrupt or by
 * `IXMENIA.needInterrupt`. `Execute` performs one request-and-fetch for a given story ID and
 * position, using the same ring slot and status steps.
 */
package ixmenia;

/*!
 * \if RUSSIAN
 * \brief Класс циклического обмена с сервером.
 * 				  
 * \endif
 * \if ENGLISH
 * \brief Class implementing loop which regularly gets/puts info or behaves on event.
 * 				  
 * \endif
 */
public class Go extends Thread {
    /**
     * Starts at "0.0", the same value that later suppresses pinging, until the first real position
     * is copied in.
     */
    private String longitude = "0.0";
    private String latitude = "0.0";
    private int active;

    public Go() {
    	
    }

    public void	run()
    {
    	System.out.println("Go began");
    	
    	try
    	{
    		int rc;
    		int sleeptime;

    		// Any nonzero value keeps the loop going; only the interrupt paths set it to 0.
    		active=1200+555+645;
			
			// Frequency is in seconds, with a 5.5 s floor. Example: 3 gives 3000 < 5000, so 5500;
			// 10 gives 10000.
			if((sleeptime=IXMENIA.options.Frequency*1000)<5000)sleeptime=5500;

			do
			{
				
				// Status 2 means unchanged and 1 means changed; the fields are updated after the
				// comparison, so the next cycle compares against this reading.
				if(longitude.equalsIgnoreCase(IXMENIA.CurPos.getLongitude()) && 
						latitude.equalsIgnoreCase(IXMENIA.CurPos.getLatitude()))
					IXMENIA.CurPos.setStatus(2); /* Hasn't been changed*/
				else
					IXMENIA.CurPos.setStatus(1); /* Bravo, changed! */
	    		    		
	    		IXMENIA.ti.repaint();
	    		
	    		longitude = IXMENIA.CurPos.getLongitude();
	    		latitude = IXMENIA.CurPos.getLatitude();

				if(active==0)break;
				
				boolean pingNeeded = false;
				// In one case we need ping
				if(IXMENIA.CurPos.getStatus()==1)pingNeeded = true;
				
					// Pings only after the position has moved and longitude is no longer "0.0".
					if(!longitude.equalsIgnoreCase("0.0") && pingNeeded)
					{
						rc=IXMENIA.server.PINGALL(latitude, longitude);

				    	if(IXMENIA.needInterrupt)
				    	{
				    		System.out.println("after pingall was interrupted");
				    		active=0;
				    	}
						
						if(active==0)break;
						
						// On failure, the server's return code is stored directly as the HTTP
						// status.
						if(rc==0)
						{
							String s = IXMENIA.server.HistoriesResponce;
							int st;
							
							// Handles one "id text" line at a time and stops when no newline
							// remains or a line is empty at the front.
							while(s.indexOf("\n")>0)
							{
								int poz = s.indexOf("\n");
								
								String responce = s.substring(0, poz);
								
								// Lines without a space after their first character are skipped
								// but still consumed.
								if((st=responce.indexOf(" "))>0)
								{
									st = Integer.parseInt(responce.substring(0, st));
									responce = responce.substring(responce.indexOf(" ")+1);
									
									/* Transfer history into story */
									if(IXMENIA.aStory[IXMENIA.CurrentStory] == null)
									{
										IXMENIA.aStory[IXMENIA.CurrentStory] = new Story(st, IXMENIA.CurrentStory);
									}
									else
									{
										IXMENIA.aStory[IXMENIA.CurrentStory].Clean(st);
									}
									
									HTTPLink.HTTPStatus=GraphicInterface.S_REQUESTING;										
									responce=responce+"\n";
									
									IXMENIA.aStory[IXMENIA.CurrentStory].SetStory(st, responce);
									HTTPLink.HTTPStatus=GraphicInterface.S_RECEIVING;
									
									IXMENIA.ti.repaint();
									
									// On success the ring index advances and wraps to 0 at the
									// array length. On failure it advances only when
									// `isReadySlices()` reports slices, so a failed slot is
									// otherwise reused.
									if((rc=IXMENIA.server.GET(IXMENIA.aStory[IXMENIA.CurrentStory]))==0)
									{
										HTTPLink.HTTPStatus=GraphicInterface.S_PLAY;
										IXMENIA.ti.repaint();

										IXMENIA.CurrentStory++;
										if(IXMENIA.CurrentStory==IXMENIA.aStory.length)IXMENIA.CurrentStory=0;
										
									}
									else
									{
										if(IXMENIA.aStory[IXMENIA.CurrentStory].isReadySlices())
										{
											IXMENIA.CurrentStory++;
											if(IXMENIA.CurrentStory==IXMENIA.aStory.length)IXMENIA.CurrentStory=0;
											System.out.println("1 incrementing CurrentStory to "+IXMENIA.CurrentStory);
										}
										HTTPLink.HTTPStatus=GraphicInterface.S_WRONG_DATA;
										System.out.println("wrong data1");
									}
																											
								} // if(st>0)
								
								
								s=s.substring(poz+1);
								
		    		    		if(IXMENIA.needInterrupt)
		    		    		{
		    		    			System.out.println("was interrupted");
		    		    			active=0;
		    		    		}
								
								if(active==0)break;
								
								// Each history line is followed by 1 s, the sleep status and then
								// 3 s more, and any interrupt stops the whole thread.
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									IXMENIA.mainlog.Add("wait escape: "+e.getMessage());
									active=0;
									break;
								}
								
								HTTPLink.HTTPStatus=GraphicInterface.S_SLEEP;
								
								IXMENIA.ti.repaint();
					    		
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {
									IXMENIA.mainlog.Add("wait escape: "+e.getMessage());
									active=0;
									break;
								}
								
								
							} // while(s.indexOf("\n")>0)
						} // if(rc==0)
						else HTTPLink.HTTPStatus=rc;
					
					} // if(!longitude.equalsIgnoreCase("0.0") && pingNeeded)
					else
					{
						// When no ping is needed, this 3 s wait stands in for the ping work, so
						// the cycle length stays near `sleeptime`.
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							IXMENIA.mainlog.Add("wait escape: "+e.getMessage());
							active=0;
							break;
						}
					}					
					
					
					if(active==0)break;
				
				
	    			try {
						// Together with the earlier 3 s wait, this makes a cycle about `sleeptime
						// − 1000` ms plus work. Example: 5500 gives 1500 here.
						Thread.sleep(sleeptime-4000);
					} catch (InterruptedException e) {
						IXMENIA.mainlog.Add("wait escape: "+e.getMessage());
						System.out.println("wait escape: "+e.getMessage());
						e.printStackTrace();
						active=0;
						break;
					}
					catch(Exception e)
					{
						System.out.println("wait escape: "+e.getMessage());
						e.printStackTrace();
						active=0;
						break;						
					}
			}
			while(active!=0);
    	}
    	catch(Exception e)
    	{
    		System.out.println("strange exception: ");
    		e.printStackTrace();
    	}
    	
    	System.out.println("Go finished");
    	HTTPLink.HTTPStatus=GraphicInterface.S_STOP;
	}
	
	
    /**
     * Makes one request for story `i` at position `poss0`/`poss1` in the current ring slot, then
     * fetches and advances the ring as `run` does; it does not check `active` or `needInterrupt`.
     */
    public void Execute(String poss0, String poss1, int i)
    {
    	int rc;
    	
    	IXMENIA.writeLog("execute begin");
	    
    	if(IXMENIA.aStory[IXMENIA.CurrentStory] == null)
		{
			IXMENIA.aStory[IXMENIA.CurrentStory] = new Story(i, IXMENIA.CurrentStory);
		}
		else
		{
			IXMENIA.aStory[IXMENIA.CurrentStory].Clean(i);
		}
    	
		HTTPLink.HTTPStatus=GraphicInterface.S_REQUESTING;										

	    // A null first coordinate is logged as a history recall, with the second value passed
	    // through unchanged to `PING`.
	    if(poss0==null)IXMENIA.mainlog.Add("history recall= "+poss1);
	    
	    
	    rc = IXMENIA.server.PING( IXMENIA.aStory[IXMENIA.CurrentStory],i, poss0, poss1);
	    IXMENIA.writeLog("rc = "+rc);
	    System.out.println("rc = "+rc);
	    
		if(rc==0)
		{
		    	HTTPLink.HTTPStatus=GraphicInterface.S_RECEIVING;
		    	IXMENIA.ti.repaint();

		    	rc=IXMENIA.server.GET(IXMENIA.aStory[IXMENIA.CurrentStory]);
		    	IXMENIA.writeLog("rc1 = "+rc);
		    	
				if(rc==0)
				{
					HTTPLink.HTTPStatus=GraphicInterface.S_PLAY;
					IXMENIA.ti.repaint();

					IXMENIA.CurrentStory++;
					if(IXMENIA.CurrentStory==IXMENIA.aStory.length)IXMENIA.CurrentStory=0;
				}
				else
				{
					// A failed fetch still advances the ring when `isReadySlices()` reports
					// slices, as in `run`.
					if(IXMENIA.aStory[IXMENIA.CurrentStory].isReadySlices())
					{
						IXMENIA.CurrentStory++;
						if(IXMENIA.CurrentStory==IXMENIA.aStory.length)IXMENIA.CurrentStory=0;
						System.out.println("2 incrementing CurrentStory to "+IXMENIA.CurrentStory);						
					}
					HTTPLink.HTTPStatus=GraphicInterface.S_WRONG_DATA;
					System.out.println("wrong data2");
				}
		}		
		else HTTPLink.HTTPStatus=rc;
    	
		System.out.println("EXECUTE finished");
    }
    
}
