/*
 * Shows the track info dialog built only from the AudioItem's own title and description, with
 * artist, album, year and shoutcast fields set to empty strings.
 */
package com.EltaLio;

final class TrackInfoFallback implements Runnable {
	final Audio102647 audio;
	final AudioItem item;

	TrackInfoFallback(Audio102647 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/* Runnable */

	@Override
	public final void run() {
		// Dialog 3 is removed and the track info is cleared before the fields are filled and
		// dialog 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
