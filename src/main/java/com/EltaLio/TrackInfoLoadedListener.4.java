/*
 * When track info arrives, replaces dialog 3 with dialog 2 after loading the owner's track-info
 * fields from the item and ti.
 */
package com.EltaLio;

final class TrackInfoLoadedListener implements TrackInfoListener {

	final Audio102620 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio102620 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo ti )
	{
		owner.removeDialog( 3 );
		Audio102620.access$5300(owner);
		owner.trackInfoTitle = item.title;
		if (ti != null)
		{
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		}
		else
		{
			// A null ti still shows the dialog, with artist, album and year left as empty strings.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio102620.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio102620.access$5500(owner);
		owner.showDialog( 2 );
	}
}
