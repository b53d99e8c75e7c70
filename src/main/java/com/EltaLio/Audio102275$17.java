/*
 * Receives track info for one audio item and shows it: it removes dialog 3, resets the owner's
 * track-info fields and fills them from the item and the result, refreshes the views, then shows
 * dialog 2.
 */
package com.EltaLio;

final class Audio102275$17 implements TrackInfoListener {
	final Audio102275 this$0;

	Audio102275$17(Audio102275 audio102275, AudioItem audioitem) {
		this$0 = audio102275;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.resetTrackInfoState();
		this$0.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, so the dialog still opens
		// with the item's title and description.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}

	final AudioItem item;
}
