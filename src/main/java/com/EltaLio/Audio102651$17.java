/*
 * Fills the Audio102651 track-info fields from the received TrackInfo and the bound item, then
 * swaps dialog 3 for dialog 2; a null TrackInfo leaves artist, album and year blank. The fields
 * are set before populateTrackInfoFields and showDialog so the dialog shows the new values.
 */
package com.EltaLio;

// Shows the track info dialog with the received details
final class Audio102651$17 implements TrackInfoListener {
	final AudioItem item;
	final Audio102651 audio;

	Audio102651$17(final Audio102651 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.dismissTrackInfoDownloadProgressDialog();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.populateTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoState();
		audio.showDialog(2);
	}
}
