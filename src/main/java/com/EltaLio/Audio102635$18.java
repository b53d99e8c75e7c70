/*
 * Runnable that opens the track-info panel and dialog 2 for one item, showing only its title and
 * description, with all other fields left empty.
 */
package com.EltaLio;

final class Audio102635$18 implements Runnable
{
	final Audio102635 this$0;
	final AudioItem val$item;

	Audio102635$18(final Audio102635 audio, final AudioItem item)
	{
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		// Here the panel is shown before the fields are filled and the views refreshed.
		this.this$0.showTrackInfoPanel();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
