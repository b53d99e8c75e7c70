/*
 * Runnable that shows track info built only from the item's title and description: it blanks
 * artist, album, year and shoutcast on the owner, swaps dialog 3 for dialog 2, and restarts timer
 * updates.
 */
package com.EltaLio;

/* package */ final class ShowTrackInfoRunnable implements Runnable
{
	final Audio102609 	owner;
	final AudioItem 	item;
	
	ShowTrackInfoRunnable(Audio102609 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
    @Override
	public final void run() 
    {
		owner.removeDialog(3);

		owner.stopTimerUpdate();
		owner.updateViews();
		
		owner.trackInfoTitle = item.title;

		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.startTimerUpdate();
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
    }

}
