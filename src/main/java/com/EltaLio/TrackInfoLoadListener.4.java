/*
 * Track-info callback that fills owner's track-info fields and shows dialog 2: title and
 * description always come from the AudioItem, artist, album and year from the TrackInfo, and
 * shoutcast is always cleared.
 */
package com.EltaLio;

//---------------------------------------------------------------------------
final class TrackInfoLoadListener implements TrackInfoListener 
{
	final Audio102641 owner;
	final AudioItem item;
	
	//-----------------------------------------------------------------------
	TrackInfoLoadListener(Audio102641 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	//-----------------------------------------------------------------------
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.hideProgress();
		owner.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year set to empty
		// strings rather than left from an earlier track.
		if (null != trackInfo) {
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
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
