/*
 * Opens dialog 2 for one audio item without fetched details: it removes dialog 3, takes the title
 * and description from the item, blanks artist, album, year and shoutcast, and refreshes the views
 * first.
 */
package com.EltaLio;

final class Audio102275$18 implements Runnable {
	final Audio102275 this$0;

	Audio102275$18(Audio102275 audio102275, AudioItem audioitem) {
		this$0 = audio102275;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.resetTrackInfoState();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final AudioItem item;
}
