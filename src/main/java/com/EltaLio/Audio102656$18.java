/*
 * Shows the track-info dialog for an AudioItem without looking anything up: it fills the title and
 * description from the item and leaves artist, album, year and shoutcast blank. It runs the same
 * steps as the null branch of Audio102656$17.
 */
package com.EltaLio;

//=========================================================================
final class Audio102656$18 implements Runnable
{
	final Audio102656 owner;
	final AudioItem item;

	//---------------------------------------------------------------------
	Audio102656$18( Audio102656 owner, AudioItem item )
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	//---------------------------------------------------------------------
	@Override
	public final void run()
	{
		// The order matches Audio102656$17: the old dialog is removed and reset before the fields
		// are filled, and the dialog is shown only after prepareTrackInfoFields and the refresh.
		owner.removeDialog( 3 );
		Audio102656.resetTrackInfoDialog( owner );
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio102656.prepareTrackInfoFields( owner );
		owner.showingTrackInfo = true;
		Audio102656.refreshTrackInfoView( owner );
		owner.showDialog( 2 );

	}
}
