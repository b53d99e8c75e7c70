/*
 * Fills the owner's track-info fields when a track-info lookup answers, then shows the dialog. The
 * title and description always come from the AudioItem; artist, album and year come from
 * trackInfo, or are blank when the lookup returns null. Dialog 3 is removed first and dialog 2
 * shown last, after the fields are prepared and the view is refreshed.
 */
package com.EltaLio;

//=========================================================================
final class Audio102656$17 implements TrackInfoListener
{
	final Audio102656 owner;
	final AudioItem item;

	//---------------------------------------------------------------------
	Audio102656$17( Audio102656 owner, AudioItem item )
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	//---------------------------------------------------------------------
	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		owner.removeDialog( 3 );
		Audio102656.resetTrackInfoDialog( owner );
		owner.trackInfoTitle = item.title;
		if( trackInfo != null )
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			// No track info was found
			//
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is cleared in both cases, so nothing left from an earlier item is
		// shown.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio102656.prepareTrackInfoFields( owner );
		// Set before the refresh, so the view is refreshed in its track-info state.
		owner.showingTrackInfo = true;
		Audio102656.refreshTrackInfoView( owner );
		owner.showDialog( 2 );

	}
}
