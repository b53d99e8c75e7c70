/*
 * Shows the track info dialog using only the bound item's title and description, clearing every
 * other track-info field first, in the same steps as the TrackInfo listener takes for a null
 * result.
 */
package com.EltaLio;

final class Audio102651$18 implements Runnable {
	final AudioItem item;
	final Audio102651 audio;

	Audio102651$18(final Audio102651 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.dismissTrackInfoDownloadProgressDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.populateTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoState();
		audio.showDialog(2);
	}
}
