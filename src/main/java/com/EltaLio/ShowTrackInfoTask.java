/*
 * After removing dialog 3, fills the owner's track-info fields from the item alone, blanking
 * artist, album, year and shoutcast, then marks showingTrackInfo and shows dialog 2.
 */
package com.EltaLio;

final class ShowTrackInfoTask implements Runnable {

	final Audio102620 owner;
	final AudioItem item;

	ShowTrackInfoTask(Audio102620 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		Audio102620.access$5300(owner);
		Audio102620.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio102620.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
