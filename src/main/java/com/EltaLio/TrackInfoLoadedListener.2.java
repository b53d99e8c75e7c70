/*
 * When track info arrives, fills this$0's track-info fields from the item's title and description
 * plus the result's artist, album and year, then marks track info showing and swaps dialog 3 for
 * dialog 2.
 */
package com.EltaLio;

final class TrackInfoLoadedListener implements TrackInfoListener {

	final Audio102253 this$0;
	final AudioItem             item;

	TrackInfoLoadedListener(final Audio102253 activity, final AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audio102253.access$5300(this.this$0);

		this.this$0.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;

		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		Audio102253.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;

		Audio102253.access$5500(this.this$0);
		this.this$0.showDialog(2);
	
	}
}
