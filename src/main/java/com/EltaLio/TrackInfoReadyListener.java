/*
 * Called with looked-up TrackInfo for one AudioItem; it replaces dialog 3 with dialog 2, filling
 * artist, album and year from the info and title and description from the item.
 */
package com.EltaLio;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio102647 audio;
	final AudioItem item;

	TrackInfoReadyListener(Audio102647 audio,
	                                AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/* TrackInfoListener */

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.clearTrackInfo();

		audio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		// The dialog is prepared only after every field and the text have been set.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

}
