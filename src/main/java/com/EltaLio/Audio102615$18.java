/*
 * Shows dialog 2 with only the item's title and description, with artist, album, year and
 * shoutcast left blank, after removing dialog 3.
 */
package com.EltaLio;

final class Audio102615$18 implements Runnable {
	final Audio102615 audio;
	final AudioItem item;

	Audio102615$18(Audio102615 activity, AudioItem param) {
		audio = activity;
		item = param;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.resetTrackInfoView();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
