/*
 * Callback that closes dialog 3, resets the track fields, fills them from the item and the result,
 * refreshes the views and shows the panel and dialog 2.
 */
package com.EltaLio;

final class Audio102635$17 implements TrackInfoCallback
{
	final Audio102635 this$0;
	final AudioItem val$item;

	Audio102635$17(final Audio102635 audio, final AudioItem item)
	{
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result still opens the panel, with artist, album and year left blank.
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showTrackInfoPanel();
		this.this$0.showDialog(2);
	}
}
