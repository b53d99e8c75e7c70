/*
 * Receives track info for one item and shows it on the owner: closes dialog 3, takes title and
 * description from the item and artist, album and year from the result, then opens dialog 2 after
 * restarting timer updates.
 */
package com.EltaLio;

/* package */ final class TrackInfoLoadListener implements TrackInfoListener 
{
	final Audio102609 		owner;
	final AudioItem			item;

	TrackInfoLoadListener(Audio102609 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
    @Override
	public final void onTrackInfo(TrackInfo trackInfo) 
    {
		owner.removeDialog(3);

		owner.stopTimerUpdate();
		
		owner.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.startTimerUpdate();
		owner.showingTrackInfo = true;
		owner.updateViews();
		
		owner.showDialog(2);
    }
}
