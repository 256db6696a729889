package ixmenia;

import javax.microedition.lcdui.Image;

/**
 * all channels descriptive
 *
 */
class kanal {
	private int id; 
	private String name;
	private String info;
	
	private boolean subscriptionAllowed;
	private boolean commentable;
	
	private boolean extraFlag;
		
	private boolean subscribed;
		
	private static Image iconSubscribable = null;
	private static Image iconSubscribed = null;
	private static Image iconNoComment = null;
	public static Image pic_available = null;
	private static Image iconComment = null;
	private static Image iconPaid = null;

	/**
	 * Expects "id allowed commentable extra\nsubscribed\nname\ninfo". For example, "12 1 0
	 * 1\n1\nNews\nDaily" gives id 12, subscription allowed, not commentable, extra flag set,
	 * subscribed, name "News", info "Daily". Any flag other than "1" reads as false. A missing
	 * separator makes substring throw, and a non-numeric id makes parseInt throw
	 * NumberFormatException.
	 */
	public kanal(String str) {
		String tmp = str;
		
		id = Integer.parseInt(tmp.substring(0, tmp.indexOf(" ")));
		tmp = tmp.substring(tmp.indexOf(" ")+1);				// skip id
		subscriptionAllowed = "1"
				.equals(tmp.substring(0, tmp.indexOf(" ")));
	
		tmp = tmp.substring(tmp.indexOf(" ")+1);		// skip subscription allowed
		commentable = "1".equals(tmp.substring(0, tmp
				.indexOf(" ")));
		tmp = tmp.substring(tmp.indexOf(" ")+1);		// skip commentable
		extraFlag = "1".equals(tmp.substring(0, tmp.indexOf("\n")));
		tmp = tmp.substring(tmp.indexOf("\n")+1);		// skip extra flag
		subscribed = "1".equals(tmp.substring(0, tmp
				.indexOf("\n")));
		tmp = tmp.substring(tmp.indexOf("\n")+1);		// skip subscribed
		//get name
		name = tmp.substring(0, tmp.indexOf("\n"));
		tmp = tmp.substring(tmp.indexOf("\n")+1);
		//get info
		info = tmp;

		
		// The icons are static and are cut once from the 20x20 tiles of Channels.pictogramblock at
		// x = 0, 20, ..., 100. A failure is swallowed, and the remaining icons stay null.
		if(iconSubscribable == null){
			try {

				iconSubscribable = Image.createImage(Channels.pictogramblock, 0, 0, 20, 20,0);
				iconSubscribed = Image.createImage(Channels.pictogramblock, 20, 0, 20, 20,0);
				iconNoComment = Image.createImage(Channels.pictogramblock, 40, 0, 20, 20,0);
				iconComment = Image.createImage(Channels.pictogramblock, 60, 0, 20, 20,0);
				pic_available =  Image.createImage( Channels.pictogramblock, 80, 0, 20, 20,0);
				iconPaid = Image.createImage( Channels.pictogramblock, 100, 0, 20, 20,0);  
				
			} catch (Exception ex) {

			}
		}
	}
	
	
	/**
	 * Pack all object data in one string
	 */
	public String PackForRMS(){
		// Writes the same layout the constructor reads, so new kanal(k.PackForRMS()) round-trips
		// as long as name has no newline.
		String str;
		
		str = new StringBuffer()
		.append(id)
		.append(" ")
		.toString();
		
		str = new StringBuffer()
		.append(str)
		.append(subscriptionAllowed?"1 ":"0 ")
		.append(commentable?"1 ":"0 ")
		.append(extraFlag?"1\n":"0\n")
		.toString();
		
		str = new StringBuffer()
		.append(str)
		.append(subscribed?"1\n":"0\n")
		.append(name)
		.append("\n")
		.append(info)
		.toString();
		
		return str;
	}
	
	/**
	 * Get channel name
	 */
	public String getName(){
		return name;
	}
	
	/**
	 * Get channel description
	 */
	public String getC(){
		return info;
	}
	
	/**
	 * Get channel show name [id] + name
	 */
	public String getShortName(){
		return "[" + id + "] " + name;
	}
	
	/**
	 * Get channel subscribed icon
	 */
	public Image GetSubscription(){
		// Subscribed wins, then subscribable; otherwise the paid icon is used.
		if(subscribed) return iconSubscribed;
		else if(subscriptionAllowed) return iconSubscribable;
		else return iconPaid;
	}
	
	public boolean isSubscribed(){
		return subscribed;
	}
	
	
	/**
	 * Get channel ID
	 */
	public int GetID(){
		return id;
	}
	
	/**
	 * Change subscription state
	 */
	public void SwitchSubs(){
		// Has no effect on channels that do not allow subscription.
		if(subscriptionAllowed)
			subscribed = !subscribed;
	}
	
	/**
	 * Set channel subscription state to setSubscription
	 * @param setSubscription
	 */
	public void setSubscription(boolean setSubscription){
		// Unlike SwitchSubs, this ignores subscriptionAllowed.
		subscribed = setSubscription;
	}
	
	public boolean toPay(){
		if(subscriptionAllowed)
			return false;
		else
			return true;
	}
	
	/**
	 * Get channel ID for comment show in Slices/Home list
	 */
	public int SetComments2Channel(){
		// -1 means this channel has no comments to show.
		if(subscribed&&commentable)
			return id;
		else
			return -1;
	}
	
	/**
	 * Get comment icon state for comment show in Slices/Home list
	 */
	public Image GetComment(int showID){
		
		// if channel not commentable => no-comment icon
		// else if this channel is shown -> comment icon
		
		if(commentable){
			if(showID==id) return iconComment;
			else return pic_available;
		}else return iconNoComment;
	}
    /**
	 * Can we comment this channel
	 */
	public boolean isCommentable(){
		return commentable;
	}
}
