/*
 * Fills the owner's track-info fields from the item and the received TrackInfo, then replaces
 * dialog 3 with dialog 2.
 */
package com.EltaLio;

final class Audio102186$17
implements TrackInfoListener
{

	Audio102186$17(Audio102186 audio102186, AudioItem audioitem)
	{
		owner = audio102186;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audio102186.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio102186.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio102186.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}

	final Audio102186 owner;
	final AudioItem item;

}
