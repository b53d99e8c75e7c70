/*
 * Fills Audio102633's track-info fields from the item alone, with artist, album, year and
 * Shoutcast left empty, then closes dialog 3 and shows dialog 2.
 */
package com.EltaLio;

final class Audio102633$18 implements Runnable {
	final Audio102633 this$0;
	final AudioItem val$item;

	Audio102633$18(Audio102633 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override public final void run() {
		this$0.removeDialog(3);
		Audio102633.access$5300(this$0);
		// Unlike Audio102633$17, this calls access$5500 before the fields are set.
		Audio102633.access$5500(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio102633.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
