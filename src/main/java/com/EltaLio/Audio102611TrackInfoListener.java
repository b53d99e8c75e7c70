/*
 * Fills the track-info fields of Audio102611 from a TrackInfo result for one AudioItem, then
 * replaces dialog 3 with dialog 2. The title and description always come from the item, and the
 * Shoutcast field is always blank.
 */
package com.EltaLio;

final class Audio102611TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio102611 audio;
	Audio102611TrackInfoListener(Audio102611 audio, AudioItem audioItemToPlay) {
		this.audio = audio;
		this.item = audioItemToPlay;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfoState();
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackInfo == null) {
			audio.trackInfoArtist
			= audio.trackInfoAlbum
			= audio.trackInfoYear
			= audio.trackInfoShoutcast
			= "";
		}
		else {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
			audio.trackInfoShoutcast = "";
		}
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfo();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
