/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description, leaving the other
 * track-info fields blank. Unlike Audio102611TrackInfoListener, it calls prepareTrackInfoDialog
 * before the fields are filled, not after.
 */
package com.EltaLio;

final class Audio102611TrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio102611 audio;
	Audio102611TrackInfoRunnable(Audio102611 audio, AudioItem audioItemToPlay) {
		this.audio = audio;
		this.item = audioItemToPlay;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfoState();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist
		= audio.trackInfoAlbum
		= audio.trackInfoYear
		= audio.trackInfoShoutcast
		= "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
