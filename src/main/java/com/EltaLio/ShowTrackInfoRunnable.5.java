/*
 * Runnable that swaps the owner's dialog 3 for dialog 2, filling its track-info fields from the
 * item's title and description and blanking artist, album, year and shoutcast.
 */
package com.EltaLio;

final class ShowTrackInfoRunnable implements Runnable
{
	private final Audio102645 owner;
	private final AudioItem item;
	
	ShowTrackInfoRunnable(Audio102645 _owner, AudioItem _item)
	{
		owner = _owner;
		item = _item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfoViews();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);	
	}

}
