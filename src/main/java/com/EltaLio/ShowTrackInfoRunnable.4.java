/*
 * Runnable that fills owner's track-info fields from the AudioItem alone, title and description,
 * blanking artist, album, year and shoutcast, then marks the info as showing and shows dialog 2
 * after removing dialog 3.
 */
package com.EltaLio;

//---------------------------------------------------------------------------
final class ShowTrackInfoRunnable implements Runnable
{
	final Audio102641 owner;
	final AudioItem item;

	//-----------------------------------------------------------------------
	ShowTrackInfoRunnable(Audio102641 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	//-----------------------------------------------------------------------
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideProgress();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
