/*
 * Fills the owner's track-info fields when track info arrives, then swaps dialog 3 for dialog 2.
 * Title and description come from the item; artist, album and year come from trackInfo, or are
 * blank when it is null.
 */
package com.EltaLio;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	private final Audio102645 owner;
	private final AudioItem item;
	
	TrackInfoLoadedListener(Audio102645 _owner, AudioItem _item)
	{
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoViews();
		owner.trackInfoTitle = item.title;

		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
