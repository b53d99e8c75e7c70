/*
 * Listens to a Downloader for one AudioItem: track metadata goes straight to the owner's
 * showTrackInfo, and the page that comes back with a result of -3 or -1 is stored on the owner.
 */
package com.EltaLio;

//=========================================================================
final class Audio102656$16 implements Downloader.DownloadListener2
{
	final Audio102656 owner;
	final AudioItem item;

	//---------------------------------------------------------------------
	Audio102656$16( Audio102656 owner, AudioItem item )
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	//---------------------------------------------------------------------
	@Override
	public final void onTrackMetadata( TrackMetadata trackMetadata )
	{
		owner.showTrackInfo( item, trackMetadata );
	}

	//---------------------------------------------------------------------
	@Override
	public final void onPageResult( String page, int param )
	{
		// Any other value leaves the page stored earlier in lastBadHtml as it was.
		if( param == -3 ||
			param == -1 )
		{
			// Keep the page that came back with this result
			//
			owner.lastBadHtml = page;
		}
	}
}
