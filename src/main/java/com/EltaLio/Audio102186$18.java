/*
 * Shows dialog 2 with only the item's title and description, the other fields empty, after
 * removing dialog 3.
 */
package com.EltaLio;

final class Audio102186$18
implements Runnable
{

	Audio102186$18(Audio102186 audio102186, AudioItem audioitem)
	{
		owner = audio102186;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio102186.clearTrackInfo(owner);
		// Here prepareTrackInfoDialog runs before the fields are set.
		Audio102186.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio102186.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio102186 owner;
	final AudioItem item;

}
