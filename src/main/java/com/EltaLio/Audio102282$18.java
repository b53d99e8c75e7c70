/*
 * Shows an AudioItem in dialog 2 using only its title and description, with every other track-info
 * field blanked, after closing dialog 3 and the progress indicator.
 */
package com.EltaLio;

final class Audio102282$18 implements Runnable {
	final AudioItem item;
	final Audio102282 audio;

	Audio102282$18(final Audio102282 audio,
			final AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.hideProgress();
		// Unlike Audio102282$17, controls are refreshed here before showingTrackInfo is set.
		this.audio.refreshControls();

		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

}
