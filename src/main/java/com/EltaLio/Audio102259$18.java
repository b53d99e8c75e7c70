/*
 * Shows the track info dialog with only the item's title and description, without fetched info,
 * then restores playback state.
 */
package com.EltaLio;

/**
 * Shows the track info dialog with only the title and description of the item.
 */
final class Audio102259$18 implements Runnable {
	final Audio102259 activity;
	final AudioItem item;

	Audio102259$18(Audio102259 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.removeProgressDialog();
		activity.removeTrackInfoDialog();

		activity.trackInfoTitle = item.title;
		// Blanked so that no artist, album or year from an earlier track remains.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum	= "";
		activity.trackInfoYear   = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.restorePlaybackState();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
