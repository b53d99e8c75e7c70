/*
 * When a track-info lookup finishes, fills Audio102633's track-info fields from the item's title
 * and description plus any artist, album and year found, then closes dialog 3 and shows dialog 2.
 */
package com.EltaLio;

final class Audio102633$17 implements TrackInfoListener {
	final Audio102633 this$0;
	final AudioItem val$item;

	Audio102633$17(Audio102633 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override public final void onInfoLoaded(TrackInfo info) {
		this$0.removeDialog(3);
		Audio102633.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			// nothing found
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The Shoutcast field is cleared whether or not info was found.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio102633.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio102633.access$5500(this$0);
		this$0.showDialog(2);
	}
}
