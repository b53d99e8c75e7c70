/*
 * Receives track info for one AudioItem and shows it on the Audio102282 screen: it closes dialog 3
 * and the progress indicator, fills the track-info fields, then opens dialog 2.
 */
package com.EltaLio;

final class Audio102282$17 implements TrackInfoListener {
	final Audio102282 audio;
	final AudioItem item;

	Audio102282$17(final Audio102282 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		this.audio.removeDialog(3);
		this.audio.hideProgress();
		this.audio.trackInfoTitle = this.item.title;

		// With null track info, artist, album and year become empty strings; title and description
		// always come from the item, and the shoutcast field is always blank.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfo();

		this.audio.showingTrackInfo = true;
		this.audio.refreshControls();
		this.audio.showDialog(2);
	}
}
