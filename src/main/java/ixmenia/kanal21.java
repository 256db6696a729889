package ixmenia;

import javax.microedition.lcdui.Image;

/**
 * all channels descriptive
 *
 */
class kanal21 {
	private int id; 
	private String name;
	private String info;
	
	private boolean subscriptionAllowed;
	private boolean commentable;
		
	private boolean subscribed;
		
	private static Image iconSubscribable = null;
	private static Image iconSubscribed = null;
	private static Image iconNoComment = null;
	public static Image pic_available = null;
	private static Image iconComment = null;
	private static Image iconPaid = null;

	/**
	 * Unlike kanal, the expected layout is "id allowed commentable extra subscribed\nname\ninfo",
	 * with all four flags space-separated. For example, "7 1 1 0 1\nSport\nScores" gives id 7,
	 * subscribable, commentable, subscribed, name "Sport", info "Scores". A missing separator
	 * makes substring throw.
	 */
	public kanal21(String str) {
		String tmp = str;
		
		id = Integer.parseInt(tmp.substring(0, tmp.indexOf(" ")));
		tmp = tmp.substring(tmp.indexOf(" ")+1);				// skip id
		subscriptionAllowed = "1"
				.equals(tmp.substring(0, tmp.indexOf(" ")));
	
		tmp = tmp.substring(tmp.indexOf(" ")+1);		// skip subscription allowed
		commentable = "1".equals(tmp.substring(0, tmp
				.indexOf(" ")));
		tmp = tmp.substring(tmp.indexOf(" ")+1);		// skip commentable

		// extra flag is parsed but not kept
		"1".equals(tmp.substring(0, tmp.indexOf(" ")));
		tmp = tmp.substring(tmp.indexOf(" ")+1);		// skip extra flag
		

		// The subscribed flag ends at the first newline, not at a space.
		subscribed = "1".equals(tmp.substring(0, tmp
				.indexOf("\n")));
		tmp = tmp.substring(tmp.indexOf("\n")+1);		// skip subscribed
		//get name
		name = tmp.substring(0, tmp.indexOf("\n"));
		tmp = tmp.substring(tmp.indexOf("\n")+1);
		//get info
		info = tmp;

		
		// These static icons are separate from kanal's and are cut from Channels21.pictogramblock
		// with the same 20x20 tile offsets. The first failure is swallowed and leaves the
		// remaining icons null.
		if(iconSubscribable == null){
			try {

				iconSubscribable = Image.createImage(Channels21.pictogramblock, 0, 0, 20, 20,0);
				iconSubscribed = Image.createImage(Channels21.pictogramblock, 20, 0, 20, 20,0);
				iconNoComment = Image.createImage(Channels21.pictogramblock, 40, 0, 20, 20,0);
				iconComment = Image.createImage(Channels21.pictogramblock, 60, 0, 20, 20,0);
				pic_available =  Image.createImage( Channels21.pictogramblock, 80, 0, 20, 20,0);
				iconPaid = Image.createImage( Channels21.pictogramblock, 100, 0, 20, 20,0);  
				
			} catch (Exception ex) {

			}
		}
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
